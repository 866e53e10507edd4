/*
 * Reduces a section to one 16-bit mask per column, with bit y set where the block at that height
 * is opaque, and memoises the masks by a packed section key. Keys are spread over a power-of-two
 * number of stripes. Each stripe is a lock plus an access-ordered linked map that is evicted from
 * its oldest end, so threads working on different stripes do not contend. Returned arrays are
 * shared and must not be written.
 */
package dev.mc3.lighting.cube;

import dev.mc3.lighting.DirectSkyExposure;
import dev.mc3.profile.Mc3Profiling;

import it.unimi.dsi.fastutil.longs.Long2ObjectLinkedOpenHashMap;

import java.util.Arrays;
import java.util.Objects;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.locks.ReentrantLock;

import net.minecraft.world.level.chunk.LevelChunkSection;

/**
 * Opaque-block presence of a section, one 16-bit row mask per {@code x | z << 4} column, cached in
 * lock-striped LRU maps.
 */
public final class SkyCoverProfiles {
    public static final int DEFAULT_MAX_ENTRIES = 65_536;
    private static final int MAX_STRIPES = 16;

    /**
     * Shared answer for sections with no opaque block; callers compare against it by reference.
     */
    static final short[] CLEAR = new short[256];
    /**
     * Shared answer for a section that holds a single opaque state.
     */
    static final short[] FULL = filled();

    private static short[] filled() {
        short[] full = new short[256];
        Arrays.fill(full, (short) 0xFFFF);
        return full;
    }

    private final int maxEntriesPerStripe;
    private final int stripeMask;
    private final Stripe[] stripes;
    private final AtomicInteger extractedCount = new AtomicInteger();

    public SkyCoverProfiles(int maxEntries) {
        if (maxEntries < 1) {
            throw new IllegalArgumentException("maxEntries must be positive");
        }
        // One stripe per 4096 entries, rounded down to a power of two and capped at 16 so
        // stripeMask works: 65,536 gives 16 stripes of 4096, 10,000 gives 2 of 5000, and 100 gives
        // 1 of 100.
        int stripeCount = Integer.highestOneBit(Math.max(1, maxEntries / 4096));
        stripeCount = Math.min(MAX_STRIPES, Math.max(1, stripeCount));
        this.maxEntriesPerStripe = Math.max(1, maxEntries / stripeCount);
        this.stripeMask = stripeCount - 1;
        this.stripes = new Stripe[stripeCount];
        for (int index = 0; index < stripeCount; index++) {
            stripes[index] = new Stripe();
        }
    }

    /** Returns one filled-bit short per column; never mutated. */
    public short[] columns(long packedKey, LevelChunkSection section) {
        Objects.requireNonNull(section, "section");
        Stripe stripe = stripe(packedKey);
        stripe.lock.lock();
        try {
            // A hit is moved to the end, so removeFirst below always drops the least recently used
            // key of this stripe.
            short[] cached = stripe.rows.getAndMoveToLast(packedKey);
            if (cached != null) {
                return cached;
            }
            // Extraction runs under the stripe lock, and equal keys always map to the same stripe,
            // so a key is computed once even when several threads miss at the same time.
            short[] extracted = extract(section);
            stripe.rows.putAndMoveToLast(packedKey, extracted);
            extractedCount.incrementAndGet();
            // The limit is per stripe, so the overall cap is stripeCount times
            // maxEntriesPerStripe, which can fall slightly under maxEntries after integer
            // division.
            while (stripe.rows.size() > maxEntriesPerStripe) {
                stripe.rows.removeFirst();
            }
            return extracted;
        } finally {
            stripe.lock.unlock();
        }
    }

    static short[] extract(LevelChunkSection section) {
        // Fast path for a section with no opaque state at all.
        if (!section.maybeHas(DirectSkyExposure::isOpaque)) {
            return CLEAR;
        }
        // Zero bits per entry means the palette holds one state for the whole section, so reading
        // a single block settles it.
        if (section.getStates().bitsPerEntry() == 0 && DirectSkyExposure.isOpaque(section.getStates().get(0, 0, 0))) {
            return FULL;
        }
        long started = Mc3Profiling.begin();
        short[] columns = new short[256];
        for (int z = 0; z < 16; z++) {
            for (int x = 0; x < 16; x++) {
                int bits = 0;
                for (int y = 0; y < 16; y++) {
                    if (DirectSkyExposure.isOpaque(section.getBlockState(x, y, z))) {
                        bits |= 1 << y;
                    }
                }
                // Bit 15 lands in the sign bit of the short.
                columns[x | (z << 4)] = (short) bits;
            }
        }
        Mc3Profiling.record(Mc3Profiling.Metric.WORLDGEN_SKY_PROFILES, started, 1L, null);
        return columns;
    }

    private Stripe stripe(long packedKey) {
        // This masking works because the stripe count is a power of two.
        return stripes[(int) (mix(packedKey) & stripeMask)];
    }

    private static long mix(long key) {
        // Multiplies, then folds the high half into the low half, so the low bits used to pick a
        // stripe depend on the whole key.
        long value = key * -7_046_029_254_386_353_131L;
        value ^= value >>> 32;
        return value;
    }

    int extractedCount() {
        return extractedCount.get();
    }

    /**
     * Locks one stripe at a time, so under concurrent use the total is not a single consistent
     * snapshot.
     */
    int size() {
        int total = 0;
        for (Stripe stripe : stripes) {
            stripe.lock.lock();
            try {
                total += stripe.rows.size();
            } finally {
                stripe.lock.unlock();
            }
        }
        return total;
    }

    private static final class Stripe {
        final ReentrantLock lock = new ReentrantLock();
        final Long2ObjectLinkedOpenHashMap<short[]> rows = new Long2ObjectLinkedOpenHashMap<>(256);
    }
}
