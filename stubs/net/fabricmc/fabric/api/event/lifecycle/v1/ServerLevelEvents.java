// Stand-in for Fabric API's net.fabricmc.fabric.api.event.lifecycle.v1.ServerLevelEvents (not the real class): only what dev.mc3 calls; the host fires the invokers.
package net.fabricmc.fabric.api.event.lifecycle.v1;

import net.fabricmc.fabric.api.event.Event;
import net.fabricmc.fabric.api.event.EventFactory;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;

/**
 * Level load and unload events; each invoker calls the registered callbacks one after another, in
 * registration order.
 */
public interface ServerLevelEvents {
    Event<Load> LOAD = EventFactory.createArrayBacked(Load.class, callbacks -> (server, level) -> {
        for (Load callback : callbacks) {
            callback.onLevelLoad(server, level);
        }
    });

    Event<Unload> UNLOAD = EventFactory.createArrayBacked(Unload.class, callbacks -> (server, level) -> {
        for (Unload callback : callbacks) {
            callback.onLevelUnload(server, level);
        }
    });

    @FunctionalInterface
    interface Load {
        void onLevelLoad(MinecraftServer server, ServerLevel level);
    }

    @FunctionalInterface
    interface Unload {
        void onLevelUnload(MinecraftServer server, ServerLevel level);
    }
}
