package dev.mc3.server;

import dev.mc3.Mc3;
import dev.mc3.Mc3Config;
import dev.mc3.WorldgenExecutors;
import dev.mc3.api.cube.CubePos;
import dev.mc3.lighting.cube.SkyCoverProfiles;
import dev.mc3.net.payload.CompactLightLayer;
import dev.mc3.net.payload.VoxyIngestPayload;
import dev.mc3.profile.TeleportCatchupTrace;
import dev.mc3.server.storage.StoredCube;
import dev.mc3.worldgen.CubeStructureManager;
import dev.mc3.worldgen.DecorationStrategy;
import dev.mc3.worldgen.Layer;
import dev.mc3.worldgen.LayeredChunkGenerator;
import dev.mc3.worldgen.structure.CubicStructureStartProvider;

import it.unimi.dsi.fastutil.ints.IntArrayList;
import it.unimi.dsi.fastutil.longs.Long2IntMap;
import it.unimi.dsi.fastutil.longs.Long2IntMaps;
import it.unimi.dsi.fastutil.longs.Long2IntOpenHashMap;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import java.util.TreeSet;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;
import java.util.function.BooleanSupplier;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.biome.BiomeManager;
import net.minecraft.world.level.chunk.DataLayer;
import net.minecraft.world.level.chunk.PalettedContainerFactory;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.level.levelgen.RandomState;

import org.jetbrains.annotations.Nullable;

/// Generates far-LOD columns on a worker pool and hands the encoded cubes back through a queue as
/// [VoxyIngestPayload]s.
///
/// A column's cubes are the union of the primary layer's surface band and every sky layer's band, found by
/// heightmap probes ([FarLodPlanner#surfaceBand], [FarLodPlanner#skyBand]); cubes inside the requested near view
/// are skipped, and all-air cubes are dropped. A throwable during generation counts one failure (logged for the
/// first few) and yields a failed, empty result.
final class FarLodGeneration implements AutoCloseable {
    /// The per-column result.
    ///
    /// `cancelled` marks a request that was cancelled before generation started. `nanos` is the worker-side
    /// generation time; `0` when the column was cancelled or failed.
    record ColumnResult(long column, int epoch, List<VoxyIngestPayload> cubes, boolean failed, boolean cancelled,
            long nanos) {
        /// A non-cancelled, untimed result.
        ColumnResult(long column, int epoch, List<VoxyIngestPayload> cubes, boolean failed) {
            this(column, epoch, cubes, failed, false, 0L);
        }
    }

    /// One column to generate.
    ///
    /// `column` is the packed column address and `epoch` is carried through to the result. Cubes inside the
    /// near view given by the centre and radii are skipped. `cancelled` is checked before and during generation.
    record ColumnRequest(long column, int epoch, int centreCubeX, int centreCubeY, int centreCubeZ,
            int horizontalRadius, int verticalRadius, BooleanSupplier cancelled) {}

    /// Generates every far cube of one column on a worker thread.
    @FunctionalInterface
    interface ColumnGenerator {
        List<VoxyIngestPayload> generate(ColumnRequest request) throws Exception;
    }

    /// Produces a column's generated cubes without encoding them.
    @FunctionalInterface
    interface CubeColumnGenerator {
        List<LayeredChunkGenerator.GeneratedFullCube> generate(int chunkX, int chunkZ, BooleanSupplier cancelled);
    }

    private final ExecutorService executor;

    private final ColumnGenerator generator;
    private final int workers;

    /// Set by [#create]; null otherwise.
    @Nullable private CubeColumnGenerator cubeGenerator;

    private final AtomicInteger queued = new AtomicInteger();
    private final AtomicInteger active = new AtomicInteger();
    private final AtomicLong generatedCubes = new AtomicLong();
    private final AtomicLong emptyCubes = new AtomicLong();
    private final AtomicInteger failures = new AtomicInteger();

    /// Cumulative worker-side generation time (nanos) across finished columns — queue wait excluded.
    private final AtomicLong busyNanos = new AtomicLong();

