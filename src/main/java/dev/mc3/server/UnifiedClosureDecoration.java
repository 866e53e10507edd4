/*
 * Decorates a vanilla column by running per-cube decoration over runs of cubes and merging each
 * decorated cube into the column's sections. run clamps the requested cube range to the column,
 * waits for a fair semaphore permit, then walks the range span by span. For each span,
 * decorateSpan decorates the run starting at a cube, and fold merges blocks, block entities, ticks
 * and post-processing for each cube of the span that lies in range. Terrain reads pass through a
 * per-call memo in front of the level-wide pristine cache, so one closure asks the shared cache at
 * most once per section. admissionMetrics reads the counters and cache figures back.
 */
package dev.mc3.server;

import dev.mc3.Mc3Config;
import dev.mc3.WorldgenExecutors;
import dev.mc3.api.cube.CubePos;
import dev.mc3.lighting.cube.SkyCoverProfiles;
import dev.mc3.worldgen.CubeDecorationKernel;
import dev.mc3.worldgen.CubeStructureManager;
import dev.mc3.worldgen.CubeWorldGenRegion;
import dev.mc3.worldgen.DecorationStrategy;
import dev.mc3.worldgen.LayeredChunkGenerator;
import dev.mc3.worldgen.structure.CubicStructureStartProvider;

import it.unimi.dsi.fastutil.longs.Long2ObjectOpenHashMap;
import it.unimi.dsi.fastutil.shorts.ShortArrayList;

import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.concurrent.Semaphore;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.WorldGenRegion;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.biome.BiomeManager;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.chunk.ChunkAccess;
import net.minecraft.world.level.chunk.LevelChunkSection;
import net.minecraft.world.level.levelgen.blending.Blender;
import net.minecraft.world.level.material.Fluid;
import net.minecraft.world.ticks.ScheduledTick;

/**
 * Decoration of vanilla columns in the {@code unified} generation mode: a column's cube span is
 * decorated by the same per-cube decoration closure that builds resident cubes (pristine terrain
 * through carvers, one shared pass per decoration group), and the result is folded into the column.
 * Closures run under an admission limit, read terrain through a bounded pristine-section cache, and
 * report their footprint.
 */
public final class UnifiedClosureDecoration {
    /** Pristine sections kept for closures of one level. */
    private static final int CACHE_CAPACITY = 49152;

    /**
     * Admission state at one moment.
     *
     * @param pristineSectionsPerClosure distinct pristine sections the latest computed closure read
     * @param terrainSectionsComputed pristine sections generated into the cache so far
     * @param sectionCopies section copies made by decoration regions so far
     */
    public record AdmissionMetrics(int limit, int active, int queued, int cacheCapacity, int cacheEntries,
                                   int pristineSectionsPerClosure, long terrainSectionsComputed,
                                   long sectionCopies) {
    }

    private final ServerLevel level;
    private final LayeredChunkGenerator generator;
    private final PerCubeFullAssembly.Inputs inputs;
    /**
     * Both the semaphore's permit count and the figure reported as the admission limit.
     */
    private final int limit;
    private final Semaphore admission;
    /**
     * Closures holding a permit; queued counts those still waiting for one.
     */
    private final AtomicInteger active = new AtomicInteger();
    private final AtomicInteger queued = new AtomicInteger();
    private final AtomicLong sectionCopies = new AtomicLong();
    /**
     * Size of the last non-empty memo, written by whichever closure finished last and read without
     * locking.
     */
    private volatile int pristineSectionsPerClosure;

    private UnifiedClosureDecoration(final ServerLevel level, final LayeredChunkGenerator generator, final int limit) {
        this.level = level;
        this.generator = generator;
        this.limit = limit;
        // Fair, so waiting closures are admitted in arrival order.
        this.admission = new Semaphore(limit, true);
        // Built once per level and shared by every CubeStructureManager that the inputs' factory
        // creates.
        final CubicStructureStartProvider structures = new CubicStructureStartProvider(
                generator, level.registryAccess(), level.getChunkSource().getGeneratorState(),
                level.getServer().getStructureManager(), level.dimension());
        final var worldOptions = level.getServer().getWorldGenSettings().options();
        // All shared per-level state, including the pristine cache, heightmap memo and decoration
        // group stash, lives in these inputs and is used by every closure of the level.
        this.inputs = new PerCubeFullAssembly.Inputs(level, generator,
                level.getChunkSource().randomState(), level.structureManager(),
                BiomeManager.obfuscateSeed(level.getSeed()), level.getSeed(),
                level.palettedContainerFactory(), level.registryAccess(),
                (targetColumn, minCubeY, maxCubeY) -> new CubeStructureManager(level, worldOptions, null,
                        structures, targetColumn, minCubeY, maxCubeY),
                cube -> Optional.empty(), level.dimensionType().hasSkyLight(),
                level::getGameTime,
                new PristineTerrainCache(CACHE_CAPACITY),
                new PerCubeFullAssembly.DecorationGroupStash(),
                Mc3Config.get().decorationStrategy(),
                new SkyCoverProfiles(1024));
    }

