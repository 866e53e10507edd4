/*
 * Starts a one-off generation demand for the layer columns around the respawn point when the
 * server starts, then polls it from the level tick until every demanded layer column is ready.
 * onServerStarted builds the key list and records a SpawnBand for the level. tick drops ready keys
 * every CHECK_INTERVAL_TICKS and, once none remain, removes the band and releases the demander.
 * shutdown and onLevelUnload end a band early, releasing only when their own removal found an
 * entry.
 */
package dev.mc3.server;

import dev.mc3.Mc3;
import dev.mc3.Mc3Config;
import dev.mc3.api.Cubic;
import dev.mc3.api.cube.CubePos;
import dev.mc3.worldgen.Layer;
import dev.mc3.worldgen.LayeredChunkGenerator;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.minecraft.core.GlobalPos;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;

/**
 * Deferred-band mode: once the server has started, completes the layer band around the world
 * spawn ahead of any player. The columns within {@link #SPAWN_RADIUS_CHUNKS} of the spawn column
 * are demanded, for the layer holding the spawn cube, by a background demander (queued behind
 * player demand); the demand is dropped once every one of them is ready.
 */
public final class SpawnBandCompleter {

    /** Columns around the spawn column whose band is completed (a 5×5 square). */
    static final int SPAWN_RADIUS_CHUNKS = 2;

    /** Ticks between two readiness checks. */
    static final long CHECK_INTERVAL_TICKS = 20L;

    /**
     * Name-based UUID from a constant string, so each start uses the same demander identity for
     * registration, demand and release.
     */
    private static final UUID DEMANDER = UUID.nameUUIDFromBytes(
            "mc3:spawn-band".getBytes(StandardCharsets.UTF_8));

    /**
     * Identity keys: a level matches only the same instance. The map holds its levels strongly
     * until completion, unload or shutdown removes them.
     */
    private static final Map<ServerLevel, SpawnBand> BANDS = Collections.synchronizedMap(new IdentityHashMap<>());

    private SpawnBandCompleter() {
    }

    public static void onServerStarted(MinecraftServer server) {
        // Outside deferred-band mode no band is recorded, so tick returns at once for every level.
        if (!Mc3Config.get().usesDeferredBands()) {
            return;
        }
        GlobalPos respawn = server.getRespawnData().globalPos();
        ServerLevel level = server.getLevel(respawn.dimension());
        // The keys come from the layered generator's layers, so a level without one has nothing to
        // demand.
        if (level == null || !Cubic.isCubic(level)
                || !(level.getChunkSource().getGenerator() instanceof LayeredChunkGenerator layered)) {
            return;
        }
        CubePos spawn = CubePos.ofBlock(respawn.pos().getX(), respawn.pos().getY(), respawn.pos().getZ());
        List<LayerGenerationManager.LayerKey> layers = new ArrayList<>();
        for (Layer layer : layered.layers()) {
            layers.add(LayerGenerationManager.LayerKey.of(layer));
        }
        CubeTrackingView view = CubeTrackingView.of(spawn, SPAWN_RADIUS_CHUNKS, 0);
        // Copied into a mutable list because tick removes keys from it as they become ready.
        List<LayerGenerationManager.LayerGenerationKey> keys =
                new ArrayList<>(LayerGenerationManager.demandedLayers(view, layers));
        // Returning here registers no demander, so no later release is needed.
        if (keys.isEmpty()) {
            return;
        }
        LayerGenerationManager generation = LayerGenerationManager.get(level);
        generation.registerBackgroundDemander(DEMANDER);
        generation.updatePlayerAndRefresh(level, DEMANDER, spawn, view);
        // startTick only feeds the elapsed-tick count in the completion log.
        BANDS.put(level, new SpawnBand(spawn, keys, level.getGameTime()));
        Mc3.LOGGER.info("MC3 completing the spawn band around cube {} in {}: {} layer columns",
                spawn, level.dimension().identifier(), keys.size());
    }

    public static void tick(ServerLevel level) {
        SpawnBand band = BANDS.get(level);
        if (band == null) {
            return;
        }
        long now = level.getGameTime();
        // Example: a check at tick 100 makes the next one happen at tick 120.
        if (now - band.lastCheckTick < CHECK_INTERVAL_TICKS) {
            return;
        }
        band.lastCheckTick = now;
        LayerGenerationManager generation = LayerGenerationManager.getIfPresentOrNull(level);
        // Without a manager the band is kept and retried at the next interval.
        if (generation == null) {
            return;
        }
        band.waiting.removeIf(key -> generation.isLayerReady(level, key));
        if (band.waiting.isEmpty()) {
            BANDS.remove(level);
            release(level);
            Mc3.LOGGER.info("MC3 spawn band around cube {} in {} is complete after {} ticks",
                    band.spawn, level.dimension().identifier(), now - band.startTick);
        }
    }

    public static void shutdown(MinecraftServer server) {
        for (ServerLevel level : server.getAllLevels()) {
            if (BANDS.remove(level) != null) {
                release(level);
            }
        }
    }

    public static void onLevelUnload(ServerLevel level) {
        if (BANDS.remove(level) != null) {
            release(level);
        }
    }

    /**
     * Undoes what onServerStarted set up for the demander: its demand first, then its background
     * registration.
     */
    private static void release(ServerLevel level) {
        LayerGenerationManager generation = LayerGenerationManager.getIfPresentOrNull(level);
        if (generation != null) {
            generation.removePlayer(DEMANDER);
            generation.unregisterBackgroundDemander(DEMANDER);
        }
    }

    private static final class SpawnBand {
        private final CubePos spawn;
        private final List<LayerGenerationManager.LayerGenerationKey> waiting;
        private final long startTick;
        /**
         * Half of Long.MIN_VALUE lets the first tick check at once: now minus this value stays
         * positive for any game time below 2^62, where Long.MIN_VALUE would overflow.
         */
        private long lastCheckTick = Long.MIN_VALUE / 2;

        private SpawnBand(CubePos spawn, List<LayerGenerationManager.LayerGenerationKey> waiting, long startTick) {
            this.spawn = spawn;
            this.waiting = waiting;
            this.startTick = startTick;
        }
    }
}
