// Stand-in for Voxy World Gen V2's entrypoint (not the real class): registers its player tracker, chunk-load event,
// block-change tracking (through its mixin) and server tick on the Fabric events.
package com.ethan.voxyworldgenv2;

import com.ethan.voxyworldgenv2.core.PlayerTracker;
import com.ethan.voxyworldgenv2.event.ServerEventHandler;

import net.fabricmc.api.ModInitializer;
import net.fabricmc.fabric.api.event.lifecycle.v1.ServerChunkEvents;
import net.fabricmc.fabric.api.event.lifecycle.v1.ServerTickEvents;
import net.fabricmc.fabric.api.networking.v1.ServerPlayConnectionEvents;

public final class VoxyWorldGenV2 implements ModInitializer {
    @Override
    public void onInitialize() {
        ServerPlayConnectionEvents.JOIN.register((handler, sender, server) -> PlayerTracker.INSTANCE.add(handler.player));
        ServerPlayConnectionEvents.DISCONNECT.register((handler, server) -> PlayerTracker.INSTANCE.remove(handler.player));
        ServerChunkEvents.CHUNK_LOAD.register(ServerEventHandler::chunkLoaded);
        ServerTickEvents.END_SERVER_TICK.register(ServerEventHandler::onServerTick);
    }
}
