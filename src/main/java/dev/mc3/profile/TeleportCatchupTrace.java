/*
 * Traces one process-wide teleport episode at a time, logging how long terrain takes to catch up
 * after the player lands. onTeleport starts an episode: it bumps the episode number, stamps the
 * teleport time and clears the previous shell and work counters. Each stage hook then funnels into
 * stage, which logs only the first cube near the destination to reach that stage, and ends the
 * episode with a gap summary once MESHED is logged. setShell defines a set of destination cubes
 * whose prepared, sent, applied and meshed progress is reported at percentage milestones. State is
 * shared under lock, except WORK (a concurrent map) and the per-thread ORIGIN tag.
 */
package dev.mc3.profile;

import dev.mc3.Mc3;
import dev.mc3.api.cube.CubePos;
import dev.mc3.server.TerrainStats;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.TreeMap;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.LongAdder;
import java.util.function.LongSupplier;

/**
 * Timeline for the first terrain catch-up after a teleport. Enabled only with
 * {@code -Dmc3.tpTrace=true}; a disabled probe is a single static boolean test
 * in each call site.
 *
 * <p>Records the post-teleport chain:
 * tp -> demand -> generation start -> prepared -> sent -> applied -> meshed.
 */
public final class TeleportCatchupTrace {
    /**
     * Per-axis cube distance from the destination, so "near" is a 5x5x5 box; it gates stage
     * logging and generation detail.
     */
    public static final int NEAR_RADIUS = 2;

    /** Horizontal cube radius around the destination for first-content reporting. */
    private static final int CONTENT_RADIUS = 12;

    /**
     * Read once when the class loads, so the property must be set at JVM start; changing it later
     * has no effect.
     */
    private static final boolean ENABLED = Boolean.getBoolean("mc3.tpTrace");

    /**
     * Stage indices into stamp, seen and NAMES; summaryLocked reports gaps between adjacent
     * indices, so their order must follow the pipeline.
     */
    static final int TP = 0;
    static final int DEMAND = 1;
    static final int GEN_START = 2;
    static final int PREPARED = 3;
    static final int SENT = 4;
    static final int APPLIED = 5;
    static final int MESHED = 6;
    private static final String[] NAMES = {"tp", "demand", "gen_start", "prepared", "sent", "applied", "meshed"};
    /**
     * Guards every static field below except WORK and ORIGIN; logging is done after releasing it.
     */
    private static final Object lock = new Object();
    /** Injectable for tests; {@link System#nanoTime()} in production. */
    private static LongSupplier clock = System::nanoTime;

    /**
     * Incremented by each begin and printed as ep= so log lines from successive teleports can be
     * told apart.
     */
    private static int episode;

    /**
     * Null until the first begin, so nearLocked is false and no stage is logged before a teleport.
     */
    private static CubePos destination;
    private static final long[] stamp = new long[NAMES.length];
    private static final boolean[] seen = new boolean[NAMES.length];
    /**
     * Starts true so stage ignores every hook until the first begin sets it false; it becomes true
     * again when MESHED is logged.
     */
    private static boolean summarised = true;

    // ---- destination-shell progress ----
    private static final int[] SHELL_STEPS = {10, 25, 50, 75, 90, 100};
    /**
     * Stage sets only ever hold cubes that are also in SHELL, because markShell and visibleContent
     * check membership first.
     */
    private static final Set<CubePos> SHELL = new HashSet<>();
    private static final Set<CubePos> SHELL_MESHED = new HashSet<>();
    private static final Set<CubePos> SHELL_PREPARED = new HashSet<>();
    private static final Set<CubePos> SHELL_SENT = new HashSet<>();
    private static final Set<CubePos> SHELL_APPLIED = new HashSet<>();
    /** Column keys (x<<32 ^ z) of the destination shell — for work attribution. */
    private static final Set<Long> SHELL_COLUMNS = new HashSet<>();
    /**
     * Work attribution for the active episode: {@code kind/scope} -> units.
     * "core" = a shell column; "win" = within 4 columns of the shell;
     * "non" = farther away; "pre" = no shell set yet.
     */
    private static final ConcurrentHashMap<String, LongAdder> WORK =
            new ConcurrentHashMap<>();
    /**
     * Explicit origin tag for the current thread, set by beginOrigin; when absent, origin() falls
     * back to the thread name.
     */
    private static final ThreadLocal<String> ORIGIN = new ThreadLocal<>();
    /**
     * Index of the next SHELL_STEPS milestone not yet logged; reset by begin and setShell.
     */
    private static int nextShellStep;
    /**
     * Limits the first_content line to one per episode.
     */
    private static boolean contentSeen;

