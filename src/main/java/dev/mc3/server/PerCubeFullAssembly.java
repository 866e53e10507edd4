package dev.mc3.server;

import dev.mc3.Mc3;
import dev.mc3.api.cube.CubePos;
import dev.mc3.lighting.cube.CubeGenerationLight;
import dev.mc3.lighting.cube.SkyCoverProfiles;
import dev.mc3.profile.Mc3Profiling;
import dev.mc3.profile.TeleportCatchupTrace;
import dev.mc3.server.storage.StoredBlockEntity;
import dev.mc3.server.storage.StoredTick;
import dev.mc3.worldgen.CubeDecorationKernel;
import dev.mc3.worldgen.CubeWorldGenRegion;
import dev.mc3.worldgen.DecorationStrategy;
import dev.mc3.worldgen.LayeredChunkGenerator;

import it.unimi.dsi.fastutil.longs.Long2ObjectOpenHashMap;
import it.unimi.dsi.fastutil.shorts.ShortArrayList;
import it.unimi.dsi.fastutil.shorts.ShortList;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionException;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.Executor;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.Semaphore;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicLong;
import java.util.function.BooleanSupplier;
import java.util.function.Function;
import java.util.function.LongSupplier;
import java.util.function.Supplier;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.HolderLookup;
import net.minecraft.core.RegistryAccess;
import net.minecraft.core.SectionPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.StructureManager;
import net.minecraft.world.level.block.EntityBlock;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.LevelChunkSection;
import net.minecraft.world.level.chunk.PalettedContainerFactory;
import net.minecraft.world.level.chunk.status.ChunkStatus;
import net.minecraft.world.level.levelgen.RandomState;
import net.minecraft.world.level.levelgen.blending.Blender;
import net.minecraft.world.ticks.ScheduledTick;

import org.jetbrains.annotations.Nullable;

/**
 * The per-cube FULL assembly core: produces a complete {@code FULL} cube payload from the shared
 * read-only state.
 *
 * <p>It chains the phases:
 * <ol>
 *   <li>pristine terrain, held in a per-call memo + the shared section cache;</li>
 *   <li>the decoration pass ({@link CubeDecorationKernel}) — one pass per group through
 *       {@link DecorationGroupStash}, every member cube reading its own span out of the shared result;</li>
 *   <li>sky-light derivation from pristine terrain, block-light solve and payload conversion.</li>
 * </ol>
 */
final class PerCubeFullAssembly {
    /** The warning about harvested entities being dropped is logged only once. */
    private static final AtomicBoolean WARNED_DROPPED_ENTITIES = new AtomicBoolean();

    /**
     * Nanoseconds the current thread has spent blocked on terrain batches during the traced assembly.
     * Only updated while {@link TeleportCatchupTrace} is enabled.
     */
    private static final ThreadLocal<Long> TERRAIN_WAIT_NANOS = ThreadLocal.withInitial(() -> 0L);

    private PerCubeFullAssembly() {
    }

    /** Lookup of resident cubes, used for neighbour block-light snapshots. */
    @FunctionalInterface
    interface ResidentSource {
        Optional<ResidentCube> resident(CubePos cubePos);
    }

    /**
     * Everything the per-cube assembly reads.
     *
     * @param level           the decoration host, may be {@code null}
     * @param skylit          whether this world's cubes carry sky light at all
     * @param gameTime        base for converting the relative decoration ticks to stored ticks
     * @param terrainCache    the shared pristine-section cache
     * @param decorationGroups the shared per-group decoration memo
     * @param decorationStrategy the decoration granularity
     * @param skyCoverProfiles optional sky-exposure profiles handed to the sky-light derivation
     */
    record Inputs(@Nullable ServerLevel level,
                  LayeredChunkGenerator generator,
                  RandomState randomState,
                  StructureManager carverStructures,
                  long biomeZoomSeed,
                  long worldSeed,
                  PalettedContainerFactory containerFactory,
                  RegistryAccess registries,
                  CubeDecorationKernel.StructureManagerFactory structureManagers,
                  ResidentSource residents,
                  boolean skylit,
                  LongSupplier gameTime,
                  PristineTerrainCache terrainCache,
                  DecorationGroupStash decorationGroups,
                  DecorationStrategy decorationStrategy,
                  @Nullable SkyCoverProfiles skyCoverProfiles) {
        Inputs {
            Objects.requireNonNull(generator, "generator");
            Objects.requireNonNull(randomState, "randomState");
            Objects.requireNonNull(carverStructures, "carverStructures");
            Objects.requireNonNull(containerFactory, "containerFactory");
            Objects.requireNonNull(registries, "registries");
            Objects.requireNonNull(structureManagers, "structureManagers");
            Objects.requireNonNull(residents, "residents");
            Objects.requireNonNull(gameTime, "gameTime");
            Objects.requireNonNull(terrainCache, "terrainCache");
            Objects.requireNonNull(decorationGroups, "decorationGroups");
            Objects.requireNonNull(decorationStrategy, "decorationStrategy");
        }
    }

    /**
     * Assembles one cube's complete FULL payload: memoised pristine terrain, the group's shared
     * decoration pass, the cube's slice of that pass, sky-derive, block-light solve, payload
     * conversion.
     */
    static LayeredChunkGenerator.GeneratedFullCube generate(Inputs inputs, CubePos cubePos) {
        return generate(inputs, cubePos, false);
    }

