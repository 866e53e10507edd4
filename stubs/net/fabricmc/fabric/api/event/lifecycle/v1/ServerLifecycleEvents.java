// Stand-in for Fabric API's net.fabricmc.fabric.api.event.lifecycle.v1.ServerLifecycleEvents (not the real class): only what dev.mc3 calls; the host fires the invokers.
package net.fabricmc.fabric.api.event.lifecycle.v1;

import net.fabricmc.fabric.api.event.Event;
import net.fabricmc.fabric.api.event.EventFactory;
import net.minecraft.server.MinecraftServer;

/**
 * Server started, stopping, stopped and before-save events; each invoker passes its arguments to
 * every registered callback in registration order.
 */
public interface ServerLifecycleEvents {
    Event<ServerStarted> SERVER_STARTED = EventFactory.createArrayBacked(ServerStarted.class, callbacks -> server -> {
        for (ServerStarted callback : callbacks) {
            callback.onServerStarted(server);
        }
    });

    Event<ServerStopping> SERVER_STOPPING = EventFactory.createArrayBacked(ServerStopping.class, callbacks -> server -> {
        for (ServerStopping callback : callbacks) {
            callback.onServerStopping(server);
        }
    });

    Event<ServerStopped> SERVER_STOPPED = EventFactory.createArrayBacked(ServerStopped.class, callbacks -> server -> {
        for (ServerStopped callback : callbacks) {
            callback.onServerStopped(server);
        }
    });

    Event<BeforeSave> BEFORE_SAVE = EventFactory.createArrayBacked(BeforeSave.class, callbacks -> (server, flush, force) -> {
        for (BeforeSave callback : callbacks) {
            callback.onBeforeSave(server, flush, force);
        }
    });

    @FunctionalInterface
    interface ServerStarted {
        void onServerStarted(MinecraftServer server);
    }

    @FunctionalInterface
    interface ServerStopping {
        void onServerStopping(MinecraftServer server);
    }

    @FunctionalInterface
    interface ServerStopped {
        void onServerStopped(MinecraftServer server);
    }

    @FunctionalInterface
    interface BeforeSave {
        void onBeforeSave(MinecraftServer server, boolean flush, boolean force);
    }
}
