package dev.mc3;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.PriorityBlockingQueue;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

/** Shared priority-aware worldgen worker pools for MC3 pipeline stages. */
public final class WorldgenExecutors
{
    public static final int BACKGROUND_PRIORITY = Thread.MIN_PRIORITY;
    public static final int URGENT_PRIORITY = Thread.NORM_PRIORITY;

    static final String WORKERS_PROPERTY = "mc3.worldgen.backgroundWorkers";
    static final String PREFETCH_THREADS_PROPERTY = "mc3.terrainPrefetchThreads";

    private WorldgenExecutors()
    {
    }

    public static ExecutorService fixedExecutor(String workerPrefix, int priority, int poolSize)
    {
        return fixedExecutor(workerPrefix, priority, poolSize, false);
    }

    /**
     * Creates a fixed worker pool whose worker threads are optionally CPU-pinned via
     * {@link WorldgenWorkerAffinity}.
     */
    public static ExecutorService fixedExecutor(String workerPrefix,
                                                int priority,
                                                int poolSize,
                                                boolean pinWorkerAffinity)
    {
        AtomicInteger sequence = new AtomicInteger();
        ThreadFactory factory = runnable -> {
            Thread thread = new Thread(
                    pinWorkerAffinity ? WorldgenWorkerAffinity.pinned(runnable) : runnable,
                    workerPrefix + sequence.incrementAndGet());
            thread.setDaemon(true);
            thread.setPriority(priority);
            return thread;
        };

        return Executors.newFixedThreadPool(poolSize, factory);
    }

    /**
     * Creates a fixed-size worker pool backed by a PriorityBlockingQueue, so queued tasks
     * are dispatched in their natural ordering rather than FIFO.
     */
    public static ExecutorService priorityFixedExecutor(String workerPrefix, int priority, int poolSize)
    {
        AtomicInteger sequence = new AtomicInteger();
        ThreadFactory factory = runnable -> {
            Thread thread = new Thread(runnable, workerPrefix + sequence.incrementAndGet());
            thread.setDaemon(true);
            thread.setPriority(priority);
            return thread;
        };

        return new ThreadPoolExecutor(
                poolSize, poolSize,
                0L, TimeUnit.MILLISECONDS,
                new PriorityBlockingQueue<>(),
                factory);
    }

    public static int worldgenParallelism()
    {
        int processors = Runtime.getRuntime().availableProcessors();
        String override = System.getProperty("mc3.worldgenParallelism");

        if (override != null)
        {
            try
            {
                int parsed = Integer.parseInt(override.trim());
                return Math.clamp(parsed, 1, 256);
            }
            catch (NumberFormatException ignored)
            {
                // Fall through to the processor count.
            }
        }

        return processors;
    }

    public static int backgroundPoolSize(int availableProcessors)
    {
        // Config (worldgenBackgroundWorkers) is the menu-facing knob; the system property
        // still wins as a debug override, and <=0 keeps the derived default.
        int derivedSize = availableProcessors * 2 + 8;
        String override = System.getProperty(WORKERS_PROPERTY);

        if (override != null)
        {
            try
            {
                return Math.clamp(Integer.parseInt(override.trim()), 1, derivedSize);
            }
            catch (NumberFormatException ignored)
            {
                // Fall through to config/default.
            }
        }

        int configured = Mc3Config.get().worldgenBackgroundWorkers;
        if (configured > 0)
        {
            return Math.clamp(configured, 1, derivedSize);
        }

        return derivedSize;
    }

    public static int terrainPrefetchPoolSize(int availableProcessors)
    {
        // Bounded read-ahead depth; the system property overrides the derived default.
        String override = System.getProperty(PREFETCH_THREADS_PROPERTY);
        if (override != null)
        {
            try
            {
                return Math.clamp(Integer.parseInt(override.trim()), 0, 64);
            }
            catch (NumberFormatException ignored)
            {
                // Fall through to default sizing.
            }
        }

        int processors = Math.max(1, availableProcessors);
        return Math.clamp(processors / 2, 2, 8);
    }

    public static int urgentPoolSize()
    {
        // Fixed urgent lane capacity.
        return 4;
    }
}
