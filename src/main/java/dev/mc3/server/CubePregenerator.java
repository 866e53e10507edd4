/*
 * Holds at most one pregeneration task per level and advances it from the level tick. The start
 * methods validate their input and refuse while a task is running. A completed or stopped task
 * stays in the map for status until a new start replaces it or the level unloads. Each tick a ball
 * task drains finished generations, then starts new cubes within its per-tick and in-flight caps.
 * A band task checks a bounded slice of its waiting layer columns. finish calls release before
 * setting the state and is reached only from a running task, so held resources are returned once.
 */
package dev.mc3.server;

import dev.mc3.Mc3;
import dev.mc3.Mc3Config;
import dev.mc3.api.Cubic;
import dev.mc3.api.cube.CubePos;
import dev.mc3.worldgen.Layer;
import dev.mc3.worldgen.LayeredChunkGenerator;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentLinkedQueue;

import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;

import org.jetbrains.annotations.Nullable;

/**
 * Operator-started pregeneration, one task per level, driven by the level tick.
 *
 * <p>A <em>ball</em> generates every cube whose block box lies within a block radius of a centre:
 * columns ring by ring outward from the centre column, each cube retained while it generates and
 * released once its generation completes, so the repository saves and evicts it. A <em>band</em>
 * (deferred-band mode) demands, as a background demander, every layer of the columns within a
 * chunk radius that meets a cube-Y range, and completes once the layer generation manager holds
 * all of them ready. {@link #stop} releases what a running task holds.</p>
 */
public final class CubePregenerator {

    /** Ball cubes generating at the same time. */
    static final int MAX_IN_FLIGHT = 32;

    /** Ball cubes started per tick. */
    static final int MAX_STARTS_PER_TICK = 8;

    /** Band layer columns checked for readiness per tick. */
    static final int BAND_CHECKS_PER_TICK = 256;

    /**
     * Levels are compared by identity. Every access goes through the synchronized wrapper.
     */
    private static final Map<ServerLevel, Task> TASKS = Collections.synchronizedMap(new IdentityHashMap<>());

    private CubePregenerator() {
    }

    /** Starts a ball of {@code radiusBlocks} around a block position; returns an error text or null. */
    public static @Nullable String startBall(ServerLevel level, int x, int y, int z, int radiusBlocks) {
        if (!Cubic.isCubic(level)) {
            return "Pregeneration needs a cubic level";
        }
        if (radiusBlocks < 0) {
            return "The pregeneration radius must not be negative";
        }
        // Only a RUNNING task blocks a start; a completed or stopped one is simply replaced by
        // put.
        if (isRunning(level)) {
            return "A pregeneration task is already running in this level; stop it first";
        }
        LevelCubeRepository repository = LevelCubeRepository.get(level);
        // The constructor walks every column in range once to count the cubes, so a large radius
        // costs time here.
        BallTask task = new BallTask(level, repository, x, y, z, radiusBlocks);
        TASKS.put(level, task);
        Mc3.LOGGER.info("MC3 pregeneration started in {}: {}", level.dimension().identifier(), task.describe());
        return null;
    }

    /**
     * Starts band pregeneration of the columns within {@code radiusChunks} of a column, for the
     * layers meeting cubes {@code minCubeY..maxCubeY}; returns an error text or null.
     */
    public static @Nullable String startBand(ServerLevel level, int centerChunkX, int centerChunkZ,
            int radiusChunks, int minCubeY, int maxCubeY) {
        if (!Cubic.isCubic(level)) {
            return "Pregeneration needs a cubic level";
        }
        if (!Mc3Config.get().usesDeferredBands()) {
            return "Band pregeneration needs generationMode " + Mc3Config.MODE_DEFERRED_BAND;
        }
        // The pattern binding gives the generator's layers to the band task.
        if (!(level.getChunkSource().getGenerator() instanceof LayeredChunkGenerator layered)) {
            return "Band pregeneration needs the layered chunk generator";
        }
        if (radiusChunks < 0) {
            return "The pregeneration radius must not be negative";
        }
        if (minCubeY > maxCubeY) {
            return "minCubeY must not exceed maxCubeY";
        }
        if (isRunning(level)) {
            return "A pregeneration task is already running in this level; stop it first";
        }
        BandTask task = new BandTask(level, layered, centerChunkX, centerChunkZ, radiusChunks, minCubeY, maxCubeY);
        // The constructor already registers demand whenever total is above zero. An empty band is
        // never stored, so status stays at the earlier task or idle.
        if (task.total() == 0) {
            task.release();
            return "No layer meets cubes " + minCubeY + ".." + maxCubeY;
        }
        TASKS.put(level, task);
        Mc3.LOGGER.info("MC3 pregeneration started in {}: {}", level.dimension().identifier(), task.describe());
        return null;
    }

