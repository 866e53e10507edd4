// Stand-in for Minecraft's net.minecraft.world.level.levelgen.NoiseBasedChunkGenerator (not the real class): only what dev.mc3 calls.
package net.minecraft.world.level.levelgen;

import com.mojang.serialization.MapCodec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.concurrent.CompletableFuture;
import java.util.function.Predicate;
import java.util.function.Supplier;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Holder;
import net.minecraft.core.QuartPos;
import net.minecraft.server.level.WorldGenRegion;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.LevelHeightAccessor;
import net.minecraft.world.level.NaturalSpawner;
import net.minecraft.world.level.NoiseColumn;
import net.minecraft.world.level.StructureManager;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.biome.BiomeGenerationSettings;
import net.minecraft.world.level.biome.BiomeManager;
import net.minecraft.world.level.biome.BiomeSource;
import net.minecraft.world.level.biome.Climate;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.CarvingMask;
import net.minecraft.world.level.chunk.ChunkAccess;
import net.minecraft.world.level.chunk.ChunkGenerator;
import net.minecraft.world.level.chunk.LevelChunkSection;
import net.minecraft.world.level.levelgen.blending.Blender;
import net.minecraft.world.level.levelgen.carver.CarvingContext;
import net.minecraft.world.level.levelgen.carver.ConfiguredWorldCarver;

/**
 * Noise terrain generator. Stand-in: the real density-function terrain is not rebuilt. Each column is a plain
 * height field read from the chunk's {@link NoiseChunk} (from the seed's climate noises and the {@link NoiseSettings}
 * cells): below its surface lies the default block, between it and sea level the default fluid, above both air, all
 * within the settings' vertical range. Surface rules place nothing; the biomes' carvers carve.
 */
public final class NoiseBasedChunkGenerator extends ChunkGenerator {
    public static final MapCodec<NoiseBasedChunkGenerator> CODEC = RecordCodecBuilder.mapCodec(instance -> instance.group(
            BiomeSource.CODEC.fieldOf("biome_source").forGetter(generator -> generator.biomeSource),
            NoiseGeneratorSettings.CODEC.fieldOf("settings").forGetter(generator -> generator.settings)
    ).apply(instance, NoiseBasedChunkGenerator::new));

    private final Holder<NoiseGeneratorSettings> settings;

    public NoiseBasedChunkGenerator(final BiomeSource biomeSource, final Holder<NoiseGeneratorSettings> settings) {
        super(biomeSource);
        this.settings = settings;
    }

    @Override
    protected MapCodec<? extends ChunkGenerator> codec() {
        return CODEC;
    }

    public Holder<NoiseGeneratorSettings> generatorSettings() {
        return settings;
    }

    // ---- height field ----

    /** Lava below Y -54 (or sea level, if lower), the default fluid up to sea level above it. */
    private Aquifer.FluidPicker fluidPicker() {
        NoiseGeneratorSettings generatorSettings = settings.value();
        int seaLevel = generatorSettings.seaLevel();
        Aquifer.FluidStatus lava = new Aquifer.FluidStatus(-54, Blocks.LAVA.defaultBlockState());
        Aquifer.FluidStatus sea = new Aquifer.FluidStatus(seaLevel, generatorSettings.defaultFluid());
        int lavaTop = Math.min(-54, seaLevel);
        return (x, y, z) -> y < lavaTop ? lava : sea;
    }

    /** A noise chunk for single-column queries, bound to no chunk. */
    private NoiseChunk columnNoise(final RandomState randomState) {
        return NoiseChunk.forChunk(null, randomState, Beardifier.EMPTY, settings.value(), fluidPicker(), Blender.empty());
    }

    private int generationMinY(final LevelHeightAccessor accessor) {
        return Math.max(settings.value().noiseSettings().minY(), accessor.getMinY());
    }

    private int generationMaxYExclusive(final LevelHeightAccessor accessor) {
        NoiseSettings noise = settings.value().noiseSettings();
        return Math.min(noise.minY() + noise.height(), accessor.getMinY() + accessor.getHeight());
    }

    private BlockState stateAt(final int y, final int surfaceY) {
        NoiseGeneratorSettings generatorSettings = settings.value();
        if (y < surfaceY) {
            return generatorSettings.defaultBlock();
        }
        if (y < generatorSettings.seaLevel()) {
            return generatorSettings.defaultFluid();
        }
        return Blocks.AIR.defaultBlockState();
    }

    // ---- generation steps ----