    /**
     * @param urgent whether the cube is demanded now; urgent generation prefetches the decoration
     *        window's terrain at the highest prefetch priority
     */
    static LayeredChunkGenerator.GeneratedFullCube generate(Inputs inputs, CubePos cubePos, boolean urgent) {
        Objects.requireNonNull(cubePos, "position");
        if (TeleportCatchupTrace.enabled()) {
            String previousThread = TeleportCatchupTrace.beginOrigin(
                    "asm-" + (TeleportCatchupTrace.isShell(cubePos) ? "shell" : "nonshell") + (urgent ? "-u" : ""));
            try {
                TeleportCatchupTrace.noteWork("asmcube:" + TeleportCatchupTrace.origin(), cubePos.x(), cubePos.z());
                return generateTraced(inputs, cubePos, urgent);
            } finally {
                TeleportCatchupTrace.endOrigin(previousThread);
            }
        }
        return generateTraced(inputs, cubePos, urgent);
    }

    private static LayeredChunkGenerator.GeneratedFullCube generateTraced(Inputs inputs, CubePos cubePos,
                                                                          boolean urgent) {
        long assemblyStart = Mc3Profiling.begin();
        long assemblyStartNanos = 0L;
        int prefetched = 0;
        if (TeleportCatchupTrace.enabled()) {
            assemblyStartNanos = System.nanoTime();
            TERRAIN_WAIT_NANOS.set(0L);
        }
        // Urgent generation always prefetches the decoration window's terrain; background generation
        // only when enabled by property, and then once per decoration group. The target column itself
        // is excluded.
        boolean prefetchWindow = urgent || BACKGROUND_WINDOW_PREFETCH;
        if (prefetchWindow
                && !inputs.generator().layerIndicesForCube(cubePos).isEmpty()
                && (urgent || backgroundWindowFirstTouch(inputs, cubePos))) {
            DecorationStrategy strategy = inputs.decorationStrategy();
            prefetched = prefetchWindow(inputs, new ChunkPos(cubePos.x(), cubePos.z()),
                    DecorationStrategy.tileAnchor(new ChunkPos(cubePos.x(), cubePos.z())),
                    strategy.decorationMinCubeY(cubePos.y()), strategy.decorationMaxCubeY(cubePos.y()), false,
                    urgent ? 0 : 1);
        }
        CubeWorldGenRegion.TerrainSource terrain = memorisedTerrain(inputs);
        List<Integer> layers = inputs.generator().layerIndicesForCube(cubePos);
        byte[] skyLight = skyLight(inputs, terrain, cubePos);
        if (layers.isEmpty()) {
            // No layer covers this cube: an empty gap cube, no decoration pass needed.
            LayeredChunkGenerator.GeneratedFullCube gap = gapFullCube(inputs, cubePos, terrain, skyLight);
            Mc3Profiling.record(Mc3Profiling.Metric.WORLDGEN_FULL_CUBE, assemblyStart, 1, null);
            return gap;
        }
        CubeDecorationKernel kernel = kernel(inputs, terrain);
        ChunkPos column = new ChunkPos(cubePos.x(), cubePos.z());
        CubeDecorationKernel.DecoratedCubeSpan span = decorateSpan(inputs, kernel, cubePos, column);
        LayeredChunkGenerator.GeneratedFullCube full = assembleFullCube(inputs, cubePos,
                memberSpan(span, cubePos), skyLight, layers);
        Mc3Profiling.record(Mc3Profiling.Metric.WORLDGEN_FULL_CUBE, assemblyStart, 1, null);
        if (assemblyStartNanos != 0L) {
            TeleportCatchupTrace.onGenerated(cubePos, TERRAIN_WAIT_NANOS.get(),
                    prefetched, System.nanoTime() - assemblyStartNanos);
        }
        return full;
    }

    /** Opt-in gate for the background window prefetch, {@code -Dmc3.backgroundWindowPrefetch=true}. */
    private static final boolean BACKGROUND_WINDOW_PREFETCH =
            Boolean.getBoolean("mc3.backgroundWindowPrefetch");

    /** True only for the first touch of a decoration group that has no pass yet. */
    private static boolean backgroundWindowFirstTouch(Inputs inputs, CubePos cubePos) {
        DecorationStrategy strategy = inputs.decorationStrategy();
        return inputs.decorationGroups().markPrefetched(new DecorationGroupStash.GroupKey(
                DecorationStrategy.tileAnchor(new ChunkPos(cubePos.x(), cubePos.z())),
                strategy.decorationMinCubeY(cubePos.y())));
    }

    /**
     * Terrain-only assembly for the cubes of {@code (chunkX, chunkZ)} in the given order, all through
     * one section memo, stopping once {@code cancelled} reports true. Covered cubes carry
     * {@link ChunkStatus#CARVERS} terrain without decoration; gap cubes are built as FULL.
     */
    static List<LayeredChunkGenerator.GeneratedFullCube> terrainOnlyColumn(Inputs inputs, int chunkX, int chunkZ,
                                                                           int[] cubeYs, BooleanSupplier cancelled) {
        return terrainOnlyColumn(inputs, chunkX, chunkZ, cubeYs, cancelled, true);
    }

