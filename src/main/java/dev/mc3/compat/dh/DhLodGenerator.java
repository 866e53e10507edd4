/*
 * Serves Distant Horizons LOD requests for one level from cubes produced by FarLodColumns.
 * generateLod only queues a Task and returns its future, rejecting detail levels other than 0.
 * tick runs each server tick: it takes the queued task nearest any player, up to six per tick
 * while startAllowance permits, and start requests the section's 16 chunks. Each chunk's cubes
 * become DH data-point columns in a SectionAssembly, and finish then fills the data source, calls
 * DH's consumer and completes the future. The queue, running count and statistic counters are
 * shared with worker threads, so they use concurrent types; close cancels queued tasks and clears
 * the status line.
 */
package dev.mc3.compat.dh;

import com.seibel.distanthorizons.api.DhApi;
import com.seibel.distanthorizons.api.enums.worldGeneration.EDhApiDistantGeneratorMode;
import com.seibel.distanthorizons.api.enums.worldGeneration.EDhApiWorldGeneratorReturnType;
import com.seibel.distanthorizons.api.interfaces.block.IDhApiBiomeWrapper;
import com.seibel.distanthorizons.api.interfaces.block.IDhApiBlockStateWrapper;
import com.seibel.distanthorizons.api.interfaces.factories.IDhApiWrapperFactory;
import com.seibel.distanthorizons.api.interfaces.override.worldGenerator.IDhApiWorldGenerator;
import com.seibel.distanthorizons.api.interfaces.world.IDhApiLevelWrapper;
import com.seibel.distanthorizons.api.objects.data.DhApiTerrainDataPoint;
import com.seibel.distanthorizons.api.objects.data.IDhApiFullDataSource;

import dev.mc3.Mc3;
import dev.mc3.server.FarLodColumns;
import dev.mc3.worldgen.LayeredChunkGenerator;

import java.util.ArrayList;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentLinkedDeque;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;
import java.util.function.Consumer;

import net.minecraft.core.Holder;
import net.minecraft.core.registries.Registries;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.biome.Biomes;
import net.minecraft.world.level.block.state.BlockState;

import org.jetbrains.annotations.Nullable;

/**
 * Feeds Distant Horizons LOD sections from the far columns MC3 generates asynchronously.
 */
final class DhLodGenerator implements IDhApiWorldGenerator {
    /** One DH full-data section is 64x64 columns: a 4x4 group of chunks. */
    private static final int SECTION_CHUNKS = 4;
    /**
     * Equals SECTION_CHUNKS squared, the number of chunk requests one section makes; tick
     * multiplies the running count by it before calling startAllowance.
     */
    private static final int COLUMNS_PER_SECTION = 16;

    /** Most sections started per tick. */
    private static final int MAX_STARTS_PER_TICK = 6;
    /** A player moving this many chunks between ticks restarts the ramp. */
    private static final int TELEPORT_CHUNKS = 48;
    /** How often the status line is refreshed. */
    private static final long STATUS_INTERVAL_TICKS = 20;
    /** How often outstanding work is logged. */
    private static final long LOG_INTERVAL_TICKS = 60 * 20;

    private final ServerLevel level;
    private final IDhApiLevelWrapper levelWrapper;
    /**
     * Holds tasks from generateLod in arrival order; it can hold tasks whose futures DH already
     * finished, and pollNearest drops those lazily.
     */
    private final ConcurrentLinkedDeque<Task> queue = new ConcurrentLinkedDeque<>();
    /**
     * Rises in start and falls once all of a section's chunk futures settle, which is before
     * finish delivers.
     */
    private final AtomicInteger running = new AtomicInteger();

