// Stand-in for Distant Horizons' start on Fabric (not the real mod), its main and client entrypoint when its
// fabric.mod.json (stubs/mods/distanthorizons) is on the class path: fills DhApi, wraps each server level as it loads
// and fires the level events, runs each level's LODs from the server's ticks, and shows them on the client's ticks.
package com.seibel.distanthorizons.common;

import com.seibel.distanthorizons.api.DhApi;
import com.seibel.distanthorizons.api.methods.events.DhApiEventRegister;
import com.seibel.distanthorizons.api.methods.events.abstractEvents.DhApiLevelLoadEvent;
import com.seibel.distanthorizons.api.methods.events.abstractEvents.DhApiLevelUnloadEvent;
import com.seibel.distanthorizons.api.objects.DhApiResult;
import com.seibel.distanthorizons.common.wrappers.WrapperFactory;
import com.seibel.distanthorizons.common.wrappers.world.ClientLevelWrapper;
import com.seibel.distanthorizons.core.api.internal.SharedApi;
import com.seibel.distanthorizons.core.level.LodLevel;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import net.fabricmc.api.ClientModInitializer;
import net.fabricmc.api.ModInitializer;
import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientTickEvents;
import net.fabricmc.fabric.api.event.lifecycle.v1.ServerLevelEvents;
import net.fabricmc.fabric.api.event.lifecycle.v1.ServerTickEvents;
import net.fabricmc.loader.api.FabricLoader;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.level.Level;

import org.jetbrains.annotations.Nullable;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class DistantHorizons implements ModInitializer, ClientModInitializer {
    private static final Logger LOGGER = LoggerFactory.getLogger("DistantHorizons");
    /** The LOD radius in chunks when {@code config/DistantHorizons.toml} names none. */
    private static final int DEFAULT_RADIUS_CHUNKS = 16;
    /** How often, in client ticks, what the LODs hold is looked at again. */
    private static final int SHOW_INTERVAL_TICKS = 20;
    private static final Map<ResourceKey<Level>, LodLevel> LEVELS = new ConcurrentHashMap<>();
    private static final ExecutorService WORKERS = Executors.newFixedThreadPool(2, runnable -> {
        Thread thread = new Thread(runnable, "DH world generation");
        thread.setDaemon(true);
        return thread;
    });
    private static @Nullable ClientLevelWrapper clientLevel;
    private static long clientTicks;
    private static String shown = "";

    @Override
    public void onInitialize() {
        DhApi.Delayed.wrapperFactory = new WrapperFactory();
        DhApi.worldGenOverrides = (levelWrapper, generator) -> {
            for (LodLevel lods : LEVELS.values()) {
                if (lods.wrapper == levelWrapper) {
                    return lods.setGenerator(generator);
                }
            }
            return DhApiResult.createFail("no level loaded by Distant Horizons wraps " + levelWrapper.getWrappedMcObject());
        };
        ServerLevelEvents.LOAD.register((server, level) -> {
            int radius = radiusChunks();
            LodLevel lods = new LodLevel(level, radius, WORKERS);
            LEVELS.put(level.dimension(), lods);
            LOGGER.info("Loaded {}: LODs from Y {}, {} blocks high, {} chunks around the players", level.dimension().identifier(),
                    lods.wrapper.getMinHeight(), lods.wrapper.getMaxHeight(), radius);
            DhApiEventRegister.fire(DhApiLevelLoadEvent.class, new DhApiLevelLoadEvent.EventParam(lods.wrapper));
        });
        ServerLevelEvents.UNLOAD.register((server, level) -> {
            LodLevel lods = LEVELS.remove(level.dimension());
            if (lods != null) {
                lods.close();
                SharedApi.INSTANCE.forget(lods.wrapper);
                DhApiEventRegister.fire(DhApiLevelUnloadEvent.class, new DhApiLevelUnloadEvent.EventParam(lods.wrapper));
            }
        });
        ServerTickEvents.END_SERVER_TICK.register(server -> LEVELS.values().forEach(LodLevel::tick));
    }

    @Override
    public void onInitializeClient() {
        ClientTickEvents.START_CLIENT_TICK.register(client -> {
            ClientLevel level = client.level;
            if (level == null) {
                clientLevel = null;
                return;
            }
            ClientLevelWrapper wrapper = clientLevel;
            if (wrapper == null || wrapper.getWrappedMcObject() != level) {
                wrapper = clientLevel = new ClientLevelWrapper(level);
                LOGGER.info("Showing LODs in {} from Y {}, {} blocks high", level.dimension().identifier(),
                        wrapper.getMinHeight(), wrapper.getMaxHeight());
            }
            LodLevel lods = LEVELS.get(level.dimension());
            if (lods != null && ++clientTicks % SHOW_INTERVAL_TICKS == 0) {
                String line = lods.describe(wrapper.getMinHeight());
                if (!line.equals(shown)) {
                    shown = line;
                    LOGGER.info(line);
                }
            }
        });
    }

    /** {@code lodChunkRenderDistanceRadius} from {@code config/DistantHorizons.toml}, else {@link #DEFAULT_RADIUS_CHUNKS}. */
    private static int radiusChunks() {
        Path file = FabricLoader.getInstance().getConfigDir().resolve("DistantHorizons.toml");
        if (Files.isRegularFile(file)) {
            try {
                for (String line : Files.readAllLines(file)) {
                    String[] pair = line.split("#", 2)[0].split("=", 2);
                    if (pair.length == 2 && pair[0].strip().equals("lodChunkRenderDistanceRadius")) {
                        return Integer.parseInt(pair[1].strip());
                    }
                }
            } catch (IOException | NumberFormatException failure) {
                LOGGER.warn("Cannot read {}: {}", file, failure.toString());
            }
        }
        return DEFAULT_RADIUS_CHUNKS;
    }
}
