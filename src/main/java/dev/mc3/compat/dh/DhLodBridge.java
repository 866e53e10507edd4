/*
 * Connects Distant Horizons level events to MC3's LOD generators. A level-load event builds and
 * registers a DhLodGenerator when the config allows it and the level is windowed. A level-unload
 * event removes and closes it, and an end-of-server-tick hook ticks each stored generator. The
 * GENERATORS map is the only state these three callbacks share. Levels that load before install
 * runs are never registered.
 */
package dev.mc3.compat.dh;

import com.seibel.distanthorizons.api.DhApi;
import com.seibel.distanthorizons.api.interfaces.world.IDhApiLevelWrapper;
import com.seibel.distanthorizons.api.methods.events.DhApiEventRegister;
import com.seibel.distanthorizons.api.methods.events.abstractEvents.DhApiLevelLoadEvent;
import com.seibel.distanthorizons.api.methods.events.abstractEvents.DhApiLevelUnloadEvent;
import com.seibel.distanthorizons.api.methods.events.sharedParameterObjects.DhApiEventParam;
import com.seibel.distanthorizons.api.objects.DhApiResult;

import dev.mc3.Mc3;
import dev.mc3.Mc3Config;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import net.fabricmc.fabric.api.event.lifecycle.v1.ServerTickEvents;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;

/**
 * Registers the MC3 LOD generator with Distant Horizons for every windowed cubic level,
 * removes it again when the level unloads, and ticks the registered generators every server tick.
 */
public final class DhLodBridge {
    /**
     * Holds an entry only after Distant Horizons accepted the override, so unload closes only
     * generators it actually uses; the concurrent map lets the tick loop iterate while events add
     * or remove entries.
     */
    private static final Map<ServerLevel, DhLodGenerator> GENERATORS = new ConcurrentHashMap<>();
    /**
     * Read and written only inside the synchronized install.
     */
    private static boolean installed;

    private DhLodBridge() {
    }

    /**
     * Only the first call registers the two listeners and the tick hook; the flag is set first, so
     * later calls return at once and add no duplicate listeners.
     */
    public static synchronized void install() {
        if (installed) {
            return;
        }
        installed = true;
        DhApiEventRegister.on(DhApiLevelLoadEvent.class, new DhApiLevelLoadEvent() {
            @Override
            public void onLevelLoad(DhApiEventParam<EventParam> event) {
                register(event.value.levelWrapper);
            }
        });
        DhApiEventRegister.on(DhApiLevelUnloadEvent.class, new DhApiLevelUnloadEvent() {
            @Override
            public void onLevelUnload(DhApiEventParam<EventParam> event) {
                Object wrapped = event.value.levelWrapper.getWrappedMcObject();
                if (wrapped instanceof ServerLevel level) {
                    // remove returns null for levels that were never stored (disabled, not
                    // windowed, or refused), so those unload without a close.
                    DhLodGenerator generator = GENERATORS.remove(level);
                    if (generator != null) {
                        generator.close();
                    }
                }
            }
        });
        ServerTickEvents.END_SERVER_TICK.register((MinecraftServer server) -> {
            if (GENERATORS.isEmpty()) {
                return;
            }
            for (DhLodGenerator generator : GENERATORS.values()) {
                // Each generator's failure is caught on its own, so the rest still tick and the
                // server tick is not aborted; only toString is logged, without a stack trace.
                try {
                    generator.tick(server);
                } catch (RuntimeException failure) {
                    Mc3.LOGGER.warn("Distant Horizons LOD tick failed: {}", failure.toString());
                }
            }
        });
        Mc3.LOGGER.info("Distant Horizons {} detected: cubic levels are shown to it as a {}-block window and served by MC3's LOD generator",
            DistantHorizonsCompat.installedVersion(), DistantHorizonsCompat.WINDOW_HEIGHT);
    }

    private static void register(IDhApiLevelWrapper wrapper) {
        // The config is read at each level load, so changing dhLodEnabled affects only levels
        // loaded afterwards.
        if (!Mc3Config.get().dhLodEnabled || !(wrapper.getWrappedMcObject() instanceof ServerLevel level)) {
            return;
        }
        if (!DistantHorizonsCompat.windowed(level)) {
            return;
        }
        DhLodGenerator generator = new DhLodGenerator(level, wrapper);
        DhApiResult<Void> result = DhApi.worldGenOverrides.registerWorldGeneratorOverride(wrapper, generator);
        // On refusal the new generator is dropped unstored and only a warning is logged.
        if (result.success) {
            GENERATORS.put(level, generator);
            Mc3.LOGGER.info("Registered MC3 Distant Horizons generator for {} (window Y {}..{})",
                level.dimension().identifier(), DistantHorizonsCompat.windowMinY(),
                DistantHorizonsCompat.windowMaxY(DistantHorizonsCompat.windowMinY()));
        } else {
            Mc3.LOGGER.warn("Distant Horizons refused MC3's world generator for {}: {}", level.dimension().identifier(), result.message);
        }
    }
}
