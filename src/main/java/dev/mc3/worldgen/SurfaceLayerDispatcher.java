/*
 * Runs surface layer tasks on a fixed pool of daemon, minimum-priority threads, and limits how
 * many are queued or running with a fair semaphore. supplyBounded blocks the submitting thread
 * until a permit is free, so callers feel the back-pressure directly. The pool has one thread per
 * permit, so an admitted task does not wait for a thread.
 */
package dev.mc3.worldgen;

import dev.mc3.WorldgenWorkerAffinity;

import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Semaphore;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.Supplier;

/**
 * Process-wide pool for surface-only layer work. Each submitted task holds one
 * admission permit until it finishes, so at most {@code permits} tasks are in flight.
 */
final class SurfaceLayerDispatcher {
    /**
     * Half the processors, kept between 2 and 8: 12 processors give 6, 2 give 2, and 32 give 8.
     */
    static final int DEFAULT_PERMITS = Math.max(2, Math.min(8, Runtime.getRuntime().availableProcessors() / 2));
    static final SurfaceLayerDispatcher SHARED = new SurfaceLayerDispatcher(DEFAULT_PERMITS);

    private final Semaphore admission;
    private final ExecutorService workers;
    private final int permitCount;

    SurfaceLayerDispatcher(final int permits) {
        if (permits < 1) throw new IllegalArgumentException("permits must be positive");
        this.permitCount = permits;
        this.admission = new Semaphore(permits, true);
        AtomicInteger sequence = new AtomicInteger();
        ThreadFactory factory = runnable -> {
            Thread thread = new Thread(WorldgenWorkerAffinity.pinned(runnable),
                "mc3-layer-surface-" + sequence.incrementAndGet());
            thread.setDaemon(true);
            thread.setPriority(Thread.MIN_PRIORITY);
            return thread;
        };
        this.workers = Executors.newFixedThreadPool(permits, factory);
    }

    int availablePermits() {
        return this.admission.availablePermits();
    }

    int permitBudget() {
        return this.permitCount;
    }

    <T> CompletableFuture<T> supplyBounded(final Supplier<T> task) {
        this.admission.acquireUninterruptibly();
        try {
            // The permit is released when the task ends, or below if submission fails.
            return CompletableFuture.supplyAsync(() -> {
                // Releasing in finally frees the permit even when the task throws; the exception
                // then completes the returned future exceptionally.
                try {
                    return task.get();
                } finally {
                    this.admission.release();
                }
            }, this.workers);
        } catch (Throwable submissionFailure) {
            // If submission fails, the task never runs, so its permit would otherwise stay taken.
            this.admission.release();
            throw submissionFailure;
        }
    }
}