    public CompletableFuture<ChunkAccess> fillFromNoise(final Blender blender, final RandomState randomState,
                                                        final StructureManager structureManager,
                                                        final ChunkAccess chunk) {
        LevelHeightAccessor accessor = chunk.getHeightAccessorForGeneration();
        int minY = generationMinY(accessor);
        int maxYExclusive = generationMaxYExclusive(accessor);
        if (maxYExclusive <= minY) {
            return CompletableFuture.completedFuture(chunk);
        }
        NoiseGeneratorSettings generatorSettings = settings.value();
        BlockState block = generatorSettings.defaultBlock();
        BlockState fluid = generatorSettings.defaultFluid();
        Heightmap oceanFloor = chunk.getOrCreateHeightmapUnprimed(Heightmap.Types.OCEAN_FLOOR_WG);
        Heightmap worldSurface = chunk.getOrCreateHeightmapUnprimed(Heightmap.Types.WORLD_SURFACE_WG);
        ChunkPos pos = chunk.getPos();
        NoiseChunk noise = chunk.getOrCreateNoiseChunk(target -> NoiseChunk.forChunk(target, randomState,
                Beardifier.forStructuresInChunk(structureManager, pos), generatorSettings, fluidPicker(), blender));
        for (int z = 0; z < 16; z++) {
            for (int x = 0; x < 16; x++) {
                int surface = noise.preliminarySurfaceLevel(pos.getMinBlockX() + x, pos.getMinBlockZ() + z);
                int solidTop = Math.min(surface, maxYExclusive);
                int fluidTop = fluid.isAir() ? solidTop : Math.min(generatorSettings.seaLevel(), maxYExclusive);
                for (int y = minY; y < Math.max(solidTop, fluidTop); y++) {
                    LevelChunkSection section = chunk.getSection(chunk.getSectionIndex(y));
                    section.setBlockState(x, y & 15, z, y < solidTop ? block : fluid, false);
                }
                if (solidTop > minY) {
                    oceanFloor.update(x, solidTop - 1, z, block);
                    worldSurface.update(x, solidTop - 1, z, block);
                }
                if (fluidTop > Math.max(solidTop, minY)) {
                    oceanFloor.update(x, fluidTop - 1, z, fluid);
                    worldSurface.update(x, fluidTop - 1, z, fluid);
                }
            }
        }
        // Fills on the calling thread and returns an already completed future, unlike Minecraft,
        // which runs the fill on a background executor.
        return CompletableFuture.completedFuture(chunk);
    }

    /** Surface rules place nothing in the stand-in. */
    public void buildSurface(final ChunkAccess chunk, final WorldGenerationContext context,
                             final RandomState randomState, final StructureManager structureManager,
                             final BiomeManager biomeManager, final Blender blender,
                             final Set<Holder<Biome>> possibleBiomes) {
    }

    /** Surface rules place nothing in the stand-in. */
    public void buildSurface(final WorldGenRegion region, final StructureManager structureManager,
                             final RandomState randomState, final ChunkAccess chunk) {
    }

    /**
     * Runs the carvers that start in each column within 8 of the chunk, seeded per column and carver; a column's
     * carvers are those of its biome at Y 0, kept by that column where the region holds it.
     */
    public void applyCarvers(final WorldGenRegion region, final long seed, final RandomState randomState,
                             final BiomeManager biomeManager, final StructureManager structureManager,
                             final ChunkAccess chunk) {
        BiomeManager carverBiomes = biomeManager.withDifferentSource(
                (quartX, quartY, quartZ) -> this.biomeSource.getNoiseBiome(quartX, quartY, quartZ, randomState.sampler()));
        NoiseChunk noiseChunk = chunk.getOrCreateNoiseChunk(target -> NoiseChunk.forChunk(target, randomState,
                Beardifier.forStructuresInChunk(structureManager, target.getPos()), settings.value(), fluidPicker(), Blender.of(region)));
        CarvingContext context = new CarvingContext(this, region.registryAccess(), chunk.getHeightAccessorForGeneration(), noiseChunk,
                randomState, settings.value().surfaceRule());
        // A fresh mask on each call that is never stored in the chunk, unlike Minecraft, which
        // takes the chunk's own carving mask so that later generation steps can read the carved
        // positions.
        CarvingMask mask = new CarvingMask(chunk.getHeight(), chunk.getMinY());
        WorldgenRandom random = new WorldgenRandom(new LegacyRandomSource(RandomSupport.generateUniqueSeed()));
        ChunkPos pos = chunk.getPos();
        for (int dx = -8; dx <= 8; dx++) {
            for (int dz = -8; dz <= 8; dz++) {
                ChunkPos source = new ChunkPos(pos.x() + dx, pos.z() + dz);
                Supplier<BiomeGenerationSettings> biomeSettings = () -> this.getBiomeGenerationSettings(this.biomeSource.getNoiseBiome(
                        QuartPos.fromBlock(source.getMinBlockX()), 0, QuartPos.fromBlock(source.getMinBlockZ()), randomState.sampler()));
                BiomeGenerationSettings settingsAtSource = region.hasChunk(source.x(), source.z())
                        ? region.getChunk(source.x(), source.z()).carverBiome(biomeSettings) : biomeSettings.get();
                int index = 0;
                for (Holder<ConfiguredWorldCarver<?>> carver : settingsAtSource.getCarvers()) {
                    random.setLargeFeatureSeed(seed + index, source.x(), source.z());
                    if (carver.value().isStartChunk(random)) {
                        carver.value().carve(context, chunk, carverBiomes::getBiome, random, noiseChunk.aquifer(), source, mask);
                    }
                    index++;
                }
            }
        }
    }

