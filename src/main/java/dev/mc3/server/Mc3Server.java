/*
 * Hooks the mod's server side into Fabric's connection, player, level, tick and lifecycle events,
 * and calls the subsystem initializers first. Player joins, respawns and level changes drop the
 * player's cube tracking for the level they left and send a cubic level config for the level they
 * are in. Each end-of-tick of a cubic level runs repository, POI, layer-generation and
 * pregeneration work. Save, stop and unload events quiesce generation and flush or release
 * per-level cube state in a fixed order.
 */
package dev.mc3.server;

import dev.mc3.Mc3;
import dev.mc3.Mc3Config;
import dev.mc3.api.Cubic;
import dev.mc3.api.cube.CubePos;
import dev.mc3.net.Mc3Networking;
import dev.mc3.net.payload.CubeResyncRequestPayload;
import dev.mc3.profile.IdleClockTrace;
import dev.mc3.profile.Mc3Profiler;
import dev.mc3.worldgen.Layer;
import dev.mc3.worldgen.LayeredChunkGenerator;

import net.fabricmc.fabric.api.entity.event.v1.ServerEntityLevelChangeEvents;
import net.fabricmc.fabric.api.entity.event.v1.ServerPlayerEvents;
import net.fabricmc.fabric.api.event.lifecycle.v1.ServerLevelEvents;
import net.fabricmc.fabric.api.event.lifecycle.v1.ServerLifecycleEvents;
import net.fabricmc.fabric.api.event.lifecycle.v1.ServerTickEvents;
import net.fabricmc.fabric.api.networking.v1.ServerPlayConnectionEvents;
import net.fabricmc.fabric.api.networking.v1.ServerPlayNetworking;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.util.Mth;
import net.minecraft.world.level.chunk.ChunkGenerator;

public final class Mc3Server {
    private Mc3Server() {
    }

    /**
     * Each call registers another copy of every handler below, so this must run once per process.
     */
    public static void init() {
        DeferredLayerGenerationBackend.init();
        CubeColumnResidency.init();
        Mc3Networking.init();
        TrueCubicSmokeCommands.init();
        Mc3Commands.init();
        NearBench.init();

        ServerPlayNetworking.registerGlobalReceiver(CubeResyncRequestPayload.TYPE, (payload, context) ->
            CubeTracker.resendCubesMissingOnClient(context.player(), payload.cubes()));
        ServerPlayConnectionEvents.JOIN.register((handler, sender, server) -> sendLevelConfig(handler.player));
        // On disconnect the player's cube tracking and layer-generation entry are cleared for the
        // level the player was last in.
        ServerPlayConnectionEvents.DISCONNECT.register((handler, server) -> {
            CubeTracker.clearCubeTracking(handler.player, handler.player.level());
            LayerGenerationManager.removePlayerIfPresent(handler.player.level(), handler.player);
        });
        // Tracking is cleared against the old player instance and its level, and the config goes
        // to the new instance.
        ServerPlayerEvents.AFTER_RESPAWN.register((oldPlayer, newPlayer, alive) -> {
            CubeTracker.clearCubeTracking(oldPlayer, oldPlayer.level());
            sendLevelConfig(newPlayer);
        });
        // The cleanup uses origin rather than player.level(), because this runs after the move and
        // the player already reports the destination level.
        ServerEntityLevelChangeEvents.AFTER_PLAYER_CHANGE_LEVEL.register((player, origin, destination) -> {
            CubeTracker.clearCubeTracking(player, origin);
            LayerGenerationManager.removePlayerIfPresent(origin, player);
            sendLevelConfig(player);
        });

        // Non-cubic levels skip all of this work. getIfPresentOrNull does not create a repository,
        // so levels without one skip only the drain and residency phases.
        ServerTickEvents.END_LEVEL_TICK.register(level -> {
            if (Cubic.isCubic(level)) {
                LevelCubeRepository repository = LevelCubeRepository.getIfPresentOrNull(level);
                if (repository != null) {
                    // Idle-clock spans: each phase is timed individually.
                    long t = IdleClockTrace.begin();
                    repository.drainMainThreadCompletions();
                    IdleClockTrace.span("drain_completions", t);
                    t = IdleClockTrace.begin();
                    // The flag is true when the level has at least one player.
                    repository.tickColumnResidency(!level.players().isEmpty());
                    IdleClockTrace.span("column_residency", t);
                }
                long t = IdleClockTrace.begin();
                PoiColumnSweeper.tick(level);
                IdleClockTrace.span("poi_sweep", t);
                // The layer-generation tick and spawn-band completion run only in the
                // deferred-bands mode, matching the backend installed on level load.
                if (Mc3Config.get().usesDeferredBands()) {
                    t = IdleClockTrace.begin();
                    LayerGenerationManager.get(level).tick(level);
                    IdleClockTrace.span("layer_gen_tick", t);
                    t = IdleClockTrace.begin();
                    SpawnBandCompleter.tick(level);
                    IdleClockTrace.span("spawn_band", t);
                }
                t = IdleClockTrace.begin();
                CubePregenerator.tick(level);
                IdleClockTrace.span("pregen_tick", t);
            }
        });
        // Bounds are checked for every layered generator, cubic or not, and a bad layer throws and
        // aborts the load. For cubic levels, get (not getIfPresent) creates the repository
        // eagerly, so the tick and prewarm lookups find it.
        ServerLevelEvents.LOAD.register((server, level) -> {
            ChunkGenerator generator = level.getChunkSource().getGenerator();
            if (generator instanceof LayeredChunkGenerator layered) {
                validateLayerBounds(level, layered);
                if (Cubic.isCubic(level)) {
                    LevelCubeRepository.get(level);
                    if (Mc3Config.get().usesDeferredBands()) {
                        LayerGenerationManager.get(level).installBackend(new DeferredLayerGenerationBackend(level, layered));
                    }
                }
            }
        });
        // The current server is set before the spawn-band completer starts and before spawn
        // terrain is prewarmed.
        ServerLifecycleEvents.SERVER_STARTED.register(server -> {
            DeliverySkyGauges.onServerStarting();
            Mc3.setCurrentServer(server);
            SpawnBandCompleter.onServerStarted(server);
            prewarmSpawnTerrain(server);
        });
        // A flushing save quiesces layer generation before a blocking repository flush for each
        // level. A failed flush is logged and the loop moves on to the next level. Other saves
        // only promote deferred fast saves.
        ServerLifecycleEvents.BEFORE_SAVE.register((server, flush, force) -> {
            if (flush) {
                for (ServerLevel level : server.getAllLevels()) {
                    LayerGenerationManager.quiesceForSave(level);
                    runQuietly(() -> LevelCubeRepository.flushAndWaitIfPresent(level), "flush the level cube repository for " + level.dimension().identifier());
                }
            } else {
                for (ServerLevel level : server.getAllLevels()) {
                    LevelCubeRepository.promoteDeferredFastSavesIfPresent(level);
                }
            }
        });
        // The current server is cleared and the profiler, spawn-band completer, pregenerator and
        // layer manager are stopped before each level's final blocking flush.
        ServerLifecycleEvents.SERVER_STOPPING.register(server -> {
            Mc3.setCurrentServer(null);
            Mc3Profiler.stopSilently("server_stopping");
            SpawnBandCompleter.shutdown(server);
            CubePregenerator.shutdown(server);
            LayerGenerationManager.shutdown(server);
            for (ServerLevel level : server.getAllLevels()) {
                runQuietly(() -> LevelCubeRepository.flushAndWaitIfPresent(level, true), "flush the level cube repository for " + level.dimension().identifier());
            }
        });
        ServerLifecycleEvents.SERVER_STOPPED.register(server -> runQuietly(() ->
            LevelCubeRepository.shutdown(server),
            "shut down the level cube repositories; the reported data may be incomplete"));
        // Per-level state is released in this order, ending with the level's cube tracking.
        ServerLevelEvents.UNLOAD.register((server, level) -> {
            SpawnBandCompleter.onLevelUnload(level);
            CubePregenerator.onLevelUnload(level);
            LayerGenerationManager.unload(level);
            LevelCubeRepository.unload(level);
            CubeTracker.onLevelUnload(level);
        });
    }