    /**
     * These four counters only feed updateStatus and the status line.
     */
    private final AtomicLong done = new AtomicLong();
    private final AtomicLong failed = new AtomicLong();
    private final AtomicLong cubes = new AtomicLong();
    private final AtomicLong columnsHandedOver = new AtomicLong();
    /**
     * Stays null while FarLodColumns.of returns null, and tick retries the lookup every tick.
     */
    private @Nullable FarLodColumns columns;
    /**
     * The sentinel means no player has been seen yet; halving Long.MIN_VALUE keeps tick -
     * rampStartTick from overflowing before then.
     */
    private long rampStartTick = Long.MIN_VALUE / 2;
    /**
     * Long.MIN_VALUE makes DhLodStatus.due fire on the first check.
     */
    private long lastStatusTick = Long.MIN_VALUE;
    private long lastLogTick = Long.MIN_VALUE;
    private long lastDone;
    private long lastLoggedDone;
    private long lastCubes;
    private double sectionsPerSecond;
    private double cubesPerSecond;
    /**
     * Integer.MIN_VALUE means no position recorded yet, so the first sighting is never taken as a
     * teleport.
     */
    private int lastPlayerChunkX = Integer.MIN_VALUE;
    private int lastPlayerChunkZ = Integer.MIN_VALUE;
    /**
     * Once set, tick stops warning and completes every queued task empty on each later tick.
     */
    private boolean unavailableLogged;

    DhLodGenerator(ServerLevel level, IDhApiLevelWrapper levelWrapper) {
        this.level = level;
        this.levelWrapper = levelWrapper;
    }

    /**
     * Queued plus in-flight sections; the queued part can still include cancelled tasks that
     * pollNearest has not pruned yet.
     */
    int outstanding() {
        return queue.size() + running.get();
    }

    @Override
    public EDhApiWorldGeneratorReturnType getReturnType() {
        return EDhApiWorldGeneratorReturnType.API_DATA_SOURCES;
    }

    @Override
    public void preGeneratorTaskStart() {}

    @Override
    public void close() {
        // Cancel every task still queued.
        for (Task task; (task = queue.poll()) != null; ) {
            // Only queued tasks are cancelled; started sections keep running, and finish skips
            // delivery for any whose future is already done.
            task.future.cancel(false);
        }
        if (level != null) {
            DhLodStatus.clear(level);
        }
    }

    @Override
    public CompletableFuture<Void> generateLod(
        int chunkPosMinX,
        int chunkPosMinZ,
        int sectionPosX,
        int sectionPosZ,
        byte detailLevel,
        IDhApiFullDataSource dataSource,
        EDhApiDistantGeneratorMode generatorMode,
        ExecutorService worldGeneratorThreadPool,
        Consumer<IDhApiFullDataSource> onGenerationCompleteConsumer
    ) {
        CompletableFuture<Void> future = new CompletableFuture<>();
        // Nothing is queued for other detail levels; the caller gets a failed future at once.
        if (detailLevel != 0) {
            future.completeExceptionally(new IllegalArgumentException("unsupported DH detail level " + detailLevel));
            return future;
        }
        // DH's worker pool is kept so finish can run there later.
        queue.add(new Task(
            chunkPosMinX,
            chunkPosMinZ,
            dataSource,
            onGenerationCompleteConsumer,
            future,
            worldGeneratorThreadPool
        ));
        // The future is completed by finish, cancelled by close, or completed empty by tick when
        // far LOD generation is unavailable.
        return future;
    }

    /** Drains the queue into in-flight sections, ramping up gently and always prioritising nearby sections. */
    void tick(MinecraftServer server) {
        long tick = server.getTickCount();
        // Runs first so that a jump this tick resets the ramp before the allowance is computed.
        trackTeleport(tick);
        if (columns == null) {
            columns = FarLodColumns.of(level);
        }
        FarLodColumns source = columns;
        if (source != null) {
            long averageTickNanos = server.getAverageTickTimeNanos();
            // The allowance is re-queried on each pass because every start raises the running
            // load; for example, 2 running sections pass 32.
            for (int starts = 0; starts < MAX_STARTS_PER_TICK && !queue.isEmpty(); starts++) {
                // The last argument counts ticks since the ramp began, so it drops to 0 after a
                // teleport; before any player is seen it is very large.
                int allowance = source.startAllowance(running.get() * COLUMNS_PER_SECTION, averageTickNanos, tick - rampStartTick);
                if (allowance <= 0) {
                    break;
                }
                // A null result means every remaining entry was already done or was taken by
                // another thread.
                Task next = pollNearest();
                if (next == null) {
                    break;
                }
                start(source, next);
            }
        } else {
            // The warning is logged once, and only when work is queued after server tick 200.
            if (!queue.isEmpty() && !unavailableLogged && tick > 200) {
                unavailableLogged = true;
                Mc3.LOGGER.warn(
                    "Distant Horizons LOD requests for {} cannot be served: far LOD generation is unavailable"
                        + " (it needs the per_cube generation mode); those sections stay empty",
                    level.dimension().identifier()
                );
            }
            // Nothing will ever serve the queue: complete it empty so DH never waits on it.
            if (unavailableLogged) {
                for (Task task; (task = queue.poll()) != null; ) {
                    task.future.complete(null);
                }
            }
        }
        // With STATUS_INTERVAL_TICKS of 20, this refreshes about once a second, starting on the
        // first tick.
        if (DhLodStatus.due(lastStatusTick, tick, STATUS_INTERVAL_TICKS)) {
            updateStatus(tick);
        }
    }

