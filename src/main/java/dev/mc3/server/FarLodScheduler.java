package dev.mc3.server;

import it.unimi.dsi.fastutil.longs.LongArrayFIFOQueue;
import it.unimi.dsi.fastutil.longs.LongArrayList;
import it.unimi.dsi.fastutil.longs.LongOpenHashSet;

/**
 * Ring pacing for one {@link FarLodFeed}: which planned columns are still to start, which are in
 * flight and which are done. Tick-thread confined.
 *
 * <p>The plan is built off-thread for a centre ({@link #retarget}) and installed under the epoch it
 * was requested for ({@link #installPlan}); a teleport bumps the epoch so results of columns started
 * before it are rejected as stale by {@link #complete}. Done columns stay done across retargets, so a
 * re-plan after a move only starts columns not generated yet.</p>
 */
final class FarLodScheduler {

    /** Ticks for which a new burst of near work holds far starts back completely. */
    static final long DEFAULT_HOLDOFF_TICKS = 100L;

    /** Centre movement, in columns, after which the plan is rebuilt around the new centre. */
    static final int RETARGET_COLUMNS = 4;

    /** Centre jump, in columns, between two consecutive retarget calls that counts as a teleport. */
    static final int TELEPORT_COLUMNS = 32;

    /** Minimum ticks between two move retargets. */
    static final long RETARGET_INTERVAL_TICKS = 20L;

    /** Look turn (cosine between the planned and current direction) below which the plan is rebuilt. */
    static final double RETARGET_LOOK_COSINE = 0.5;

    enum Retarget {
        /** The current plan still fits. */
        NONE,
        /** The first plan, or the centre or look direction moved: build a new plan, keep in-flight work. */
        MOVE,
        /** The centre jumped: the epoch was bumped, in-flight work is stale and the plan is dropped. */
        TELEPORT
    }

    private final int radius;
    private int epoch;

    private final LongOpenHashSet done = new LongOpenHashSet();
    private final LongOpenHashSet inFlight = new LongOpenHashSet();
    private final LongArrayFIFOQueue queue = new LongArrayFIFOQueue();
    private LongOpenHashSet planColumns = new LongOpenHashSet();
    private boolean planReady;
    private int doneInPlan;
    private long completedColumns;

    private boolean targeted;
    private int plannedX;
    private int plannedZ;
    private double plannedLookX;
    private double plannedLookZ;
    private int lastX;
    private int lastZ;
    private long lastRetargetTick = Long.MIN_VALUE;
    private long nearBusySince = Long.MIN_VALUE;

    FarLodScheduler(int radius, int epoch) {
        this.radius = radius;
        this.epoch = epoch;
    }

    int radius() {
        return radius;
    }

    int epoch() {
        return epoch;
    }

    /** Forgets the plan, the queue, in-flight and done columns and the target. */
    void reset() {
        done.clear();
        inFlight.clear();
        queue.clear();
        planColumns = new LongOpenHashSet();
        planReady = false;
        doneInPlan = 0;
        targeted = false;
        lastRetargetTick = Long.MIN_VALUE;
        nearBusySince = Long.MIN_VALUE;
    }

    /** Decides whether the plan must follow the player to this centre and look direction. */
    Retarget retarget(int centerX, int centerZ, double lookX, double lookZ, long tick) {
        if (!targeted) {
            targeted = true;
            remember(centerX, centerZ, lookX, lookZ, tick);
            return Retarget.MOVE;
        }
        boolean jumped = Math.max(Math.abs((long) centerX - lastX), Math.abs((long) centerZ - lastZ)) > TELEPORT_COLUMNS;
        lastX = centerX;
        lastZ = centerZ;
        if (jumped) {
            epoch++;
            inFlight.clear();
            queue.clear();
            planColumns = new LongOpenHashSet();
            planReady = false;
            doneInPlan = 0;
            remember(centerX, centerZ, lookX, lookZ, tick);
            return Retarget.TELEPORT;
        }
        if (lastRetargetTick != Long.MIN_VALUE && tick - lastRetargetTick < RETARGET_INTERVAL_TICKS) {
            return Retarget.NONE;
        }
        boolean moved = Math.max(Math.abs((long) centerX - plannedX), Math.abs((long) centerZ - plannedZ)) >= RETARGET_COLUMNS;
        if (moved || turned(lookX, lookZ)) {
            remember(centerX, centerZ, lookX, lookZ, tick);
            return Retarget.MOVE;
        }
        return Retarget.NONE;
    }

