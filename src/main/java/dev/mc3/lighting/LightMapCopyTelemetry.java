package dev.mc3.lighting;

import java.util.Locale;
import java.util.concurrent.atomic.AtomicLong;

/**
 * Counts light-map copies (nibble layers copied out of or into light storage) when
 * {@code -Dmc3.lightMapCopyTelemetry=true}; {@code /mc3 status} prints the totals.
 */
public final class LightMapCopyTelemetry {
    private static final boolean ENABLED = Boolean.getBoolean("mc3.lightMapCopyTelemetry");
    private static final AtomicLong COPIES = new AtomicLong();
    private static final AtomicLong BYTES = new AtomicLong();

    private LightMapCopyTelemetry() {
    }

    public static boolean enabled() {
        return ENABLED;
    }

    /** Records one copy of {@code bytes} bytes; a no-op unless enabled. */
    public static void recordCopy(int bytes) {
        if (ENABLED) {
            COPIES.incrementAndGet();
            BYTES.addAndGet(bytes);
        }
    }

    public static String status() {
        return String.format(Locale.ROOT, "copies=%d bytes=%d", COPIES.get(), BYTES.get());
    }
}
