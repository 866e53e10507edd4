package dev.mc3.server;

import dev.mc3.Mc3;
import dev.mc3.Mc3Config;
import dev.mc3.api.cube.CubePos;
import dev.mc3.net.Mc3Networking;
import dev.mc3.net.payload.VoxyIngestPayload;

import it.unimi.dsi.fastutil.longs.LongArrayList;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayDeque;
import java.util.Locale;
import java.util.OptionalInt;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.atomic.AtomicInteger;

import net.fabricmc.loader.api.FabricLoader;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.phys.Vec3;

import org.jetbrains.annotations.Nullable;

/**
 * Generates far terrain outward for a connected Voxy client and ships the generated cubes over the
 * Voxy-ingest channel. The column order comes from {@link FarLodPlanner}, the ring pacing from
 * {@link FarLodScheduler}, and the budgets from {@link FarLodBudget}.
 *
 * <p>Threading: {@link #tick} runs on the level's tick thread; plan construction runs off-thread;
 * generation runs on {@link FarLodGeneration}, whose completed columns land in {@link #results} and
 * are sent from here. {@link #reset} bumps the shared epoch so in-flight work from before the reset
 * is dropped as stale. The feed is enabled only when the repository has far generation
 * ({@link LevelCubeRepository#farLodGeneration()} non-null).
 */
final class FarLodFeed {

	private static final long STATUS_LOG_INTERVAL_TICKS = 1_200L;

	/** Completed column results retired per tick. */
	private static final int MAX_DRAIN_PER_TICK = 1024;

	/** voxyworldgenv2's own generation radius (its {@code config/voxyworldgenv2.json} {@code radius})
	 *  once read; empty means the file is absent or unreadable. */
	@Nullable
	private static OptionalInt worldGenV2Radius;

	/** Column results from the generation threads — the only cross-thread hand-off. */
	private final ConcurrentLinkedQueue<FarLodGeneration.ColumnResult> results = new ConcurrentLinkedQueue<>();
	/** Generated cubes awaiting send, in arrival order (thread-confined). */
	private final ArrayDeque<VoxyIngestPayload> pendingSend = new ArrayDeque<>();
	/** The epoch guarding results, bumped by {@link #reset} — same one the scheduler stamps from. */
	private final AtomicInteger epochRef = new AtomicInteger();

	@Nullable private FarLodScheduler scheduler;
	/** Off-thread plan build in progress; null when no plan is building (or the last one was adopted). */
	@Nullable private CompletableFuture<long[]> planFuture;
	private int planFutureEpoch;

	private long sentCubes;
	private long skippedResident;
	private long generatedCubes;
	private long droppedStale;
	private long droppedCancelledColumns;
	private long emptyColumns;
	private long failedColumns;
	private long rateTick = Long.MIN_VALUE;
	private long rateDone;
	private double columnsPerSecond;
	private long rateGenerated;
	private long rateSent;
	private double generatedPerSecond;
	private double sentPerSecond;
	private long lastStatusLogTick = Long.MIN_VALUE;
	private boolean ringCompleteLogged;
	// Sentinel: the warm-up ramp has not been anchored yet.
	private long rampStartTick = Long.MIN_VALUE / 2;
	private boolean unavailableLogged;
	private String status = "off";
	private String counters = "";

	/** Clears all state and bumps the epoch, so results of work started before the reset are dropped
	 *  as stale and a new scheduler starts from the new epoch. */
	void reset() {
		epochRef.incrementAndGet();
		if (scheduler != null) {
			scheduler.reset();
		}
		scheduler = null;
		planFuture = null; // the in-flight build finishes harmlessly and is never adopted
		results.clear();
		pendingSend.clear(); // thread-confined; reset runs on the tick thread
		byteTokens = CubeSender.VOXY_BYTE_CAPACITY;
		byteTokenTick = Long.MIN_VALUE;
		ringCompleteLogged = false;
		generatedCubes = 0L;
		droppedStale = 0L;
		droppedCancelledColumns = 0L;
		emptyColumns = 0L;
		failedColumns = 0L;
		skippedResident = 0L;
		sentCubes = 0L;
		rateTick = Long.MIN_VALUE;
		columnsPerSecond = 0.0;
		generatedPerSecond = 0.0;
		sentPerSecond = 0.0;
		counters = "";
		status = "off";
	}

	/** Operator-facing status line. */
	String status() {
		return status;
	}

	String counters() {
		return counters;
	}