    /**
     * Always false when tracing is disabled, so callers need no separate check.
     */
    public static boolean isShell(CubePos cube) {
        if (!ENABLED) return false;
        synchronized (lock) {
            return SHELL.contains(cube);
        }
    }

    /** Mark the current thread as performing terrain work of {@code origin}
        until {@link #endOrigin}. Nestable via restore-previous semantics. */
    public static String beginOrigin(String origin) {
        // When disabled, returns null, and endOrigin is also a no-op, so paired calls stay
        // balanced.
        if (!ENABLED) return null;
        String prev = ORIGIN.get();
        ORIGIN.set(origin);
        return prev;
    }

    public static void endOrigin(String prev) {
        if (!ENABLED) return;
        // A null previous value means no outer tag existed, so the entry is removed rather than
        // set to null.
        if (prev == null) ORIGIN.remove(); else ORIGIN.set(prev);
    }

    /** Origin category for the calling thread. Explicit {@code beginOrigin}
        wins; otherwise the thread name classifies the worker system. */
    public static String origin() {
        String tagged = ORIGIN.get();
        if (tagged != null) return tagged;
        String name = Thread.currentThread().getName();
        if (name.startsWith("c2me")) return "c2me";
        if (name.startsWith("mc3-farlod")) return "farlod";
        if (name.startsWith("Server")) return "server";
        if (name.startsWith("Worker-Main")) return "workermain";
        // Other names lose trailing digits and an optional preceding '-' or '#', e.g.
        // "pool-2-thread-7" becomes "pool-2-thread".
        return name.replaceAll("[-#]?\\d+$", "");
    }

    /** Attribute one work unit to the active episode, classified by the
        column's distance from the destination shell. */
    public static void noteWork(String kind, int colX, int colZ) {
        if (!ENABLED) return;
        String scope;
        synchronized (lock) {
            // With no shell columns every unit is "pre", whether or not a teleport has begun.
            if (SHELL_COLUMNS.isEmpty()) scope = "pre"; // before begin()/setShell
            else if (SHELL_COLUMNS.contains(columnKey(colX, colZ))) scope = "core";
            else {
                // Scans the 9x9 column square around the work column; e.g. with a shell column at
                // (0,0), work at (3,-4) is "win" and work at (5,0) is "non".
                scope = "non";
                for (int dx = -4; dx <= 4; dx++)
                    for (int dz = -4; dz <= 4; dz++)
                        if (SHELL_COLUMNS.contains(columnKey(colX + dx, colZ + dz)))
                            { scope = "win"; break; }
            }
        }
        // Counted outside the lock; the concurrent map and LongAdder allow concurrent increments
        // from many threads.
        WORK.computeIfAbsent(kind + "/" + scope,
                k -> new LongAdder()).increment();
    }

    private static long columnKey(int x, int z) {
        // Packs x into the high 32 bits and z into the low 32; masking z keeps a negative z from
        // filling the high bits, e.g. x=1, z=-1 gives 0x00000001FFFFFFFF.
        return (((long) x) << 32) ^ (z & 0xffffffffL);
    }

    /** "kind/scope=count ..." snapshot of the active episode's work. */
    public static String workSummary() {
        StringBuilder out = new StringBuilder();
        // Copying into a TreeMap sorts keys alphabetically, so output order is stable, e.g.
        // "a/core=12 a/win=3".
        new TreeMap<>(WORK).forEach((key, adder) -> {
            if (out.length() > 0) out.append(' ');
            out.append(key).append('=').append(adder.sum());
        });
        return out.toString();
    }

    private static void markShell(Set<CubePos> stageSet, CubePos cube) {
        synchronized (lock) {
            // Cubes outside the current shell are ignored, which keeps the prepared/sent/applied
            // counts comparable to the shell size.
            if (SHELL.contains(cube)) stageSet.add(cube);
        }
    }

    private TeleportCatchupTrace() {}

    public static boolean enabled() {
        return ENABLED;
    }

    public static void onTeleport(CubePos dest, String kind) {
        if (!ENABLED) return;
        begin(dest, kind, true);
    }

    public static void onDemand(CubePos cube) { if (ENABLED) stage(DEMAND, cube, ""); }

    public static void onGenerationStart(CubePos cube, long queueNanos, long admissionNanos) {
        if (!ENABLED) return;
        // Integer division truncates to whole milliseconds, e.g. 1_999_999 ns prints as 1ms.
        stage(GEN_START, cube, String.format(Locale.ROOT, " queue=%dms admission=%dms",
                queueNanos / 1_000_000L, admissionNanos / 1_000_000L));
    }

