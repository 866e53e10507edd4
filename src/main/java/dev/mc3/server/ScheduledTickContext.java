/*
 * Tracks, per thread, whether a scheduled block tick, fluid tick or neither is running, and uses
 * that kind to judge whether a block-state change counts as a deterministic settle. Callers save
 * the value returned by enter and hand it to exit, so nested ticks restore the outer kind.
 * Optional trace counters tally events keyed by outcome and tick kind and periodically log the
 * most frequent ones.
 */
package dev.mc3.server;

import net.minecraft.world.level.block.Fallable;
import net.minecraft.world.level.block.state.BlockState;

public final class ScheduledTickContext {
    public enum Kind {
        NONE,
        BLOCK,
        FLUID
    }

    /**
     * A one-element array lets enter and exit change the value without calling ThreadLocal.set.
     */
    private static final ThreadLocal<Kind[]> CURRENT = ThreadLocal.withInitial(() -> new Kind[] { Kind.NONE });

    private ScheduledTickContext() {
    }

    public static Kind enter(Kind kind) {
        Kind[] slot = CURRENT.get();
        Kind previous = slot[0];
        slot[0] = kind;
        return previous;
    }

    public static void exit(Kind previous) {
        CURRENT.get()[0] = previous;
    }

    public static Kind current() {
        return CURRENT.get()[0];
    }

    /**
     * Under a block tick, a change settles when the block type stays the same or a non-falling
     * block turns to air; under a fluid tick every change settles.
     */
    public static boolean isDeterministicSettle(BlockState previous, BlockState next) {
        return switch (current()) {
            case NONE -> false;
            case BLOCK ->
                previous.getBlock() == next.getBlock()
                        || (next.isAir() && !(previous.getBlock() instanceof Fallable));
            case FLUID -> true;
        };
    }

    /** Opt-in provenance counters (enabled by the mc3.provenanceTrace system property); the
     *  most frequent entries are logged every 25,000 events. */
    private static final boolean TRACE = java.lang.Boolean.getBoolean("mc3.provenanceTrace");
    private static final org.slf4j.Logger LOGGER = org.slf4j.LoggerFactory.getLogger("mc3-provenance");
    private static final java.util.concurrent.atomic.AtomicLong TOTAL =
            new java.util.concurrent.atomic.AtomicLong();
    private static final java.util.concurrent.ConcurrentHashMap<String, Long> COUNTS =
            new java.util.concurrent.ConcurrentHashMap<>();

    static void traceFlip() {
        if (!TRACE) {
            return; // gated
        }
        // The key records up to three frames further up the call stack as method:line pairs.
        String key = "flip " + current() + " " + StackWalker.getInstance().walk(frames ->
                frames.skip(2).limit(3)
                        .map(f -> f.getMethodName() + ":" + f.getLineNumber())
                        .collect(java.util.stream.Collectors.joining(" < ")));
        count(key);
    }

    static void trace(BlockState previous, BlockState next, String outcome) {
        if (!TRACE) {
            return;
        }
        String key = outcome + " " + current() + " " + previous.getBlock() + " -> " + next.getBlock();
        count(key);
    }

    static void traceReason(String reason) {
        if (TRACE) {
            count("reason " + current() + " " + reason);
        }
    }

    /**
     * Every 25,000th counted event logs the 25 highest counts, sorted in descending order.
     */
    private static void count(String key) {
        COUNTS.merge(key, 1L, Long::sum);
        if (TOTAL.incrementAndGet() % 25_000L == 0) {
            StringBuilder table = new StringBuilder();
            COUNTS.entrySet().stream()
                    .sorted((a, b) -> Long.compare(b.getValue(), a.getValue()))
                    .limit(25)
                    .forEach(e -> table.append("\n  ").append(e.getValue()).append(' ').append(e.getKey()));
            LOGGER.info("provenance table after {} events:{}", TOTAL.get(), table);
        }
    }
}
