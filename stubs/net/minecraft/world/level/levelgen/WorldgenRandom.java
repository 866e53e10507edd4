// Stand-in for Minecraft's net.minecraft.world.level.levelgen.WorldgenRandom (not the real class): only what dev.mc3 calls.
package net.minecraft.world.level.levelgen;

import net.minecraft.util.RandomSource;

/** A random source over another one, with the world-generation seeding schemes (decoration, feature, large feature). */
public class WorldgenRandom extends LegacyRandomSource {
    private final RandomSource randomSource;

    public WorldgenRandom(final RandomSource randomSource) {
        super(0L);
        this.randomSource = randomSource;
    }

    @Override
    public int next(final int bits) {
        return randomSource.nextInt() >>> 32 - bits;
    }

    @Override
    public void setSeed(final long seed) {
        if (randomSource != null) {
            randomSource.setSeed(seed);
        }
    }

    @Override
    public RandomSource fork() {
        return new WorldgenRandom(randomSource.fork());
    }

    /** Seeds for decorating the chunk whose minimum block corner is given; returns the decoration seed. */
    public long setDecorationSeed(final long levelSeed, final int minBlockX, final int minBlockZ) {
        setSeed(levelSeed);
        long xScale = nextLong() | 1L;
        long zScale = nextLong() | 1L;
        long decorationSeed = (long) minBlockX * xScale + (long) minBlockZ * zScale ^ levelSeed;
        setSeed(decorationSeed);
        return decorationSeed;
    }

    public void setFeatureSeed(final long decorationSeed, final int index, final int step) {
        setSeed(decorationSeed + index + 10000L * step);
    }

    public void setLargeFeatureSeed(final long levelSeed, final int chunkX, final int chunkZ) {
        setSeed(levelSeed);
        long xScale = nextLong();
        long zScale = nextLong();
        setSeed((long) chunkX * xScale ^ (long) chunkZ * zScale ^ levelSeed);
    }
}
