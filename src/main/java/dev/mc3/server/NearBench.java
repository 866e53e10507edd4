/*
 * Runs one headless fly-through at a time, held in static state. start builds a Run, stores it as
 * the active run and ticks it once. Level tick events then advance it, and level unload or server
 * stop ends it. Each tick first collects generation results, which future callbacks queue. It then
 * moves the position and diffs the old tracked view against the new one: it retains and requests
 * entering cubes and releases leaving ones. It logs every 20 ticks. finish releases the held view
 * and logs latency percentiles.
 */
package dev.mc3.server;

import dev.mc3.Mc3;
import dev.mc3.Mc3Config;
import dev.mc3.api.Cubic;
import dev.mc3.api.cube.CubePos;

import it.unimi.dsi.fastutil.longs.LongArrayList;

import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentLinkedQueue;

import net.fabricmc.fabric.api.event.lifecycle.v1.ServerLevelEvents;
import net.fabricmc.fabric.api.event.lifecycle.v1.ServerLifecycleEvents;
import net.fabricmc.fabric.api.event.lifecycle.v1.ServerTickEvents;
import net.minecraft.server.level.ServerLevel;

import org.jetbrains.annotations.Nullable;

/**
 * Near-field performance fixture: a headless viewer that flies through a cubic level along +X at a
 * fixed speed, optionally jumping {@link #TELEPORT_BLOCKS} blocks along +Z every few seconds, and
 * holds the same cube view a player with the server's view distance would (retaining entering
 * cubes, generating them, releasing leaving ones; demanding layers in deferred-band mode). It logs
 * one {@code MC3-NEARBENCH} line per second and a summary when it ends.
 */
public final class NearBench {

    /** Distance of one bench teleport, in blocks along +Z. */
    static final int TELEPORT_BLOCKS = 4096;

    /**
     * A fixed name-based UUID, so the layer generation manager sees every bench as the same
     * demander, and finish can remove exactly that entry.
     */
    private static final UUID DEMANDER = UUID.nameUUIDFromBytes(
            "mc3:nearbench".getBytes(StandardCharsets.UTF_8));

    /**
     * Holds at most one run; start refuses to create a second while this is set.
     */
    private static @Nullable Run active;

    private NearBench() {
    }

    /**
     * Only the level the run was started in advances or ends it. The stop reason given here
     * appears in the summary line.
     */
    static void init() {
        ServerTickEvents.END_LEVEL_TICK.register(level -> {
            Run run = active;
            if (run != null && run.level == level) {
                run.tick();
            }
        });
        ServerLevelEvents.UNLOAD.register((server, level) -> {
            Run run = active;
            if (run != null && run.level == level) {
                stop("level_unload");
            }
        });
        ServerLifecycleEvents.SERVER_STOPPING.register(server -> stop("server_stopping"));
    }

    /** Starts a bench at a position; returns an error text or null. */
    static @Nullable String start(ServerLevel level, int seconds, double speed, int tpEverySeconds,
            double x, double y, double z) {
        // The checks run in order, so a non-cubic level is reported before an already running
        // bench.
        if (!Cubic.isCubic(level)) {
            return "The near-field bench needs a cubic level";
        }
        if (active != null) {
            return "A near-field bench is already running; /mc3 nearbench stop ends it";
        }
        // Coordinates are floored before the range check, so x = -0.5 is checked as block -1.
        if (!CubePos.isBlockCoordinate((int) Math.floor(x)) || !CubePos.isBlockCoordinate((int) Math.floor(y))
                || !CubePos.isBlockCoordinate((int) Math.floor(z))) {
            return "The bench position lies outside the cubic range";
        }
        // The view distance is read once here; a later change does not affect a running bench.
        Run run = new Run(level, LevelCubeRepository.get(level), seconds, speed, tpEverySeconds, x, y, z,
                level.getServer().getPlayerList().getViewDistance());
        active = run;
        Mc3.LOGGER.info(String.format(Locale.ROOT,
                "MC3-NEARBENCH start level=%s seconds=%d speed=%.1f tpEverySeconds=%d pos=(%.1f,%.1f,%.1f) viewHorizontal=%d viewVertical=%d",
                level.dimension().identifier(), seconds, speed, tpEverySeconds, x, y, z,
                run.horizontalViewDistance, Cubic.verticalViewDistance(run.horizontalViewDistance)));
        // The first tick runs immediately, so the initial view is requested at start. Because the
        // view is still EMPTY, that tick counts as a teleport.
        run.tick();
        return null;
    }

    /** Stops the running bench, if any, and logs its summary. */
    static void stop(String reason) {
        Run run = active;
        if (run == null) {
            return;
        }
        // Clearing active before finish makes later tick events skip this run and a repeated stop
        // return early.
        active = null;
        run.finish(reason);
    }