    /** Teleports and dimension joins move the first player far without warning: restart the ramp there. */
    private void trackTeleport(long tick) {
        // Only the first player in the level's list is followed; with no players the last position
        // is kept, so a newcomer far away restarts the ramp.
        ServerPlayer anchor = null;
        for (ServerPlayer player : level.players()) {
            anchor = player;
            break;
        }
        if (anchor == null) {
            return;
        }
        // Shifting by 4 turns block coordinates into chunk coordinates, flooring negatives, so
        // block -1 maps to chunk -1.
        int cx = anchor.blockPosition().getX() >> 4;
        int cz = anchor.blockPosition().getZ() >> 4;
        // The first player sighting starts the ramp.
        if (rampStartTick == Long.MIN_VALUE / 2) {
            rampStartTick = tick;
        } else if (lastPlayerChunkX != Integer.MIN_VALUE
            && (Math.abs(cx - lastPlayerChunkX) > TELEPORT_CHUNKS || Math.abs(cz - lastPlayerChunkZ) > TELEPORT_CHUNKS)) {
            // A jump of more than 48 chunks on either axis restarts the ramp; moving from chunk 10
            // to 70 (60 chunks) does.
            rampStartTick = tick;
        }
        lastPlayerChunkX = cx;
        lastPlayerChunkZ = cz;
    }

    /**
     * Scans the whole queue in linear time; ConcurrentLinkedDeque iteration tolerates the removals
     * made during the scan.
     */
    private @Nullable Task pollNearest() {
        Task best = null;
        long bestDistance = Long.MAX_VALUE;
        for (Task task : queue) {
            if (task.future.isDone()) { // already cancelled or completed
                queue.remove(task);
                continue;
            }
            // Distance is measured from the section's centre chunk, its minimum chunk plus 2 on
            // each axis.
            long distance = distanceToPlayers(task.chunkX + SECTION_CHUNKS / 2, task.chunkZ + SECTION_CHUNKS / 2);
            // The strict comparison sends ties to the earliest queued task.
            if (distance < bestDistance) {
                bestDistance = distance;
                best = task;
            }
        }
        // remove fails if close or another poll took the task first, and tick then stops for this
        // tick.
        if (best == null || !queue.remove(best)) {
            return null;
        }
        return best;
    }

    /**
     * Returns the squared chunk distance to the nearest player, using longs so the products cannot
     * overflow int; a player at chunk (3,4) scores 25 for a centre at (0,0).
     */
    private long distanceToPlayers(int chunkX, int chunkZ) {
        long best = Long.MAX_VALUE;
        for (ServerPlayer player : level.players()) {
            long dx = (player.blockPosition().getX() >> 4) - chunkX;
            long dz = (player.blockPosition().getZ() >> 4) - chunkZ;
            best = Math.min(best, dx * dx + dz * dz);
        }
        // With no players every task scores 0, so the first live queued task wins.
        return best == Long.MAX_VALUE ? 0 : best;
    }

