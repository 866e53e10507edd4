package dev.mc3.worldgen;

import java.util.concurrent.ThreadLocalRandom;
import java.util.concurrent.locks.LockSupport;

/** Waits before a decoration that raced a concurrent merge is retried; longer after each attempt. */
final class DecorationMergeBackoff {
    private static final long BASE_NANOS = 2_000_000L;
    private static final long MAX_NANOS = 50_000_000L;

    private DecorationMergeBackoff() {
    }

    /** Parks for about 2 ms doubled per earlier attempt (at most 50 ms), with jitter. */
    static void park(final int attempt) {
        long base = Math.min(MAX_NANOS, BASE_NANOS << Math.min(Math.max(attempt - 1, 0), 10));
        long nanos = base / 2 + ThreadLocalRandom.current().nextLong(base / 2 + 1);
        LockSupport.parkNanos(nanos);
    }
}