    /// Columns that finished generating successfully — the denominator for the mean.
    private final AtomicLong finishedColumns = new AtomicLong();

    private final AtomicLong builtCubes;

    private volatile boolean closed;

    FarLodGeneration(ExecutorService executor, ColumnGenerator generator, int workers) {
        this(executor, generator, workers, new AtomicLong());
    }

    FarLodGeneration(ExecutorService executor, ColumnGenerator generator, int workers, AtomicLong builtCubes) {
        this.builtCubes = builtCubes;
        this.executor = executor;
        this.generator = generator;
        this.workers = workers;
    }

    /// Builds a generation service for `level`, or empty unless the generation mode is `per_cube` and the level
    /// uses a [LayeredChunkGenerator]. The worker count comes from [dev.mc3.server.FarLodBudget].
    static Optional<FarLodGeneration> create(ServerLevel level) {
        if (!"per_cube".equals(Mc3Config.get().generationMode())) {
            return Optional.empty();
        }
        if (!(level.getChunkSource().getGenerator() instanceof LayeredChunkGenerator generator)) {
            return Optional.empty();
        }
        var config = Mc3Config.get();
        int workers = FarLodBudget.workers(config.farLodWorkers,
                Runtime.getRuntime().availableProcessors());
        var executor = WorldgenExecutors.fixedExecutor("mc3-farlod-", 1, workers, true);
        var builtCubes = new AtomicLong();
        var worker = new LevelWorker(level, generator, config.farLodDecorate, config, builtCubes);
        var service = new FarLodGeneration(executor, worker::generate, workers, builtCubes);
        service.cubeGenerator = worker::generateCubes;
        return Optional.of(service);
    }

    int workers() { return workers; }

    int queuedColumns() { return queued.get(); }

    int activeColumns() { return active.get(); }

    long generatedCubes() { return generatedCubes.get(); }

    long builtCubes() { return builtCubes.get(); }

    /// Mean worker-side generation time per finished column, in milliseconds; `0` before any column finishes.
    double meanColumnMillis() {
        long columns = finishedColumns.get();
        return columns == 0 ? 0 : busyNanos.get() / 1_000_000.0 / columns;
    }

    /// Queues one column, or returns false once the service is closed or the executor rejects it. The worker
    /// delivers the [ColumnResult] into `sink`.
    boolean submit(ColumnRequest request, ConcurrentLinkedQueue<ColumnResult> sink) {
        if (closed) return false;
        queued.incrementAndGet();
        try {
            executor.execute(() -> {
                queued.decrementAndGet();
                active.incrementAndGet();
                long started = System.nanoTime();
                try {
                    if (request.cancelled().getAsBoolean()) {
                        // Cancelled before generation: report it without generating anything.
                        sink.add(new ColumnResult(request.column(), request.epoch(), List.of(), false, true, 0L));
                        return;
                    }
                    List<VoxyIngestPayload> cubes = generator.generate(request);
                    long elapsed = System.nanoTime() - started;
                    generatedCubes.addAndGet(cubes.size());
                    this.busyNanos.addAndGet(elapsed);
                    finishedColumns.incrementAndGet();
                    sink.add(new ColumnResult(request.column(), request.epoch(), cubes, false, false, elapsed));
                } catch (Throwable failure) {
                    // A failed column carries no cubes and is flagged as failed.
                    int seen = this.failures.incrementAndGet();
                    if (seen <= MAX_LOGGED_FAILURES) {
                        Mc3.LOGGER.warn("Far LOD column {},{} failed (will retry): {}",
                                FarLodPlanner.unpackX(request.column()), FarLodPlanner.unpackZ(request.column()),
                                failure.toString());
                    }
                    sink.add(new ColumnResult(request.column(), request.epoch(), List.of(), true));
                } finally {
                    active.decrementAndGet();
                }
            });
            return true;
        } catch (RejectedExecutionException rejected) {
            queued.decrementAndGet();
            return false;
        }
    }

