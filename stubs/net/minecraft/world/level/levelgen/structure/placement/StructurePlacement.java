// Stand-in for Minecraft's net.minecraft.world.level.levelgen.structure.placement.StructurePlacement (not the real class): only what dev.mc3 calls.
package net.minecraft.world.level.levelgen.structure.placement;

import net.minecraft.world.level.chunk.ChunkGeneratorStructureState;

/** Decides which chunks may start a structure of a set. */
public abstract class StructurePlacement {
    public abstract boolean isStructureChunk(ChunkGeneratorStructureState state, int chunkX, int chunkZ);
}
