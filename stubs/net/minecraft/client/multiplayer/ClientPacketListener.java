// Stand-in for Minecraft's net.minecraft.client.multiplayer.ClientPacketListener (not the real class): only what dev.mc3 calls.
package net.minecraft.client.multiplayer;

import java.util.concurrent.Executor;

import net.minecraft.client.Minecraft;
import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.game.ClientboundChunkBatchFinishedPacket;
import net.minecraft.network.protocol.game.ClientboundChunkBatchStartPacket;
import net.minecraft.server.network.ServerGamePacketListenerImpl;
import net.minecraft.util.Mth;

/**
 * The client end of the play connection, joined in this process to the server's listener: packets
 * from the server are handled here on the client thread, acknowledgements go back on the server thread.
 */
public class ClientPacketListener {
    /** Time per tick the client budgets for installing received columns. */
    private static final double TARGET_NANOS_PER_TICK = 7_000_000.0;
    private static final double START_NANOS_PER_CHUNK = 2_000_000.0;

    private final Minecraft minecraft;
    private final ServerGamePacketListenerImpl serverConnection;
    private final Executor serverExecutor;
    private long batchStartNanos;
    private double aggregatedNanosPerChunk = START_NANOS_PER_CHUNK;
    private int oldSamplesWeight = 1;

    public ClientPacketListener(Minecraft minecraft, ServerGamePacketListenerImpl serverConnection, Executor serverExecutor) {
        this.minecraft = minecraft;
        this.serverConnection = serverConnection;
        this.serverExecutor = serverExecutor;
    }

    /** Runs a task for the server on the server thread. */
    public void sendToServer(Runnable task) {
        this.serverExecutor.execute(task);
    }

    /** A packet from the server: it is handled on the client thread. */
    public void handlePacket(Packet<?> packet) {
        this.minecraft.execute(() -> {
            if (packet instanceof ClientboundChunkBatchStartPacket) {
                this.handleChunkBatchStart();
            } else if (packet instanceof ClientboundChunkBatchFinishedPacket finished) {
                this.handleChunkBatchFinished(finished);
            }
        });
    }

    public void handleChunkBatchStart() {
        this.batchStartNanos = System.nanoTime();
    }

    /** A batch is complete: the measured time per column sets the rate asked of the server. */
    public void handleChunkBatchFinished(ClientboundChunkBatchFinishedPacket packet) {
        int batchSize = packet.batchSize();
        if (batchSize > 0) {
            double nanosPerChunk = (double) (System.nanoTime() - this.batchStartNanos) / batchSize;
            double clamped = Mth.clamp(nanosPerChunk, this.aggregatedNanosPerChunk / 3.0, this.aggregatedNanosPerChunk * 3.0);
            this.aggregatedNanosPerChunk = (this.aggregatedNanosPerChunk * this.oldSamplesWeight + clamped) / (this.oldSamplesWeight + 1);
            this.oldSamplesWeight = Math.min(49, this.oldSamplesWeight + 1);
        }
        float desiredChunksPerTick = (float) (TARGET_NANOS_PER_TICK / this.aggregatedNanosPerChunk);
        this.sendToServer(() -> this.serverConnection.handleChunkBatchReceived(desiredChunksPerTick));
    }
}
