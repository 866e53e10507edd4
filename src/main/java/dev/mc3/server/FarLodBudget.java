package dev.mc3.server;

/**
 * Start and send budgets for the {@linkplain FarLodFeed far LOD ring feed}.
 *
 * <p>Starts stop while the average tick time is over {@link #TICK_PAUSE_NANOS}, while the
 * pending-send backlog has reached {@link #MAX_PENDING_SEND_CUBES}, or while old-gen heap occupancy
 * is at or above 80%. While near work is busy, only {@link #NEAR_BUSY_IN_FLIGHT} column may be in
 * flight; otherwise the in-flight width is scaled by the warm-up {@linkplain #rampFraction ramp}.
 * Sends stop only on the tick-time pause. Pure and allocation-free for tick-thread use.
 */
final class FarLodBudget {

	/** Pending-send backlog at which new starts stop, so a send stall cannot grow memory without bound. */
	static final int MAX_PENDING_SEND_CUBES = 4096;

	/** Average tick time above which both starts and sends pause. */
	static final long TICK_PAUSE_NANOS = 40_000_000L;

	/** Concurrent in-flight columns per generation worker, so the pool never starves between ticks. */
	static final int IN_FLIGHT_PER_WORKER = 4;

	/** The in-flight width while near work is busy. */
	static final int NEAR_BUSY_IN_FLIGHT = 1;

	/** Upper bound on starts admitted per tick. */
	static final int MAX_STARTS_PER_TICK = 96;

	/** Per-tick cap on the send phase ({@code FarLodFeed.send}). */
	static final int MAX_SENDS_PER_TICK = 128;

	/** Fraction of the full in-flight width allowed at the start of the warm-up ramp. */
	static final double RAMP_FLOOR = 0.25;

	/** Ticks over which the warm-up ramp rises linearly from {@link #RAMP_FLOOR} to full width. */
	static final long RAMP_TICKS = 3600L;

	/** Setting the system property {@code mc3.farLodRamp} to {@code off} skips the warm-up ramp. */
	private static final boolean RAMP_DISABLED = "off".equalsIgnoreCase(System.getProperty("mc3.farLodRamp"));

	private FarLodBudget() {
	}

	/**
	 * Generation workers implied by a {@code farLodWorkers} setting. A positive value is an explicit
	 * override, clamped to 1..64. Zero or less means <em>auto</em>: twice the logical cores, floored
	 * at 8 and capped at 48.
	 */
	static int workers(int configured, int availableProcessors) {
		if (configured > 0) {
			return Math.clamp(configured, 1, 64);
		}
		return Math.clamp(availableProcessors * 2, 8, 48);
	}

	/** {@link #startAllowance(int, int, int, boolean, long, double, double)} with no heap pressure and a full ramp. */
	static int startAllowance(int workers, int inFlight, int pendingSendCubes, boolean nearBusy,
	                          long averageTickNanos) {
		return startAllowance(workers, inFlight, pendingSendCubes, nearBusy, averageTickNanos, 0.0);
	}

	/**
	 * Warm-up fraction of the full in-flight width for a ring of the given age: {@link #RAMP_FLOOR}
	 * at age zero, rising linearly to 1 at {@link #RAMP_TICKS}. Always 1 when the ramp is disabled.
	 */
	static double rampFraction(long ageTicks) {
		if (RAMP_DISABLED) {
			return 1.0;
		}
		if (ageTicks <= 0L) {
			return RAMP_FLOOR;
		}
		if (ageTicks >= RAMP_TICKS) {
			return 1.0;
		}
		return RAMP_FLOOR + (1.0 - RAMP_FLOOR) * ((double) ageTicks / RAMP_TICKS);
	}

	/** {@link #startAllowance(int, int, int, boolean, long, double, double)} with a full ramp. */
	static int startAllowance(int workers, int inFlight, int pendingSendCubes, boolean nearBusy,
	                          long averageTickNanos, double oldGenFraction) {
		return startAllowance(workers, inFlight, pendingSendCubes, nearBusy, averageTickNanos,
				oldGenFraction, 1.0);
	}

	/**
	 * How many new column tasks the ring may admit this tick. Zero when the average tick is over
	 * {@link #TICK_PAUSE_NANOS}, when the pending-send backlog has reached
	 * {@link #MAX_PENDING_SEND_CUBES}, or when old-gen occupancy is at or above 80%. Otherwise the
	 * free room below the in-flight width — {@link #NEAR_BUSY_IN_FLIGHT} while near work is busy,
	 * else {@code workers * IN_FLIGHT_PER_WORKER} scaled by {@code ramp} (at least 1) — capped at
	 * {@link #MAX_STARTS_PER_TICK}.
	 */
	static int startAllowance(int workers, int inFlight, int pendingSendCubes, boolean nearBusy,
	                          long averageTickNanos, double oldGenFraction, double ramp) {
		if (averageTickNanos > TICK_PAUSE_NANOS || pendingSendCubes >= MAX_PENDING_SEND_CUBES
				|| oldGenFraction >= 0.8) {
			return 0;
		}
		int fullWidth = workers * IN_FLIGHT_PER_WORKER;
		int width = nearBusy ? NEAR_BUSY_IN_FLIGHT
				: Math.max(1, (int) Math.ceil(fullWidth * Math.clamp(ramp, 0.0, 1.0)));
		return Math.min(MAX_STARTS_PER_TICK, Math.max(0, width - inFlight));
	}

	/**
	 * How many cubes the send phase may ship this tick: zero while the average tick is over
	 * {@link #TICK_PAUSE_NANOS}, otherwise the configured rate clamped to 1..{@link #MAX_SENDS_PER_TICK},
	 * quadrupled (still capped) when the backlog exceeds four times that rate, and never more than
	 * {@code remainingBudget}.
	 */
	static int sendAllowance(int configuredPerTick, int remainingBudget, long averageTickNanos,
	                         int pendingSendCubes) {
		if (averageTickNanos > TICK_PAUSE_NANOS) {
			return 0;
		}
		int base = Math.clamp(configuredPerTick, 1, MAX_SENDS_PER_TICK);
		if (pendingSendCubes > base * 4) {
			base = Math.min(MAX_SENDS_PER_TICK, base * 4);
		}
		return Math.max(0, Math.min(base, remainingBudget));
	}

	/** {@link #sendAllowance(int, int, long, int)} with no backlog. */
	static int sendAllowance(int configuredPerTick, int remainingBudget, long averageTickNanos) {
		return sendAllowance(configuredPerTick, remainingBudget, averageTickNanos, 0);
	}

}
