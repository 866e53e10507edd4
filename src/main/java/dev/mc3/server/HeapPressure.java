package dev.mc3.server;

import java.lang.management.ManagementFactory;
import java.lang.management.MemoryPoolMXBean;
import java.lang.management.MemoryType;
import java.lang.management.MemoryUsage;
import java.util.List;

import org.jetbrains.annotations.Nullable;

/** Occupancy of the old (tenured) heap generation, as a fraction 0..1. */
public final class HeapPressure {
    /** The tenured pool when the collector exposes one; otherwise the whole heap is measured. */
    @Nullable
    private static final MemoryPoolMXBean OLD_GEN = findOldGen();

    private HeapPressure() {
    }

    /** Used old-generation bytes divided by their maximum (or committed size when unbounded). */
    public static double oldGenFraction() {
        final long used;
        final long max;
        if (OLD_GEN != null) {
            final MemoryUsage usage = OLD_GEN.getUsage();
            if (usage == null) {
                return 0.0;
            }
            used = usage.getUsed();
            max = usage.getMax() > 0L ? usage.getMax() : usage.getCommitted();
        } else {
            final Runtime runtime = Runtime.getRuntime();
            used = runtime.totalMemory() - runtime.freeMemory();
            max = runtime.maxMemory();
        }
        if (max <= 0L) {
            return 0.0;
        }
        return Math.clamp((double) used / (double) max, 0.0, 1.0);
    }

    @Nullable
    private static MemoryPoolMXBean findOldGen() {
        final List<MemoryPoolMXBean> pools = ManagementFactory.getMemoryPoolMXBeans();
        for (final MemoryPoolMXBean pool : pools) {
            if (pool.getType() != MemoryType.HEAP || !pool.isUsageThresholdSupported()) {
                continue;
            }
            final String name = pool.getName();
            if (name.contains("Old") || name.contains("Tenured")) {
                return pool;
            }
        }
        return null;
    }
}
