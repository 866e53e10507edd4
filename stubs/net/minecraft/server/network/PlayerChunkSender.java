// Stand-in for Minecraft's net.minecraft.server.network.PlayerChunkSender (not the real class): only what dev.mc3 calls.
package net.minecraft.server.network;

import it.unimi.dsi.fastutil.longs.LongOpenHashSet;
import it.unimi.dsi.fastutil.longs.LongSet;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

import net.minecraft.network.protocol.game.ClientboundChunkBatchFinishedPacket;
import net.minecraft.network.protocol.game.ClientboundChunkBatchStartPacket;
import net.minecraft.server.level.ChunkMap;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.util.Mth;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.chunk.LevelChunk;

/**
 * Sends a player's columns in batches with flow control: a batch quota refilled each tick by the
 * rate the client asks for, and a cap on batches the client has not acknowledged yet.
 */
public class PlayerChunkSender {
    public static final float MIN_CHUNKS_PER_TICK = 0.01F;
    public static final float MAX_CHUNKS_PER_TICK = 64.0F;
    private static final float START_CHUNKS_PER_TICK = 9.0F;
    private static final int MAX_UNACKNOWLEDGED_BATCHES = 10;

    private final LongSet pendingChunks = new LongOpenHashSet();
    private final boolean memoryConnection;
    private float desiredChunksPerTick = START_CHUNKS_PER_TICK;
    private float batchQuota;
    private int unacknowledgedBatches;
    private int maxUnacknowledgedBatches = 1;

    public PlayerChunkSender(boolean memoryConnection) {
        this.memoryConnection = memoryConnection;
    }

    public void markChunkPendingToSend(LevelChunk chunk) {
        this.pendingChunks.add(chunk.getPos().pack());
    }

    public void dropChunk(ServerPlayer player, ChunkPos pos) {
        this.pendingChunks.remove(pos.pack());
    }

    /** Once per tick: refills the quota and sends the nearest pending columns it allows, as one batch. */
    public void sendNextChunks(ServerPlayer player) {
        if (this.unacknowledgedBatches >= this.maxUnacknowledgedBatches) {
            return;
        }
        float maxQuota = Math.max(1.0F, this.desiredChunksPerTick);
        this.batchQuota = Math.min(this.batchQuota + this.desiredChunksPerTick, maxQuota);
        if (this.batchQuota < 1.0F || this.pendingChunks.isEmpty()) {
            return;
        }
        ServerLevel level = player.level();
        List<LevelChunk> toSend = this.collectChunksToSend(level.getChunkSource().chunkMap, player.chunkPosition());
        if (toSend.isEmpty()) {
            return;
        }
        ServerGamePacketListenerImpl connection = player.connection;
        this.unacknowledgedBatches++;
        connection.send(ClientboundChunkBatchStartPacket.INSTANCE);
        for (LevelChunk chunk : toSend) {
            sendChunk(connection, level, chunk);
        }
        connection.send(new ClientboundChunkBatchFinishedPacket(toSend.size()));
        this.batchQuota -= (float) toSend.size();
    }

    /** The column's data travels with the level in this process; the batch only carries its count. */
    private static void sendChunk(ServerGamePacketListenerImpl connection, ServerLevel level, LevelChunk chunk) {
    }

    private List<LevelChunk> collectChunksToSend(ChunkMap chunkMap, ChunkPos playerPos) {
        int limit = Mth.floor(this.batchQuota);
        List<LevelChunk> ready = new ArrayList<>();
        for (long packed : this.pendingChunks) {
            LevelChunk chunk = chunkMap.getChunkToSend(packed);
            if (chunk != null) {
                ready.add(chunk);
            }
        }
        ready.sort(Comparator.comparingInt(chunk -> distanceSquared(chunk.getPos(), playerPos)));
        List<LevelChunk> batch = new ArrayList<>(ready.subList(0, Math.min(limit, ready.size())));
        for (LevelChunk chunk : batch) {
            this.pendingChunks.remove(chunk.getPos().pack());
        }
        return batch;
    }

    private static int distanceSquared(ChunkPos a, ChunkPos b) {
        int dx = a.x() - b.x();
        int dz = a.z() - b.z();
        return dx * dx + dz * dz;
    }

    /** The client finished a batch and asks for this many columns per tick. */
    public void onChunkBatchReceivedByClient(float desiredChunksPerTick) {
        this.unacknowledgedBatches--;
        this.desiredChunksPerTick = Double.isNaN(desiredChunksPerTick)
                ? MIN_CHUNKS_PER_TICK
                : Mth.clamp(desiredChunksPerTick, MIN_CHUNKS_PER_TICK, MAX_CHUNKS_PER_TICK);
        if (this.unacknowledgedBatches == 0) {
            this.batchQuota = 1.0F;
        }
        this.maxUnacknowledgedBatches = MAX_UNACKNOWLEDGED_BATCHES;
    }
}