    public static void onPrepared(CubePos cube) { if (ENABLED) { markShell(SHELL_PREPARED, cube); stage(PREPARED, cube, ""); } }

    /** Raw generation detail for cubes near the destination. */
    public static void onGenerated(
            CubePos cube,
            long terrainWaitNanos,
            int terrainBatchesStarted,
            long totalNanos) {
        // Unlike stage, logs every near cube's generation, not only the first, and does so
        // regardless of summarised.
        if (!ENABLED || !isNear(cube)) return;
        Mc3.LOGGER.info(String.format(Locale.ROOT,
                "[MC3-TPTRACE] ep=%d detail=generation cube=%s terrainWait=%dms batches=%d total=%dms",
                currentEpisode(),
                cube,
                terrainWaitNanos / 1_000_000L,
                terrainBatchesStarted,
                totalNanos / 1_000_000L));
    }

    public static void onSent(CubePos cube) { if (ENABLED) { markShell(SHELL_SENT, cube); stage(SENT, cube, ""); } }
    public static void onApplied(CubePos cube) { if (ENABLED) { markShell(SHELL_APPLIED, cube); stage(APPLIED, cube, ""); } }

    /**
     * Callers without emptiness information are treated as producing geometry.
     */
    public static void onMeshed(int x, int y, int z) { onMeshed(x, y, z, true); }

    /**
     * A section was meshed. {@code nonEmpty} = it produced renderer geometry.
     */
    public static void onMeshed(int x, int y, int z, boolean nonEmpty) {
        if (!ENABLED) return;
        CubePos cube = CubePos.of(x, y, z);
        // stage only logs near cubes, but visibleContent runs for any non-empty section, so shell
        // and content progress continue after the episode is summarised.
        stage(MESHED, cube, "");
        if (nonEmpty) visibleContent(cube);
    }

    /** Set the destination shell and reset its progress counters. */
    public static void setShell(Collection<CubePos> cubes) {
        // Clears the stage sets and milestone index but leaves contentSeen and WORK untouched, so
        // first content and work counts carry over from begin.
        if (!ENABLED) return;
        int size;
        int ep;
        synchronized (lock) {
            SHELL.clear();
            SHELL.addAll(cubes);
            SHELL_COLUMNS.clear();
            for (CubePos cube : cubes) SHELL_COLUMNS.add(columnKey(cube.x(), cube.z()));
            SHELL_MESHED.clear();
            SHELL_PREPARED.clear();
            SHELL_SENT.clear();
            SHELL_APPLIED.clear();
            nextShellStep = 0;
            size = SHELL.size();
            ep = episode;
        }
        Mc3.LOGGER.info("[MC3-TPTRACE] ep={} shell size={} terrain[{}]",
                ep, size, TerrainStats.summary());
        Mc3.LOGGER.info("[MC3-TPTRACE] ep={} shell columns={} work[{}]",
                ep, SHELL_COLUMNS.size(), workSummary());
    }

    /**
     * Log lines are collected under the lock and written after it is released, keeping logger I/O
     * out of the critical section.
     */
    private static void visibleContent(CubePos cube) {
        List<String> out = null;
        synchronized (lock) {
            if (destination == null) return;
            // Elapsed time is measured from the teleport stamp, not from setShell.
            long ms = (clock.getAsLong() - stamp[TP]) / 1_000_000L;
            // First-content uses only horizontal distance (12 cubes in x and z); the vertical
            // position is ignored.
            if (!contentSeen
                    && Math.abs(cube.x() - destination.x()) <= CONTENT_RADIUS
                    && Math.abs(cube.z() - destination.z()) <= CONTENT_RADIUS) {
                contentSeen = true;
                out = new ArrayList<>(2);
                out.add(String.format(Locale.ROOT,
                        "[MC3-TPTRACE] ep=%d stage=first_content +%dms section=%s", episode, ms, cube));
            }
            // add returns false for a repeat mesh of the same cube, so re-meshing never advances
            // the percentage.
            if (SHELL.contains(cube) && SHELL_MESHED.add(cube)) {
                // Cross-multiplied to avoid fractions, e.g. with 40 shell cubes the 4th meshed
                // cube gives 400 >= 10*40 and logs 10%; one add can pass several milestones, and
                // the loop logs each.
                while (nextShellStep < SHELL_STEPS.length
                        && SHELL_MESHED.size() * 100 >= SHELL_STEPS[nextShellStep] * SHELL.size()) {
                    if (out == null) out = new ArrayList<>(2);
                    out.add(String.format(Locale.ROOT,
                            "[MC3-TPTRACE] ep=%d stage=shell pct=%d +%dms meshed=%d/%d prepared=%d sent=%d applied=%d terrain[%s] work[%s]",
                            episode, SHELL_STEPS[nextShellStep], ms, SHELL_MESHED.size(), SHELL.size(),
                            SHELL_PREPARED.size(), SHELL_SENT.size(), SHELL_APPLIED.size(),
                            TerrainStats.summary(), workSummary()));
                    nextShellStep++;
                }
            }
        }
        if (out != null) for (String line : out) Mc3.LOGGER.info(line);
    }

