/*
 * Caches generated terrain sections as futures keyed by packed section position, so concurrent
 * requests for one key share a single computation. The keys are split across a power-of-two number
 * of lock-guarded stripes, and each stripe evicts its least recently touched entries once it
 * exceeds its share of the capacity. A request either starts one section or starts a whole batch
 * whose per-row futures are seeded into their own stripes. Failed futures are unmapped when
 * awaited, or when a prefetched batch settles, so a later request starts again. A separate
 * heightmap memo is cleared wholesale when it grows past its bound.
 */
package dev.mc3.server;

import dev.mc3.profile.TeleportCatchupTrace;

import it.unimi.dsi.fastutil.longs.Long2ObjectLinkedOpenHashMap;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.CancellationException;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionException;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executor;
import java.util.concurrent.locks.ReentrantLock;
import java.util.function.Supplier;

import net.minecraft.core.SectionPos;
import net.minecraft.world.level.chunk.LevelChunkSection;

/**
 * Shared, bounded cache of pristine generated terrain sections, striped by key and evicting
 * the oldest entries of a stripe once it is full.
 */
final class PristineTerrainCache {
    /**
     * With this default the constructor builds 16 stripes of 16,384 entries each.
     */
    static final int DEFAULT_MAX_ENTRIES = 262_144;
    private static final int MAX_STRIPES = 16;

    private final int maxEntries;
    private final Executor prefetchExecutor;
    /**
     * Whole capacity is this times the stripe count, which floor division can leave below
     * maxEntries.
     */
    private final int maxEntriesPerStripe;
    private final int stripeMask;
    private final Stripe[] stripes;
    /**
     * Counts keys inserted as new futures, by single requests or batch seeding; it is never
     * decremented on eviction or failure.
     */
    private final java.util.concurrent.atomic.AtomicInteger computedCount =
            new java.util.concurrent.atomic.AtomicInteger();
    /**
     * These counters are static, so they are shared by every cache, and they only move when a
     * prefetch executor was supplied.
     */
    private static final java.util.concurrent.atomic.LongAdder STAT_BATCHES =
            new java.util.concurrent.atomic.LongAdder();
    private static final java.util.concurrent.atomic.LongAdder STAT_HITS =
            new java.util.concurrent.atomic.LongAdder();
    private static final java.util.concurrent.atomic.LongAdder STAT_EVICTED =
            new java.util.concurrent.atomic.LongAdder();
    static String statsSummary() {
        return "batches=" + STAT_BATCHES.sum() + " hits=" + STAT_HITS.sum()
                + " evictedRows=" + STAT_EVICTED.sum();
    }

    /** Bounded terrain-heightmap memo: cleared wholesale once it grows past this many entries. */
    private static final int MAX_HEIGHTMAP_ENTRIES = 16384;

    /**
     * Once more than 16384 entries exist, the next computeIfAbsent clears the whole map before
     * computing, so earlier arrays may be computed again.
     */
    private final ConcurrentHashMap<Object, int[]> heightmaps = new ConcurrentHashMap<>() {
        @Override
        public int[] computeIfAbsent(final Object key,
                final java.util.function.Function<? super Object, ? extends int[]> mapper) {
            if (size() > MAX_HEIGHTMAP_ENTRIES) {
                clear();
            }
            return super.computeIfAbsent(key, mapper);
        }
    };

    /** The keyed memo for shared terrain heightmaps. */
    Map<Object, int[]> heightmapMemo() {
        return heightmaps;
    }

    PristineTerrainCache(final int maxEntries) {
        this(maxEntries, null);
    }

    /**
     * A null prefetchExecutor leaves the batch, hit and eviction statistics untouched;
     * prefetchExecutor() returns it unchanged.
     */
    PristineTerrainCache(final int maxEntries, final Executor prefetchExecutor) {
        this.prefetchExecutor = prefetchExecutor;

        if (maxEntries < 1) {
            throw new IllegalArgumentException("maxEntries must be positive");
        }
        this.maxEntries = maxEntries;
        // One stripe per 4096 entries: a power of two no greater than 16.
        int stripeCount = Integer.highestOneBit(Math.max(1, maxEntries / 4096));
        stripeCount = Math.min(MAX_STRIPES, Math.max(1, stripeCount));
        this.maxEntriesPerStripe = Math.max(1, maxEntries / stripeCount);
        this.stripeMask = stripeCount - 1;
        this.stripes = new Stripe[stripeCount];
        for (int i = 0; i < stripeCount; i++) {
            this.stripes[i] = new Stripe();
        }
    }

