package dev.mc3.server;

/**
 * The connection's cube sender and the vanilla flow-control state of {@code PlayerChunkSender},
 * added to it by a mixin.
 */
public interface PlayerChunkSenderAccess {
    /** The cube sender of this connection, created once per chunk sender. */
    CubeSender mc3$getCubeSender();

    boolean mc3$isMemoryConnection();

    float mc3$getBatchQuota();

    void mc3$setBatchQuota(float batchQuota);

    int mc3$getUnacknowledgedBatches();

    void mc3$setUnacknowledgedBatches(int unacknowledgedBatches);

    int mc3$getMaxUnacknowledgedBatches();

    float mc3$getDesiredChunksPerTick();
}