    private static final class Run {
        private final ServerLevel level;
        private final LevelCubeRepository repository;
        private final int seconds;
        private final double speed;
        private final int tpEverySeconds;
        private final int horizontalViewDistance;
        private final double startX;
        private final double y;
        private final double startZ;
        /**
         * Filled by future callbacks that may run on other threads, and drained only from tick and
         * finish.
         */
        private final ConcurrentLinkedQueue<Completion> completions = new ConcurrentLinkedQueue<>();
        /** Cubes of the current view still generating, with the time they were requested. */
        private final Map<CubePos, Long> waiting = new HashMap<>();
        /**
         * Keeps every ready latency for the whole run, so finish can compute percentiles.
         */
        private final LongArrayList latenciesNanos = new LongArrayList();
        private CubeTrackingView view = CubeTrackingView.EMPTY;
        private int ticks;
        private int teleports;
        private long requested;
        private long ready;
        private long failed;
        private long readyThisSecond;
        private long latencyThisSecond;
        private long maxLatencyThisSecond;

        private Run(ServerLevel level, LevelCubeRepository repository, int seconds, double speed,
                int tpEverySeconds, double x, double y, double z, int horizontalViewDistance) {
            this.level = level;
            this.repository = repository;
            this.seconds = seconds;
            this.speed = speed;
            this.tpEverySeconds = tpEverySeconds;
            this.startX = x;
            this.y = y;
            this.startZ = z;
            this.horizontalViewDistance = horizontalViewDistance;
        }

        /**
         * Speed is in blocks per second at 20 ticks per second; speed 40 after 100 ticks gives
         * startX + 200.
         */
        private double x() {
            return startX + speed * ticks / 20.0;
        }

        /**
         * Each teleport adds 4096 blocks; after 3 teleports z is startZ + 12288.
         */
        private double z() {
            return startZ + (double) teleports * TELEPORT_BLOCKS;
        }

        private void tick() {
            drainCompletions();
            // Completions are drained before the end check, so results arriving during the last
            // tick still count. For example, seconds = 30 ends at tick 600.
            if (ticks >= seconds * 20) {
                stop("complete");
                return;
            }
            // The first tick starts from EMPTY and is treated like a join, so the destination
            // columns are prioritised.
            boolean teleported = view == CubeTrackingView.EMPTY;
            // With tpEverySeconds = 5, jumps happen at ticks 100, 200 and so on, never at tick 0;
            // a value of 0 or less disables them.
            if (tpEverySeconds > 0 && ticks > 0 && ticks % (tpEverySeconds * 20) == 0) {
                teleports++;
                teleported = true;
            }
            double x = Math.floor(x());
            double z = Math.floor(z());
            // x grows every tick, so a long or fast run can leave the range; the run then ends
            // instead of building an invalid CubePos.
            if (x < CubePos.MIN_BLOCK_COORDINATE || x > CubePos.MAX_BLOCK_COORDINATE
                    || z < CubePos.MIN_BLOCK_COORDINATE || z > CubePos.MAX_BLOCK_COORDINATE) {
                stop("left_cubic_range");
                return;
            }
            // y never changes, so only the horizontal center moves.
            CubePos center = CubePos.ofBlock((int) x, (int) Math.floor(y), (int) z);
            CubeTrackingView next = CubeTracker.trackedView(center, horizontalViewDistance);
            // Nothing is requested or released while the center stays inside the same view.
            if (!next.equals(view)) {
                if (teleported) {
                    // Like a player's join or teleport: the destination columns catch up first.
                    repository.onTeleportDestination(center);
                }
                // One timestamp is shared by all cubes requested this tick. It also identifies a
                // request when its completion is matched.
                long now = System.nanoTime();
                // Entering cubes are retained and requested; leaving cubes stop being waited on
                // and are released. Both are limited to the level's section range, and finish uses
                // the same bounds.
                CubeTracker.differenceWithinLevelSections(view, next,
                        level.getMinSectionY(), level.getMaxSectionY(),
                        cube -> request(cube, now),
                        cube -> {
                            waiting.remove(cube);
                            repository.release(cube);
                        });
                view = next;
                // In deferred-band mode the layer manager gets the bench's center and view under
                // DEMANDER, as it would for a player.
                if (Mc3Config.get().usesDeferredBands()) {
                    LayerGenerationManager.get(level).updatePlayerAndRefresh(level, DEMANDER, center, next);
                }
            }
            ticks++;
            // ticks is incremented first, so the first log line comes at ticks = 20 and reports
            // t=1s.
            if (ticks % 20 == 0) {
                logSecond(center);
            }
        }

