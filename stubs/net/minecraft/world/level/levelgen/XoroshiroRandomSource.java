// Stand-in for Minecraft's net.minecraft.world.level.levelgen.XoroshiroRandomSource (not the real class): only what dev.mc3 calls.
package net.minecraft.world.level.levelgen;

import net.minecraft.util.RandomSource;

/** xoroshiro128++ seeded from a 64-bit seed through {@link RandomSupport#mixStafford13}. */
public class XoroshiroRandomSource implements RandomSource {
    private long seedLo;
    private long seedHi;

    public XoroshiroRandomSource(final long seed) {
        setSeed(seed);
    }

    public XoroshiroRandomSource(final long seedLo, final long seedHi) {
        this.seedLo = seedLo;
        this.seedHi = seedHi;
        if ((this.seedLo | this.seedHi) == 0L) {
            this.seedLo = RandomSupport.GOLDEN_RATIO_64;
            this.seedHi = RandomSupport.SILVER_RATIO_64;
        }
    }

    public void setSeed(final long seed) {
        long lo = seed ^ RandomSupport.SILVER_RATIO_64;
        long hi = lo + RandomSupport.GOLDEN_RATIO_64;
        this.seedLo = RandomSupport.mixStafford13(lo);
        this.seedHi = RandomSupport.mixStafford13(hi);
        if ((this.seedLo | this.seedHi) == 0L) {
            this.seedLo = RandomSupport.GOLDEN_RATIO_64;
            this.seedHi = RandomSupport.SILVER_RATIO_64;
        }
    }

    public RandomSource fork() {
        return new XoroshiroRandomSource(nextLong(), nextLong());
    }

    public long nextLong() {
        long lo = this.seedLo;
        long hi = this.seedHi;
        long result = Long.rotateLeft(lo + hi, 17) + lo;
        hi ^= lo;
        this.seedLo = Long.rotateLeft(lo, 49) ^ hi ^ hi << 21;
        this.seedHi = Long.rotateLeft(hi, 28);
        return result;
    }

    private long nextBits(final int bits) {
        return nextLong() >>> 64 - bits;
    }

    public int nextInt() {
        return (int) nextLong();
    }

    public int nextInt(final int bound) {
        if (bound <= 0) {
            throw new IllegalArgumentException("Bound must be positive");
        }
        long value = Integer.toUnsignedLong(nextInt());
        long product = value * bound;
        long low = product & 0xFFFFFFFFL;
        if (low < bound) {
            int threshold = Integer.remainderUnsigned(~bound + 1, bound);
            while (low < threshold) {
                value = Integer.toUnsignedLong(nextInt());
                product = value * bound;
                low = product & 0xFFFFFFFFL;
            }
        }
        return (int) (product >> 32);
    }

    public float nextFloat() {
        return nextBits(24) * 5.9604645E-8F;
    }

    public double nextDouble() {
        return nextBits(53) * 0x1.0p-53;
    }
}
