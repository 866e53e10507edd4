// Stand-in for Minecraft's net.minecraft.world.level.levelgen.structure.StructurePiece (not the real class): only what dev.mc3 calls.
package net.minecraft.world.level.levelgen.structure;

import net.minecraft.core.BlockPos;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.StructureManager;
import net.minecraft.world.level.WorldGenLevel;
import net.minecraft.world.level.chunk.ChunkGenerator;

/** One piece of a structure, placed chunk by chunk within its bounding box. */
public abstract class StructurePiece {
    protected BoundingBox boundingBox;

    protected StructurePiece(final BoundingBox boundingBox) {
        this.boundingBox = boundingBox;
    }

    /** Places the part of this piece inside {@code chunkBox}. */
    public abstract void postProcess(WorldGenLevel level, StructureManager structureManager, ChunkGenerator generator,
                                     RandomSource random, BoundingBox chunkBox, ChunkPos chunkPos, BlockPos referencePos);

    public BoundingBox getBoundingBox() {
        return boundingBox;
    }

    public void move(final int dx, final int dy, final int dz) {
        boundingBox.move(dx, dy, dz);
    }
}
