package dev.mc3.client;

/**
 * Self-calibrating time budget for the client light drain. The column budget is a frame-time
 * target divided by a per-column cost fitted from what each frame actually spent.
 */
public final class LightFrameBudget {
    /** Frame time the drain targets normally. */
    static final long STEADY_TARGET_NANOS = 2_500_000L;

    /** Frame time the drain targets while the backlog exceeds {@link #BURST_BACKLOG_COLUMNS}. */
    static final long BURST_TARGET_NANOS = 10_000_000L;

    /** Above this many backlog columns the burst target applies. */
    static final int BURST_BACKLOG_COLUMNS = 24;

    /** Fewest columns released per frame. */
    static final int MIN_COLUMNS = 1;

    /** Most columns released per frame. */
    static final int MAX_COLUMNS = 8;

    /** Cold-start per-column cost estimate, before any sample exists. */
    static final long INITIAL_NANOS_PER_COLUMN = 2_000_000L;

    private static final double SMOOTHING = 0.25D;

    private static double nanosPerColumn = INITIAL_NANOS_PER_COLUMN;
    private static int releasedThisFrame;
    private static long frameStart;

    private LightFrameBudget() {
    }

    /** The column budget to spend this frame at {@code backlogColumns}, from the fitted cost. */
    static int maxColumns(int backlogColumns) {
        return columnsFor(nanosPerColumn, backlogColumns);
    }

    /** N = target / per-column cost, clamped to {@link #MIN_COLUMNS}..{@link #MAX_COLUMNS}. */
    static int columnsFor(double perColumnNanos, int backlogColumns) {
        long target = backlogColumns > BURST_BACKLOG_COLUMNS ? BURST_TARGET_NANOS : STEADY_TARGET_NANOS;
        int columns = (int) (target / Math.max(perColumnNanos, 1L));
        return Math.clamp(columns, MIN_COLUMNS, MAX_COLUMNS);
    }

    /** Records how many columns a drain released this frame; the frame keeps the largest. */
    static void noteReleased(int columns) {
        releasedThisFrame = Math.max(releasedThisFrame, columns);
    }

    /** Opens a frame's bookkeeping. */
    public static void frameStarted() {
        releasedThisFrame = 0;
        frameStart = System.nanoTime();
    }

    /**
     * Closes the bracket opened by {@link #frameStarted} and samples the frame's cost. A frame
     * with no {@link #frameStarted} call does not sample.
     */
    public static void frameFinished() {
        if (frameStart == 0L) {
            return;
        }
        long elapsed = System.nanoTime() - frameStart;
        frameStart = 0L;

        sample(elapsed, releasedThisFrame);
    }

    static void sample(long actualNanos, int columnsSpent) {
        if (columnsSpent <= 0) {
            return; // no columns, no sample
        }
        double observed = (double) actualNanos / columnsSpent;
        // Exponential moving average of the observed per-column cost.
        nanosPerColumn += (observed - nanosPerColumn) * SMOOTHING;
    }

    static double nanosPerColumnForTests() {
        return nanosPerColumn;
    }

    static void resetForTests() {
        nanosPerColumn = INITIAL_NANOS_PER_COLUMN;
        releasedThisFrame = 0;
        frameStart = 0L;
    }
}