    /// Generates one column on the worker pool with no near-view exclusion and no cancellation.
    java.util.concurrent.CompletableFuture<List<VoxyIngestPayload>> probeColumn(int columnX, int columnZ) {
        var request = new ColumnRequest(FarLodPlanner.pack(columnX, columnZ), 0, 0, 0, 0, -1, -1, () -> false);
        return java.util.concurrent.CompletableFuture.supplyAsync(() -> {
            try {
                return generator.generate(request);
            } catch (Exception failure) {
                throw new java.util.concurrent.CompletionException(failure);
            }
        }, executor);
    }

    /// Raw (unencoded) cubes for one column. Completes exceptionally when there is no raw generator, the service
    /// is closed, or the executor rejects the job.
    java.util.concurrent.CompletableFuture<List<LayeredChunkGenerator.GeneratedFullCube>> probeCubes(
            int columnX, int columnZ, BooleanSupplier cancelled) {
        CubeColumnGenerator raw = cubeGenerator;
        if (raw == null || closed) {
            return java.util.concurrent.CompletableFuture.failedFuture(
                    new UnsupportedOperationException("no raw cube generator"));
        }
        queued.incrementAndGet();
        try {
            return java.util.concurrent.CompletableFuture.supplyAsync(() -> {
                queued.decrementAndGet();
                active.incrementAndGet();
                long started = System.nanoTime();
                try {
                    var cubes = raw.generate(columnX, columnZ, cancelled);
                    generatedCubes.addAndGet(cubes.size());
                    busyNanos.addAndGet(System.nanoTime() - started);
                    finishedColumns.incrementAndGet();
                    return cubes;
                } finally {
                    active.decrementAndGet();
                }
            }, executor);
        } catch (RejectedExecutionException rejected) {
            queued.decrementAndGet();
            return java.util.concurrent.CompletableFuture.failedFuture(rejected);
        }
    }

    @Override
    public void close() {
        closed = true;
        executor.shutdownNow();
    }

    /// Per-level worker state: generator, assembly inputs and heightmap probe caches. The probe caches are
    /// synchronized maps shared across worker threads.
    private static final class LevelWorker {
        private final LayeredChunkGenerator generator;
        private final PerCubeFullAssembly.Inputs inputs;
        private final RandomState randomState;
        private final boolean decorate;
        private final boolean skylit;
        private final int minCubeY;
        private final int maxCubeY;
        private final int depthCubes;
        private final int primaryIndex;
        private final int[] skyLayers;

        /// Primary-layer heightmap probes per packed column: world surface and ocean floor. All probe caches are
        /// cleared wholesale once together they exceed [#MAX_PROBE_ENTRIES].
        private final Long2IntMap surfaceTops = newProbeMap();
        private final Long2IntMap floorTops = newProbeMap();

        /// Per sky layer: that layer's world-surface probes.
        private final Long2IntMap[] skyTops;

        /// Count of generated cubes, including all-air cubes that are later dropped.
        private final AtomicLong builtCubes;

        /// Exact-sky flag passed to the terrain-only path.
        private final boolean exactSky;

        LevelWorker(ServerLevel level, LayeredChunkGenerator generator, boolean decorate, Mc3Config config,
                AtomicLong builtCubes) {
            this.builtCubes = builtCubes;
            this.exactSky = config.farLodExactSky;
            this.generator = generator;
            this.decorate = decorate;
            this.randomState = level.getChunkSource().randomState();
            this.skylit = level.dimensionType().hasSkyLight();
            this.minCubeY = level.getMinSectionY();
            this.maxCubeY = level.getMaxSectionY();
            this.depthCubes = Math.clamp(config.farLodSurfaceDepthCubes, 1, 6);
            this.primaryIndex = generator.primaryLayerIndex();

            var layers = generator.layers();
            Layer primary = layers.get(primaryIndex);
            IntArrayList sky = new IntArrayList();
            for (int i = 0; i < layers.size(); i++) {
                if (i != primaryIndex && layers.get(i).minY() > primary.maxY()) sky.add(i);
            }
            this.skyLayers = sky.toIntArray();
            this.skyTops = new Long2IntMap[skyLayers.length];
            for (int i = 0; i < skyTops.length; i++) skyTops[i] = newProbeMap();
            this.inputs = farInputs(level, generator, decorate);
        }

