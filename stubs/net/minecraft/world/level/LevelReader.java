// Stand-in for Minecraft's net.minecraft.world.level.LevelReader (not the real class): only what dev.mc3 calls.
package net.minecraft.world.level;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Holder;
import net.minecraft.core.RegistryAccess;
import net.minecraft.world.attribute.EnvironmentAttributeReader;
import net.minecraft.world.flag.FeatureFlagSet;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.biome.BiomeManager;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.border.WorldBorder;
import net.minecraft.world.level.chunk.ChunkAccess;
import net.minecraft.world.level.chunk.status.ChunkStatus;
import net.minecraft.world.level.dimension.DimensionType;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.level.lighting.LevelLightEngine;
import net.minecraft.world.level.material.FluidState;

import org.jspecify.annotations.Nullable;

import java.util.function.Predicate;

public interface LevelReader extends BlockGetter, BiomeManager.NoiseBiomeSource {
    @Nullable ChunkAccess getChunk(int chunkX, int chunkZ, ChunkStatus status, boolean loadOrGenerate);

    default ChunkAccess getChunk(int chunkX, int chunkZ) {
        return getChunk(chunkX, chunkZ, ChunkStatus.FULL, true);
    }

    boolean hasChunk(int chunkX, int chunkZ);

    int getHeight(Heightmap.Types type, int x, int z);

    BiomeManager getBiomeManager();

    default Holder<Biome> getBiome(BlockPos pos) {
        return getBiomeManager().getBiome(pos);
    }

    @Override
    default Holder<Biome> getNoiseBiome(int quartX, int quartY, int quartZ) {
        ChunkAccess chunk = getChunk(quartX >> 2, quartZ >> 2, ChunkStatus.BIOMES, false);
        if (chunk == null) {
            return getUncachedNoiseBiome(quartX, quartY, quartZ);
        }
        int sectionIndex = chunk.getSectionIndexFromSectionY(
                Math.clamp(quartY >> 2, chunk.getMinSectionY(), chunk.getMaxSectionY()));
        return chunk.getSection(sectionIndex).getNoiseBiome(quartX & 3, quartY & 3, quartZ & 3);
    }

    Holder<Biome> getUncachedNoiseBiome(int quartX, int quartY, int quartZ);

    int getSeaLevel();

    boolean isClientSide();

    int getSkyDarken();

    LevelLightEngine getLightEngine();

    WorldBorder getWorldBorder();

    DimensionType dimensionType();

    RegistryAccess registryAccess();

    FeatureFlagSet enabledFeatures();

    EnvironmentAttributeReader environmentAttributes();

    default boolean isStateAtPosition(BlockPos pos, Predicate<BlockState> predicate) {
        return predicate.test(getBlockState(pos));
    }

    default boolean isFluidAtPosition(BlockPos pos, Predicate<FluidState> predicate) {
        return predicate.test(getFluidState(pos));
    }
}