    /** A closure decoration for {@code level}, admitting as many closures at once as worldgen runs in parallel. */
    public static UnifiedClosureDecoration forLevel(final ServerLevel level, final LayeredChunkGenerator generator) {
        // At least one permit even when the reported parallelism is zero or negative; a semaphore
        // with no permits would never admit a closure.
        return new UnifiedClosureDecoration(Objects.requireNonNull(level, "level"),
                Objects.requireNonNull(generator, "generator"),
                Math.max(1, WorldgenExecutors.worldgenParallelism()));
    }

    /**
     * Decorates the cubes {@code minCubeY..maxCubeY} of {@code chunk}'s column and folds the result
     * into the column: blocks into air and replaceable fluid blocks, block entities whose block
     * survived the fold, scheduled ticks and post-processing marks.
     */
    public void run(final WorldGenRegion region, final ChunkAccess chunk, final int minCubeY, final int maxCubeY) {
        // Example: a column with sections -4..19 and a request for cubes 18..25 decorates only
        // 18..19. A request lying wholly outside the column returns below before taking a permit.
        final int fromY = Math.max(minCubeY, chunk.getMinSectionY());
        final int toY = Math.min(maxCubeY, chunk.getMaxSectionY());
        if (fromY > toY) {
            return;
        }
        // queued is raised only while waiting, and the finally lowers it even if the acquire
        // throws.
        this.queued.incrementAndGet();
        try {
            this.admission.acquireUninterruptibly();
        } finally {
            this.queued.decrementAndGet();
        }
        this.active.incrementAndGet();
        // The finally below releases the permit and lowers active even when decoration throws, so
        // a failed closure does not shrink the limit.
        try {
            final ChunkPos column = chunk.getPos();
            // Per-call and unshared. The key packs x, section y, z in the same order as
            // pristineSection's cache key, so a miss here asks the shared cache for the same
            // entry.
            final Long2ObjectOpenHashMap<LevelChunkSection> memo = new Long2ObjectOpenHashMap<>();
            final CubeWorldGenRegion.TerrainSource terrain = (chunkX, chunkZ, sectionY) ->
                    memo.computeIfAbsent(PerCubeFullAssembly.pack(chunkX, sectionY, chunkZ),
                            key -> pristineSection(chunkX, sectionY, chunkZ));
            // A new kernel per call, reading terrain through the memo, but sharing the level's
            // heightmap memo.
            final CubeDecorationKernel kernel = new CubeDecorationKernel(
                    this.generator,
                    this.inputs.registries(),
                    terrain,
                    this.inputs.structureManagers(),
                    this.inputs.randomState(),
                    this.inputs.worldSeed(),
                    this.inputs.containerFactory(),
                    this.level)
                    .sharingHeightmaps(this.inputs.terrainCache().heightmapMemo());
            final DecorationStrategy strategy = this.inputs.decorationStrategy();
            int cubeY = fromY;
            while (cubeY <= toY) {
                final CubePos cube = CubePos.of(column.x(), cubeY, column.z());
                final CubeDecorationKernel.DecoratedCubeSpan span =
                        PerCubeFullAssembly.decorateSpan(this.inputs, kernel, cube, column);
                // The span ends at the last cube of the decoration group, cut at the requested
                // top. Example: toY 10, cubeY 8, group ending at 11: cubes 8..10 are folded and
                // the next cubeY is 11, which ends the loop.
                final int spanTop = Math.min(toY, strategy.decorationMaxCubeY(cubeY));
                for (int y = cubeY; y <= spanTop; y++) {
                    fold(region, chunk, span, y);
                }
                this.sectionCopies.addAndGet(span.sectionCopies());
                cubeY = spanTop + 1;
            }
            // Recorded only when the closure read terrain, so a closure that read none leaves the
            // last figure.
            if (!memo.isEmpty()) {
                this.pristineSectionsPerClosure = memo.size();
            }
        } finally {
            this.active.decrementAndGet();
            this.admission.release();
        }
    }