    /**
     * @param exactSky whether sky light is derived from the world top; otherwise only from the highest
     *        requested cube row
     */
    static List<LayeredChunkGenerator.GeneratedFullCube> terrainOnlyColumn(Inputs inputs, int chunkX, int chunkZ,
                                                                           int[] cubeYs, BooleanSupplier cancelled,
                                                                           boolean exactSky) {
        int terrainTop = exactSky ? CubePos.MAX_COORDINATE : Integer.MIN_VALUE;
        if (!exactSky) {
            terrainTop = Integer.MIN_VALUE;
            for (int cubeY : cubeYs) {
                terrainTop = Math.max(terrainTop, cubeY);
            }
        }
        CubeWorldGenRegion.TerrainSource terrain = memorisedTerrain(inputs);
        List<LayeredChunkGenerator.GeneratedFullCube> products = new ArrayList<>(cubeYs.length);
        for (int cubeY : cubeYs) {
            if (cancelled.getAsBoolean()) {
                break;
            }
            CubePos cubePos = CubePos.of(chunkX, cubeY, chunkZ);
            List<Integer> layers = inputs.generator().layerIndicesForCube(cubePos);
            byte[] skyLight = skyLight(inputs, terrain, cubePos, terrainTop);
            if (layers.isEmpty()) {
                products.add(gapFullCube(inputs, cubePos, terrain, skyLight));
                continue;
            }
            products.add(new LayeredChunkGenerator.GeneratedFullCube(
                    cubePos,
                    layers.getFirst(),
                    terrain.section(chunkX, chunkZ, cubeY),
                    ShortList.of(),
                    skyLight,
                    CubeGenerationLight.emptyBlockLight(),
                    List.of(),
                    List.of(),
                    List.of(),
                    ChunkStatus.CARVERS));
        }
        return products;
    }

    /**
     * Queues the terrain for every column of {@code target}'s decoration window, target column
     * included. Returns the number of queued batches.
     */
    static int prewarm(Inputs inputs, CubePos target) {
        ChunkPos targetColumn = new ChunkPos(target.x(), target.z());
        DecorationStrategy strategy = inputs.decorationStrategy();
        return prefetchWindow(inputs, targetColumn, DecorationStrategy.tileAnchor(targetColumn),
                strategy.decorationMinCubeY(target.y()), strategy.decorationMaxCubeY(target.y()), true);
    }

    /**
     * Generates every in-world member cube of {@code anyMember}'s decoration group (the 3×3 column
     * block around its anchor across the group's vertical span, one shared decoration pass),
     * keyed per member.
     */
    static Map<CubePos, LayeredChunkGenerator.GeneratedFullCube> generateGroup(Inputs inputs, CubePos anyMember) {
        return generateGroup(inputs, anyMember, false);
    }

    static Map<CubePos, LayeredChunkGenerator.GeneratedFullCube> generateGroup(Inputs inputs, CubePos anyMember,
                                                                               boolean urgent) {
        Objects.requireNonNull(anyMember, "anyMember");
        DecorationStrategy strategy = inputs.decorationStrategy();
        if (strategy != DecorationStrategy.BATCH_GROUP) {
            throw new IllegalStateException("generateGroup requires the BATCH_GROUP decoration strategy, not "
                    + strategy);
        }
        int groupMinY = strategy.decorationMinCubeY(anyMember.y());
        int groupMaxY = strategy.decorationMaxCubeY(anyMember.y());
        ChunkPos anchor = DecorationStrategy.tileAnchor(new ChunkPos(anyMember.x(), anyMember.z()));
        List<ChunkPos> groupColumns = tileColumns(anchor);
        // Urgent groups warm the decoration window's terrain first, nearest to the member first.
        if (urgent) {
            prefetchWindow(inputs, new ChunkPos(anyMember.x(), anyMember.z()), anchor, groupMinY, groupMaxY,
                    false);
        }
        CubeWorldGenRegion.TerrainSource terrain = memorisedTerrain(inputs);
        CubeDecorationKernel kernel = kernel(inputs, terrain);
        Map<ChunkPos, CubeDecorationKernel.DecoratedCubeSpan> spans =
                decorationPass(inputs, kernel, anchor, groupColumns, groupMinY, groupMaxY);
        Map<CubePos, LayeredChunkGenerator.GeneratedFullCube> products = new LinkedHashMap<>();
        for (int cubeY = groupMinY; cubeY <= groupMaxY; cubeY++) {
            for (ChunkPos columnPos : groupColumns) {
                if (!CubePos.isInBounds(columnPos.x(), cubeY, columnPos.z())) {
                    continue;
                }
                CubePos member = CubePos.of(columnPos.x(), cubeY, columnPos.z());
                List<Integer> layers = inputs.generator().layerIndicesForCube(member);
                byte[] skyLight = skyLight(inputs, terrain, member);
                if (layers.isEmpty()) {
                    products.put(member, gapFullCube(inputs, member, terrain, skyLight));
                    continue;
                }
                CubeDecorationKernel.DecoratedCubeSpan span = Objects.requireNonNull(spans.get(columnPos),
                        "Group decoration missed member column " + columnPos);
                products.put(member, assembleFullCube(inputs, member, memberSpan(span, member), skyLight, layers));
            }
        }
        return products;
    }

    /**
     * A terrain source that reads every section at most once per call scope, through the shared
     * pristine-section cache. Not thread-safe.
     */
    private static CubeWorldGenRegion.TerrainSource memorisedTerrain(Inputs inputs) {
        Long2ObjectOpenHashMap<LevelChunkSection> memo = new Long2ObjectOpenHashMap<>();
        return (chunkX, chunkZ, sectionY) -> memo.computeIfAbsent(PerCubeFullAssembly.pack(chunkX, sectionY, chunkZ),
                key -> pristineSection(inputs, chunkX, chunkZ, sectionY));
    }

