package dev.mc3.profile;

import dev.mc3.api.cube.CubePos;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.function.ToLongFunction;

/**
 * Opt-in per-cube pipeline tracer.
 * Enabled by {@code -Dmc3.pipelineTrace=<prefix>}; does nothing when the property is absent.
 *
 * <p>Server rows:</p>
 * <pre>
 *   S,ms,cube,distSq,demandMs,prepMs   cube sent (ms since demand / since prepared)
 *   T,ms,tick,state                    server state
 * </pre>
 *
 * <p>Client rows:</p>
 * <pre>
 *   J,ms                               client joined
 *   W,ms                               world entered
 *   C,ms,tick,state                    client state
 *   I,ms,cube                          payload fed to Voxy
 *   A,ms,cube                          cube applied
 *   M,ms,cube                          mirror installed
 *   L,ms,cube                          first light arrival
 *   R,ms,cube,applyMs,gateMs           cube rendered
 *   P,ms,cube,applyMs,gateMs           cube progressively rendered
 *   V,ms,x,z                           vanilla column
 * </pre>
 * Times are milliseconds since the first server or client row; -1.0 marks a missing earlier event.
 */
public final class PipelineTrace {
    private static final String PREFIX = System.getProperty("mc3.pipelineTrace", "");
    private static final boolean ENABLED = !PREFIX.isEmpty();

    private static final Object LOCK = new Object();
    private static final Object WRITER_LOCK = new Object();
    private static volatile IdleClockTraceWriter writer;
    private static long serverStartNanos;
    private static long clientStartNanos;

    private static final Map<CubePos, Long> DEMANDED = new HashMap<>();
    private static final Map<CubePos, Long> PREPARED = new HashMap<>();
    private static final Map<CubePos, Long> APPLIED = new HashMap<>();
    private static final Map<CubePos, Long> GATE_QUEUED = new HashMap<>();
    private static final Map<CubePos, Long> MIRRORED = new HashMap<>();

    private static final Map<CubePos, Long> LIT = new HashMap<>();


    static {
        // Close the trace writer at JVM exit so a run that ends abruptly still leaves its output.
        if (ENABLED) {
            Runtime.getRuntime().addShutdownHook(new Thread(() -> {
                IdleClockTraceWriter current = writer;
                if (current != null) current.close(2000L);
            }, "mc3-pipeline-trace-shutdown"));
        }
    }

    private PipelineTrace() {}
    public static boolean enabled() { return ENABLED; }

    public static void onDemand(final CubePos cube) {
        if (!ENABLED) return;
        synchronized (LOCK) { DEMANDED.putIfAbsent(cube, System.nanoTime()); }
    }

    public static void onPrepared(final CubePos cube) {
        if (!ENABLED) return;
        synchronized (LOCK) { PREPARED.putIfAbsent(cube, System.nanoTime()); }
    }

    public static void onSentBatch(final Iterable<CubePos> cubes, final ToLongFunction<CubePos> distanceSq) {
        if (!ENABLED) return;
        synchronized (LOCK) {
            for (final CubePos cube : cubes) {
                final long sent = System.nanoTime();
                final Long demanded = DEMANDED.remove(cube);
                final Long prepared = PREPARED.remove(cube);
                writeServerLine(String.format(Locale.ROOT, "S,%s,%s,%d,%.1f,%.1f",
                    relServer(sent), cube, distanceSq.applyAsLong(cube),
                    demanded == null ? -1.0D : millis(sent - demanded),
                    prepared == null ? -1.0D : millis(sent - prepared)));
            }
        }
    }

    public static void onServerState(final int tick, final String state) {
        if (!ENABLED) return;
        synchronized (LOCK) { writeServerLine("T," + relServer(System.nanoTime()) + "," + tick + "," + state); }
    }

    public static void onApplied(final CubePos cube) {
        if (!ENABLED) return;
        synchronized (LOCK) {
            final long now = System.nanoTime();
            APPLIED.put(cube, now);
            writeClientLine("A," + relClient(now) + "," + cube);
        }
    }

    /** A cube was rendered; writes an {@code R} row and clears its pending timestamps. */
    public static void onRendered(final CubePos cube) {
        if (!ENABLED) return;
        writeRenderedLine('R', cube);
    }