    private static int currentEpisode() {
        synchronized (lock) {
            return episode;
        }
    }

    private static boolean isNear(CubePos cube) {
        synchronized (lock) {
            return nearLocked(cube);
        }
    }

    private static boolean nearLocked(CubePos cube) {
        return destination != null
                && Math.abs(cube.x() - destination.x()) <= NEAR_RADIUS
                && Math.abs(cube.y() - destination.y()) <= NEAR_RADIUS
                && Math.abs(cube.z() - destination.z()) <= NEAR_RADIUS;
    }

    /**
     * Leaves the stamp values and the prepared, sent and applied sets as they are; only seen is
     * reset, so old stamps are never reported.
     */
    private static void begin(CubePos dest, String kind, boolean log) {
        synchronized (lock) {
            episode++;
            destination = dest;
            Arrays.fill(seen, false);
            stamp[TP] = clock.getAsLong();
            seen[TP] = true;
            summarised = false;
            // Drop the previous episode's shell and work counters.
            SHELL.clear();
            SHELL_MESHED.clear();
            SHELL_COLUMNS.clear();
            WORK.clear();
            nextShellStep = 0;
            contentSeen = false;

            // Tests pass false to avoid log output.
            if (log) {
                Mc3.LOGGER.info("[MC3-TPTRACE] ep={} stage=tp kind={} dest={}", episode, kind, dest);
            }
        }
    }

    /**
     * Stage emission keys on the cube being within NEAR_RADIUS of the
     * teleport destination. Each stage is logged only for the *first* near
     * cube to reach it, so repeat cubes stay quiet; reaching MESHED ends the
     * episode with a summary.
     */
    static void stage(int stageIndex, CubePos cube, String detail) {
        String line = null;
        String summary = null;
        synchronized (lock) {
            // Any of three conditions suppresses the line: the episode already ended, this stage
            // already fired, or the cube is outside the near box.
            if (summarised || seen[stageIndex] || !nearLocked(cube)) {
                return;
            }

            long now = clock.getAsLong();
            stamp[stageIndex] = now;
            seen[stageIndex] = true;
            line = String.format(Locale.ROOT, "[MC3-TPTRACE] ep=%d stage=%s +%dms cube=%s%s",
                    episode, NAMES[stageIndex], (now - stamp[TP]) / 1_000_000L, cube, detail);

            // MESHED is the last stage, so the episode closes here and later hooks return early
            // until the next begin.
            if (stageIndex == MESHED) {
                summarised = true;
                summary = summaryLocked();
            }
        }

        Mc3.LOGGER.info(line);
        if (summary != null) {
            Mc3.LOGGER.info(summary);
        }
    }

    /**
     * Caller must hold lock. Prints the six adjacent gaps; a gap shows n/a if either end was never
     * seen, while tp->meshed is always computed from the stamps.
     */
    private static String summaryLocked() {
        StringBuilder out = new StringBuilder("[MC3-TPTRACE] ep=").append(episode).append(" SUMMARY");
        for (int stageIndex = 1; stageIndex <= MESHED; stageIndex++) {
            out.append(' ').append(NAMES[stageIndex - 1]).append("->").append(NAMES[stageIndex]).append('=');
            if (seen[stageIndex] && seen[stageIndex - 1]) {
                out.append((stamp[stageIndex] - stamp[stageIndex - 1]) / 1_000_000L).append("ms");
            } else {
                out.append("n/a");
            }
        }
        out.append(" tp->meshed=").append((stamp[MESHED] - stamp[TP]) / 1_000_000L).append("ms");
        return out.toString();
    }

    /**
     * The clock is swapped before begin so the teleport stamp comes from the test clock.
     */
    static void beginForTest(CubePos dest, LongSupplier testClock) {
        synchronized (lock) {
            clock = testClock;
        }
        begin(dest, "test", false);
    }

    /**
     * Null while an episode is still open, letting tests tell whether MESHED was reached.
     */
    static String summaryForTest() {
        synchronized (lock) {
            return summarised ? summaryLocked() : null;
        }
    }

    /**
     * Restores the production clock; tests should call it so that later tests do not inherit their
     * clock.
     */
    static void resetClockForTest() {
        synchronized (lock) {
            clock = System::nanoTime;
        }
    }
}