    private void start(FarLodColumns source, Task task) {
        // The section is counted as running before any chunk is requested.
        running.incrementAndGet();
        SectionAssembly assembly = new SectionAssembly(task, levelWrapper);
        @SuppressWarnings("unchecked")
        CompletableFuture<?>[] pending = new CompletableFuture[SECTION_CHUNKS * SECTION_CHUNKS];
        // The window bottom, skylight flag and plains fallback biome are resolved once and shared
        // by all 16 chunk callbacks.
        int windowMinY = DistantHorizonsCompat.windowMinY();
        boolean skylit = level.dimensionType().hasSkyLight();
        Holder<Biome> fallbackBiome = level.registryAccess()
            .lookupOrThrow(Registries.BIOME)
            .getOrThrow(Biomes.PLAINS);
        for (int i = 0; i < pending.length; i++) {
            // Slot i maps to chunk offset (i % 4, i / 4), so i = 6 is offset (2, 1).
            int dx = i % SECTION_CHUNKS;
            int dz = i / SECTION_CHUNKS;
            CompletableFuture<List<LayeredChunkGenerator.GeneratedFullCube>> generated = source.cubes(
                task.chunkX + dx,
                task.chunkZ + dz,
                task.future::isDone
            );
            // Callbacks may run on different threads; each writes only its own 16x16 block of the
            // assembly's array.
            pending[i] = generated.thenAccept(cubeList -> {
                cubes.addAndGet(cubeList.size());
                assembly.addChunk(dx, dz, cubeList, windowMinY, skylit, fallbackBiome);
            });
        }
        // failure is non-null when any of the 16 chunk futures failed.
        CompletableFuture.allOf(pending).whenComplete((ignored, failure) -> {
            // The slot is freed before delivery, so tick can start another section while this one
            // is still being delivered.
            running.decrementAndGet();
            // Finish on DH's worker pool; run inline if it no longer accepts work.
            Runnable finish = () -> finish(task, assembly, failure);
            try {
                task.executor().execute(finish);
            } catch (RejectedExecutionException rejected) {
                // If DH's pool rejects the work, finish runs on the thread that completed the last
                // chunk.
                finish.run();
            }
        });
    }

    private void finish(Task task, SectionAssembly assembly, @Nullable Throwable failure) {
        // A failure is counted and reported even for a cancelled future; completing an
        // already-done future has no effect.
        if (failure != null) {
            failed.incrementAndGet();
            task.future.completeExceptionally(failure);
            return;
        }
        // A cancelled section is neither delivered nor counted as done.
        if (task.future.isDone()) {
            return;
        }
        try {
            // Columns are written before the consumer is called, so the data source is full when
            // DH receives it.
            columnsHandedOver.addAndGet(assembly.deliver());
            task.consumer().accept(task.dataSource());
            done.incrementAndGet();
            task.future.complete(null);
        } catch (Throwable error) {
            failed.incrementAndGet();
            task.future.completeExceptionally(error);
        }
    }

    private void updateStatus(long tick) {
        // The first update assumes a full 20-tick interval.
        long ticks = lastStatusTick == Long.MIN_VALUE ? STATUS_INTERVAL_TICKS : tick - lastStatusTick;
        // Twenty ticks make a second, and max prevents division by zero: 28 sections finished over
        // 20 ticks give 28/s.
        double seconds = Math.max(ticks, 1) / 20.0;
        long doneNow = done.get();
        long cubesNow = cubes.get();
        sectionsPerSecond = (doneNow - lastDone) / seconds;
        cubesPerSecond = (cubesNow - lastCubes) / seconds;
        lastDone = doneNow;
        lastCubes = cubesNow;
        lastStatusTick = tick;
        String line = DhLodStatus.format(
            queue.size(),
            running.get(),
            doneNow,
            failed.get(),
            sectionsPerSecond,
            cubesPerSecond,
            columnsHandedOver.get()
        );
        DhLodStatus.set(level, line);
        // Logging happens only while work is outstanding or new sections finished since the last
        // log, and at most once every 1200 ticks.
        boolean busy = queue.size() + running.get() > 0 || doneNow != lastLoggedDone;
        if (busy && DhLodStatus.due(lastLogTick, tick, LOG_INTERVAL_TICKS)) {
            lastLogTick = tick;
            lastLoggedDone = doneNow;
            Mc3.LOGGER.info("{}: {}", level.dimension().identifier(), line);
        }
    }

