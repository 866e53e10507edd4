/*
 * Collects opt-in per-metric timings and counts while a Session is installed in ACTIVE. start
 * installs a fresh session, stop detaches it and returns its snapshot, and snapshot reads the live
 * session without detaching it. Callers wrap work in begin() and record(...), or report values
 * directly with recordDuration or count. Each session keeps lock-free per-metric counters indexed
 * by enum ordinal, plus a bounded heap of the slowest events that only addSlowEvent and snapshot
 * touch, each under the session's monitor. Snapshots convert nanoseconds to milliseconds and drop
 * metrics that saw nothing.
 */
package dev.mc3.profile;

import java.time.Instant;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.PriorityQueue;
import java.util.concurrent.atomic.AtomicReference;
import java.util.concurrent.atomic.LongAccumulator;
import java.util.concurrent.atomic.LongAdder;

/** Opt-in phase timings for local MC3 performance work. Disabled cost is one atomic read. */
public final class Mc3Profiling {
    /**
     * Caps the slow-event heap, so a snapshot lists at most the 100 longest events that crossed
     * their metric's threshold.
     */
    private static final int MAX_SLOW_EVENTS = 100;
    /**
     * Detail text longer than this is cut to this many characters and then gets "..." appended.
     */
    private static final int MAX_DETAIL_CHARS = 240;
    /**
     * A null value means profiling is off, and each recording entry point then costs just this one
     * read.
     */
    private static final AtomicReference<Session> ACTIVE = new AtomicReference<>();

    private Mc3Profiling() {}

