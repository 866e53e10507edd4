// Stand-in for Voxy World Gen V2's com.ethan.voxyworldgenv2.event.ServerEventHandler (not the real class): the member
// dev.mc3's mixin targets, and the server tick: loaded and changed columns are broadcast as LOD to the tracked players
// in their level, and the columns around each tracked player are generated, one a tick, with a report as they change.
package com.ethan.voxyworldgenv2.event;

import com.ethan.voxyworldgenv2.core.ChunkUpdateTracker;
import com.ethan.voxyworldgenv2.core.PlayerTracker;

import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraft.world.level.chunk.status.ChunkStatus;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class ServerEventHandler {
    private static final Logger LOGGER = LoggerFactory.getLogger("VoxyWorldGenV2");
    private static final int GENERATION_RADIUS = 8;
    private static final int REPORT_TICKS = 100;
    private static long chunkLoads;
    private static long broadcasts;
    private static long generated;
    private static long ticks;
    private static String reported = "";

    private ServerEventHandler() {
    }

    /** A column loaded: counted, then broadcast. */
    public static void chunkLoaded(ServerLevel level, LevelChunk chunk) {
        chunkLoads++;
        onChunkLoad(level, chunk);
    }

    public static void onChunkLoad(ServerLevel level, LevelChunk chunk) {
        broadcast(level, chunk);
    }

    private static void broadcast(ServerLevel level, LevelChunk chunk) {
        for (ServerPlayer player : PlayerTracker.INSTANCE.getPlayers()) {
            if (player.level() == level) {
                broadcasts++;
            }
        }
    }

    public static void onServerTick(MinecraftServer server) {
        for (LevelChunk chunk : ChunkUpdateTracker.INSTANCE.drain()) {
            broadcast((ServerLevel) chunk.getLevel(), chunk);
        }
        for (ServerPlayer player : PlayerTracker.INSTANCE.getPlayers()) {
            generateNextAround(player);
        }
        if (++ticks % REPORT_TICKS == 0) {
            String report = String.format("players tracked %d of %d online; chunk loads %d, column broadcasts %d; "
                            + "block changes %d, marked dirty %d; columns generated %d",
                    PlayerTracker.INSTANCE.getPlayers().size(), PlayerTracker.INSTANCE.online(), chunkLoads, broadcasts,
                    ChunkUpdateTracker.INSTANCE.changes(), ChunkUpdateTracker.INSTANCE.marked(), generated);
            if (!report.equals(reported)) {
                reported = report;
                LOGGER.info("Voxy World Gen V2: {}", report);
            }
        }
    }

    /** The nearest column within the radius that is not loaded yet is generated. */
    private static void generateNextAround(ServerPlayer player) {
        ServerLevel level = (ServerLevel) player.level();
        int centerX = player.getBlockX() >> 4;
        int centerZ = player.getBlockZ() >> 4;
        for (int ring = 0; ring <= GENERATION_RADIUS; ring++) {
            for (int dx = -ring; dx <= ring; dx++) {
                for (int dz = -ring; dz <= ring; dz++) {
                    if (Math.max(Math.abs(dx), Math.abs(dz)) == ring && !level.hasChunk(centerX + dx, centerZ + dz)) {
                        level.getChunkSource().getChunk(centerX + dx, centerZ + dz, ChunkStatus.FULL, true);
                        generated++;
                        return;
                    }
                }
            }
        }
    }
}