    private boolean turned(double lookX, double lookZ) {
        double planned = Math.sqrt(plannedLookX * plannedLookX + plannedLookZ * plannedLookZ);
        double current = Math.sqrt(lookX * lookX + lookZ * lookZ);
        if (planned < 1.0e-6 || current < 1.0e-6) {
            return false;
        }
        double cosine = (plannedLookX * lookX + plannedLookZ * lookZ) / (planned * current);
        return cosine < RETARGET_LOOK_COSINE;
    }

    private void remember(int centerX, int centerZ, double lookX, double lookZ, long tick) {
        plannedX = centerX;
        plannedZ = centerZ;
        lastX = centerX;
        lastZ = centerZ;
        plannedLookX = lookX;
        plannedLookZ = lookZ;
        lastRetargetTick = tick;
    }

    /** Installs an ordered plan built for {@code planEpoch}; a plan of an older epoch is ignored. */
    void installPlan(long[] columns, int planEpoch) {
        if (planEpoch != epoch) {
            return;
        }
        LongOpenHashSet columnsInPlan = new LongOpenHashSet(columns.length);
        queue.clear();
        int doneCount = 0;
        for (long column : columns) {
            if (!columnsInPlan.add(column)) {
                continue;
            }
            if (done.contains(column)) {
                doneCount++;
            } else if (!inFlight.contains(column)) {
                queue.enqueue(column);
            }
        }
        planColumns = columnsInPlan;
        doneInPlan = doneCount;
        planReady = true;
    }

    /**
     * Whether far starts hold back for near work: while near work is pending, for the first
     * {@code holdoffTicks} ticks since it became pending.
     */
    boolean holdsOffForNear(long tick, boolean nearWorkPending, long holdoffTicks) {
        if (!nearWorkPending) {
            nearBusySince = Long.MIN_VALUE;
            return false;
        }
        if (nearBusySince == Long.MIN_VALUE) {
            nearBusySince = tick;
        }
        return tick - nearBusySince < holdoffTicks;
    }

    int inFlightCount() {
        return inFlight.size();
    }

    /** Takes up to {@code max} planned columns in plan order and marks them in flight. */
    LongArrayList takeWork(int max) {
        LongArrayList work = new LongArrayList(Math.max(0, Math.min(max, queue.size())));
        while (work.size() < max && !queue.isEmpty()) {
            long column = queue.dequeueLong();
            if (done.contains(column) || !inFlight.add(column)) {
                continue;
            }
            work.add(column);
        }
        return work;
    }

    /**
     * Settles an in-flight column. Returns false for a stale result (another epoch, or a column not
     * in flight). A failed column goes back to the end of the queue; a finished one is done.
     */
    boolean complete(long column, int resultEpoch, boolean failed) {
        if (resultEpoch != epoch || !inFlight.remove(column)) {
            return false;
        }
        if (failed) {
            if (planColumns.contains(column)) {
                queue.enqueue(column);
            }
            return true;
        }
        if (done.add(column)) {
            completedColumns++;
            if (planColumns.contains(column)) {
                doneInPlan++;
            }
        }
        return true;
    }

    /** Every column of the installed plan is done. */
    boolean ringComplete() {
        return planReady && inFlight.isEmpty() && queue.isEmpty() && doneInPlan >= planColumns.size();
    }

    /** Columns finished since this scheduler was created (across retargets). */
    long completedColumns() {
        return completedColumns;
    }

    boolean planReady() {
        return planReady;
    }

    /** Done columns of the installed plan. */
    int doneCount() {
        return doneInPlan;
    }

    int planSize() {
        return planColumns.size();
    }
}
