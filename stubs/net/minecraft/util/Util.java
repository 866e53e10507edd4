// Stand-in for Minecraft's net.minecraft.util.Util (not the real class): only what dev.mc3 calls.
package net.minecraft.util;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;

import net.minecraft.TracingExecutor;

public final class Util {
    private static final AtomicInteger WORKER_COUNT = new AtomicInteger(1);
    private static final TracingExecutor BACKGROUND_EXECUTOR = new TracingExecutor(makeExecutor("Worker-Main-"));

    private Util() {
    }

    private static ExecutorService makeExecutor(String prefix) {
        int threads = Math.max(1, Math.min(Runtime.getRuntime().availableProcessors() - 1, 255));
        // A fixed pool here, whereas the game's background executor is a ForkJoinPool.
        return Executors.newFixedThreadPool(threads, task -> {
            Thread thread = new Thread(task, prefix + WORKER_COUNT.getAndIncrement());
            thread.setDaemon(true);
            return thread;
        });
    }

    public static TracingExecutor backgroundExecutor() {
        return BACKGROUND_EXECUTOR;
    }
}