    /** One line: idle, or the running or last task with its progress. */
    public static String status(ServerLevel level) {
        Task task = TASKS.get(level);
        if (task == null) {
            return "idle";
        }
        String state = task.state == State.RUNNING ? "running" : task.state == State.COMPLETE ? "complete" : "stopped";
        return state + ": " + task.describe();
    }

    /** Stops the level's running task and releases its retention and demand; false if none runs. */
    public static boolean stop(ServerLevel level) {
        Task task = TASKS.get(level);
        // Only a running task can be stopped; a finished task stays in place for status.
        if (task == null || task.state != State.RUNNING) {
            return false;
        }
        task.finish(State.STOPPED);
        Mc3.LOGGER.info("MC3 pregeneration stopped in {}: {}", level.dimension().identifier(), task.describe());
        return true;
    }

    /** Advances the level's running task. */
    public static void tick(ServerLevel level) {
        Task task = TASKS.get(level);
        if (task == null || task.state != State.RUNNING) {
            return;
        }
        task.tick();
        // Checked right after advancing, so a task whose last work finished this tick completes in
        // the same tick.
        if (task.isDone()) {
            task.finish(State.COMPLETE);
            Mc3.LOGGER.info("MC3 pregeneration complete in {}: {}", level.dimension().identifier(), task.describe());
        }
    }

    public static void shutdown(MinecraftServer server) {
        for (ServerLevel level : server.getAllLevels()) {
            onLevelUnload(level);
        }
    }

    public static void onLevelUnload(ServerLevel level) {
        // Removing the task means status reports idle for this level afterwards.
        Task task = TASKS.remove(level);
        if (task != null && task.state == State.RUNNING) {
            task.finish(State.STOPPED);
        }
    }

    private static boolean isRunning(ServerLevel level) {
        Task task = TASKS.get(level);
        return task != null && task.state == State.RUNNING;
    }

    private enum State {
        RUNNING,
        COMPLETE,
        STOPPED
    }

    private abstract static class Task {
        final ServerLevel level;
        final long startedNanos = System.nanoTime();
        long finishedNanos;
        State state = State.RUNNING;

        Task(ServerLevel level) {
            this.level = level;
        }

        abstract void tick();

        abstract boolean isDone();

        /** Releases everything the task holds. */
        abstract void release();

        abstract String progress();

        /**
         * release runs before the state changes, so the task's hold on cubes or demand is gone by
         * the time it reads as finished.
         */
        final void finish(State result) {
            release();
            state = result;
            finishedNanos = System.nanoTime();
        }

        final String describe() {
            // A running task measures up to now; a finished one measures up to finishedNanos, so
            // the reported duration stops growing.
            long end = state == State.RUNNING ? System.nanoTime() : finishedNanos;
            return String.format(Locale.ROOT, "%s, %.1f s", progress(), (end - startedNanos) / 1.0e9);
        }
    }

    /** Cubes of a ball, generated ring by ring outward from the centre column. */
    private static final class BallTask extends Task {
        private final LevelCubeRepository repository;
        private final int centreX;
        private final int centreY;
        private final int centreZ;
        private final int radius;
        /**
         * Squared in long because a radius above 46340 overflows an int square.
         */
        private final long radiusSquared;
        /**
         * Rings needed to reach every column with a block within the radius. For radius 40 this is
         * 3: column cx+3 has a block at most 33 blocks from the centre, and cx+4 is at least 49
         * away.
         */
        private final int ringLimit;
        private final int total;
        /**
         * whenComplete callbacks may run on any thread, so they only append here. inFlight and the
         * counters change only in tick, start and release.
         */
        private final ConcurrentLinkedQueue<Completion> completions = new ConcurrentLinkedQueue<>();
        private final Set<CubePos> inFlight = new LinkedHashSet<>();
        private int generated;
        private int failed;

