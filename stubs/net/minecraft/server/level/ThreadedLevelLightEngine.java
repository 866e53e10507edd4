// Stand-in for Minecraft's net.minecraft.server.level.ThreadedLevelLightEngine (not the real class): only what dev.mc3 calls.
package net.minecraft.server.level;

import java.util.concurrent.CompletableFuture;

import net.minecraft.world.level.chunk.ChunkAccess;
import net.minecraft.world.level.lighting.LevelLightEngine;

/**
 * The server level's light engine. It keeps the light it is given; a column's light is switched
 * on when the column is lit during loading and off when it unloads.
 */
public class ThreadedLevelLightEngine extends LevelLightEngine {
    /** Light step of loading a column: its light is switched on. */
    public CompletableFuture<ChunkAccess> initializeLight(ChunkAccess chunk, boolean lighted) {
        this.setLightEnabled(chunk.getPos(), true);
        return CompletableFuture.completedFuture(chunk);
    }

    public CompletableFuture<ChunkAccess> lightChunk(ChunkAccess chunk, boolean lighted) {
        return CompletableFuture.completedFuture(chunk);
    }

    /** The column left the level. */
    public void unloadColumn(ChunkAccess chunk) {
        this.setLightEnabled(chunk.getPos(), false);
    }
}
