// Stand-in for Minecraft's net.minecraft.world.level.chunk.ChunkSource (not the real class): only what dev.mc3 calls.
package net.minecraft.world.level.chunk;

import it.unimi.dsi.fastutil.longs.Long2ObjectMap;
import it.unimi.dsi.fastutil.longs.Long2ObjectMaps;
import it.unimi.dsi.fastutil.longs.Long2ObjectOpenHashMap;

import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.chunk.status.ChunkStatus;
import net.minecraft.world.level.lighting.LevelLightEngine;

import org.jspecify.annotations.Nullable;

/**
 * Keeps a level's loaded chunks by packed position. A chunk missing at a full-status request is
 * asked of {@link #loadChunk}, which subclasses implement by loading or generating it.
 */
public abstract class ChunkSource implements AutoCloseable {
    protected final Long2ObjectMap<LevelChunk> loadedChunks = Long2ObjectMaps.synchronize(new Long2ObjectOpenHashMap<>());

    public @Nullable LevelChunk getChunkNow(int chunkX, int chunkZ) {
        return loadedChunks.get(ChunkPos.pack(chunkX, chunkZ));
    }

    public @Nullable ChunkAccess getChunk(int chunkX, int chunkZ, ChunkStatus status, boolean loadOrGenerate) {
        LevelChunk chunk = getChunkNow(chunkX, chunkZ);
        if (chunk == null && loadOrGenerate) {
            chunk = loadChunk(chunkX, chunkZ);
            if (chunk != null) {
                addLoadedChunk(chunk);
            }
        }
        return chunk;
    }

    public boolean hasChunk(int chunkX, int chunkZ) {
        return getChunkNow(chunkX, chunkZ) != null;
    }

    /** Loads or generates a missing chunk; null when this source cannot. */
    protected @Nullable LevelChunk loadChunk(int chunkX, int chunkZ) {
        return null;
    }

    public void addLoadedChunk(LevelChunk chunk) {
        loadedChunks.put(chunk.getPos().pack(), chunk);
    }

    public @Nullable LevelChunk removeLoadedChunk(int chunkX, int chunkZ) {
        return loadedChunks.remove(ChunkPos.pack(chunkX, chunkZ));
    }

    public abstract LevelLightEngine getLightEngine();

    @Override
    public void close() {
    }
}