        // Cursor: ring, index on the ring, and the next cube Y of the current column.
        private int ring;
        private int ringIndex;
        private boolean columnOpen;
        private int columnX;
        private int columnZ;
        private int nextY;
        private int columnMaxY;
        /**
         * Set once the ring walk runs past the last ring; nextCube returns null from then on.
         */
        private boolean exhausted;

        BallTask(ServerLevel level, LevelCubeRepository repository, int x, int y, int z, int radiusBlocks) {
            super(level);
            this.repository = repository;
            this.centreX = x;
            this.centreY = y;
            this.centreZ = z;
            this.radius = radiusBlocks;
            this.radiusSquared = (long) radiusBlocks * radiusBlocks;
            this.ringLimit = radiusBlocks / 16 + 1;
            // Counted once over the same square of columns and ranges that the walk visits; used
            // only for progress text.
            this.total = countCubes();
        }

        private int countCubes() {
            long count = 0L;
            int centreColumnX = centreX >> 4;
            int centreColumnZ = centreZ >> 4;
            for (int x = centreColumnX - ringLimit; x <= centreColumnX + ringLimit; x++) {
                for (int z = centreColumnZ - ringLimit; z <= centreColumnZ + ringLimit; z++) {
                    int[] range = columnRange(x, z);
                    if (range != null) {
                        count += range[1] - range[0] + 1L;
                    }
                }
            }
            // Clamped so that a huge radius cannot overflow the int total.
            return (int) Math.min(Integer.MAX_VALUE, count);
        }

        /** The cube-Y range of the column inside the ball and the level, or null. */
        private int @Nullable [] columnRange(int columnX, int columnZ) {
            // Columns outside the legal cube coordinate range are skipped.
            if (!CubePos.isCubeCoordinate(columnX) || !CubePos.isCubeCoordinate(columnZ)) {
                return null;
            }
            // Distance to the nearest block of the column, so a column counts when any of its
            // blocks is inside the ball. Example: centre x = 5 and column 1 (blocks 16..31) give
            // dx = 11.
            long dx = axisDistance(centreX, columnX);
            long dz = axisDistance(centreZ, columnZ);
            long horizontal = dx * dx + dz * dz;
            if (horizontal > radiusSquared) {
                return null;
            }
            // Vertical reach at this horizontal distance. Example: radius 40, horizontal 0,
            // centreY 70 gives reach 40, then floorDiv(30, 16) = 1 and floorDiv(110, 16) = 6, so
            // cubes 1..6 before clamping to the level.
            long reach = (long) Math.floor(Math.sqrt(radiusSquared - horizontal));
            int minY = (int) Math.max(level.getMinSectionY(), Math.floorDiv(centreY - reach, 16L));
            int maxY = (int) Math.min(level.getMaxSectionY(), Math.floorDiv(centreY + reach, 16L));
            // Null when clamping to the level's sections leaves no cube, for example a ball wholly
            // above the level.
            return minY <= maxY ? new int[] {minY, maxY} : null;
        }

        /** Distance from a block coordinate to the nearest block of a cube on one axis. */
        private static long axisDistance(int block, int cube) {
            // Cube 2 covers blocks 32..47. Block 50 is 3 away from it, and block 40 is 0 away.
            long min = (long) cube << 4;
            long max = min + 15L;
            return Math.max(0L, Math.max(min - block, block - max));
        }

