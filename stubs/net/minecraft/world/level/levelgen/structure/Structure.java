// Stand-in for Minecraft's net.minecraft.world.level.levelgen.structure.Structure (not the real class): only what dev.mc3 calls.
package net.minecraft.world.level.levelgen.structure;

import java.util.List;
import java.util.Optional;
import java.util.function.Predicate;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Holder;
import net.minecraft.core.HolderSet;
import net.minecraft.core.QuartPos;
import net.minecraft.core.RegistryAccess;
import net.minecraft.resources.ResourceKey;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.LevelHeightAccessor;
import net.minecraft.world.level.StructureManager;
import net.minecraft.world.level.WorldGenLevel;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.biome.BiomeSource;
import net.minecraft.world.level.chunk.ChunkGenerator;
import net.minecraft.world.level.levelgen.GenerationStep;
import net.minecraft.world.level.levelgen.LegacyRandomSource;
import net.minecraft.world.level.levelgen.RandomState;
import net.minecraft.world.level.levelgen.WorldgenRandom;
import net.minecraft.world.level.levelgen.structure.pieces.PiecesContainer;
import net.minecraft.world.level.levelgen.structure.templatesystem.StructureTemplateManager;

/**
 * A structure type: where it may start and which pieces it lays out. A start is generated only where the biome at
 * its generation point is valid.
 */
public abstract class Structure {
    protected final StructureSettings settings;

    protected Structure(final StructureSettings settings) {
        this.settings = settings;
    }

    public HolderSet<Biome> biomes() {
        return settings.biomes();
    }

    public GenerationStep.Decoration step() {
        return settings.step();
    }

    /**
     * The structure holder and dimension go unused here; Minecraft passes them only to its
     * profiler.
     */
    public StructureStart generate(final Holder<Structure> structure, final ResourceKey<Level> dimension,
                                   final RegistryAccess registryAccess, final ChunkGenerator generator,
                                   final BiomeSource biomeSource, final RandomState randomState,
                                   final StructureTemplateManager structureTemplateManager, final long seed,
                                   final ChunkPos chunkPos, final int references,
                                   final LevelHeightAccessor heightAccessor,
                                   final Predicate<Holder<Biome>> validBiome) {
        GenerationContext context = new GenerationContext(registryAccess, generator, biomeSource, randomState,
                structureTemplateManager, seed, chunkPos, heightAccessor, validBiome);
        Optional<GenerationStub> stub = findValidGenerationPoint(context);
        if (stub.isPresent()) {
            StructureStart start = new StructureStart(this, chunkPos, references,
                    new PiecesContainer(stub.get().pieces()));
            if (start.isValid()) {
                return start;
            }
        }
        return StructureStart.INVALID_START;
    }

    public Optional<GenerationStub> findValidGenerationPoint(final GenerationContext context) {
        return findGenerationPoint(context).filter(stub -> {
            BlockPos pos = stub.position();
            return context.validBiome().test(context.biomeSource().getNoiseBiome(
                    QuartPos.fromBlock(pos.getX()), QuartPos.fromBlock(pos.getY()), QuartPos.fromBlock(pos.getZ()),
                    context.randomState().sampler()));
        });
    }

    protected abstract Optional<GenerationStub> findGenerationPoint(GenerationContext context);

    /** Runs after every piece of a start was placed in a chunk; nothing by default. */
    public void afterPlace(final WorldGenLevel level, final StructureManager structureManager,
                           final ChunkGenerator generator, final RandomSource random, final BoundingBox chunkBox,
                           final ChunkPos chunkPos, final PiecesContainer pieces) {
    }

    /**
     * Carries only biomes and step; Minecraft's settings also hold spawn overrides and terrain
     * adaptation.
     */
    public record StructureSettings(HolderSet<Biome> biomes, GenerationStep.Decoration step) {
    }

    /**
     * Holds a ready piece list; Minecraft's generation stub holds either a finished pieces builder
     * or a function that fills one when the pieces are needed.
     */
    public record GenerationStub(BlockPos position, List<StructurePiece> pieces) {
    }

    public record GenerationContext(RegistryAccess registryAccess, ChunkGenerator chunkGenerator,
                                    BiomeSource biomeSource, RandomState randomState,
                                    StructureTemplateManager structureTemplateManager, WorldgenRandom random,
                                    long seed, ChunkPos chunkPos, LevelHeightAccessor heightAccessor,
                                    Predicate<Holder<Biome>> validBiome) {

        public GenerationContext(final RegistryAccess registryAccess, final ChunkGenerator chunkGenerator,
                                 final BiomeSource biomeSource, final RandomState randomState,
                                 final StructureTemplateManager structureTemplateManager, final long seed,
                                 final ChunkPos chunkPos, final LevelHeightAccessor heightAccessor,
                                 final Predicate<Holder<Biome>> validBiome) {
            this(registryAccess, chunkGenerator, biomeSource, randomState, structureTemplateManager,
                    makeRandom(seed, chunkPos), seed, chunkPos, heightAccessor, validBiome);
        }

        private static WorldgenRandom makeRandom(final long seed, final ChunkPos chunkPos) {
            WorldgenRandom random = new WorldgenRandom(new LegacyRandomSource(0L));
            random.setLargeFeatureSeed(seed, chunkPos.x(), chunkPos.z());
            return random;
        }
    }
}
