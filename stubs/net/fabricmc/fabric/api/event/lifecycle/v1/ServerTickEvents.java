// Stand-in for Fabric API's net.fabricmc.fabric.api.event.lifecycle.v1.ServerTickEvents (not the real class): only what dev.mc3 calls; the host fires the invokers.
package net.fabricmc.fabric.api.event.lifecycle.v1;

import net.fabricmc.fabric.api.event.Event;
import net.fabricmc.fabric.api.event.EventFactory;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;

/**
 * End-of-tick events for the whole server and for each level; each invoker calls the registered
 * callbacks in turn.
 */
public interface ServerTickEvents {
    Event<EndTick> END_SERVER_TICK = EventFactory.createArrayBacked(EndTick.class, callbacks -> server -> {
        for (EndTick callback : callbacks) {
            callback.onEndTick(server);
        }
    });

    Event<EndLevelTick> END_LEVEL_TICK = EventFactory.createArrayBacked(EndLevelTick.class, callbacks -> level -> {
        for (EndLevelTick callback : callbacks) {
            callback.onEndTick(level);
        }
    });

    @FunctionalInterface
    interface EndTick {
        void onEndTick(MinecraftServer server);
    }

    @FunctionalInterface
    interface EndLevelTick {
        void onEndTick(ServerLevel level);
    }
}