    /**
     * Catches any Throwable, Errors included, and logs it as "Failed to " plus the description, so
     * callers phrase the description as a verb phrase.
     */
    static void runQuietly(Runnable action, String description) {
        try {
            action.run();
        } catch (Throwable thrown) {
            Mc3.LOGGER.error("Failed to " + description, thrown);
        }
    }

    /**
     * Throws on the first layer whose minY lies below, or maxY above, the CubePos block limits.
     * The range in the message is fixed text, not read from those constants.
     */
    private static void validateLayerBounds(ServerLevel level, LayeredChunkGenerator generator) {
        for (Layer layer : generator.layers()) {
            if (layer.minY() < CubePos.MIN_BLOCK_COORDINATE || layer.maxY() > CubePos.MAX_BLOCK_COORDINATE) {
                throw new IllegalStateException("MC3 layer " + layer.stableKey() + " in " + level.dimension().identifier() + " lies outside the cubic range -30000000..29999999");
            }
        }
    }

    /**
     * Only the respawn dimension is considered, and only if it is cubic and already has a
     * repository. It is prewarmed starting from the cube that holds the respawn block.
     */
    private static void prewarmSpawnTerrain(net.minecraft.server.MinecraftServer server) {
        net.minecraft.core.GlobalPos respawn = server.getRespawnData().globalPos();
        for (ServerLevel level : server.getAllLevels()) {
            if (level.dimension() != respawn.dimension() || !Cubic.isCubic(level)) {
                continue;
            }
            LevelCubeRepository.getIfPresent(level).ifPresent(repository ->
                repository.prewarmTerrain(CubePos.ofBlock(respawn.pos().getX(), respawn.pos().getY(), respawn.pos().getZ())));
        }
    }

    /**
     * Nothing is sent for non-cubic levels. The vertical distance is derived from the clamped
     * horizontal view distance.
     */
    private static void sendLevelConfig(ServerPlayer player) {
        ServerLevel level = player.level();
        if (Cubic.isCubic(level)) {
            Mc3Networking.sendCubicLevelConfig(player, level, Cubic.verticalViewDistance(playerViewDistance(player)));
        }
    }

    /**
     * The client's requested distance is bounded below by 2 and above by the server's view
     * distance. For example, a request of 32 with a server distance of 12 gives 12, and a request
     * of 1 gives 2.
     */
    private static int playerViewDistance(ServerPlayer player) {
        return Mth.clamp(player.requestedViewDistance(), 2, player.level().getServer().getPlayerList().getViewDistance());
    }
}