        private static Long2IntMap newProbeMap() {
            var cache = new Long2IntOpenHashMap();
            cache.defaultReturnValue(Integer.MIN_VALUE);
            return Long2IntMaps.synchronize(cache);
        }

        /// The assembly inputs for far generation, with a [CubeStructureManager] built per target column and
        /// cube window from a [CubicStructureStartProvider].
        private static PerCubeFullAssembly.Inputs farInputs(
                ServerLevel level, LayeredChunkGenerator generator, boolean decorate) {
            var structures = new CubicStructureStartProvider(
                    generator, level.registryAccess(), level.getChunkSource().getGeneratorState(),
                    level.getServer().getStructureManager(), level.dimension());
            var worldOptions = level.getServer().getWorldGenSettings().options();
            return new PerCubeFullAssembly.Inputs(level, generator,
                    level.getChunkSource().randomState(), level.structureManager(),
                    BiomeManager.obfuscateSeed(level.getSeed()), level.getSeed(),
                    PalettedContainerFactory.create(level.registryAccess()), level.registryAccess(),
                    (targetColumn, minCubeY, maxCubeY) -> new CubeStructureManager(level, worldOptions, null,
                            structures, targetColumn, minCubeY, maxCubeY),
                    pos -> Optional.empty(), level.dimensionType().hasSkyLight(),
                    level::getGameTime,
                    // Decorated generation gets the larger terrain cache.
                    new PristineTerrainCache(decorate ? 49152 : 6144),
                    new PerCubeFullAssembly.DecorationGroupStash(),
                    DecorationStrategy.HALO,
                    new SkyCoverProfiles(1024));
        }

        List<VoxyIngestPayload> generate(ColumnRequest request) {
            List<LayeredChunkGenerator.GeneratedFullCube> cubes = generateCubes(
                    FarLodPlanner.unpackX(request.column()), FarLodPlanner.unpackZ(request.column()), request);
            List<VoxyIngestPayload> payloads = new ArrayList<>(cubes.size());
            for (var cube : cubes) {
                payloads.add(new VoxyIngestPayload(cube.position(), StoredCube.encodeSection(cube.section()),
                        skylit ? light(cube.skyLight()) : CompactLightLayer.absent(), light(cube.blockLight())));
            }
            return payloads;
        }

        /// One column's cubes with no near-view exclusion, all-air cubes dropped.
        List<LayeredChunkGenerator.GeneratedFullCube> generateCubes(int columnX, int columnZ, BooleanSupplier cancelled) {
            return generateCubes(columnX, columnZ, new ColumnRequest(
                    FarLodPlanner.pack(columnX, columnZ), 0, 0, 0, 0, -1, -1, cancelled));
        }

        private List<LayeredChunkGenerator.GeneratedFullCube> generateCubes(
                int columnX, int columnZ, ColumnRequest request) {
            if (probes() > MAX_PROBE_ENTRIES) clearProbes();
            IntArrayList ys = cubeYs(columnX, columnZ, request);
            if (ys.isEmpty() || request.cancelled().getAsBoolean()) return List.of();
            TeleportCatchupTrace.noteWork("farlod-col", columnX, columnZ);
            int[] cubeYs = ys.toIntArray();
            List<LayeredChunkGenerator.GeneratedFullCube> generated;
            if (decorate) {
                generated = new ArrayList<>(cubeYs.length);
                for (int cubeY : cubeYs) {
                    // Checked between cubes so a cancellation stops the column part-way.
                    if (request.cancelled().getAsBoolean()) break;
                    generated.add(PerCubeFullAssembly.generate(inputs, CubePos.of(columnX, cubeY, columnZ)));
                }
            } else {
                generated = PerCubeFullAssembly.terrainOnlyColumn(
                        inputs, columnX, columnZ, cubeYs, request.cancelled(), exactSky);
            }
            builtCubes.addAndGet(generated.size());
            List<LayeredChunkGenerator.GeneratedFullCube> content = new ArrayList<>(generated.size());
            for (var cube : generated) {
                if (!cube.section().hasOnlyAir()) content.add(cube);
            }
            return content;
        }