    public enum Metric {
        /**
         * The third argument is the slow-event threshold in milliseconds. CLIENT_TICK's 25 becomes
         * 25_000_000 ns. A value of 0 disables slow-event capture for that metric.
         */
        CLIENT_TICK("client.tick", "ticks", 25), CLIENT_TICK_GAP("client.tick_gap", "gaps", 100),
        CLIENT_CUBE_APPLY("client.cube_apply", "payload_bytes", 16), CLIENT_CUBE_LIGHT("client.cube_light", "payload_bytes", 16),
        CLIENT_CUBE_FORGET("client.cube_forget", "cubes", 16), CLIENT_SHELL("client.shell_lookup_or_create", "cubes", 4),
        CLIENT_SECTION_READ("client.section_read", "cubes", 4), CLIENT_BLOCK_ENTITIES("client.block_entities", "entities", 4),
        CLIENT_HEIGHTMAPS("client.heightmaps", "cubes", 4), CLIENT_LIGHT_SOURCES("client.light_sources", "columns", 4),
        CLIENT_TINT_INVALIDATION("client.tint_invalidation", "columns", 4), CLIENT_SECTION_NOTIFY("client.section_notify", "sections", 4),
        CLIENT_LIGHT_TASK("client.light_task", "updates", 4), CLIENT_RENDER_DIRTY("client.render_dirty", "sections", 4),
        CLIENT_COMPAT("client.compat", "hooks", 4), CLIENT_RENDER_RECENTER("client.render_recenter", "nodes_remapped", 16),
        SERVER_VIEW_DIFF("server.view_diff", "cube_changes", 25), SERVER_SEND_BATCH("server.send_batch", "cubes", 25),
        SERVER_FORGET_BATCH("server.forget_batch", "cubes", 16), SERVER_PAYLOAD_BUILD("server.payload_build", "payload_bytes", 4),
        SERVER_NATURAL_SPAWN_POSITION("server.natural_spawn_position", "attempts", 4),
        SERVER_NATURAL_SPAWN_RESIDENT_Y("server.natural_spawn_resident_y", "cube_candidates", 0),
        SERVER_PENDING_SEND_HIGH_WATER("server.pending_send_high_water", "queued_cubes", 0),
        SERVER_PENDING_FORGET_HIGH_WATER("server.pending_forget_high_water", "queued_cubes", 0),
        LIGHT_DIRECT_SKY_QUERY("light.direct_sky_query", "queries", 4),
        LIGHT_DIRECT_SKY_BUILD("light.direct_sky_build", "sections", 4),
        LIGHT_DIRECT_SKY_INVALIDATE("light.direct_sky_invalidate", "columns", 4),
        LIGHT_SKY_SOURCE_FILL("light.sky_source_fill", "sections", 16),
        LIGHT_SKY_SOURCE_DESCENT("light.sky_source_descent", "sections", 4),
        WORLDGEN_NOISE("worldgen.noise", "sections", 50), WORLDGEN_LAYER_NOISE("worldgen.layer_noise", "sections", 25),
        WORLDGEN_SURFACE("worldgen.surface", "layers", 25), WORLDGEN_CARVERS("worldgen.carvers", "layers", 25),
        WORLDGEN_TERRAIN_BATCH("worldgen.terrain_batch", "batches", 50),
        WORLDGEN_NOISE_FILL("worldgen.noise_fill", "batches", 50),
        WORLDGEN_SURFACE_FILL("worldgen.surface_fill", "batches", 50),
        WORLDGEN_BATCH_HARVEST("worldgen.batch_harvest", "cubes", 50),
        WORLDGEN_DECORATION_PASS("worldgen.decoration_pass", "passes", 50),
        WORLDGEN_DECORATION_COMPUTE("worldgen.decoration_compute", "columns", 100),
        WORLDGEN_SKY_DERIVE("worldgen.sky_derive", "cubes", 50), WORLDGEN_SKY_BAND("worldgen.sky_band", "cubes", 16),
        WORLDGEN_SKY_PROFILES("worldgen.sky_profiles", "sections", 8), WORLDGEN_SKY_WALK("worldgen.sky_walk", "cubes", 16),
        WORLDGEN_BLOCK_SOLVE("worldgen.block_solve", "cubes", 50),
        WORLDGEN_PAYLOAD_BUILD("worldgen.payload_build", "cubes", 50),
        WORLDGEN_FULL_CUBE("worldgen.full_cube", "cubes", 100),
        WORLDGEN_HEIGHTMAP_PRIME("worldgen.heightmap_prime", "states_inspected", 25),
        WORLDGEN_STRUCTURE_GENERATION("worldgen.structure_generation", "starts", 25),
        WORLDGEN_STRUCTURE_PLACEMENT("worldgen.structure_placement", "starts", 25),
        WORLDGEN_DECORATION("worldgen.decoration", "features", 50), WORLDGEN_ORIGINAL_MOBS("worldgen.original_mobs", "layers", 25),
        WORLDGEN_DEFERRED_DEMAND("worldgen.deferred_demand", "bands", 0),
        WORLDGEN_DEFERRED_QUEUE("worldgen.deferred_queue", "jobs", 0),
        WORLDGEN_DEFERRED_ACTIVE("worldgen.deferred_active", "jobs", 0),
        WORLDGEN_DEFERRED_STAGE("worldgen.deferred_stage", "callbacks", 16),
        WORLDGEN_DEFERRED_JOB("worldgen.deferred_job", "bands", 100),
        WORLDGEN_GENERATED_SECTIONS("worldgen.generated_sections", "sections", 0);

        private final String id;
        private final String unit;
        private final long slowNanos;
        /**
         * Milliseconds are converted to nanoseconds once here, so record() compares raw nanosecond
         * durations with no division.
         */
        Metric(final String id, final String unit, final long slowMillis) { this.id = id; this.unit = unit; this.slowNanos = slowMillis * 1_000_000L; }
        public String id() { return id; }
        public String unit() { return unit; }
    }

    /**
     * The over* fields count events at or above each bound, inclusive. averageMillis is
     * totalMillis divided by count.
     */
    public record MetricStats(
        String id,
        String unit,
        long count,
        long units,
        long maxUnits,
        double totalMillis,
        double averageMillis,
        double maxMillis,
        long over16Millis,
        long over50Millis,
        long over100Millis
    ) {}

    public record SlowEvent(
        String metric,
        double durationMillis,
        long units,
        long offsetMillis,
        String thread,
        String detail
    ) {}

    /**
     * units() scans linearly by id and returns 0 for a metric absent from the snapshot, which
     * happens when that metric recorded nothing.
     */
    public record Snapshot(String startedAt, long durationMillis, List<MetricStats> metrics, List<SlowEvent> slowestEvents) {
        public long units(Metric metric) {
            for (MetricStats stats : metrics) {
                if (stats.id().equals(metric.id())) return stats.units();
            }
            return 0L;
        }
    }

