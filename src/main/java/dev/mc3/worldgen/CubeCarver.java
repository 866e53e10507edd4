package dev.mc3.worldgen;

import net.minecraft.core.Holder;
import net.minecraft.core.QuartPos;
import net.minecraft.core.RegistryAccess;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.biome.BiomeManager;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.chunk.CarvingMask;
import net.minecraft.world.level.levelgen.Aquifer;
import net.minecraft.world.level.levelgen.Beardifier;
import net.minecraft.world.level.levelgen.LegacyRandomSource;
import net.minecraft.world.level.levelgen.NoiseBasedChunkGenerator;
import net.minecraft.world.level.levelgen.NoiseChunk;
import net.minecraft.world.level.levelgen.NoiseGeneratorSettings;
import net.minecraft.world.level.levelgen.RandomState;
import net.minecraft.world.level.levelgen.RandomSupport;
import net.minecraft.world.level.levelgen.WorldgenRandom;
import net.minecraft.world.level.levelgen.blending.Blender;
import net.minecraft.world.level.levelgen.carver.CarvingContext;
import net.minecraft.world.level.levelgen.carver.ConfiguredWorldCarver;

/**
 * Runs a layer's carvers on a scratch slice without a world-gen region: the carvers of every source
 * column within 8 chunks are tried, seeded as the column pipeline seeds them, with their heights
 * measured against the whole layer so a slice carves exactly what the full column would.
 */
final class CubeCarver {
    private static final int CARVER_RANGE = 8;

    private CubeCarver() {
    }

    static void apply(final NoiseBasedChunkGenerator delegate,
                      final RegistryAccess registryAccess,
                      final LayerHeightAccessor fullLayerAccessor,
                      final NoiseGeneratorSettings effectiveSettings,
                      final RandomState randomState,
                      final long worldSeed,
                      final long biomeZoomSeed,
                      final CubeCarvingProtoChunk scratch) {
        // Noise adopted from the pre-surface share comes without the noise chunk that a fill leaves
        // behind, so one is made for the aquifer.
        NoiseChunk noiseChunk = scratch.getOrCreateNoiseChunk(chunk -> NoiseChunk.forChunk(
                chunk, randomState, Beardifier.EMPTY, effectiveSettings, fluidPicker(effectiveSettings), Blender.empty()));
        Aquifer aquifer = noiseChunk.aquifer();
        CarvingContext context = new CarvingContext(delegate, registryAccess, fullLayerAccessor, noiseChunk,
                randomState, effectiveSettings.surfaceRule());
        // Sized to the whole layer, since carver heights are measured against it.
        CarvingMask mask = new CarvingMask(fullLayerAccessor.getHeight(), fullLayerAccessor.getMinY());
        BiomeManager biomeManager = new BiomeManager(
                (quartX, quartY, quartZ) -> delegate.getBiomeSource().getNoiseBiome(
                        quartX, quartY, quartZ, randomState.sampler()),
                biomeZoomSeed);
        WorldgenRandom random = new WorldgenRandom(new LegacyRandomSource(RandomSupport.generateUniqueSeed()));
        ChunkPos target = scratch.getPos();
        for (int dx = -CARVER_RANGE; dx <= CARVER_RANGE; dx++) {
            for (int dz = -CARVER_RANGE; dz <= CARVER_RANGE; dz++) {
                ChunkPos source = new ChunkPos(target.x() + dx, target.z() + dz);
                Iterable<Holder<ConfiguredWorldCarver<?>>> carvers = delegate.getBiomeGenerationSettings(
                        delegate.getBiomeSource().getNoiseBiome(
                                QuartPos.fromBlock(source.getMinBlockX()),
                                0,
                                QuartPos.fromBlock(source.getMinBlockZ()),
                                randomState.sampler())).getCarvers();
                int index = 0;
                for (Holder<ConfiguredWorldCarver<?>> holder : carvers) {
                    ConfiguredWorldCarver<?> carver = holder.value();
                    random.setLargeFeatureSeed(worldSeed + index, source.x(), source.z());
                    if (carver.isStartChunk(random)) {
                        carver.carve(context, scratch, biomeManager::getBiome, random, aquifer, source, mask);
                    }
                    index++;
                }
            }
        }
    }

    /** Lava below y -54 (or sea level, if lower), the preset's fluid up to sea level above it. */
    private static Aquifer.FluidPicker fluidPicker(final NoiseGeneratorSettings settings) {
        int seaLevel = settings.seaLevel();
        Aquifer.FluidStatus lava = new Aquifer.FluidStatus(-54, Blocks.LAVA.defaultBlockState());
        Aquifer.FluidStatus sea = new Aquifer.FluidStatus(seaLevel, settings.defaultFluid());
        int lavaTop = Math.min(-54, seaLevel);
        return (x, y, z) -> y < lavaTop ? lava : sea;
    }
}
