package dev.mc3.worldgen;

/**
 * Marks the current thread as carving a layer view: the chunk being carved is a per-layer view in
 * the layer's native frame, not the region's chunk, so per-chunk carver state must not be shared
 * with the region's copy of that column.
 */
public final class LayerCarverContext {
    private static final ThreadLocal<int[]> DEPTH = ThreadLocal.withInitial(() -> new int[1]);

    private LayerCarverContext() {
    }

    static Scope enter() {
        DEPTH.get()[0]++;
        return new Scope();
    }

    /** True while a layer view is being carved on this thread. */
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
