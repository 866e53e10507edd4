package dev.mc3.server;

import java.util.concurrent.CompletableFuture;

import org.jetbrains.annotations.Nullable;

/**
 * Added to {@code SerializableChunkData} by a mixin: the barrier a stub-covered column save must pass
 * before its payload-free entry may be written.
 */
public interface StubSaveBarrierAccess {
    /**
     * Completes once the covered cubes' saves are done and coverage was verified; {@code null} for
     * columns that are not stub-covered.
     */
    @Nullable
    CompletableFuture<Void> mc3$stubSaveBarrier();
}
