// Stand-in for Distant Horizons' start on Fabric (not the real mod), its main and client entrypoint when its
// fabric.mod.json (stubs/mods/distanthorizons) is on the class path: fills DhApi, wraps each server level as it loads
// and fires the level events, runs each level's LODs from the server's ticks, and shows them on the client's ticks.
package com.seibel.distanthorizons.standin;

import com.seibel.distanthorizons.api.DhApi;
import com.seibel.distanthorizons.api.methods.events.DhApiEventRegister;
import com.seibel.distanthorizons.api.methods.events.abstractEvents.DhApiLevelLoadEvent;
import com.seibel.distanthorizons.api.methods.events.abstractEvents.DhApiLevelUnloadEvent;
import com.seibel.distanthorizons.api.objects.DhApiResult;
import com.seibel.distanthorizons.common.wrappers.world.ClientLevelWrapper;
import com.seibel.distanthorizons.core.api.internal.SharedApi;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import net.fabricmc.api.ClientModInitializer;
import net.fabricmc.api.ModInitializer;
import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientTickEvents;
import net.fabricmc.fabric.api.event.lifecycle.v1.ServerLevelEvents;
import net.fabricmc.fabric.api.event.lifecycle.v1.ServerTickEvents;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.level.Level;

import org.jetbrains.annotations.Nullable;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class DhStandInMod implements ModInitializer, ClientModInitializer {
    private static final Logger LOGGER = LoggerFactory.getLogger("DistantHorizons");
    /** The LOD radius in chunks around the players. */
    private static final int RADIUS_CHUNKS = 16;
    /** How often, in client ticks, what the LODs hold is looked at again. */
    private static final int SHOW_INTERVAL_TICKS = 20;
    private static final Map<ResourceKey<Level>, LodStore> LEVELS = new ConcurrentHashMap<>();
    /**
     * Two world generation threads are fixed here, where Distant Horizons sizes its world
     * generation threads from its config.
     */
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
        DhApi.Delayed.wrapperFactory = new StandInWrapperFactory();
        DhApi.worldGenOverrides = (levelWrapper, generator) -> {
            for (LodStore lods : LEVELS.values()) {
                if (lods.wrapper == levelWrapper) {
                    return lods.setGenerator(generator);
                }
            }
            return DhApiResult.createFail("no level loaded by Distant Horizons wraps " + levelWrapper.getWrappedMcObject());
        };
        ServerLevelEvents.LOAD.register((server, level) -> {
            // The radius is fixed at 16 chunks here, where Distant Horizons takes its LOD distance
            // from its config.
            int radius = RADIUS_CHUNKS;
            LodStore lods = new LodStore(level, radius, WORKERS);
            LEVELS.put(level.dimension(), lods);
            LOGGER.info("Loaded {}: LODs from Y {}, {} blocks high, {} chunks around the players", level.dimension().identifier(),
                    lods.wrapper.getMinHeight(), lods.wrapper.getMaxHeight(), radius);
            DhApiEventRegister.fire(DhApiLevelLoadEvent.class, new DhApiLevelLoadEvent.EventParam(lods.wrapper));
        });
        ServerLevelEvents.UNLOAD.register((server, level) -> {
            LodStore lods = LEVELS.remove(level.dimension());
            if (lods != null) {
                lods.close();
                SharedApi.INSTANCE.forget(lods.wrapper);
                DhApiEventRegister.fire(DhApiLevelUnloadEvent.class, new DhApiLevelUnloadEvent.EventParam(lods.wrapper));
            }
        });
        ServerTickEvents.END_SERVER_TICK.register(server -> LEVELS.values().forEach(LodStore::tick));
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
            LodStore lods = LEVELS.get(level.dimension());
            // LODs are only summed up in a log line, at most once every 20 client ticks and only
            // when the line changed, where Distant Horizons draws them in the world.
            if (lods != null && ++clientTicks % SHOW_INTERVAL_TICKS == 0) {
                String line = lods.describe(wrapper.getMinHeight());
                if (!line.equals(shown)) {
                    shown = line;
                    LOGGER.info(line);
                }
            }
        });
    }
}