    /** The pristine section through carvers, shared through the closure cache. */
    private LevelChunkSection pristineSection(final int chunkX, final int cubeY, final int chunkZ) {
        // Generates the section through carvers, without blending, as a future that the cache
        // resolves.
        return this.inputs.terrainCache().section(PerCubeFullAssembly.pack(chunkX, cubeY, chunkZ),
                () -> this.generator.fillCubeThroughCarvers(
                        Blender.empty(),
                        this.inputs.randomState(),
                        this.inputs.carverStructures(),
                        CubePos.of(chunkX, cubeY, chunkZ),
                        this.inputs.biomeZoomSeed(),
                        this.inputs.worldSeed())
                        .thenApply(LayeredChunkGenerator.GeneratedNoiseCube::section));
    }

    /** Folds one decorated cube of the span into the column's section at {@code cubeY}. */
    private void fold(final WorldGenRegion region, final ChunkAccess chunk,
                      final CubeDecorationKernel.DecoratedCubeSpan span, final int cubeY) {
        final LevelChunkSection decorated = span.sections().get(cubeY);
        // A cube with no decorated section is skipped entirely, including its block entities,
        // ticks and post-processing.
        if (decorated == null) {
            return;
        }
        final int sectionIndex = chunk.getSectionIndexFromSectionY(cubeY);
        final LevelChunkSection current = chunk.getSection(sectionIndex);
        // Merges into the column's section in place before the block entity checks, so those
        // checks and chunk.getBlockState see the merged blocks.
        CubeDecorationKernel.mergeDecoratedSection(current, decorated, 0, 15);
        for (final BlockEntity blockEntity : CubeDecorationKernel.mergeableBlockEntities(
                current, decorated, inCube(span.blockEntities(), cubeY)).values()) {
            // Recreated from a full save against the block state now in the column rather than
            // inserted as is; a null load places nothing.
            final BlockEntity placed = BlockEntity.loadStatic(blockEntity.getBlockPos(), chunk.getBlockState(
                    blockEntity.getBlockPos()), blockEntity.saveWithFullMetadata(this.inputs.registries()),
                    this.inputs.registries());
            if (placed != null) {
                chunk.setBlockEntity(placed);
            }
        }
        final Map<BlockPos, BlockEntity> live = span.blockEntities();
        CubeDecorationKernel.mergeableBlockEntityNbts(current, decorated, inCube(span.blockEntityNbts(), cubeY))
                .forEach((pos, tag) -> {
                    // The live map is span-wide, so any position holding a live block entity is
                    // never overwritten by a saved tag.
                    if (live.containsKey(pos)) {
                        return;
                    }
                    final BlockEntity placed = BlockEntity.loadStatic(pos, chunk.getBlockState(pos), tag,
                            this.inputs.registries());
                    if (placed != null) {
                        chunk.setBlockEntity(placed);
                    }
                });
        for (final ScheduledTick<Block> tick : span.blockTicks()) {
            // Shifting the block y right by four gives its section y and floors negatives, e.g. y
            // -1 gives -1 and y 37 gives 2. Each tick is scheduled only while its own cube is
            // folded, so each is scheduled once.
            if ((tick.pos().getY() >> 4) == cubeY) {
                region.getBlockTicks().schedule(region.createTick(
                        tick.pos(), tick.type(), (int) tick.triggerTick(), tick.priority()));
            }
        }
        for (final ScheduledTick<Fluid> tick : span.fluidTicks()) {
            if ((tick.pos().getY() >> 4) == cubeY) {
                region.getFluidTicks().schedule(region.createTick(
                        tick.pos(), tick.type(), (int) tick.triggerTick(), tick.priority()));
            }
        }
        // Entities the decoration harvested are not folded: cube storage cannot keep them either.
        final short[] postProcessing = span.postProcessing().get(cubeY);
        if (postProcessing != null && postProcessing.length > 0) {
            // Cloned so the column's list does not share the span's array.
            chunk.addPackedPostProcess(ShortArrayList.wrap(postProcessing.clone()), sectionIndex);
        }
    }

    private static <T> Map<BlockPos, T> inCube(final Map<BlockPos, T> spanWide, final int cubeY) {
        // Keeps the span's order for the positions in this cube.
        final Map<BlockPos, T> result = new java.util.LinkedHashMap<>();
        spanWide.forEach((pos, value) -> {
            if ((pos.getY() >> 4) == cubeY) {
                result.put(pos, value);
            }
        });
        return result;
    }

    public AdmissionMetrics admissionMetrics() {
        final PristineTerrainCache cache = this.inputs.terrainCache();
        // Each value is read on its own, so the figures are not one atomic snapshot while closures
        // run.
        return new AdmissionMetrics(
                this.limit,
                this.active.get(),
                this.queued.get(),
                cache.maxEntries(),
                cache.size(),
                this.pristineSectionsPerClosure,
                cache.computedCount(),
                this.sectionCopies.get());
    }
}