    /**
     * The cube's sky light derived from pristine terrain, or {@code null} when the world has no sky
     * light. Throws when the exposure band is incomplete.
     */
    private static byte @Nullable [] skyLight(Inputs inputs, CubeWorldGenRegion.TerrainSource terrain,
                                              CubePos cubePos) {
        return skyLight(inputs, terrain, cubePos, CubePos.MAX_COORDINATE);
    }

    private static byte @Nullable [] skyLight(Inputs inputs, CubeWorldGenRegion.TerrainSource terrain,
                                              CubePos cubePos, int terrainTopY) {
        if (!inputs.skylit()) {
            return null;
        }
        long skyLightStart = Mc3Profiling.begin();
        byte[] skyLight = CubeGenerationLight.deriveSkyLight(
                cubePos,
                Math.max(terrainTopY, cubePos.y()),
                bandIndex -> terrain.section(cubePos.x(), cubePos.z(), cubePos.y() + bandIndex),
                inputs.skyCoverProfiles()).orElseThrow(() -> new IllegalStateException(
                        "Sky exposure band is incomplete for " + cubePos + "; retrying"));
        Mc3Profiling.record(Mc3Profiling.Metric.WORLDGEN_SKY_DERIVE, skyLightStart, 1, null);
        return skyLight;
    }

    /**
     * The FULL product for a cube no layer covers: the generator's empty gap section, no block light,
     * no block entities or ticks.
     */
    private static LayeredChunkGenerator.GeneratedFullCube gapFullCube(Inputs inputs, CubePos cubePos,
                                                                       CubeWorldGenRegion.TerrainSource terrain,
                                                                       byte @Nullable [] skyLight) {
        LevelChunkSection gap = inputs.generator().emptyFullGap(cubePos, inputs.randomState()).section();
        return new LayeredChunkGenerator.GeneratedFullCube(
                cubePos,
                -1,
                gap,
                ShortList.of(),
                skyLight,
                CubeGenerationLight.emptyBlockLight(),
                List.of(),
                List.of(),
                List.of(),
                ChunkStatus.FULL);
    }

    /**
     * A group span clamped to its one member cube: block entities, ticks and entities are filtered to
     * the member's section row.
     */
    private static CubeDecorationKernel.DecoratedCubeSpan memberSpan(
            CubeDecorationKernel.DecoratedCubeSpan span, CubePos cubePos) {
        if (span.minCubeY() == cubePos.y() && span.maxCubeY() == cubePos.y()) {
            return span;
        }
        int cubeY = cubePos.y();
        return new CubeDecorationKernel.DecoratedCubeSpan(
                span.column(),
                cubeY,
                cubeY,
                span.sections(),
                span.windowSections(),
                filterPerCube(span.blockEntities(), cubeY),
                filterPerCube(span.blockEntityNbts(), cubeY),
                span.blockTicks()
                        .stream()
                        .filter(tick -> (tick.pos().getY() >> 4) == cubeY)
                        .toList(),
                span.fluidTicks()
                        .stream()
                        .filter(tick -> (tick.pos().getY() >> 4) == cubeY)
                        .toList(),
                span.entities()
                        .stream()
                        .filter(entity -> (entity.blockPosition().getY() >> 4) == cubeY)
                        .toList(),
                span.postProcessing(),
                span.swallowedWrites(),
                span.sectionCopies());
    }

    private static <T> Map<BlockPos, T> filterPerCube(Map<BlockPos, T> spanWide, int cubeY) {
        if (spanWide.isEmpty()) {
            return spanWide;
        }
        Map<BlockPos, T> perCube = new LinkedHashMap<>();
        spanWide.forEach((pos, value) -> {
            if ((pos.getY() >> 4) == cubeY) {
                perCube.put(pos, value);
            }
        });
        return perCube;
    }

    /**
     * The post-decoration back half for one member cube: block-light solve against resident-neighbour
     * snapshots, then payload conversion with block entities and ticks in stored form.
     */
    private static LayeredChunkGenerator.GeneratedFullCube assembleFullCube(Inputs inputs, CubePos cubePos,
                                                                            CubeDecorationKernel.DecoratedCubeSpan span,
                                                                            byte @Nullable [] skyLight,
                                                                            List<Integer> layers) {
        if (!span.swallowedWrites().isEmpty()) {
            Mc3.LOGGER.warn(
                    "Per-cube decoration of {} dropped {} out-of-window writes (first at {}): a feature outreached its vertical origin halo",
                    cubePos,
                    span.swallowedWrites().size(),
                    span.swallowedWrites().getFirst().pos());
        }
        LevelChunkSection section = Objects.requireNonNull(span.sections().get(cubePos.y()),
                "Decoration pass did not harvest its target cube " + cubePos);
        long blockLightStart = Mc3Profiling.begin();
        byte[] blockLight = CubeGenerationLight.solveBlockLight(cubePos, section, neighbourLight(inputs, cubePos));
        Mc3Profiling.record(Mc3Profiling.Metric.WORLDGEN_BLOCK_SOLVE, blockLightStart, 1, null);
        long gameTime = inputs.gameTime().getAsLong();
        long payloadBuildStart = Mc3Profiling.begin();
        LayeredChunkGenerator.GeneratedFullCube product = new LayeredChunkGenerator.GeneratedFullCube(
                cubePos,
                layers.getFirst(),
                section,
                postProcessing(span.postProcessing().get(cubePos.y())),
                skyLight,
                blockLight,
                blockEntities(span, inputs.registries()),
                storedTicks(span.blockTicks(), gameTime, BuiltInRegistries.BLOCK::getKey),
                storedTicks(span.fluidTicks(), gameTime, BuiltInRegistries.FLUID::getKey),
                ChunkStatus.FULL);
        Mc3Profiling.record(Mc3Profiling.Metric.WORLDGEN_PAYLOAD_BUILD, payloadBuildStart, 1, null);
        return product;
    }

