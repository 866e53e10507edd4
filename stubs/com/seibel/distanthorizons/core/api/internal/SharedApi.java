// Stand-in for Distant Horizons core's com.seibel.distanthorizons.core.api.internal.SharedApi (not the real class):
// where loaded chunks reach Distant Horizons to be built into its LODs.
package com.seibel.distanthorizons.core.api.internal;

import com.seibel.distanthorizons.standin.StandInChunkWrapper;
import com.seibel.distanthorizons.core.wrapperInterfaces.chunk.IChunkWrapper;
import com.seibel.distanthorizons.core.wrapperInterfaces.world.ILevelWrapper;

import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.world.level.ChunkPos;

public class SharedApi {
    public static final SharedApi INSTANCE = new SharedApi();

    /** Per wrapped level, the chunks built into LODs. */
    private final Map<Object, Set<ChunkPos>> built = new ConcurrentHashMap<>();

    /**
     * Builds a loaded chunk into its level's LODs; this stand-in keeps which chunks were built, not their blocks
     * (so {@code updateNeighbours}, the rebuild of the neighbours' borders, has nothing to redo).
     */
    public void applyChunkUpdate(IChunkWrapper chunk, ILevelWrapper level, boolean updateNeighbours) {
        this.built.computeIfAbsent(level.getWrappedMcObject(), key -> ConcurrentHashMap.newKeySet())
                .add(((StandInChunkWrapper) chunk).chunk().getPos());
    }

    /** How many chunks of the level were built into LODs. */
    public int builtChunks(ILevelWrapper level) {
        Set<ChunkPos> chunks = this.built.get(level.getWrappedMcObject());
        return chunks == null ? 0 : chunks.size();
    }

    /** The level unloaded: its chunks are gone with it. */
    public void forget(ILevelWrapper level) {
        this.built.remove(level.getWrappedMcObject());
    }
}
