/*
 * Memoises an int per packed column for each RandomState, with the value computed by a function
 * the caller supplies on a miss. Memos are found through a weak map, so one is dropped once its
 * RandomState is no longer reachable elsewhere. Each memo spreads its columns over 32 separately
 * locked shards.
 */
package dev.mc3.worldgen;

import it.unimi.dsi.fastutil.longs.Long2IntOpenHashMap;

import java.util.Collections;
import java.util.Map;
import java.util.WeakHashMap;
import java.util.function.LongToIntFunction;

import net.minecraft.world.level.levelgen.RandomState;

/**
 * Bounded memo for world-pure 2-D preliminary-surface samples.
 */
public final class PreliminarySurfaceMemo {
    static final int SHARDS = 32;
    static final int SHARD_CAPACITY = 16_384;
    private static final Map<RandomState, PreliminarySurfaceMemo> BY_STATE =
        Collections.synchronizedMap(new WeakHashMap<>());
    private final Long2IntOpenHashMap[] shards = new Long2IntOpenHashMap[SHARDS];

    PreliminarySurfaceMemo() {
        for (int i = 0; i < SHARDS; i++) this.shards[i] = new Long2IntOpenHashMap();
    }

    public static PreliminarySurfaceMemo forState(final RandomState randomState) {
        return BY_STATE.computeIfAbsent(randomState, ignored -> new PreliminarySurfaceMemo());
    }

    public int get(final long column, final LongToIntFunction compute) {
        long mixed = column * 0x9E3779B97F4A7C15L;
        // The top five bits of the mixed key pick one of the 32 shards.
        Long2IntOpenHashMap shard = this.shards[(int) (mixed >>> 59)];
        synchronized (shard) {
            int cached = shard.getOrDefault(column, Integer.MIN_VALUE);
            if (cached != Integer.MIN_VALUE) return cached;
        }
        // The compute runs outside the lock, so two threads can compute the same column at once;
        // the later put overwrites the earlier one.
        int value = compute.applyAsInt(column);
        synchronized (shard) {
            // A full shard is emptied whole rather than losing one entry, which caps each memo at
            // 32 * 16,384 = 524,288 columns.
            if (shard.size() >= SHARD_CAPACITY) shard.clear();
            shard.put(column, value);
        }
        return value;
    }

    int size() {
        int total = 0;
        for (Long2IntOpenHashMap shard : this.shards) {
            synchronized (shard) { total += shard.size(); }
        }
        return total;
    }
}