        @Override
        void tick() {
            Completion completion;
            while ((completion = completions.poll()) != null) {
                // Completions for cubes no longer in flight are ignored, so a cube is never
                // released twice.
                if (!inFlight.remove(completion.cube())) {
                    continue;
                }
                // Released as soon as generation ends, so the repository can save and evict the
                // cube.
                repository.release(completion.cube());
                if (completion.failure() == null) {
                    generated++;
                } else {
                    failed++;
                    // Only the first eight failures are logged; later ones are just counted.
                    if (failed <= 8) {
                        Mc3.LOGGER.warn("MC3 pregeneration failed to generate cube {}", completion.cube(), completion.failure());
                    }
                }
            }
            int starts = 0;
            // At most 8 starts per tick, and never more than 32 cubes in flight.
            while (starts < MAX_STARTS_PER_TICK && inFlight.size() < MAX_IN_FLIGHT) {
                CubePos cube = nextCube();
                if (cube == null) {
                    break;
                }
                start(cube);
                starts++;
            }
        }

        private void start(CubePos cube) {
            // Added before getOrGenerate. A future that is already complete runs its callback at
            // once, and the cube must then be found in inFlight on the next tick.
            inFlight.add(cube);
            repository.retain(cube);
            try {
                repository.getOrGenerate(cube).whenComplete((resident, failure) ->
                        completions.add(new Completion(cube, failure)));
            } catch (RuntimeException failure) {
                completions.add(new Completion(cube, failure));
            }
        }

        private @Nullable CubePos nextCube() {
            while (!exhausted) {
                // Emits the open column's cubes from bottom to top.
                if (columnOpen && nextY <= columnMaxY) {
                    return CubePos.of(columnX, nextY++, columnZ);
                }
                columnOpen = false;
                if (!advanceColumn()) {
                    exhausted = true;
                    return null;
                }
                // Columns with no cube inside the ball and the level are skipped within this loop
                // instead of ending the walk.
                int[] range = columnRange(columnX, columnZ);
                if (range != null) {
                    columnOpen = true;
                    nextY = range[0];
                    columnMaxY = range[1];
                }
            }
            return null;
        }

        /** Moves to the next column, ring by ring (ring r has 8r columns); false past the last ring. */
        private boolean advanceColumn() {
            if (ring > ringLimit) {
                return false;
            }
            int cx = centreX >> 4;
            int cz = centreZ >> 4;
            // Ring 0 is the centre column alone.
            if (ring == 0) {
                columnX = cx;
                columnZ = cz;
                ring = 1;
                ringIndex = 0;
                return true;
            }
            // Ring r is a square with side 2r. Its 8r columns are walked along four edges, each
            // taking side steps. For ring 1: (cx-1,cz-1), (cx,cz-1), (cx+1,cz-1), (cx+1,cz),
            // (cx+1,cz+1), (cx,cz+1), (cx-1,cz+1), (cx-1,cz).
            int side = 2 * ring;
            int edge = ringIndex / side;
            int step = ringIndex % side;
            switch (edge) {
                case 0 -> { columnX = cx - ring + step; columnZ = cz - ring; }
                case 1 -> { columnX = cx + ring; columnZ = cz - ring + step; }
                case 2 -> { columnX = cx + ring - step; columnZ = cz + ring; }
                default -> { columnX = cx - ring; columnZ = cz + ring - step; }
            }
            ringIndex++;
            // After all 8r columns of the ring, move outward to the next ring.
            if (ringIndex >= 4 * side) {
                ring++;
                ringIndex = 0;
            }
            return true;
        }

        @Override
        boolean isDone() {
            // Done only when no cube is left to start and every started cube has finished.
            return exhausted && inFlight.isEmpty();
        }

        @Override
        void release() {
            // Releases the retain of every cube still generating. Clearing completions discards
            // their results.
            for (CubePos cube : new ArrayList<>(inFlight)) {
                repository.release(cube);
            }
            inFlight.clear();
            completions.clear();
        }

        @Override
        String progress() {
            return String.format(Locale.ROOT,
                    "ball around %d %d %d radius %d blocks: %d/%d cubes generated, %d failed, %d in flight",
                    centreX, centreY, centreZ, radius, generated, total, failed, inFlight.size());
        }

        private record Completion(CubePos cube, @Nullable Throwable failure) {
        }
    }

