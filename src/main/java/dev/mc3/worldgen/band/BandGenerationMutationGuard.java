package dev.mc3.worldgen.band;

/**
 * Marks the current thread as merging band generation results into master chunks, the one writer
 * that may change those chunks while their band is generated.
 */
public final class BandGenerationMutationGuard {
    private static final ThreadLocal<int[]> DEPTH = ThreadLocal.withInitial(() -> new int[1]);

    private BandGenerationMutationGuard() {
    }

    public static Scope enter() {
        DEPTH.get()[0]++;
        return new Scope();
    }

    /** True while this thread merges band results. */
    public static boolean active() {
        return DEPTH.get()[0] > 0;
    }

    public static final class Scope implements AutoCloseable {
        private boolean closed;

        private Scope() {
        }

        @Override
        public void close() {
            if (closed) {
                return;
            }
            closed = true;
            DEPTH.get()[0]--;
        }
    }
}