    public void spawnOriginalMobs(final WorldGenRegion region) {
        if (settings.value().disableMobGeneration()) {
            return;
        }
        ChunkPos center = region.getCenter();
        Holder<Biome> biome = region.getBiome(center.getWorldPosition().atY(region.getMaxY()));
        WorldgenRandom random = new WorldgenRandom(new LegacyRandomSource(RandomSupport.generateUniqueSeed()));
        random.setDecorationSeed(region.getSeed(), center.getMinBlockX(), center.getMinBlockZ());
        NaturalSpawner.spawnMobsForChunkGeneration(region, biome, center, random);
    }

    // ---- queries ----

    @Override
    public int getGenDepth() {
        return settings.value().noiseSettings().height();
    }

    @Override
    public int getMinY() {
        return settings.value().noiseSettings().minY();
    }

    @Override
    public int getSeaLevel() {
        return settings.value().seaLevel();
    }

    @Override
    public int getBaseHeight(final int x, final int z, final Heightmap.Types type,
                             final LevelHeightAccessor heightAccessor, final RandomState randomState) {
        int minY = generationMinY(heightAccessor);
        int maxYExclusive = generationMaxYExclusive(heightAccessor);
        if (maxYExclusive <= minY) {
            return heightAccessor.getMinY();
        }
        NoiseGeneratorSettings generatorSettings = settings.value();
        Predicate<BlockState> opaque = type.isOpaque();
        int solidTop = Math.min(columnNoise(randomState).preliminarySurfaceLevel(x, z), maxYExclusive);
        int fluidTop = Math.min(generatorSettings.seaLevel(), maxYExclusive);
        if (fluidTop > Math.max(solidTop, minY) && opaque.test(generatorSettings.defaultFluid())) {
            return fluidTop;
        }
        if (solidTop > minY && opaque.test(generatorSettings.defaultBlock())) {
            return solidTop;
        }
        return heightAccessor.getMinY();
    }

    @Override
    public NoiseColumn getBaseColumn(final int x, final int z, final LevelHeightAccessor heightAccessor,
                                     final RandomState randomState) {
        int minY = generationMinY(heightAccessor);
        int maxYExclusive = generationMaxYExclusive(heightAccessor);
        if (maxYExclusive <= minY) {
            return new NoiseColumn(heightAccessor.getMinY(), new BlockState[0]);
        }
        int surface = columnNoise(randomState).preliminarySurfaceLevel(x, z);
        BlockState[] states = new BlockState[maxYExclusive - minY];
        for (int y = minY; y < maxYExclusive; y++) {
            states[y - minY] = stateAt(y, surface);
        }
        return new NoiseColumn(minY, states);
    }

    @Override
    public void addDebugScreenInfo(final List<String> result, final RandomState randomState, final BlockPos pos) {
        Climate.TargetPoint climate = randomState.sampler().sample(
                QuartPos.fromBlock(pos.getX()), QuartPos.fromBlock(pos.getY()), QuartPos.fromBlock(pos.getZ()));
        result.add(String.format(Locale.ROOT, "NoiseRouter T: %.3f V: %.3f C: %.3f E: %.3f D: %.3f W: %.3f",
                Climate.unquantizeCoord(climate.temperature()),
                Climate.unquantizeCoord(climate.humidity()),
                Climate.unquantizeCoord(climate.continentalness()),
                Climate.unquantizeCoord(climate.erosion()),
                Climate.unquantizeCoord(climate.depth()),
                Climate.unquantizeCoord(climate.weirdness())));
        result.add("Terrain surface: " + columnNoise(randomState).preliminarySurfaceLevel(pos.getX(), pos.getZ()));
    }
}
