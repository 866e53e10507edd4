package dev.mc3.worldgen;

import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.LevelHeightAccessor;
import net.minecraft.world.level.chunk.PalettedContainerFactory;
import net.minecraft.world.level.levelgen.blending.BlendingData;

import org.jspecify.annotations.Nullable;

/**
 * Scratch slice of a column that goes through noise, surface and carvers (see {@link CubeCarver})
 * and is then shared read-only by every cube of its terrain batch.
 */
final class CubeCarvingProtoChunk extends CubeNoiseProtoChunk {
    CubeCarvingProtoChunk(final ChunkPos pos, final LevelHeightAccessor heightAccessor,
                          final PalettedContainerFactory containerFactory, final @Nullable BlendingData blendingData) {
        super(pos, heightAccessor, containerFactory, blendingData);
    }
}