    /**
     * Carries DH's section origin, data source and callback, plus the future DH waits on and the
     * pool finish should run on.
     */
    private record Task(
        int chunkX,
        int chunkZ,
        IDhApiFullDataSource dataSource,
        Consumer<IDhApiFullDataSource> consumer,
        CompletableFuture<Void> future,
        ExecutorService executor
    ) {}

    /**
     * Collects the 64x64 columns of one section as its chunks arrive, then hands them to DH.
     */
    private static final class SectionAssembly {
        private final Task task;
        private final IDhApiLevelWrapper levelWrapper;
        /** Indexed by z * 64 + x over the section's 64x64 columns. */
        private final List<DhApiTerrainDataPoint>[] columns = new List[64 * 64];

        SectionAssembly(Task task, IDhApiLevelWrapper levelWrapper) {
            this.task = task;
            this.levelWrapper = levelWrapper;
        }

        /**
         * Converts one chunk's cubes into its 16x16 columns, filling that chunk's block of the
         * section array.
         */
        void addChunk(
            int chunkDx,
            int chunkDz,
            List<LayeredChunkGenerator.GeneratedFullCube> cubes,
            int windowMinY,
            boolean skylit,
            Holder<Biome> fallbackBiome
        ) {
            IDhApiWrapperFactory factory = DhApi.Delayed.wrapperFactory;
            // Identity-keyed caches ask the DH factory for a wrapper once per distinct state or
            // biome object in this chunk.
            Map<BlockState, IDhApiBlockStateWrapper> blocks = new IdentityHashMap<>();
            Map<Holder<Biome>, IDhApiBiomeWrapper> biomes = new IdentityHashMap<>();
            List<DhColumnBuilder.CubeSlice> slices = new ArrayList<>(cubes.size());
            for (LayeredChunkGenerator.GeneratedFullCube cube : cubes) {
                // Multiplying the cube's Y by 16 gives its bottom block Y, so cube -2 starts at Y
                // -32.
                slices.add(new DhColumnBuilder.CubeSlice(
                    cube.position().y() * 16,
                    cube.section(),
                    cube.skyLight(),
                    cube.blockLight()
                ));
            }
            for (int lz = 0; lz < 16; lz++) {
                for (int lx = 0; lx < 16; lx++) {
                    List<DhColumnBuilder.Run> runs = DhColumnBuilder.buildColumn(slices, lx, lz, windowMinY, skylit, fallbackBiome);
                    List<DhApiTerrainDataPoint> points = new ArrayList<>(runs.size());
                    for (DhColumnBuilder.Run run : runs) {
                        IDhApiBlockStateWrapper block =
                            blocks.computeIfAbsent(run.state(), state -> factory.getBlockStateWrapper(new Object[] {state}, levelWrapper));
                        IDhApiBiomeWrapper biome =
                            biomes.computeIfAbsent(run.biome(), holder -> factory.getBiomeWrapper(new Object[] {holder}, levelWrapper));
                        points.add(DhApiTerrainDataPoint.create(
                            (byte) 0,
                            run.blockLight(),
                            run.skyLight(),
                            run.bottom(),
                            run.topExclusive(),
                            block,
                            biome
                        ));
                    }
                    // Section-local x is chunkDx*16 + lx and z is chunkDz*16 + lz; chunk (1,2),
                    // column (3,5) lands at 37*64 + 19 = 2387.
                    columns[(chunkDz * 16 + lz) * 64 + chunkDx * 16 + lx] = points;
                }
            }
        }

        /** Hands every built column to DH; returns how many were written. */
        int deliver() {
            // Null slots are skipped; on the path through finish all 16 chunks were added, so this
            // writes 4096 columns.
            int written = 0;
            for (int rz = 0; rz < 64; rz++) {
                for (int rx = 0; rx < 64; rx++) {
                    List<DhApiTerrainDataPoint> points = columns[rz * 64 + rx];
                    if (points != null) {
                        task.dataSource().setApiDataPointColumn(rx, rz, points);
                        written++;
                    }
                }
            }
            return written;
        }
    }
}