    /**
     * Returns false and keeps the existing session if one is already active.
     */
    public static boolean start() { return ACTIVE.compareAndSet(null, new Session()); }
    /**
     * getAndSet hands the session to exactly one caller. Stopping when nothing is active returns
     * null.
     */
    public static Snapshot stop() {
        Session session = ACTIVE.getAndSet(null);
        return session == null ? null : session.snapshot();
    }
    public static Snapshot snapshot() {
        Session session = ACTIVE.get();
        return session == null ? null : session.snapshot();
    }
    public static boolean isActive() { return ACTIVE.get() != null; }

    /**
     * Returns 0 while inactive. record treats 0 as "not timed" and skips the measurement, even if
     * a session starts before record runs.
     */
    public static long begin() { return ACTIVE.get() == null ? 0L : System.nanoTime(); }
    public static long record(Metric metric, long startedNanos) {
        return record(metric, startedNanos, 1L, null);
    }
    public static long record(Metric metric, long startedNanos, long units, Object detail) {
        if (startedNanos == 0L) return 0L;
        // Clamps a negative difference to zero, so totals never shrink.
        long durationNanos = Math.max(0L, System.nanoTime() - startedNanos);
        recordDuration(metric, durationNanos, units, detail);
        return durationNanos;
    }
    /**
     * For durations measured by the caller. Negative input is clamped to zero before it reaches
     * the session.
     */
    public static void recordDuration(Metric metric, long durationNanos, long units, Object detail) {
        Session session = ACTIVE.get();
        if (session != null) {
            session.record(metric, Math.max(0L, durationNanos), units, detail);
        }
    }
    /**
     * Records a zero duration. This raises count and units but can never trip the over-threshold
     * counters or a slow event, because 0 is below every nonzero threshold.
     */
    public static void count(Metric metric, long units, Object detail) {
        Session session = ACTIVE.get();
        if (session != null) {
            session.record(metric, 0L, units, detail);
        }
    }

    /**
     * Holds one profiling run. Its arrays each have one slot per Metric, and record and snapshot
     * both index them by ordinal.
     */
    private static final class Session {
        private final Instant startedAt = Instant.now();
        private final long startedNanos = System.nanoTime();
        private final LongAdder[] counts = adders();
        private final LongAdder[] units = adders();
        private final LongAdder[] totalNanos = adders();
        private final LongAdder[] over16Millis = adders();
        private final LongAdder[] over50Millis = adders();
        private final LongAdder[] over100Millis = adders();
        private final LongAccumulator[] maxUnits = accumulators();
        private final LongAccumulator[] maxNanos = accumulators();
        /**
         * A min-heap on duration. Its head is the shortest retained event, which is what a new
         * slow event must beat to get in once the heap is full.
         */
        private final PriorityQueue<SlowEventNanos> slowest = new PriorityQueue<>(
            Comparator.comparingLong(SlowEventNanos::durationNanos)
        );

        /**
         * Runs without locking except for slow-event insertion, so hot paths on many threads only
         * touch striped adders.
         */
        private void record(Metric metric, long durationNanos, long unitCount, Object detail) {
            int index = metric.ordinal();
            counts[index].increment();
            units[index].add(unitCount);
            maxUnits[index].accumulate(unitCount);
            totalNanos[index].add(durationNanos);
            maxNanos[index].accumulate(durationNanos);
            // The bounds are inclusive and cumulative. A 60 ms event increments over16 and over50
            // but not over100.
            if (durationNanos >= 16_000_000L) over16Millis[index].increment();
            if (durationNanos >= 50_000_000L) over50Millis[index].increment();
            if (durationNanos >= 100_000_000L) over100Millis[index].increment();
            // CLIENT_TICK_GAP has a 100 ms threshold, so a 120 ms gap is captured and a 99 ms gap
            // is not. offsetMillis is measured from session start.
            if (metric.slowNanos > 0L && durationNanos >= metric.slowNanos) {
                addSlowEvent(new SlowEventNanos(
                    metric.id,
                    durationNanos,
                    unitCount,
                    Math.max(0L, (System.nanoTime() - startedNanos) / 1_000_000L),
                    Thread.currentThread().getName(),
                    detail
                ));
            }
        }

