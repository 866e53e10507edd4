// Stand-in for Distant Horizons' chunk wrapper (not the real class): a loaded chunk handed to Distant Horizons.
package com.seibel.distanthorizons.standin;

import com.seibel.distanthorizons.core.wrapperInterfaces.chunk.IChunkWrapper;

import net.minecraft.world.level.chunk.ChunkAccess;

public record StandInChunkWrapper(ChunkAccess chunk) implements IChunkWrapper {
}