    /** Background demand for the layer columns of a band, complete once all of them are ready. */
    private static final class BandTask extends Task {
        private final UUID demander;
        private final int centerChunkX;
        private final int centerChunkZ;
        private final int radiusChunks;
        private final int minCubeY;
        private final int maxCubeY;
        private final List<LayerGenerationManager.LayerGenerationKey> waiting;
        private final int total;
        private int cursor;
        private boolean demanding;

        BandTask(ServerLevel level, LayeredChunkGenerator generator, int centerChunkX, int centerChunkZ,
                int radiusChunks, int minCubeY, int maxCubeY) {
            super(level);
            this.centerChunkX = centerChunkX;
            this.centerChunkZ = centerChunkZ;
            this.radiusChunks = radiusChunks;
            this.minCubeY = minCubeY;
            this.maxCubeY = maxCubeY;
            // A name-based UUID, so the same level always yields the same demander id.
            this.demander = UUID.nameUUIDFromBytes(("mc3:pregen-band:" + level.dimension().identifier())
                    .getBytes(StandardCharsets.UTF_8));
            List<LayerGenerationManager.LayerKey> layers = new ArrayList<>();
            for (Layer layer : generator.layers()) {
                LayerGenerationManager.LayerKey key = LayerGenerationManager.LayerKey.of(layer);
                // Inclusive overlap test: a layer spanning sections 0..7 is kept for the band
                // 7..9.
                if (key.minSectionY() <= maxCubeY && key.maxSectionY() >= minCubeY) {
                    layers.add(key);
                }
            }
            // The view's vertical box spans the band, so every layer meeting it is demanded.
            int centerY = (int) Math.floorDiv((long) minCubeY + maxCubeY, 2L);
            int verticalRadius = (int) Math.max((long) centerY - minCubeY, (long) maxCubeY - centerY);
            CubePos center = CubePos.of(centerChunkX, centerY, centerChunkZ);
            CubeTrackingView view = CubeTrackingView.of(center, radiusChunks, verticalRadius);
            this.waiting = new ArrayList<>(LayerGenerationManager.demandedLayers(view, layers));
            this.total = waiting.size();
            // Demand is registered only when at least one layer column is wanted; release relies
            // on the demanding flag.
            if (total > 0) {
                LayerGenerationManager generation = LayerGenerationManager.get(level);
                generation.registerBackgroundDemander(demander);
                generation.updatePlayerAndRefresh(level, demander, center, view);
                demanding = true;
            }
        }

        int total() {
            return total;
        }

        @Override
        void tick() {
            LayerGenerationManager generation = LayerGenerationManager.getIfPresentOrNull(level);
            // If the manager is gone, nothing is checked and the task waits.
            if (generation == null || waiting.isEmpty()) {
                return;
            }
            // A round-robin scan of at most 256 keys per tick, continuing from where the last tick
            // stopped.
            for (int checked = 0; checked < BAND_CHECKS_PER_TICK && !waiting.isEmpty(); checked++) {
                if (cursor >= waiting.size()) {
                    cursor = 0;
                }
                LayerGenerationManager.LayerGenerationKey key = waiting.get(cursor);
                if (generation.isLayerReady(level, key)) {
                    // Swap-remove keeps the scan O(1) per key.
                    int last = waiting.size() - 1;
                    waiting.set(cursor, waiting.get(last));
                    waiting.remove(last);
                } else {
                    cursor++;
                }
            }
        }

        @Override
        boolean isDone() {
            return waiting.isEmpty();
        }

        @Override
        void release() {
            // The flag makes release act at most once and skip a band that never registered
            // demand.
            if (!demanding) {
                return;
            }
            demanding = false;
            // The manager may already be gone, for example during level unload; the flag is
            // cleared regardless.
            LayerGenerationManager generation = LayerGenerationManager.getIfPresentOrNull(level);
            if (generation != null) {
                generation.removePlayer(demander);
                generation.unregisterBackgroundDemander(demander);
            }
        }

        @Override
        String progress() {
            return String.format(Locale.ROOT,
                    "band within %d chunks of (%d, %d), cubes %d..%d: %d/%d layer columns ready",
                    radiusChunks, centerChunkX, centerChunkZ, minCubeY, maxCubeY, total - waiting.size(), total);
        }
    }
}