        /**
         * Synchronized because PriorityQueue is not thread-safe. When the heap is full, a new
         * event replaces the head only if it is strictly longer, so an equal duration keeps the
         * earlier event.
         */
        private synchronized void addSlowEvent(SlowEventNanos event) {
            if (slowest.size() < MAX_SLOW_EVENTS) {
                slowest.add(event);
            } else if (event.durationNanos() > slowest.element().durationNanos()) {
                slowest.remove();
                slowest.add(event);
            }
        }

        /**
         * Can be called on a live session. Each counter is summed separately, so values may mix
         * moments while other threads keep recording.
         */
        private Snapshot snapshot() {
            List<MetricStats> stats = new ArrayList<>();
            for (Metric metric : Metric.values()) {
                int index = metric.ordinal();
                long count = counts[index].sum();
                long unitCount = units[index].sum();
                // A metric is omitted only when it has neither calls nor units.
                if (count == 0L && unitCount == 0L) continue;
                long total = totalNanos[index].sum();
                stats.add(new MetricStats(
                    metric.id,
                    metric.unit,
                    count,
                    unitCount,
                    maxUnits[index].get(),
                    millis(total),
                    count == 0L ? 0.0D : millis(total) / count,
                    millis(maxNanos[index].get()),
                    over16Millis[index].sum(),
                    over50Millis[index].sum(),
                    over100Millis[index].sum()
                ));
            }
            List<SlowEventNanos> recorded;
            // Copies the heap under the same monitor addSlowEvent uses, sorted longest first, so
            // the later conversion runs outside the lock.
            synchronized (this) {
                recorded = slowest.stream()
                    .sorted(Comparator.comparingLong(SlowEventNanos::durationNanos).reversed())
                    .toList();
            }
            // Detail objects are stored by reference. Their toString runs here at snapshot time,
            // so the text reflects each object's state now, not when it was recorded.
            List<SlowEvent> events = recorded.stream()
                .map(event -> new SlowEvent(
                    event.metric(),
                    millis(event.durationNanos()),
                    event.units(),
                    event.offsetMillis(),
                    event.thread(),
                    boundedDetail(event.detail())
                ))
                .toList();
            // durationMillis runs from session start to this snapshot call, not to stop.
            return new Snapshot(
                startedAt.toString(),
                Math.max(0L, (System.nanoTime() - startedNanos) / 1_000_000L),
                List.copyOf(stats),
                List.copyOf(events)
            );
        }

        /**
         * Creates one adder per Metric constant. The array length must match ordinal indexing in
         * record.
         */
        private static LongAdder[] adders() {
            LongAdder[] result = new LongAdder[Metric.values().length];
            for (int i = 0; i < result.length; i++) result[i] = new LongAdder();
            return result;
        }

        /**
         * Each accumulator keeps the running maximum starting from 0. A metric that only ever saw
         * negative units or zero durations therefore reports 0.
         */
        private static LongAccumulator[] accumulators() {
            LongAccumulator[] result = new LongAccumulator[Metric.values().length];
            for (int i = 0; i < result.length; i++) result[i] = new LongAccumulator(Math::max, 0L);
            return result;
        }
    }

    /**
     * Keeps the raw nanosecond duration for heap ordering and the unformatted detail object until
     * a snapshot renders it.
     */
    private record SlowEventNanos(
        String metric,
        long durationNanos,
        long units,
        long offsetMillis,
        String thread,
        Object detail
    ) {}

    /**
     * Null becomes an empty string. A throwing toString yields the class name and exception text
     * instead of propagating. A 300-character detail becomes its first 240 characters plus "...",
     * 243 in all.
     */
    private static String boundedDetail(Object detail) {
        if (detail == null) return "";
        String text;
        try {
            text = detail.toString();
        } catch (RuntimeException e) {
            return detail.getClass().getName() + " (toString failed: " + e + ")";
        }
        if (text.length() <= MAX_DETAIL_CHARS) return text;
        return text.substring(0, MAX_DETAIL_CHARS) + "...";
    }

    /**
     * Uses floating-point division, so 1_500_000 ns gives 1.5 rather than truncating to 1.
     */
    private static double millis(long nanos) { return nanos / 1_000_000.0D; }
}