        /// The column's cube Ys in ascending order: the primary layer's surface band plus each sky layer's band,
        /// excluding cubes inside the request's near view.
        private IntArrayList cubeYs(int columnX, int columnZ, ColumnRequest request) {
            List<FarLodPlanner.CubeRange> ranges = new ArrayList<>(1 + skyLayers.length);
            Layer primary = generator.layers().get(primaryIndex);
            int surfaceTop = probe(surfaceTops, primaryIndex, Heightmap.Types.WORLD_SURFACE, columnX, columnZ);
            int floorTop = probe(floorTops, primaryIndex, Heightmap.Types.OCEAN_FLOOR, columnX, columnZ);
            // The lowest of the four neighbours' floors lets the band reach down beside a drop.
            int neighbourFloor = Math.min(Math.min(probe(floorTops, primaryIndex, Heightmap.Types.OCEAN_FLOOR, columnX - 1, columnZ),
                    probe(floorTops, primaryIndex, Heightmap.Types.OCEAN_FLOOR, columnX + 1, columnZ)),
                    Math.min(probe(floorTops, primaryIndex, Heightmap.Types.OCEAN_FLOOR, columnX, columnZ - 1),
                            probe(floorTops, primaryIndex, Heightmap.Types.OCEAN_FLOOR, columnX, columnZ + 1)));
            ranges.add(FarLodPlanner.surfaceBand(surfaceTop, floorTop, neighbourFloor, primary.minY(),
                    depthCubes, decorate ? 2 : 1, minCubeY, maxCubeY));
            for (int i = 0; i < skyLayers.length; i++) {
                Layer layer = generator.layers().get(skyLayers[i]);
                // The sky band is the hull of the column's own band and its four neighbours' bands.
                FarLodPlanner.CubeRange band = FarLodPlanner.CubeRange.EMPTY;
                for (int[] ring : new int[][]{{0, 0}, {-1, 0}, {1, 0}, {0, -1}, {0, 1}}) {
                    int top = probe(skyTops[i], skyLayers[i], Heightmap.Types.WORLD_SURFACE,
                            columnX + ring[0], columnZ + ring[1]);
                    band = band.hull(FarLodPlanner.skyBand(top, layer.minY(), layer.maxY(),
                            layer.nativeHeight(), minCubeY, maxCubeY));
                }
                ranges.add(band);
            }
            var ordered = new TreeSet<Integer>();
            for (var range : ranges) {
                for (int y = range.minY(); y <= range.maxY(); y++) {
                    if (!FarLodPlanner.insideNearView(columnX, y, columnZ, request.centreCubeX(),
                            request.centreCubeY(), request.centreCubeZ(), request.horizontalRadius(),
                            request.verticalRadius())) {
                        ordered.add(y);
                    }
                }
            }
            var result = new IntArrayList(ordered.size());
            for (int y : ordered) result.add(y);
            return result;
        }

        private int probe(Long2IntMap cache, int layerIndex, Heightmap.Types types, int columnX, int columnZ) {
            long key = FarLodPlanner.pack(columnX, columnZ);
            int cached = cache.get(key);
            if (cached != Integer.MIN_VALUE) return cached;
            int top = generator.layerNoiseTop(layerIndex, columnX * 16 + 8, columnZ * 16 + 8, types, randomState);
            cache.put(key, top);
            return top;
        }

        private int probes() {
            int total = surfaceTops.size() + floorTops.size();
            for (var sky : skyTops) total += sky.size();
            return total;
        }

        private void clearProbes() {
            surfaceTops.clear();
            floorTops.clear();
            for (var sky : skyTops) sky.clear();
        }

        private static CompactLightLayer light(byte @Nullable [] data) {
            return data == null ? CompactLightLayer.absent()
                    : CompactLightLayer.from(new DataLayer(data.clone()));
        }
    }

    /// Total probe-cache entries above which all probe caches are cleared.
    private static final int MAX_PROBE_ENTRIES = 600_000;

    private static final int MAX_LOGGED_FAILURES = 5;
}