	/**
	 * One tick. Order: queue a plan build on retarget -> adopt any finished plan build -> drain
	 * generation results (adding their cubes to the send queue) -> send (capped) -> start columns
	 * (capped) -> update the status lines. The plan build runs off-thread.
	 *
	 * @return cubes sent this tick
	 */
	int tick(ServerLevel level, ServerPlayer player, LevelCubeRepository repository,
			CubeTrackingView trackingView, int remainingBudget, boolean nearWorkPending,
			boolean memoryConnection) {
		Mc3Config config = Mc3Config.get();
		if (!config.farLodEnabled || config.voxyViewDistance <= 0) {
			idle("off");
			return 0;
		}
		if (!Mc3Networking.supportsVoxyIngest(player)) {
			idle("no voxy client");
			return 0;
		}
		FarLodGeneration generation = repository.farLodGeneration();
		if (generation == null) {
			if (!unavailableLogged) {
				// Logged once so the skipped feed is visible rather than a silent idle.
				unavailableLogged = true;
				Mc3.LOGGER.info("Far LOD generation is unavailable for {} (needs the per_cube generation mode)",
						level.dimension().identifier());
			}
			idle("unavailable");
			return 0;
		}

		int radius = FarLodPlanner.effectiveRadius(config.farLodRadius, worldGenV2Radius());
		FarLodScheduler active = scheduler;
		if (active == null || active.radius() != radius) {
			active = installScheduler(radius);
			Mc3.LOGGER.info("Far LOD ring: radius {} chunks, {} workers, surface depth {} cubes, decoration {}",
					radius, generation.workers(), config.farLodSurfaceDepthCubes,
					config.farLodDecorate ? "on" : "off");
		}
		long tick = level.getGameTime();
		if (rampStartTick == Long.MIN_VALUE / 2) {
			// Anchor the warm-up at the first active tick of this ring.
			rampStartTick = tick;
		}
		long averageTickNanos = level.getServer().getAverageTickTimeNanos();

		CubePos center = trackingView.center();
		Vec3 look = player.getLookAngle();
		planIfNeeded(active, center, look, tick);
		adoptPlan(active);
		drainResults(active);
		int sent = send(player, repository, trackingView,
				FarLodBudget.sendAllowance(config.farLodSendsPerTick, remainingBudget,
						averageTickNanos, pendingSend.size()),
				tick, memoryConnection);
		boolean holdOff = active.holdsOffForNear(tick, nearWorkPending,
				FarLodScheduler.DEFAULT_HOLDOFF_TICKS);
		int starts = holdOff ? 0 : FarLodBudget.startAllowance(
				generation.workers(), active.inFlightCount(), pendingSend.size(),
				nearWorkPending, averageTickNanos,
				HeapPressure.oldGenFraction(),
				FarLodBudget.rampFraction(tick - rampStartTick));
		startColumns(active, generation, trackingView, starts);
		updateStatus(active, generation, nearWorkPending, averageTickNanos, tick);
		return sent;
	}

	private void idle(String reason) {
		if (scheduler != null) {
			reset();
		}
		status = reason;
	}

	/**
	 * Resets the feed and installs a fresh scheduler for {@code radius} under the new epoch; the
	 * warm-up ramp is re-anchored on the next tick.
	 */
	FarLodScheduler installScheduler(int radius) {
		reset();
		FarLodScheduler created = new FarLodScheduler(radius, epochRef.get());
		this.scheduler = created;
		rampStartTick = Long.MIN_VALUE / 2;
		return created;
	}

	/** Queues an off-thread plan build when the scheduler asks to retarget. */
	private void planIfNeeded(FarLodScheduler active, CubePos center, Vec3 look, long tick) {
		FarLodScheduler.Retarget retarget = active.retarget(center.x(), center.z(), look.x, look.z, tick);
		if (retarget == FarLodScheduler.Retarget.NONE) {
			return;
		}
		if (retarget == FarLodScheduler.Retarget.TELEPORT) {
			// Results and queued cubes belong to the old center: adopt the new epoch, restart the
			// warm-up and drop the residue.
			epochRef.set(active.epoch());
			rampStartTick = tick;
			results.clear();
			droppedStale += pendingSend.size();
			pendingSend.clear();
			ringCompleteLogged = false;
		}
		int epoch = active.epoch();
		int cx = center.x();
		int cz = center.z();
		int radius = active.radius();
		double dirX = look.x;
		double dirZ = look.z;
		// Stamp the epoch the build was requested under, so a build superseded by a newer retarget
		// can be rejected at adoption.
		planFutureEpoch = epoch;
		planFuture = CompletableFuture.supplyAsync(
				() -> FarLodPlanner.orderedColumns(cx, cz, radius, dirX, dirZ, FarLodPlanner.DEFAULT_FORWARD_BIAS));
	}