        /**
         * The cube is retained before generation starts, so it is held while the request is
         * pending.
         */
        private void request(CubePos cube, long now) {
            repository.retain(cube);
            requested++;
            waiting.put(cube, now);
            // A synchronous exception and a failed future both end up as a failed Completion, so
            // failed counts both.
            try {
                repository.getOrGenerate(cube).whenComplete((resident, failure) ->
                        completions.add(new Completion(cube, now, System.nanoTime(), failure != null)));
            } catch (RuntimeException failure) {
                completions.add(new Completion(cube, now, System.nanoTime(), true));
            }
        }

        private void drainCompletions() {
            Completion completion;
            while ((completion = completions.poll()) != null) {
                // If a cube left and re-entered the view, waiting holds the newer timestamp, so
                // the older completion is skipped.
                Long requestedAt = waiting.get(completion.cube());
                // Only the request still in the view counts; an older one left the view meanwhile.
                if (requestedAt == null || requestedAt != completion.requestedNanos()) {
                    continue;
                }
                waiting.remove(completion.cube());
                if (completion.failed()) {
                    failed++;
                    continue;
                }
                // Latency runs from request to future completion, not to this drain; drain delay
                // is not included.
                long latency = completion.completedNanos() - completion.requestedNanos();
                ready++;
                readyThisSecond++;
                latencyThisSecond += latency;
                maxLatencyThisSecond = Math.max(maxLatencyThisSecond, latency);
                latenciesNanos.add(latency);
            }
        }

        private void logSecond(CubePos center) {
            int viewCubes = CubeTrackingView.countContained(view.center(), view.horizontalRadius(), view.verticalRadius());
            Mc3.LOGGER.info(String.format(Locale.ROOT,
                    "MC3-NEARBENCH t=%ds center=(%d,%d,%d) viewCubes=%d waiting=%d readyPerSecond=%d meanLatencyMs=%.1f maxLatencyMs=%.1f queued=%d active=%d",
                    ticks / 20, center.x(), center.y(), center.z(), viewCubes, waiting.size(), readyThisSecond,
                    readyThisSecond == 0 ? 0.0 : latencyThisSecond / 1.0e6 / readyThisSecond,
                    maxLatencyThisSecond / 1.0e6,
                    repository.queuedGenerationCount(), repository.activeGenerationCount()));
            // The per-second figures restart after each log line; the run totals are kept.
            readyThisSecond = 0L;
            latencyThisSecond = 0L;
            maxLatencyThisSecond = 0L;
        }

        private void finish(String reason) {
            // Drains once more so that completions which already arrived are counted in the
            // summary.
            drainCompletions();
            CubeTrackingView held = view;
            held.forEach(cube -> {
                // Uses the same section bounds as the view diff, so only cubes that were retained
                // are released.
                if (cube.y() >= level.getMinSectionY() && cube.y() <= level.getMaxSectionY()) {
                    repository.release(cube);
                }
            });
            view = CubeTrackingView.EMPTY;
            // Nothing drains after this, so late completions are simply left in the queue.
            waiting.clear();
            if (Mc3Config.get().usesDeferredBands()) {
                LayerGenerationManager generation = LayerGenerationManager.getIfPresentOrNull(level);
                if (generation != null) {
                    generation.removePlayer(DEMANDER);
                }
            }
            long[] sorted = latenciesNanos.toLongArray();
            java.util.Arrays.sort(sorted);
            Mc3.LOGGER.info(String.format(Locale.ROOT,
                    "MC3-NEARBENCH done reason=%s seconds=%.1f teleports=%d requested=%d ready=%d failed=%d p50LatencyMs=%.1f p95LatencyMs=%.1f maxLatencyMs=%.1f",
                    reason, ticks / 20.0, teleports, requested, ready, failed,
                    percentile(sorted, 0.50) / 1.0e6, percentile(sorted, 0.95) / 1.0e6,
                    (sorted.length == 0 ? 0L : sorted[sorted.length - 1]) / 1.0e6));
        }

        /**
         * Nearest-rank percentile: index = ceil(fraction × n) - 1, clamped to the array. With n =
         * 10, 0.95 gives index 9 and 0.50 gives index 4. An empty array gives 0.
         */
        private static long percentile(long[] sorted, double fraction) {
            if (sorted.length == 0) {
                return 0L;
            }
            int index = (int) Math.min(sorted.length - 1L, (long) Math.ceil(fraction * sorted.length) - 1L);
            return sorted[Math.max(0, index)];
        }
    }

    /**
     * requestedNanos is the key that drainCompletions matches against waiting.
     */
    private record Completion(CubePos cube, long requestedNanos, long completedNanos, boolean failed) {
    }
}
