// Stand-in for Minecraft's net.minecraft.server.level.ThreadedLevelLightEngine (not the real class): only what dev.mc3 calls.
package net.minecraft.server.level;

import java.util.concurrent.CompletableFuture;

import net.minecraft.core.SectionPos;
import net.minecraft.world.level.LightLayer;
import net.minecraft.world.level.chunk.ChunkAccess;
import net.minecraft.world.level.lighting.LevelLightEngine;
import org.jetbrains.annotations.Nullable;

/**
 * The server level's light engine: it computes the light of the level's columns in memory (full or
 * still generating) and tells the chunk source which sections changed. A column's light is switched
 * on when the column is lit during loading and dropped when it unloads.
 */
public class ThreadedLevelLightEngine extends LevelLightEngine {
    private final ChunkMap chunkMap;
    private final ServerChunkCache chunkSource;

    public ThreadedLevelLightEngine(ServerChunkCache chunkSource, ChunkMap chunkMap) {
        this.chunkSource = chunkSource;
        this.chunkMap = chunkMap;
    }

    @Override
    protected @Nullable ChunkAccess getChunkForLighting(int chunkX, int chunkZ) {
        return this.chunkMap.getChunkForLighting(chunkX, chunkZ);
    }

    @Override
    protected void onLightUpdate(LightLayer layer, SectionPos pos) {
        this.chunkSource.onLightUpdate(layer, pos);
    }

    /** Light step of loading a column: its light is switched on. */
    public CompletableFuture<ChunkAccess> initializeLight(ChunkAccess chunk, boolean lighted) {
        this.setLightEnabled(chunk.getPos(), true);
        return CompletableFuture.completedFuture(chunk);
    }

    /** Light step of generating a column: unless it already carries its light, its light is computed. */
    public CompletableFuture<ChunkAccess> lightChunk(ChunkAccess chunk, boolean lighted) {
        if (!lighted) {
            this.propagateLightSources(chunk.getPos());
            this.runLightUpdates();
        }
        return CompletableFuture.completedFuture(chunk);
    }

    /** The column left the level: its light goes with it. */
    public void unloadColumn(ChunkAccess chunk) {
        this.setLightEnabled(chunk.getPos(), false);
        for (int index = 0; index < chunk.getSectionsCount(); index++) {
            SectionPos pos = SectionPos.of(chunk.getPos(), chunk.getSectionYFromSectionIndex(index));
            this.queueSectionData(LightLayer.BLOCK, pos, null);
            this.queueSectionData(LightLayer.SKY, pos, null);
        }
    }
}
