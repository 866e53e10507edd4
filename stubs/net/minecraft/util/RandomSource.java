// Stand-in for Minecraft's net.minecraft.util.RandomSource (not the real class): only what dev.mc3 and the
// stand-ins call.
package net.minecraft.util;

public interface RandomSource {
    RandomSource fork();

    void setSeed(long seed);

    int nextInt();

    int nextInt(int bound);

    long nextLong();

    float nextFloat();

    double nextDouble();

    static RandomSource create() {
        return create(System.nanoTime() ^ 0x5DEECE66DL);
    }

    static RandomSource create(long seed) {
        // The game's create gives a legacy source that throws when two threads use it at once;
        // this java.util.Random wrapper has no such check.
        return new JavaRandomSource(seed);
    }

    /** A plain source over {@link java.util.Random}. */
    final class JavaRandomSource implements RandomSource {
        private final java.util.Random random;

        JavaRandomSource(long seed) {
            this.random = new java.util.Random(seed);
        }

        @Override
        public RandomSource fork() {
            return new JavaRandomSource(random.nextLong());
        }

        @Override
        public void setSeed(long seed) {
            random.setSeed(seed);
        }

        @Override
        public int nextInt() {
            return random.nextInt();
        }

        @Override
        public int nextInt(int bound) {
            return random.nextInt(bound);
        }

        @Override
        public long nextLong() {
            return random.nextLong();
        }

        @Override
        public float nextFloat() {
            return random.nextFloat();
        }

        @Override
        public double nextDouble() {
            return random.nextDouble();
        }
    }
}