    /** A decoration kernel over the given terrain, sharing the cache's heightmap memo. */
    private static CubeDecorationKernel kernel(Inputs inputs, CubeWorldGenRegion.TerrainSource terrain) {
        return new CubeDecorationKernel(
                inputs.generator(),
                inputs.registries(),
                terrain,
                inputs.structureManagers(),
                inputs.randomState(),
                inputs.worldSeed(),
                inputs.containerFactory(),
                inputs.level())
                .sharingHeightmaps(inputs.terrainCache().heightmapMemo());
    }

    /**
     * Blocking read of one pristine section through the shared cache; a miss generates the whole
     * 24-section terrain batch containing it.
     */
    private static LevelChunkSection pristineSection(Inputs inputs, int chunkX, int chunkZ, int cubeY) {
        long packedKey = pack(chunkX, cubeY, chunkZ);
        long waitStart = TeleportCatchupTrace.enabled() ? System.nanoTime() : 0L;
        LevelChunkSection section = inputs.terrainCache().sectionBatch(
                packedKey,
                terrainBatchKeys(chunkX, cubeY, chunkZ),
                batchStarter(inputs, chunkX, chunkZ, cubeY));
        if (waitStart != 0L) {
            TERRAIN_WAIT_NANOS.set(TERRAIN_WAIT_NANOS.get() + System.nanoTime() - waitStart);
        }
        return section;
    }

    /** The terrain batch generation, shared by the blocking read and the prefetch. */
    private static Supplier<CompletableFuture<List<LevelChunkSection>>> batchStarter(
            Inputs inputs, int chunkX, int chunkZ, int cubeY) {
        return () -> inputs.generator().fillCubeBatchThroughCarvers(
                Blender.empty(),
                inputs.randomState(),
                inputs.carverStructures(),
                CubePos.of(chunkX, cubeY, chunkZ),
                inputs.biomeZoomSeed(),
                inputs.worldSeed()).thenApply(batch -> {
                    List<LevelChunkSection> sections = new ArrayList<>(batch.size());
                    for (LayeredChunkGenerator.GeneratedNoiseCube noiseCube : batch) {
                        sections.add(noiseCube.section());
                    }
                    return sections;
                });
    }

    /**
     * Queues the terrain batches of every column in the 5×5 window around {@code anchor}, over the
     * group's vertical span plus a halo, nearest to {@code target} first. Best effort: rejected tasks
     * are dropped. Returns the number of batches not yet cached.
     */
    static int prefetchWindow(Inputs inputs, ChunkPos target, ChunkPos anchor,
                              int groupMinY, int groupMaxY, boolean includeTargetColumn) {
        return prefetchWindow(inputs, target, anchor, groupMinY, groupMaxY, includeTargetColumn, 0);
    }

    /**
     * @param priority queue band: lower values run first; 0 for demand-driven prefetch, above 0 for
     *        background prefetch, which is also limited in concurrency
     */
    static int prefetchWindow(Inputs inputs, ChunkPos target, ChunkPos anchor,
                              int groupMinY, int groupMaxY, boolean includeTargetColumn, int priority) {
        Executor prefetchExecutor = inputs.terrainCache().prefetchExecutor();
        if (prefetchExecutor == null) {
            return 0;
        }
        int halo = Math.max(0, LayeredChunkGenerator.CUBE_FEATURE_ORIGIN_VERTICAL_HALO_CUBES);
        int loY = Math.max(CubePos.MIN_COORDINATE, groupMinY - halo);
        int hiY = Math.min(CubePos.MAX_COORDINATE, groupMaxY + halo);
        int minBatchY = LayeredChunkGenerator.terrainBatchMinCubeY(loY);
        int maxBatchY = LayeredChunkGenerator.terrainBatchMinCubeY(hiY);
        List<ChunkPos> columns = new ArrayList<>(24);
        for (int dx = -2; dx <= 2; dx++) {
            for (int dz = -2; dz <= 2; dz++) {
                int chunkX = anchor.x() + dx;
                int chunkZ = anchor.z() + dz;
                if (!includeTargetColumn && chunkX == target.x() && chunkZ == target.z()) {
                    continue;
                }
                if (chunkX < CubePos.MIN_COORDINATE || chunkX > CubePos.MAX_COORDINATE
                        || chunkZ < CubePos.MIN_COORDINATE || chunkZ > CubePos.MAX_COORDINATE) {
                    continue; // outside the world
                }
                columns.add(new ChunkPos(chunkX, chunkZ));
            }
        }
        // Nearest columns to the target first.
        columns.sort(Comparator.comparingLong(c -> (long) (c.x() - target.x()) * (c.x() - target.x())
                + (long) (c.z() - target.z()) * (c.z() - target.z())));
        int queued = 0;
        for (ChunkPos column : columns) {
            for (int batchMinY = minBatchY; batchMinY <= maxBatchY; batchMinY += LayeredChunkGenerator.CUBE_TERRAIN_BATCH_SIZE) {
                int cubeY = batchMinY;
                int chunkX = column.x();
                int chunkZ = column.z();
                long packedKey = pack(chunkX, cubeY, chunkZ);
                if (inputs.terrainCache().containsSection(packedKey)) {
                    continue;
                }
                queued++;
                try {
                    prefetchExecutor.execute(prefetchTask(inputs, priority, packedKey, chunkX, cubeY, chunkZ));
                } catch (RejectedExecutionException ignored) {
                    // The prefetch is best effort.
                }
            }
        }
        return queued;
    }

