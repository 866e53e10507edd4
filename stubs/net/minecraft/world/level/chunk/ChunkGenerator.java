// Stand-in for Minecraft's net.minecraft.world.level.chunk.ChunkGenerator (not the real class): only what dev.mc3 calls.
package net.minecraft.world.level.chunk;

import com.mojang.serialization.MapCodec;

import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CompletableFuture;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Holder;
import net.minecraft.core.HolderSet;
import net.minecraft.core.QuartPos;
import net.minecraft.core.RegistryAccess;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.WorldGenRegion;
import net.minecraft.util.random.WeightedList;
import net.minecraft.world.entity.MobCategory;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.LevelHeightAccessor;
import net.minecraft.world.level.NoiseColumn;
import net.minecraft.world.level.StructureManager;
import net.minecraft.world.level.WorldGenLevel;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.biome.BiomeGenerationSettings;
import net.minecraft.world.level.biome.BiomeManager;
import net.minecraft.world.level.biome.BiomeSource;
import net.minecraft.world.level.biome.MobSpawnSettings;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.level.levelgen.LegacyRandomSource;
import net.minecraft.world.level.levelgen.RandomState;
import net.minecraft.world.level.levelgen.WorldgenRandom;
import net.minecraft.world.level.levelgen.blending.Blender;
import net.minecraft.world.level.levelgen.placement.PlacedFeature;
import net.minecraft.world.level.levelgen.structure.templatesystem.StructureTemplateManager;

/** Turns chunks into terrain step by step; biomes and feature decoration are done here from the biome source. */
public abstract class ChunkGenerator {
    protected final BiomeSource biomeSource;

    protected ChunkGenerator(BiomeSource biomeSource) {
        this.biomeSource = biomeSource;
    }

    protected abstract MapCodec<? extends ChunkGenerator> codec();

    public BiomeSource getBiomeSource() {
        return biomeSource;
    }

    public BiomeGenerationSettings getBiomeGenerationSettings(Holder<Biome> biome) {
        return biome.value().getGenerationSettings();
    }

    /** Fills every section's biome cells from the biome source. */
    public CompletableFuture<ChunkAccess> createBiomes(RandomState randomState, Blender blender,
                                                       StructureManager structureManager, ChunkAccess chunk) {
        ChunkPos pos = chunk.getPos();
        for (int i = 0; i < chunk.getSectionsCount(); i++) {
            // The blender is ignored in this stub, while Minecraft passes the biome source through
            // it to blend with old chunks and fills biomes asynchronously rather than returning an
            // already completed future.
            chunk.getSection(i).fillBiomesFromNoise(biomeSource, randomState.sampler(),
                    QuartPos.fromBlock(pos.getMinBlockX()),
                    QuartPos.fromSection(chunk.getSectionYFromSectionIndex(i)),
                    QuartPos.fromBlock(pos.getMinBlockZ()));
        }
        return CompletableFuture.completedFuture(chunk);
    }

    public abstract CompletableFuture<ChunkAccess> fillFromNoise(Blender blender, RandomState randomState,
                                                                 StructureManager structureManager, ChunkAccess chunk);

    public abstract void buildSurface(WorldGenRegion region, StructureManager structureManager, RandomState randomState,
                                      ChunkAccess chunk);

    public abstract void applyCarvers(WorldGenRegion region, long seed, RandomState randomState, BiomeManager biomeManager,
                                      StructureManager structureManager, ChunkAccess chunk);

    /** Structure starts: the stand-in places none. */
    public void createStructures(RegistryAccess registryAccess, ChunkGeneratorStructureState state,
                                 StructureManager structureManager, ChunkAccess chunk,
                                 StructureTemplateManager structureTemplateManager, ResourceKey<Level> level) {
    }

    /**
     * Places, step by step, each feature of the biomes in the chunk once at the chunk's origin,
     * with the random seeded from the level seed, the chunk, the feature's index and the step.
     */
    public void applyBiomeDecoration(WorldGenLevel level, ChunkAccess chunk, StructureManager structureManager) {
        ChunkPos pos = chunk.getPos();
        BlockPos origin = new BlockPos(pos.getMinBlockX(), level.getMinY(), pos.getMinBlockZ());
        // Biomes come only from this chunk's own sections, whereas Minecraft also gathers those of
        // the eight neighbouring chunks and places structure pieces before each step's features.
        Set<Holder<Biome>> biomes = new LinkedHashSet<>();
        for (LevelChunkSection section : chunk.getSections()) {
            section.getBiomes().getAll(biomes::add);
        }
        WorldgenRandom random = new WorldgenRandom(new LegacyRandomSource(0L));
        long decorationSeed = random.setDecorationSeed(level.getSeed(), origin.getX(), origin.getZ());
        for (int step = 0; ; step++) {
            boolean anyStep = false;
            Set<PlacedFeature> placed = new LinkedHashSet<>();
            for (Holder<Biome> biome : biomes) {
                List<HolderSet<PlacedFeature>> steps = biome.value().getGenerationSettings().features();
                if (step >= steps.size()) {
                    continue;
                }
                anyStep = true;
                steps.get(step).stream().map(Holder::value).forEach(placed::add);
            }
            if (!anyStep) {
                return;
            }
            int index = 0;
            for (PlacedFeature feature : placed) {
                // The index is the feature's order in this chunk's set, unlike Minecraft, which
                // seeds with the feature's fixed index in the sorted list of all features.
                random.setFeatureSeed(decorationSeed, index++, step);
                feature.placeWithBiomeCheck(level, this, random, origin);
            }
        }
    }

    public abstract void spawnOriginalMobs(WorldGenRegion region);

    public WeightedList<MobSpawnSettings.SpawnerData> getMobsAt(Holder<Biome> biome, StructureManager structureManager,
                                                                MobCategory category, BlockPos pos) {
        // Structure spawn overrides are ignored here, while Minecraft first checks the structures
        // at the position for their own mob lists.
        return biome.value().getMobSettings().getMobs(category);
    }

    public abstract int getGenDepth();

    public abstract int getMinY();

    public abstract int getSeaLevel();

    public int getSpawnHeight(LevelHeightAccessor heightAccessor) {
        return 64;
    }

    public abstract int getBaseHeight(int x, int z, Heightmap.Types type, LevelHeightAccessor heightAccessor,
                                      RandomState randomState);

    public abstract NoiseColumn getBaseColumn(int x, int z, LevelHeightAccessor heightAccessor, RandomState randomState);

    public abstract void addDebugScreenInfo(List<String> result, RandomState randomState, BlockPos pos);
}
