package dev.mc3.worldgen;

import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.LevelHeightAccessor;
import net.minecraft.world.level.chunk.PalettedContainerFactory;
import net.minecraft.world.level.chunk.ProtoChunk;
import net.minecraft.world.level.chunk.UpgradeData;
import net.minecraft.world.level.levelgen.blending.BlendingData;

import org.jspecify.annotations.Nullable;

/**
 * Scratch chunk that a layer's generator fills with noise for one vertical slice of a column, in
 * the layer's native frame; read section by section afterwards and then dropped.
 */
class CubeNoiseProtoChunk extends ProtoChunk {
    CubeNoiseProtoChunk(final ChunkPos pos, final LevelHeightAccessor heightAccessor,
                        final PalettedContainerFactory containerFactory, final @Nullable BlendingData blendingData) {
        super(pos, UpgradeData.EMPTY, heightAccessor, containerFactory, blendingData);
    }
}