    LevelChunkSection section(
            final long packedKey,
            final Supplier<CompletableFuture<LevelChunkSection>> starter
    ) {
        Objects.requireNonNull(starter, "starter");

        final Stripe stripe = stripe(packedKey);
        CompletableFuture<LevelChunkSection> ownRequest = null;
        CompletableFuture<LevelChunkSection> future;
        stripe.lock.lock();
        try {
            // Moving a hit to the tail keeps the map in access order, so removeFirst in eviction
            // drops the least recently touched key.
            future = stripe.sections.getAndMoveToLast(packedKey);
            if (future == null) {
                this.computedCount.incrementAndGet();
                // The placeholder is mapped before the starter runs, so a concurrent caller for
                // the same key finds it and waits instead of starting a second computation.
                ownRequest = new CompletableFuture<>();
                future = ownRequest;
                stripe.sections.putAndMoveToLast(packedKey, future);

                evictWithinStripe(stripe);
            }
        } finally {
            stripe.lock.unlock();
        }

        // The starter runs after the lock is released, so slow or reentrant work never holds up
        // the stripe.
        if (ownRequest != null) {
            completeFrom(ownRequest, starter);
        }
        return await(stripe, packedKey, future, null, null);
    }

    /**
     * Joins the section for packedKey, starting batchStarter for every key in batchKeys when
     * packedKey is not yet cached; a failure unmaps all rows that still hold this batch's futures.
     */
    LevelChunkSection sectionBatch(
            final long packedKey,
            final long[] batchKeys,
            final Supplier<CompletableFuture<List<LevelChunkSection>>> batchStarter
    ) {
        final BatchTicket ticket = acquireBatch(packedKey, batchKeys, batchStarter);
        return await(ticket.stripe(), packedKey, ticket.future(), ticket.inserted(), batchKeys);
    }

    Executor prefetchExecutor() {
        return this.prefetchExecutor;
    }

    boolean containsSection(final long packedKey) {
        final Stripe stripe = stripe(packedKey);
        stripe.lock.lock();
        try {
            return stripe.sections.containsKey(packedKey);
        } finally {
            stripe.lock.unlock();
        }
    }

    boolean prefetchBatch(
            final long packedKey,
            final long[] batchKeys,
            final Supplier<CompletableFuture<List<LevelChunkSection>>> batchStarter
    ) {
        return prefetchBatch(packedKey, batchKeys, batchStarter, null);
    }

    /**
     * Starts a batch without waiting; it returns false, without calling onSettled, when packedKey
     * already has a future.
     */
    boolean prefetchBatch(
            final long packedKey,
            final long[] batchKeys,
            final Supplier<CompletableFuture<List<LevelChunkSection>>> batchStarter,
            final Runnable onSettled
    ) {
        final BatchTicket ticket = acquireBatch(packedKey, batchKeys, batchStarter);
        if (ticket.inserted() == null) {
            return false;
        }

        // onSettled runs before failed rows are unmapped; remove(key, value) leaves a row alone if
        // it kept an older future or was since replaced.
        ticket.future().whenComplete((sections, failure) -> {
            // Notify the caller whatever the outcome; on failure drop the rows this batch seeded.
            if (onSettled != null) {
                onSettled.run();
            }
            if (failure != null) {
                for (int i = 0; i < batchKeys.length; i++) {
                    final Stripe rowStripe = stripe(batchKeys[i]);
                    rowStripe.lock.lock();
                    try {
                        rowStripe.sections.remove(batchKeys[i], ticket.inserted().get(i));
                    } finally {
                        rowStripe.lock.unlock();
                    }
                }
            }
        });
        return true;
    }

    /**
     * inserted is null when packedKey was already cached, which tells callers that no batch was
     * started.
     */
    private record BatchTicket(
            Stripe stripe,
            CompletableFuture<LevelChunkSection> future,
            List<CompletableFuture<LevelChunkSection>> inserted) {
    }

