package dev.mc3.server;

import dev.mc3.Mc3Config;
import dev.mc3.api.Cubic;

import it.unimi.dsi.fastutil.longs.LongOpenHashSet;
import it.unimi.dsi.fastutil.longs.LongSet;

import java.util.Map;
import java.util.TreeMap;
import java.util.WeakHashMap;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;
import java.util.concurrent.atomic.LongAdder;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.chunk.ChunkAccess;

/**
 * Column saves a cubic level can skip: a column generated in this run and barely inhabited holds
 * nothing its cubes and the generator cannot give again. Columns read from the region file are
 * never skipped, so their stored entry stays current.
 */
public final class GenerationOnlyColumns {
    /** Packed column positions read from region storage, per level. */
    private static final Map<ServerLevel, LongSet> REGION_LOADED = new WeakHashMap<>();
    private static final AtomicLong SKIPPED = new AtomicLong();
    private static final Map<String, LongAdder> REJECTIONS = new ConcurrentHashMap<>();

    private GenerationOnlyColumns() {
    }

    /** Records that {@code pos} was read from region storage. */
    public static void noteRegionLoaded(final ServerLevel level, final ChunkPos pos) {
        synchronized (REGION_LOADED) {
            REGION_LOADED.computeIfAbsent(level, ignored -> new LongOpenHashSet()).add(pos.pack());
        }
    }

    /**
     * Whether the save of {@code chunk} may be skipped; counts the skip, or the reason a column of a
     * cubic level was kept.
     */
    public static boolean shouldSkipSave(final ServerLevel level, final ChunkAccess chunk) {
        final Mc3Config config = Mc3Config.get();
        if (!config.skipGenerationOnlyColumnSaves || !Cubic.isCubic(level)) {
            return false;
        }
        final long packed = chunk.getPos().pack();
        final boolean regionLoaded;
        synchronized (REGION_LOADED) {
            final LongSet loaded = REGION_LOADED.get(level);
            regionLoaded = loaded != null && loaded.contains(packed);
        }
        if (regionLoaded) {
            reject("region_loaded");
            return false;
        }
        if (chunk.getInhabitedTime() > config.generationOnlySaveMaxInhabitedTicks) {
            reject("inhabited");
            return false;
        }
        SKIPPED.incrementAndGet();
        return true;
    }

    private static void reject(final String reason) {
        REJECTIONS.computeIfAbsent(reason, ignored -> new LongAdder()).increment();
    }

    /** Column saves skipped so far. */
    public static long skippedTotal() {
        return SKIPPED.get();
    }

    /** Kept column saves by reason, in name order. */
    public static Map<String, Long> rejectionCounts() {
        final Map<String, Long> counts = new TreeMap<>();
        REJECTIONS.forEach((reason, count) -> counts.put(reason, count.sum()));
        return counts;
    }
}
