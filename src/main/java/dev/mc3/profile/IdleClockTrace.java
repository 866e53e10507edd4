package dev.mc3.profile;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * Per-tick performance trace: records one CSV line per server tick and per
 * client tick with the tick duration, plus aggregated spans for slow ticks.
 *
 * <p>Enabled by the system property {@code mc3.idleClockTrace}. With a value
 * {@code PREFIX}, lines go to {@code PREFIX-server.csv} (server ticks and
 * spans) and {@code PREFIX-client.csv} (client ticks and spans). Without a
 * prefix the trace is off and every entry point returns after a check of a
 * cached {@code boolean}.
 *
 * <h3>Line format</h3>
 * <pre>
 * tick,&lt;epochMillis&gt;,&lt;seq&gt;,&lt;durationMs&gt;[,&lt;nSpans&gt;]  server tick
 * ctick,&lt;epochMillis&gt;,&lt;seq&gt;,&lt;durationMs&gt;[,&lt;nSpans&gt;] client tick
 * span,&lt;epochMillis&gt;,&lt;tickSeq&gt;,&lt;sectionId&gt;,&lt;count&gt;,&lt;totalMs&gt;,&lt;maxMs&gt;
 * slowspan,&lt;epochMillis&gt;,&lt;id&gt;,&lt;ms&gt;,&lt;units&gt;,&lt;thread&gt;
 * drop,&lt;count&gt;                               writer queue overflowed by &lt;count&gt; lines
 * </pre>
 * {@code nSpans} and the following {@code span} lines appear only for ticks
 * of at least {@link #SLOW_TICK_NANOS}; a {@code slowspan} line is written for
 * any single span of at least {@link #SLOW_SPAN_NANOS}.
 *
 * <h3>Threading</h3>
 * Spans are collected in a thread-local frame stack. All file I/O goes
 * through a bounded queue drained by one daemon writer
 * ({@link IdleClockTraceWriter}); a full queue drops the line and reports how
 * many were dropped.
 */
public final class IdleClockTrace {
    private static final long SLOW_SPAN_NANOS = 5_000_000L;

    private static final long SLOW_TICK_NANOS = 30_000_000L;

    private static final String PREFIX = System.getProperty("mc3.idleClockTrace", "");

    private static final boolean ENABLED = !PREFIX.isEmpty();

    private static volatile IdleClockTraceWriter writer;
    private static final Object WRITER_LOCK = new Object();

    private static final ThreadLocal<Deque<Frame>> FRAMES;
    private static final ThreadLocal<Long> SEQ;

    static {
        if (ENABLED) {
            Runtime.getRuntime().addShutdownHook(new Thread(() -> {
                IdleClockTraceWriter current = writer;
                if (current != null) {
                    current.close(2_000);
                }
            }, "mc3-idle-clock-trace-shutdown"));
        }
        FRAMES = ThreadLocal.withInitial(ArrayDeque::new);
        SEQ = ThreadLocal.withInitial(() -> 0L);
    }

    private IdleClockTrace() {
    }

    private static final class Frame {
        final boolean server;
        final long startNanos;
        /** section id -> {count, totalNanos, maxNanos}. */
        final Map<String, long[]> spans = new HashMap<>();

        Frame(boolean server, long startNanos) {
            this.server = server;
            this.startNanos = startNanos;
        }
    }

    public static boolean enabled() {
        return ENABLED;
    }

    public static long begin() {
        return ENABLED ? System.nanoTime() : 0L;
    }

    /** One unit. A 0 {@code startedNanos} (from {@link #begin()} while
     *  disabled) is ignored. */
    public static void span(String id, long startedNanos) {
        span(id, startedNanos, 1L);
    }

    /** @param units number of operations folded into this one measurement;
     *  written on the {@code slowspan} line. */
    public static void span(String id, long startedNanos, long units) {
        if (!ENABLED || startedNanos == 0L) {
            return;
        }
        Deque<Frame> frames = FRAMES.get();
        Frame frame = frames.peek();
        if (frame == null) {
            return; // no open tick window on this thread
        }
        long dur = System.nanoTime() - startedNanos;
        frame.spans.computeIfAbsent(id, k -> new long[3]);
        long[] agg = frame.spans.get(id);
        agg[0]++;
        agg[1] += dur;
        agg[2] = Math.max(agg[2], dur);
        if (dur >= SLOW_SPAN_NANOS) {
            StringBuilder sb = new StringBuilder(96)
                    .append("slowspan,").append(System.currentTimeMillis()).append(',')
                    .append(id).append(',')
                    .append(String.format(Locale.ROOT, "%.3f", dur / 1.0e6)).append(',')
                    .append(units).append(',')
                    .append(Thread.currentThread().getName());
            if (frame.server) {
                writeServerLine(sb.toString());
            } else {
                writeClientLine(sb.toString());
            }
        }
    }

    /** Tick boundary: server side. */
    public static void serverTickBegin() {
        windowBegin(true);
    }

    public static void serverTickEnd() {
        windowEnd(true, null);
    }

    /** Ends a nested window, recorded as a {@code level.tick} span of the
     *  enclosing tick. */
    public static void serverLevelTickEnd() {
        windowEnd(true, "level.tick");
    }

    /** Ends a nested window, recorded as an {@code autosave} span of the
     *  enclosing tick. */
    public static void serverAutosaveEnd() {
        windowEnd(true, "autosave");
    }

    /** Tick boundary: client side. */
    public static void clientTickBegin() {
        windowBegin(false);
    }

    public static void clientTickEnd() {
        windowEnd(false, null);
    }

    private static void windowBegin(boolean server) {
        if (!ENABLED) {
            return;
        }
        FRAMES.get().push(new Frame(server, System.nanoTime()));
    }

    private static void windowEnd(boolean server, String nestedSpanId) {
        if (!ENABLED) {
            return;
        }
        Deque<Frame> frames = FRAMES.get();
        Frame frame = frames.poll();
        if (frame == null || frame.server != server) {
            return;
        }
        long durNanos = System.nanoTime() - frame.startNanos;
        if (!frames.isEmpty()) {
            if (nestedSpanId != null) {
                span(nestedSpanId, frame.startNanos);
            }
            return; // nested window: only its span is recorded
        }
        long seq = SEQ.get() + 1;
        SEQ.set(seq);
        StringBuilder sb = new StringBuilder(64)
                .append(server ? "tick" : "ctick").append(',')
                .append(System.currentTimeMillis()).append(',')
                .append(seq).append(',')
                .append(String.format(Locale.ROOT, "%.3f", durNanos / 1.0e6));
        List<Map.Entry<String, long[]>> slowSpans = null;
        if (durNanos >= SLOW_TICK_NANOS && !frame.spans.isEmpty()) {
            slowSpans = new ArrayList<>(frame.spans.size());
            for (Map.Entry<String, long[]> e : frame.spans.entrySet()) {
                if (e.getValue()[0] > 0) {
                    slowSpans.add(e);
                }
            }
            slowSpans.sort((a, b) -> Long.compare(b.getValue()[1], a.getValue()[1]));
            sb.append(',').append(slowSpans.size());
        }
        if (server) {
            writeServerLine(sb.toString());
        } else {
            writeClientLine(sb.toString());
        }
        if (slowSpans == null) {
            return;
        }
        for (Map.Entry<String, long[]> e : slowSpans) {
            long[] agg = e.getValue();
            StringBuilder s = new StringBuilder(96)
                    .append("span,").append(System.currentTimeMillis()).append(',')
                    .append(seq).append(',')
                    .append(e.getKey()).append(',')
                    .append(agg[0]).append(',')
                    .append(String.format(Locale.ROOT, "%.3f", agg[1] / 1.0e6)).append(',')
                    .append(String.format(Locale.ROOT, "%.3f", agg[2] / 1.0e6));
            if (server) {
                writeServerLine(s.toString());
            } else {
                writeClientLine(s.toString());
            }
        }
    }

    private static void writeServerLine(String line) {
        writer().write(IdleClockTraceWriter.SERVER, line);
    }

    private static void writeClientLine(String line) {
        writer().write(IdleClockTraceWriter.CLIENT, line);
    }

    private static IdleClockTraceWriter writer() {
        IdleClockTraceWriter w = writer;
        if (w != null) {
            return w;
        }
        synchronized (WRITER_LOCK) {
            if (writer == null) {
                writer = new IdleClockTraceWriter(PREFIX);
            }
            return writer;
        }
    }

    static IdleClockTraceWriter writerOrNull() {
        return writer;
    }
}