    /** Monotonic FIFO tiebreak within one priority band. */
    private static final AtomicLong PREFETCH_SEQUENCE = new AtomicLong();

    /** A prefetch task ordered by priority, then submission order. */
    record PrefetchTask(int priority, long sequence, Runnable body) implements Runnable, Comparable<PrefetchTask> {
        PrefetchTask(int priority, Runnable body) {
            this(priority, PREFETCH_SEQUENCE.getAndIncrement(), body);
        }

        @Override
        public void run() {
            body.run();
        }

        @Override
        public int compareTo(PrefetchTask other) {
            int byBand = Integer.compare(this.priority, other.priority);
            return byBand != 0 ? byBand : Long.compare(this.sequence, other.sequence);
        }
    }

    /** The packed keys of the 24-section terrain batch containing {@code cubeY}. */
    private static long[] terrainBatchKeys(int chunkX, int cubeY, int chunkZ) {
        int batchMinY = LayeredChunkGenerator.terrainBatchMinCubeY(cubeY);
        long[] keys = new long[LayeredChunkGenerator.CUBE_TERRAIN_BATCH_SIZE];
        for (int i = 0; i < keys.length; i++) {
            keys[i] = pack(chunkX, batchMinY + i, chunkZ);
        }
        return keys;
    }

    /**
     * One terrain batch prefetch. Background tasks (priority above 0) need a permit; without one they
     * wait briefly and re-queue themselves.
     */
    private static Runnable prefetchTask(
            Inputs inputs, int priority, long packedKey, int chunkX, int cubeY, int chunkZ) {
        return new PrefetchTask(priority, new Runnable() {
            @Override
            public void run() {
                boolean permit = false;
                if (priority > 0) {
                    permit = PerCubeFullAssembly.BACKGROUND_PREFETCH_PERMITS.tryAcquire();
                    if (!permit) {
                        try {
                            Thread.sleep(2L);
                        } catch (InterruptedException ignored) {
                            Thread.currentThread().interrupt();
                            return;
                        }
                        Executor executor = inputs.terrainCache().prefetchExecutor();
                        try {
                            executor.execute(prefetchTask(inputs, priority, packedKey, chunkX, cubeY, chunkZ));
                        } catch (RejectedExecutionException ignored) {
                            // The prefetch is best effort.
                        }
                        return;
                    }
                }
                boolean transferred = false;
                String previousOrigin = TeleportCatchupTrace.beginOrigin("prefetch" + (priority > 0 ? "-bg" : ""));
                try {
                    Runnable release = permit
                            ? PerCubeFullAssembly.BACKGROUND_PREFETCH_PERMITS::release : null;
                    transferred = inputs.terrainCache().prefetchBatch(
                            packedKey,
                            terrainBatchKeys(chunkX, cubeY, chunkZ),
                            batchStarter(inputs, chunkX, chunkZ, cubeY),
                            release);
                } catch (RuntimeException ignored) {
                    // The prefetch is best effort.
                } finally {
                    TeleportCatchupTrace.endOrigin(previousOrigin);
                    // Once the batch started, its completion releases the permit.
                    if (permit && !transferred) {
                        PerCubeFullAssembly.BACKGROUND_PREFETCH_PERMITS.release();
                    }
                }
            }
        });
    }

    /** Background prefetch batches in flight at once, {@code -Dmc3.backgroundPrefetchInflight} (at least 1). */
    private static final int BACKGROUND_PREFETCH_INFLIGHT = Math.max(1,
            Integer.getInteger("mc3.backgroundPrefetchInflight", 4));
    private static final Semaphore BACKGROUND_PREFETCH_PERMITS = new Semaphore(BACKGROUND_PREFETCH_INFLIGHT);

    /** Packs {@code (chunkX, sectionY, chunkZ)} into the memo key via {@link SectionPos#asLong}. */
    static long pack(int x, int y, int z) {
        return SectionPos.asLong(x, y, z);
    }

    /** Neighbour block light from resident cubes; a missing neighbour yields {@code null}. */
    private static CubeGenerationLight.NeighbourLight neighbourLight(Inputs inputs, CubePos cubePos) {
        return face -> neighbourPosition(cubePos, face)
                .flatMap(inputs.residents()::resident)
                .map(ResidentCube::blockLightSnapshot)
                .orElse(null);
    }

    static Optional<CubePos> neighbourPosition(CubePos cubePos, Direction direction) {
        return cubePos.tryOffset(direction.getStepX(), direction.getStepY(), direction.getStepZ());
    }

