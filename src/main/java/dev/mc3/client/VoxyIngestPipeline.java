package dev.mc3.client;

import dev.mc3.Mc3;

import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

/** Runs Voxy far LOD ingest tasks on one bounded, low-priority daemon worker.
 *  When the queue is full the submitting thread runs the task itself instead
 *  of growing the backlog. */
final class VoxyIngestPipeline {
	private static final int QUEUE_CAPACITY = 8192;
	private static final ThreadPoolExecutor EXECUTOR = new ThreadPoolExecutor(
			1, 1, 30L, TimeUnit.SECONDS,
			new LinkedBlockingQueue<>(QUEUE_CAPACITY),
			runnable -> {
				Thread thread = new Thread(runnable, "mc3-voxy-ingest");
				thread.setDaemon(true);
				thread.setPriority(Thread.NORM_PRIORITY - 1);
				return thread;
			},
			new ThreadPoolExecutor.CallerRunsPolicy());

	private VoxyIngestPipeline() {}

	static void submit(Runnable task) {
		EXECUTOR.execute(() -> {
			try {
				task.run();
			} catch (RuntimeException failure) {
				Mc3.LOGGER.debug("Voxy far LOD ingest failed", failure);
			}
		});
	}
}
