package dev.mc3.worldgen;

import org.jspecify.annotations.Nullable;

/**
 * The layer level whose features the current thread is placing, for code that is handed another
 * level (or none) while a layer's feature runs.
 */
public final class LayerFeatureContext {
    private static final ThreadLocal<@Nullable LayerWorldGenLevel> CURRENT = new ThreadLocal<>();

    private LayerFeatureContext() {
    }

    static Scope push(final LayerWorldGenLevel level) {
        LayerWorldGenLevel previous = CURRENT.get();
        CURRENT.set(level);
        return new Scope(previous);
    }

    public static final class Scope implements AutoCloseable {
        private final @Nullable LayerWorldGenLevel previous;
        private boolean closed;

        private Scope(final @Nullable LayerWorldGenLevel previous) {
            this.previous = previous;
        }

        @Override
        public void close() {
            if (closed) {
                return;
            }
            closed = true;
            if (previous == null) {
                CURRENT.remove();
            } else {
                CURRENT.set(previous);
            }
        }
    }
}