    /** Converts harvested post-processing entries to cube-local form. */
    private static ShortList postProcessing(short @Nullable [] harvested) {
        if (harvested == null || harvested.length == 0) {
            return ShortList.of();
        }
        ShortList rehomed = new ShortArrayList(harvested.length);
        for (short local : harvested) {
            rehomed.add(DeferredLayerSlices.cubeLocalPostProcessing(local));
        }
        return rehomed;
    }

    /** The decorated block state at {@code pos}, or {@code null} when its section is not in the window. */
    @Nullable
    private static BlockState blockStateAt(CubeDecorationKernel.DecoratedCubeSpan span, BlockPos pos) {
        LevelChunkSection section = span.windowSections().get(pos.getY() >> 4);
        if (section == null) {
            return null;
        }
        return section.getBlockState(pos.getX() & 15, pos.getY() & 15, pos.getZ() & 15);
    }

    /**
     * The span's block entities in stored form: NBT with a registered type id is stored as a tag;
     * otherwise a live block entity or one newly created from the block state is saved, and anything
     * else is dropped with a warning. Sorted by local position.
     */
    static List<StoredBlockEntity> blockEntities(CubeDecorationKernel.DecoratedCubeSpan span,
                                                 HolderLookup.Provider registries) {
        List<StoredBlockEntity> blockEntities = new ArrayList<>();
        span.blockEntityNbts().forEach((pos, tag) -> {
            String id = tag.getStringOr("id", "");
            net.minecraft.resources.Identifier typeId = net.minecraft.resources.Identifier.tryParse(id);
            if (typeId == null || !BuiltInRegistries.BLOCK_ENTITY_TYPE.containsKey(typeId)) {
                if (span.blockEntities().containsKey(pos)) {
                    return; // saved from the live block entity below
                }
                BlockState feature = blockStateAt(span, pos);
                if (feature != null && feature.getBlock() instanceof EntityBlock entityBlock) {
                    BlockEntity rebuilt = entityBlock.newBlockEntity(pos, feature);
                    if (rebuilt != null) {
                        blockEntities.add(CubeBlockEntities.save(packLocal(pos), rebuilt, registries));
                        return;
                    }
                }
                Mc3.LOGGER.warn("Per-cube decoration dropped block-entity NBT at {} with unknown type id \"{}\"", pos, id);
                return;
            }
            CompoundTag normalized = tag.copy();
            normalized.remove("id");
            normalized.remove("x");
            normalized.remove("y");
            normalized.remove("z");
            normalized.remove("keepPacked");
            blockEntities.add(new StoredBlockEntity(
                    packLocal(pos),
                    typeId,
                    normalized));
        });
        span.blockEntities().forEach((pos, blockEntity) -> {
            // Skip positions already stored from their NBT, so no position is stored twice.
            CompoundTag nbt = span.blockEntityNbts().get(pos);
            if (nbt != null) {
                net.minecraft.resources.Identifier typeId =
                        net.minecraft.resources.Identifier.tryParse(nbt.getStringOr("id", ""));
                if (typeId != null && BuiltInRegistries.BLOCK_ENTITY_TYPE.containsKey(typeId)) {
                    return;
                }
            }
            blockEntities.add(CubeBlockEntities.save(
                    packLocal(pos),
                    blockEntity,
                    registries));
        });
        // Deterministic order by local position.
        blockEntities.sort(Comparator.comparingInt(be -> Short.toUnsignedInt(be.localPosition())));
        if (!span.entities().isEmpty()) {
            // Entities cannot be stored with the cube; they are dropped.
            if (WARNED_DROPPED_ENTITIES.compareAndSet(false, true)) {
                Mc3.LOGGER.warn("Per-cube decoration harvested {} entities that cube storage cannot persist; "
                        + "they are dropped (further drops are suppressed)", span.entities().size());
            }
        }
        return List.copyOf(blockEntities);
    }

    /**
     * Converts captured ticks to {@link StoredTick}s: positions cube-local, trigger time offset by
     * {@code gameTime}.
     */
    private static <T> List<StoredTick> storedTicks(List<ScheduledTick<T>> ticks,
                                                    long gameTime,
                                                    Function<T, net.minecraft.resources.Identifier> typeId) {
        if (ticks.isEmpty()) {
            return List.of();
        }
        List<StoredTick> stored = new ArrayList<>(ticks.size());
        for (ScheduledTick<T> tick : ticks) {
            stored.add(StoredTick.of(
                    Objects.requireNonNull(typeId.apply(tick.type()), "Unregistered decoration tick type"),
                    tick.pos().getX() & 15,
                    tick.pos().getY() & 15,
                    tick.pos().getZ() & 15,
                    gameTime + tick.triggerTick(),
                    tick.priority(),
                    tick.subTickOrder()));
        }
        return List.copyOf(stored);
    }

    private static short packLocal(BlockPos pos) {
        return CubePos.packLocal(pos.getX() & 15, pos.getY() & 15, pos.getZ() & 15);
    }

