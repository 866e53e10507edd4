// Stand-in for C2ME's entrypoint (not the real class): a no-tick loader per server level, ticked with the server, and
// a report of its column reads and tickets as they change.
package com.ishland.c2me;

import com.ishland.c2me.notickvd.common.PlayerNoTickLoader;
import com.ishland.c2me.rewrites.chunksystem.common.statuses.ReadFromDisk;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import net.fabricmc.api.ModInitializer;
import net.fabricmc.fabric.api.event.lifecycle.v1.ServerLevelEvents;
import net.fabricmc.fabric.api.event.lifecycle.v1.ServerTickEvents;
import net.minecraft.server.level.ServerLevel;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class C2ME implements ModInitializer {
    private static final Logger LOGGER = LoggerFactory.getLogger("C2ME");
    private static final int REPORT_TICKS = 100;
    private final Map<ServerLevel, PlayerNoTickLoader> loaders = new ConcurrentHashMap<>();
    private long ticks;
    private String reported = "";

    @Override
    public void onInitialize() {
        ServerLevelEvents.LOAD.register((server, level) ->
                this.loaders.put(level, new PlayerNoTickLoader(level, level.getChunkSource().chunkMap)));
        ServerLevelEvents.UNLOAD.register((server, level) -> this.loaders.remove(level));
        ServerTickEvents.END_SERVER_TICK.register(server -> {
            this.loaders.values().forEach(PlayerNoTickLoader::tick);
            if (++this.ticks % REPORT_TICKS == 0) {
                String report = String.format("columns read from disk: %d found, %d created empty; no-tick loader tickets: "
                                + "%d added, %d refused", ReadFromDisk.FOUND.get(), ReadFromDisk.CREATED.get(),
                        PlayerNoTickLoader.ADDED.get(), PlayerNoTickLoader.REFUSED.get());
                if (!report.equals(this.reported)) {
                    this.reported = report;
                    LOGGER.info("C2ME: {}", report);
                }
            }
        });
    }
}