    /**
     * The batch's list must hold one section per batch key in the same order; a missing index
     * fails only that row's future.
     */
    private BatchTicket acquireBatch(
            final long packedKey,
            final long[] batchKeys,
            final Supplier<CompletableFuture<List<LevelChunkSection>>> batchStarter
    ) {
        Objects.requireNonNull(batchKeys, "batchKeys");
        Objects.requireNonNull(batchStarter, "batchStarter");

        final Stripe stripe = stripe(packedKey);
        List<CompletableFuture<LevelChunkSection>> inserted = null;
        CompletableFuture<LevelChunkSection> future;
        CompletableFuture<List<LevelChunkSection>> batch = null;
        stripe.lock.lock();
        try {
            future = stripe.sections.getAndMoveToLast(packedKey);
            if (future != null && prefetchExecutor != null) {
                STAT_HITS.increment();
            }
            if (future == null) {
                if (prefetchExecutor != null) {
                    STAT_BATCHES.increment();
                    if (TeleportCatchupTrace.enabled()) {
                        TeleportCatchupTrace.noteWork(
                                "batch:" + TeleportCatchupTrace.origin(),
                                SectionPos.x(packedKey),
                                SectionPos.z(packedKey)
                        );
                    }
                }
                batch = new CompletableFuture<>();
                inserted = new ArrayList<>(batchKeys.length);
                for (int i = 0; i < batchKeys.length; i++) {
                    final int row = i;
                    // Each row gets its own derived future, so a row can be unmapped by identity
                    // without touching the others.
                    inserted.add(batch.thenApply(sections -> sections.get(row)));
                    if (batchKeys[i] == packedKey) {
                        future = inserted.get(i);
                    }
                }
                // Throws when packedKey is not among batchKeys; the finally block still releases
                // the lock.
                Objects.requireNonNull(future, "batchKeys must contain packedKey");
            }
        } finally {
            stripe.lock.unlock();
        }

        // Only one stripe lock is held at a time, so seeding never nests locks across stripes.
        if (inserted != null) {
            // Rows are seeded one at a time under their own stripe locks; a row that is already
            // present keeps its existing future.
            for (int i = 0; i < batchKeys.length; i++) {
                final Stripe rowStripe = stripe(batchKeys[i]);
                rowStripe.lock.lock();
                try {
                    if (rowStripe.sections.getAndMoveToLast(batchKeys[i]) == null) {
                        rowStripe.sections.putAndMoveToLast(batchKeys[i], inserted.get(i));
                        this.computedCount.incrementAndGet();
                        evictWithinStripe(rowStripe);
                    }
                } finally {
                    rowStripe.lock.unlock();
                }
            }
            // The batch is started only after every row is seeded, so callers arriving meanwhile
            // already find the rows.
            completeFrom(batch, batchStarter);
        }
        return new BatchTicket(stripe, future, inserted);
    }

    /**
     * Blocks until the section is ready; on failure it unmaps only entries still bound to the
     * failed futures, then rethrows.
     */
    private LevelChunkSection await(
            final Stripe stripe,
            final long packedKey,
            final CompletableFuture<LevelChunkSection> future,
            final List<CompletableFuture<LevelChunkSection>> inserted,
            final long[] batchKeys
    ) {
        try {
            return future.join();
        } catch (CompletionException | CancellationException failure) {
            if (inserted != null) {
                for (int i = 0; i < batchKeys.length; i++) {
                    final Stripe rowStripe = stripe(batchKeys[i]);
                    rowStripe.lock.lock();
                    try {
                        rowStripe.sections.remove(batchKeys[i], inserted.get(i));
                    } finally {
                        rowStripe.lock.unlock();
                    }
                }
            } else {
                stripe.lock.lock();
                try {
                    stripe.sections.remove(packedKey, future);
                } finally {
                    stripe.lock.unlock();
                }
            }
            throw failure;
        }
    }

    /**
     * Forwards the starter's outcome to target; if the starter throws or returns null, target
     * fails, so waiters never hang on it.
     */
    private <T> void completeFrom(
            final CompletableFuture<T> target,
            final Supplier<CompletableFuture<T>> starter
    ) {
        try {
            final CompletableFuture<T> started = Objects.requireNonNull(starter.get(), "starter returned null");
            started.whenComplete((value, failure) -> {
                if (failure != null) {
                    target.completeExceptionally(failure);
                } else {
                    target.complete(value);
                }
            });
        } catch (final Throwable failure) {
            target.completeExceptionally(failure);
        }
    }

    /**
     * Evicting an in-flight future only unmaps it; callers already holding it still receive its
     * result.
     */
    private void evictWithinStripe(final Stripe stripe) {
        while (stripe.sections.size() > this.maxEntriesPerStripe) {
            stripe.sections.removeFirst();
            if (prefetchExecutor != null) STAT_EVICTED.increment();
        }
    }

    private Stripe stripe(final long packedKey) {
        return this.stripes[(int) (mix(packedKey) & this.stripeMask)];
    }

    /**
     * Multiplying and folding the high half into the low half makes the masked low bits depend on
     * the whole key.
     */
    private static long mix(long key) {
        key *= 0x9E3779B97F4A7C15L;
        key ^= key >>> 32;
        return key;
    }

    int computedCount() {
        return this.computedCount.get();
    }

    int maxEntries() {
        return this.maxEntries;
    }

    /**
     * Stripes are locked one after another, so under concurrent use the total is not a single
     * consistent snapshot.
     */
    int size() {
        int total = 0;
        for (final Stripe stripe : this.stripes) {
            stripe.lock.lock();
            try {
                total += stripe.sections.size();
            } finally {
                stripe.lock.unlock();
            }
        }
        return total;
    }

    private static final class Stripe {
        final ReentrantLock lock = new ReentrantLock();
        final Long2ObjectLinkedOpenHashMap<CompletableFuture<LevelChunkSection>> sections =
                new Long2ObjectLinkedOpenHashMap<>(256);
    }
}
