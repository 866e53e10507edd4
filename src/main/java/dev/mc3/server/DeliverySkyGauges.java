package dev.mc3.server;

import java.util.concurrent.atomic.AtomicLong;

/**
 * Counts which sky light the sender delivered with a cube: the light engine's layer, a layer
 * derived for an absent engine section, or the stored layer kept because the engine had none
 * ({@code keptStoredAbsent}) or its column was not fully loaded ({@code keptStoredNoHalo}).
 */
public final class DeliverySkyGauges {
    private static final AtomicLong ENGINE = new AtomicLong();
    private static final AtomicLong DERIVED = new AtomicLong();
    private static final AtomicLong KEPT_STORED_ABSENT = new AtomicLong();
    private static final AtomicLong KEPT_STORED_NO_HALO = new AtomicLong();

    private DeliverySkyGauges() {
    }

    /** Resets every gauge for a new server run. */
    public static void onServerStarting() {
        ENGINE.set(0L);
        DERIVED.set(0L);
        KEPT_STORED_ABSENT.set(0L);
        KEPT_STORED_NO_HALO.set(0L);
    }

    public static void recordEngine() {
        ENGINE.incrementAndGet();
    }

    public static void recordDerived() {
        DERIVED.incrementAndGet();
    }

    public static void recordKeptStoredAbsent() {
        KEPT_STORED_ABSENT.incrementAndGet();
    }

    public static void recordKeptStoredNoHalo() {
        KEPT_STORED_NO_HALO.incrementAndGet();
    }

    public static long engine() {
        return ENGINE.get();
    }

    public static long derived() {
        return DERIVED.get();
    }

    public static long keptStoredAbsent() {
        return KEPT_STORED_ABSENT.get();
    }

    public static long keptStoredNoHalo() {
        return KEPT_STORED_NO_HALO.get();
    }
}
