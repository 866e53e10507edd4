// Stand-in for Minecraft's net.minecraft.world.level.levelgen.LegacyRandomSource (not the real class): only what dev.mc3 calls.
package net.minecraft.world.level.levelgen;

import net.minecraft.util.RandomSource;

/** The 48-bit linear congruential generator of java.util.Random, as a RandomSource. */
public class LegacyRandomSource implements RandomSource {
    /**
     * Keeps the seed in a plain long with no check on use from several threads, unlike Minecraft,
     * which holds it in an AtomicLong and throws when two threads advance it at once.
     */
    private static final long MULTIPLIER = 0x5DEECE66DL;
    private static final long INCREMENT = 0xBL;
    private static final long MASK = (1L << 48) - 1L;

    private long seed;

    public LegacyRandomSource(final long seed) {
        setSeed(seed);
    }

    public void setSeed(final long seed) {
        this.seed = (seed ^ MULTIPLIER) & MASK;
    }

    /** The next {@code bits} random bits. */
    public int next(final int bits) {
        this.seed = this.seed * MULTIPLIER + INCREMENT & MASK;
        return (int) (this.seed >> 48 - bits);
    }

    public RandomSource fork() {
        return new LegacyRandomSource(nextLong());
    }

    public int nextInt() {
        return next(32);
    }

    public int nextInt(final int bound) {
        if (bound <= 0) {
            throw new IllegalArgumentException("Bound must be positive");
        }
        if ((bound & -bound) == bound) {
            return (int) ((long) bound * (long) next(31) >> 31);
        }
        int bits;
        int value;
        do {
            bits = next(31);
            value = bits % bound;
        } while (bits - value + (bound - 1) < 0);
        return value;
    }

    public long nextLong() {
        return ((long) next(32) << 32) + next(32);
    }

    public float nextFloat() {
        return next(24) * 5.9604645E-8F;
    }

    public double nextDouble() {
        return (((long) next(26) << 27) + next(27)) * 0x1.0p-53;
    }
}
