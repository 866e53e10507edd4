package dev.mc3.compat.dh;

import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.server.level.ServerLevel;

import org.jetbrains.annotations.Nullable;

/**
 * Per-level generation status lines, fed by {@link DhLodGenerator}. Thread-safe.
 */
public final class DhLodStatus {
    private static final Map<ServerLevel, String> LINES = new ConcurrentHashMap<>();

    private DhLodStatus() {}

    static void set(ServerLevel level, String line) {
        LINES.put(level, line);
    }

    static void clear(ServerLevel level) {
        LINES.remove(level);
    }

    /** The formatted status line, or {@code null} while DH is not generating for {@code level}. */
    public static @Nullable String line(ServerLevel level) {
        return LINES.get(level);
    }

    /**
     * Throttle shared by the periodic status updates and log lines: fires on the first tick and at
     * least every {@code every} ticks after {@code last}.
     */
    static boolean due(long last, long now, long every) {
        return last == Long.MIN_VALUE || now - last >= every;
    }

    /**
     * The status line, e.g. {@code DH LOD: 0 queued, 12 running, 4310 done (1.4/s, 248 cubes/s),
     * 0 failed, 4128 columns handed to DH}.
     */
    static String format(
        int queuedSections, int runningSections, long doneSections, long failedSections,
        double sectionsPerSecond, double cubesPerSecond, long sentColumns
    ) {
        return String.format(
            Locale.ROOT,
            "DH LOD: %d queued, %d running, %d done (%.1f/s, %.0f cubes/s), %d failed,"
                + " %d columns handed to DH",
            queuedSections, runningSections, doneSections, sectionsPerSecond, cubesPerSecond,
            failedSections, sentColumns
        );
    }
}
