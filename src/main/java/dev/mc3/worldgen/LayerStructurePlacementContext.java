package dev.mc3.worldgen;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.state.BlockState;

import org.jspecify.annotations.Nullable;

/**
 * The layer level whose structure pieces the current thread is placing. Pieces write world-space
 * blocks straight into the real level; the write paths report those writes here so the layer's
 * views stay in step with the level.
 */
public final class LayerStructurePlacementContext {
    private static final ThreadLocal<@Nullable LayerWorldGenLevel> CURRENT = new ThreadLocal<>();

    private LayerStructurePlacementContext() {
    }

    static Scope push(final LayerWorldGenLevel level) {
        LayerWorldGenLevel previous = CURRENT.get();
        CURRENT.set(level);
        return new Scope(previous);
    }

    /** A structure piece wrote {@code state} at a world position; mirrored into the active layer's views. */
    public static void blockWritten(final BlockPos worldPos, final BlockState state) {
        LayerWorldGenLevel level = CURRENT.get();
        if (level != null) {
            level.syncWorldBlockState(worldPos, state);
        }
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