    public static void onProgressiveRendered(final CubePos cube) {
        if (!ENABLED) return;
        writeRenderedLine('P', cube);
    }

    private static void writeRenderedLine(final char category, final CubePos cube) {
        synchronized (LOCK) {
            final long now = System.nanoTime();
            final Long appliedAt = APPLIED.remove(cube);
            final Long queuedAt = GATE_QUEUED.remove(cube);
            MIRRORED.remove(cube); LIT.remove(cube);

            writeClientLine(String.format(Locale.ROOT, "%s,%s,%s,%.1f,%.1f", category,
                relClient(now), cube,
                appliedAt == null ? -1.0D : millis(now - appliedAt),
                queuedAt == null ? -1.0D : millis(now - queuedAt)));
        }
    }

    public static void onRenderGateQueued(final CubePos cube) {
        if (!ENABLED) return;
        synchronized (LOCK) { GATE_QUEUED.putIfAbsent(cube, System.nanoTime()); }
    }

    public static void onMirrorInstalled(final CubePos cube) {
        if (!ENABLED) return;
        synchronized (LOCK) {
            final long now = System.nanoTime();
            MIRRORED.putIfAbsent(cube, now);
            writeClientLine("M," + relClient(now) + "," + cube);
        }
    }

    public static void onLightArrived(final CubePos cube) {
        if (!ENABLED) return;
        synchronized (LOCK) {
            final long now = System.nanoTime();
            if (LIT.putIfAbsent(cube, now) == null) writeClientLine("L," + relClient(now) + "," + cube);
        }
    }

    /** Writes a {@code C} row with the client tick and a state string. */
    public static void onClientState(final int tick, final String state) {
        if (!ENABLED) return;
        synchronized (LOCK) { writeClientLine("C," + relClient(System.nanoTime()) + "," + tick + "," + state); }
    }

    /** The client joined a world. */
    public static void onClientJoin() {
        if (!ENABLED) return;
        synchronized (LOCK) { writeClientLine("J," + relClient(System.nanoTime())); }
    }

    /** The client entered the world. */
    public static void onWorldEntered() {
        if (!ENABLED) return;
        synchronized (LOCK) { writeClientLine("W," + relClient(System.nanoTime())); }
    }

    /** A received cube payload was handed to Voxy. */
    public static void onVoxyFeed(final CubePos cube) {
        if (!ENABLED) return;
        synchronized (LOCK) { writeClientLine("I," + relClient(System.nanoTime()) + "," + cube); }
    }

    /** Writes a {@code V} row for a vanilla chunk column. */
    public static void onVanillaColumn(final int chunkX, final int chunkZ) {
        if (!ENABLED) return;
        synchronized (LOCK) { writeClientLine("V," + relClient(System.nanoTime()) + "," + chunkX + "," + chunkZ); }
    }

    private static double millis(final long nanos) { return nanos / 1_000_000.0D; }
    private static String relServer(final long nanos) {
        if (serverStartNanos == 0L) serverStartNanos = nanos;
        return String.format(Locale.ROOT, "%.0f", millis(nanos - serverStartNanos));
    }
    private static String relClient(final long nanos) {
        if (clientStartNanos == 0L) clientStartNanos = nanos;
        return String.format(Locale.ROOT, "%.0f", millis(nanos - clientStartNanos));
    }

    private static void writeServerLine(final String line) {
        writer().write(IdleClockTraceWriter.SERVER, line);
    }

    private static void writeClientLine(final String line) {
        writer().write(IdleClockTraceWriter.CLIENT, line);
    }

    /** Lazily creates the shared trace writer on the first event, making sure the output directory exists. */
    private static IdleClockTraceWriter writer() {
        final IdleClockTraceWriter current = writer;
        if (current != null) return current;

        synchronized (WRITER_LOCK) {
            if (writer == null) {
                try {
                    final Path path = Path.of(PREFIX + "-server.csv").toAbsolutePath();
                    final Path parent = path.getParent();
                    if (parent != null) Files.createDirectories(parent);
                } catch (final IOException failure) {
                    System.err.println("[MC3] pipeline trace start failure: " + failure);
                }
                writer = new IdleClockTraceWriter(PREFIX, "#," + System.currentTimeMillis());
            }
            return writer;
        }
    }
}