    /** The decorated span of {@code column} from its group's shared decoration pass. */
    static CubeDecorationKernel.DecoratedCubeSpan decorateSpan(Inputs inputs, CubeDecorationKernel kernel,
                                                               CubePos cubePos, ChunkPos column) {
        DecorationStrategy strategy = inputs.decorationStrategy();
        int groupMinY = strategy.decorationMinCubeY(cubePos.y());
        int groupMaxY = strategy.decorationMaxCubeY(cubePos.y());
        ChunkPos anchor = DecorationStrategy.tileAnchor(column);
        Map<ChunkPos, CubeDecorationKernel.DecoratedCubeSpan> spans =
                decorationPass(inputs, kernel, anchor, tileColumns(anchor), groupMinY, groupMaxY);
        CubeDecorationKernel.DecoratedCubeSpan span = spans.get(column);
        return Objects.requireNonNull(span, "Group decoration missed member column " + column);
    }

    /** The 3×3 columns around {@code anchor}. */
    private static List<ChunkPos> tileColumns(ChunkPos anchor) {
        List<ChunkPos> groupColumns = new ArrayList<>(9);
        for (int dx = -1; dx <= 1; dx++) {
            for (int dz = -1; dz <= 1; dz++) {
                groupColumns.add(new ChunkPos(anchor.x() + dx, anchor.z() + dz));
            }
        }
        return groupColumns;
    }

    /** The group's decoration pass, computed once and shared through the stash. */
    private static Map<ChunkPos, CubeDecorationKernel.DecoratedCubeSpan> decorationPass(Inputs inputs,
            CubeDecorationKernel kernel, ChunkPos anchor, List<ChunkPos> groupColumns, int groupMinY, int groupMaxY) {
        long passStart = Mc3Profiling.begin();
        Map<ChunkPos, CubeDecorationKernel.DecoratedCubeSpan> spans = inputs.decorationGroups().passes(
                new DecorationGroupStash.GroupKey(anchor, groupMinY), () -> {
                    long computeStart = Mc3Profiling.begin();
                    Map<ChunkPos, CubeDecorationKernel.DecoratedCubeSpan> computed =
                            kernel.decorateGroup(anchor, groupColumns, groupMinY, groupMaxY);
                    Mc3Profiling.record(Mc3Profiling.Metric.WORLDGEN_DECORATION_COMPUTE, computeStart,
                            groupColumns.size(), null);
                    return computed;
                });
        Mc3Profiling.record(Mc3Profiling.Metric.WORLDGEN_DECORATION_PASS, passStart, groupColumns.size(), null);
        return spans;
    }

    /**
     * Bounded memo of decoration passes per group: concurrent callers for one group share a single
     * pass; failed passes are removed so later callers retry. Oldest completed entries are evicted
     * beyond {@code maxEntries}.
     */
    static final class DecorationGroupStash {
        private static final int DEFAULT_MAX_ENTRIES = 768;

        record GroupKey(ChunkPos anchor, int groupMinCubeY) {}

        private final ConcurrentHashMap<GroupKey, CompletableFuture<Map<ChunkPos, CubeDecorationKernel.DecoratedCubeSpan>>> passes =
                new ConcurrentHashMap<>();
        private final ConcurrentLinkedQueue<GroupKey> order = new ConcurrentLinkedQueue<>();
        private final int maxEntries;

        DecorationGroupStash() {
            this(DEFAULT_MAX_ENTRIES);
        }

        DecorationGroupStash(int maxEntries) {
            if (maxEntries < 1) {
                throw new IllegalArgumentException("maxEntries must be positive");
            }
            this.maxEntries = maxEntries;
        }

        Map<ChunkPos, CubeDecorationKernel.DecoratedCubeSpan> passes(GroupKey key,
                Supplier<Map<ChunkPos, CubeDecorationKernel.DecoratedCubeSpan>> pass) {
            while (true) {
                CompletableFuture<Map<ChunkPos, CubeDecorationKernel.DecoratedCubeSpan>> mine = new CompletableFuture<>();
                CompletableFuture<Map<ChunkPos, CubeDecorationKernel.DecoratedCubeSpan>> existing =
                        passes.putIfAbsent(key, mine);
                if (existing == null) {
                    order.add(key);
                    evict();
                    try {
                        Map<ChunkPos, CubeDecorationKernel.DecoratedCubeSpan> result = pass.get();
                        mine.complete(result);
                        return result;
                    } catch (Throwable failure) {
                        passes.remove(key, mine);
                        mine.completeExceptionally(failure);
                        throw failure;
                    }
                }
                try {
                    return existing.join();
                } catch (CompletionException failure) {
                    // The owner failed; retry with a fresh pass.
                    passes.remove(key, existing);
                }
            }
        }

        /** Removes the oldest completed passes while over capacity; pending passes are re-queued. */
        private void evict() {
            int attempts = 0;
            while (passes.size() > maxEntries && attempts++ < maxEntries) {
                GroupKey oldest = order.poll();
                if (oldest == null) {
                    return;
                }
                CompletableFuture<Map<ChunkPos, CubeDecorationKernel.DecoratedCubeSpan>> entry = passes.get(oldest);
                if (entry == null) {
                    continue;
                }
                if (entry.isDone()) {
                    passes.remove(oldest, entry);
                    continue;
                }
                order.add(oldest);
            }
        }

        int size() {
            return passes.size();
        }

        private final Set<GroupKey> prefetched = ConcurrentHashMap.newKeySet();

        /** True when {@code key} has no pass and was not marked before; the mark set is cleared when large. */
        boolean markPrefetched(GroupKey key) {
            if (passes.containsKey(key)) {
                return false;
            }
            if (prefetched.size() > maxEntries * 4) {
                prefetched.clear();
            }
            return prefetched.add(key);
        }
    }
}