	private void adoptPlan(FarLodScheduler active) {
		CompletableFuture<long[]> future = planFuture;
		if (future == null || !future.isDone()) {
			return;
		}
		planFuture = null;
		if (future.isCompletedExceptionally()) {
			Mc3.LOGGER.warn("Far LOD plan build failed; the ring will retry on the next move");
			return;
		}
		active.installPlan(future.join(), planFutureEpoch);
	}

	/**
	 * Retires up to {@link #MAX_DRAIN_PER_TICK} finished column results: stale ones are counted and
	 * dropped, failed, cancelled and empty ones are counted, and the cubes of the rest are queued
	 * for sending.
	 */
	void drainResults(FarLodScheduler active) {
		int drained = 0;
		FarLodGeneration.ColumnResult result;
		while (drained < MAX_DRAIN_PER_TICK && (result = results.poll()) != null) {
			drained++;
			boolean accepted = active.complete(result.column(), result.epoch(), result.failed());
			if (!accepted) {
				droppedStale += result.cubes().size();
				continue;
			}
			if (result.failed()) {
				failedColumns++;
				continue;
			}
			if (result.cancelled()) {
				droppedCancelledColumns++;
				continue;
			}
			if (result.cubes().isEmpty()) {
				emptyColumns++;
				continue;
			}
			generatedCubes += result.cubes().size();
			pendingSend.addAll(result.cubes());
		}
	}

	/** Cubes generated and waiting on the throttled send queue. */
	int pendingSendCount() {
		return pendingSend.size();
	}

	long generatedCubeCount() {
		return generatedCubes;
	}

	/** Submits up to {@code starts} columns taken from the scheduler, each under the current epoch. */
	void startColumns(FarLodScheduler active, FarLodGeneration generation, CubeTrackingView trackingView,
			int starts) {
		if (starts <= 0) {
			return;
		}
		LongArrayList work = active.takeWork(starts);
		CubePos center = trackingView.center();
		for (int i = 0, n = work.size(); i < n; i++) {
			long column = work.getLong(i);
			int epoch = active.epoch();
			boolean accepted = generation.submit(new FarLodGeneration.ColumnRequest(column, epoch,
					center.x(), center.y(), center.z(), trackingView.horizontalRadius(),
					trackingView.verticalRadius(), () -> epochRef.get() != epoch), results);
			if (!accepted) {
				// Settle a rejected column as failed so the scheduler's in-flight accounting balances.
				active.complete(column, epoch, true);
			}
		}
	}

	/**
	 * Drains {@link #pendingSend} in order under the per-tick count allowance and, unless
	 * {@code memoryConnection}, the byte token bucket. Cubes already inside the near view or loaded
	 * in the repository are dropped without spending budget. A head larger than the current tokens
	 * stops the send until the bucket refills.
	 */
	private int send(ServerPlayer player, LevelCubeRepository repository, CubeTrackingView trackingView,
			int allowance, long tick, boolean memoryConnection) {
		if (allowance <= 0 || pendingSend.isEmpty()) {
			return 0;
		}
		// A memory connection leaves the byte budget untouched (neither spends nor refills).
		if (!memoryConnection) {
			byteTokens = refill(tick);
			byteTokenTick = tick;
		}
		int sentCount = 0;
		// Bound the walk: resident cubes dropped here do not spend count- or byte-budget, so
		// without a limit a covered stretch could walk the whole queue inside this tick.
		int scanned = 0;
		int scanLimit = allowance * 4;
		CubePos center = trackingView.center();
		while (sentCount < allowance && scanned < scanLimit && !pendingSend.isEmpty()) {
			VoxyIngestPayload payload = pendingSend.peekFirst();
			CubePos position = payload.cubePos();
			scanned++;
			// Near generation may have covered this cube while it sat queued.
			boolean nearCovered = FarLodPlanner.insideNearView(position.x(), position.y(), position.z(),
					center.x(), center.y(), center.z(),
						trackingView.horizontalRadius(), trackingView.verticalRadius())
				|| repository.getIfLoaded(position).isPresent();
			if (nearCovered) {
				pendingSend.pollFirst();
				skippedResident++;
				continue;
			}
			long bytes = CubeSender.voxyPayloadBytes(payload.sectionData(),
					payload.skyLight(), payload.blockLight());
			if (!memoryConnection && bytes > byteTokens) {
				break;
			}
			pendingSend.pollFirst();
			Mc3Networking.sendVoxyIngest(player, payload);
			if (!memoryConnection) {
				byteTokens -= bytes;
			}
			sentCount++;
			sentCubes++;
		}
		return sentCount;
	}

