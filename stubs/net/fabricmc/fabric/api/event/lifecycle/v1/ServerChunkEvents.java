// Stand-in for Fabric API's net.fabricmc.fabric.api.event.lifecycle.v1.ServerChunkEvents (not the real class): only what the stand-in mods call; the stand-in ChunkMap fires the invoker.
package net.fabricmc.fabric.api.event.lifecycle.v1;

import net.fabricmc.fabric.api.event.Event;
import net.fabricmc.fabric.api.event.EventFactory;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.chunk.LevelChunk;

public interface ServerChunkEvents {
    Event<Load> CHUNK_LOAD = EventFactory.createArrayBacked(Load.class, callbacks -> (level, chunk) -> {
        for (Load callback : callbacks) {
            callback.onChunkLoad(level, chunk);
        }
    });

    @FunctionalInterface
    interface Load {
        void onChunkLoad(ServerLevel level, LevelChunk chunk);
    }
}