	/**
	 * Token balance after refilling for the ticks since the last refill (32 KiB per tick, at most
	 * 64 ticks' worth), capped at the bucket size; a full bucket on the first refill or if the tick
	 * went backwards.
	 */
	private long refill(long tick) {
		if (byteTokenTick != Long.MIN_VALUE && tick >= byteTokenTick) {
			long rate = 32_768L;
			long refill = Math.min(tick - byteTokenTick, 64L) * rate;
			return Math.min(CubeSender.VOXY_BYTE_CAPACITY, Math.max(0L, byteTokens) + refill);
		}
		return CubeSender.VOXY_BYTE_CAPACITY;
	}

	private long byteTokens = CubeSender.VOXY_BYTE_CAPACITY;
	private long byteTokenTick = Long.MIN_VALUE;

	private void updateStatus(FarLodScheduler active, FarLodGeneration generation,
			boolean nearWorkPending, long averageTickNanos, long tick) {
		String state;
		if (active.ringComplete() && pendingSend.isEmpty()) {
			state = "complete";
			if (!ringCompleteLogged) {
				ringCompleteLogged = true;
				Mc3.LOGGER.info("Far LOD ring complete: {} columns, {} cubes sent",
						active.completedColumns(), sentCubes);
			}
		} else if (averageTickNanos > FarLodBudget.TICK_PAUSE_NANOS) {
			state = "paused (tick " + averageTickNanos / 1_000_000 + " ms)";
		} else if (nearWorkPending) {
			state = "yielding to near";
		} else if (!active.planReady()) {
			state = "planning";
		} else {
			state = "generating";
		}
		// Columns, generated and sent per second, refreshed at most every 40 ticks.
		if (rateTick == Long.MIN_VALUE) {
			rateTick = tick;
			// First tick after construction — seed the baselines so the rates read ~0, not nonsense.
			rateDone = active.completedColumns();
			rateGenerated = generatedCubes;
			rateSent = sentCubes;
		} else if (tick - rateTick >= 40L) {
			double seconds = (tick - rateTick) / 20.0;
			columnsPerSecond = (active.completedColumns() - rateDone) / seconds;
			generatedPerSecond = (generatedCubes - rateGenerated) / seconds;
			sentPerSecond = (sentCubes - rateSent) / seconds;
			rateTick = tick;
			rateDone = active.completedColumns();
			rateGenerated = generatedCubes;
			rateSent = sentCubes;
		}
		status = String.format(Locale.ROOT,
				"far LOD r%d: %d/%d cols (%.0f/s, %.1f ms each), %d in flight, %s",
				active.radius(), active.doneCount(), active.planSize(),
				columnsPerSecond, generation.meanColumnMillis(), active.inFlightCount(), state);
		counters = String.format(Locale.ROOT,
				"far LOD cubes: generated %d (%.0f/s), queued %d, sent %d (%.0f/s) | dropped: near/resident %d, stale-epoch %d, cancelled cols %d | empty cols %d, failed cols %d",
				generatedCubes, generatedPerSecond, pendingSend.size(), sentCubes, sentPerSecond,
				skippedResident, droppedStale, droppedCancelledColumns, emptyColumns, failedColumns);
		if (lastStatusLogTick == Long.MIN_VALUE) {
			lastStatusLogTick = tick;
		} else if (tick - lastStatusLogTick >= STATUS_LOG_INTERVAL_TICKS && !active.ringComplete()) {
			lastStatusLogTick = tick;
			Mc3.LOGGER.info("Far LOD progress: {}", status);
		}
	}

	/**
	 * voxyworldgenv2's configured radius, read once from its config file and cached. Empty when the
	 * file is absent or cannot be read.
	 */
	private static synchronized OptionalInt worldGenV2Radius() {
		if (worldGenV2Radius == null) {
			OptionalInt radius = OptionalInt.empty();
			try {
				Path file = FabricLoader.getInstance().getConfigDir().resolve("voxyworldgenv2.json");
				if (Files.isRegularFile(file)) {
					radius = FarLodPlanner.parseWorldGenV2Radius(Files.readString(file));
				}
			} catch (Exception failure) {
				Mc3.LOGGER.debug("Could not read voxyworldgenv2.json for the far LOD radius", failure);
			}
			worldGenV2Radius = radius;
		}
		return worldGenV2Radius;
	}
}
