package dev.mc3.server;

import dev.mc3.Mc3;
import dev.mc3.Mc3Config;
import dev.mc3.api.Cubic;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.function.LongSupplier;

import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ChunkLevel;
import net.minecraft.server.level.FullChunkStatus;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.TicketType;
import net.minecraft.world.level.ChunkPos;

public final class CubeColumnResidency implements LevelCubeRepository.ColumnResidencyHook {
    static final int RESIDENCY_TICKET_LEVEL = ChunkLevel.byStatus(FullChunkStatus.ENTITY_TICKING);
    static final int RESIDENCY_TICKET_RADIUS =
            ChunkLevel.byStatus(FullChunkStatus.FULL) - RESIDENCY_TICKET_LEVEL;

    /** Caps how many ticketed columns may wait to become full at the same time. */
    static final int MAX_IN_FLIGHT_TICKETS = 16;

    private static final class Tickets {
        // Holder class: the ticket type is registered on first use.
        static final TicketType RESIDENCY = Registry.register(
                BuiltInRegistries.TICKET_TYPE,
                Identifier.fromNamespaceAndPath("mc3", "cube_column_residency"),
                new TicketType(0L, 2));
    }

    public static void init() {
        Objects.requireNonNull(Tickets.RESIDENCY);
    }

    /** Abstraction over the live chunk map so the state machine can be driven in tests. */
    interface TicketSink {
        void add(long packedColumn);
        void remove(long packedColumn);
    }

    interface ColumnFullnessProbe {
        boolean isFull(long packedColumn);
    }

    private final TicketSink sink;
    private final ColumnFullnessProbe fullnessProbe;
    private final Map<Long, Integer> holds = new HashMap<>();
    private final Set<Long> ticketed = new HashSet<>();
    private final Set<Long> pending = new LinkedHashSet<>();
    private final Set<Long> awaitingFull = new HashSet<>();
    private boolean active;

    /**
     * Teleport catchup state:
     *  - the deadline gates pending drain only; once it passes, draining fails open;
     *  - while it is set, drain is restricted to the radius-1 column neighborhood
     *    of the catchup target;
     *  - the clock is injectable so tests can drive expiry.
     * With no catchup in flight the deadline is 0 and the gate is inert.
     */
    private long catchupDeadlineNanos;
    static final long CATCHUP_MAX_NANOS =
            Long.getLong("mc3.tpDeferMillis", 2000L) * 1_000_000L;
    // Receipt-driven early lift of the catchup deadline; -Dmc3.tpDeferEarlyLift=false disables it.
    private static final boolean EARLY_LIFT =
            !"false".equalsIgnoreCase(System.getProperty("mc3.tpDeferEarlyLift"));

    static final int CATCHUP_RADIUS = 1;
    // Opt-in only (-Dmc3.tpDeferColumns=true): arms a drain deadline when teleport catchup begins.
    private static final boolean DEFER_DURING_CATCHUP_DEFAULT =
            Boolean.parseBoolean(System.getProperty("mc3.tpDeferColumns", "false"));
    private boolean deferDuringCatchup = DEFER_DURING_CATCHUP_DEFAULT;

    private CubeColumnResidency(TicketSink sink, ColumnFullnessProbe fullnessProbe, boolean active) {
        this.sink = Objects.requireNonNull(sink, "sink");
        this.fullnessProbe = Objects.requireNonNull(fullnessProbe, "fullnessProbe");
        this.active = active;
    }

    /** Real wiring for one server level: non-cubic levels get the inert no-op hook. */
    public static LevelCubeRepository.ColumnResidencyHook forLevel(ServerLevel level) {
        if (!Cubic.isCubic(level) || !Mc3Config.get().suppressHaloColumnGeneration) {
            return LevelCubeRepository.ColumnResidencyHook.NONE;
        }
        return new CubeColumnResidency(new TicketSink() {
                    @Override
                    public void add(long packedColumn) {
                        level.getChunkSource().addTicketWithRadius(
                                Tickets.RESIDENCY, ChunkPos.unpack(packedColumn), RESIDENCY_TICKET_RADIUS);
                    }

                    @Override
                    public void remove(long packedColumn) {
                        try {
                            level.getChunkSource().removeTicketWithRadius(
                                    Tickets.RESIDENCY, ChunkPos.unpack(packedColumn), RESIDENCY_TICKET_RADIUS);
                        } catch (Throwable failure) {
                            // Release failures are logged, not propagated.
                            Mc3.LOGGER.error("Failed to release the cube column residency ticket for {}",
                                    ChunkPos.unpack(packedColumn), failure);
                        }
                    }
                }, packedColumn -> {
                    ChunkPos column = ChunkPos.unpack(packedColumn);
                    return level.getChunkSource().getChunkNow(column.x(), column.z()) != null;
                }, false);
    }

    static CubeColumnResidency forTesting(TicketSink sink) {
        return new CubeColumnResidency(sink, column -> true, true);
    }

    static CubeColumnResidency forTesting(TicketSink sink, boolean active) {
        return new CubeColumnResidency(sink, column -> true, active);
    }

    static CubeColumnResidency forTesting(TicketSink sink, ColumnFullnessProbe fullnessProbe) {
        return new CubeColumnResidency(sink, fullnessProbe, true);
    }

    @Override
    public void setActive(boolean active) {
        if (active == this.active) {
            return;
        }
        this.active = active;
        if (active) {
            // Reactivation re-queues every held column that has no ticket yet.
            for (long packedColumn : holds.keySet()) {
                if (!ticketed.contains(packedColumn)) {
                    pending.add(packedColumn);
                }
            }
        } else {
            for (long packedColumn : ticketed) {
                sink.remove(packedColumn);
            }
            ticketed.clear();
            pending.clear();
            awaitingFull.clear();
        }
    }

    @Override
    public void drainPending() {
        if (!active) {
            return;
        }
        // Progress-based promotion: new tickets are issued only as earlier columns turn full.
        awaitingFull.removeIf(fullnessProbe::isFull);
        boolean catchingUp = catchingUp();
        while (awaitingFull.size() < MAX_IN_FLIGHT_TICKETS && !pending.isEmpty()) {
            Long next = pollEligible(catchingUp);
            if (next == null) {
                break;
            }
            sink.add(next);
            ticketed.add(next);
            if (!fullnessProbe.isFull(next)) {
                awaitingFull.add(next);
            }
        }
    }

    private boolean catchingUp() {
        if (catchupDeadlineNanos == 0L) {
            return false;
        }
        if (clock.getAsLong() - catchupDeadlineNanos >= 0L) {
            // Deadline passed: fail open.
            catchupDeadlineNanos = 0L;
            return false;
        }
        return true;
    }

    /**
     * FIFO poll that, during catchup, skips columns outside the 3x3 band (parked, not
     * lost). Order and semantics of the non-teleport steady state are untouched.
     */
    private Long pollEligible(boolean catchingUp) {
        Iterator<Long> iterator = pending.iterator();
        while (iterator.hasNext()) {
            Long candidate = iterator.next();
            if (catchingUp) {
                ChunkPos column = ChunkPos.unpack(candidate);
                if (Math.abs(column.x() - catchupColumnX) > CATCHUP_RADIUS
                        || Math.abs(column.z() - catchupColumnZ) > CATCHUP_RADIUS) {
                    continue;
                }
            }
            iterator.remove();
            return candidate;
        }
        return null;
    }

    // Shell hold: keeps the catchup deadline in place until the shell hold deadline;
    // -Dmc3.shellColumnHold=false disables it.
    private static final boolean SHELL_HOLD =
            !"false".equalsIgnoreCase(System.getProperty("mc3.shellColumnHold"));
    // Maximum time after catchup begins during which a shell hold may still be armed.
    static final long SHELL_HOLD_MAX_NANOS =
            Long.getLong("mc3.shellHoldMillis", 12_000L) * 1_000_000L;
    private boolean catchupArmed;
    private boolean shellHold;
    private long catchupBeginNanos;

    /**
     * Records the catchup target column and start time and, when deferral is
     * enabled, arms the drain deadline.
     */
    @Override
    public void beginTeleportCatchup(int columnX, int columnZ) {
        catchupColumnX = columnX;
        catchupColumnZ = columnZ;
        catchupBeginNanos = clock.getAsLong();
        catchupArmed = true;
        shellHold = false;
        if (deferDuringCatchup) {
            catchupDeadlineNanos = catchupBeginNanos + CATCHUP_MAX_NANOS;
        }
    }

    /**
     * Holds the catchup band until the shell hold deadline, unless that deadline
     * has already passed.
     */
    @Override
    public void holdCatchupForShell() {
        if (!SHELL_HOLD || !catchupArmed || shellHold) {
            return;
        }
        long shellDeadline = catchupBeginNanos + SHELL_HOLD_MAX_NANOS;
        if (clock.getAsLong() - shellDeadline >= 0L) {
            catchupArmed = false; // shell budget already spent: fail open now
            return;
        }
        shellHold = true;
        catchupDeadlineNanos = shellDeadline;
    }

    /** Ends catchup and clears any pending deadline. */
    @Override
    public void endTeleportCatchup() {
        catchupArmed = false;
        shellHold = false;
        catchupDeadlineNanos = 0L;
    }

    /**
     * Lifts the catchup deadline early once a cube in the target neighborhood has
     * been sent, unless a shell hold is active.
     */
    @Override
    public void noteCubeSent(int columnX, int columnZ) {
        if (!EARLY_LIFT || shellHold || catchupDeadlineNanos == 0L) {
            return;
        }
        if (Math.abs(columnX - catchupColumnX) <= CATCHUP_RADIUS
                && Math.abs(columnZ - catchupColumnZ) <= CATCHUP_RADIUS) {
            catchupDeadlineNanos = 0L; // immediate: the next drain is unrestricted
        }
    }

    void setClockForTesting(LongSupplier testClock) {
        clock = Objects.requireNonNull(testClock, "testClock");
        deferDuringCatchup = true;
    }
    private int catchupColumnX;
    private int catchupColumnZ;
    private LongSupplier clock = System::nanoTime;

    @Override
    public void acquire(long packedColumn) {
        int count = holds.getOrDefault(packedColumn, 0);
        if (count == 0 && active && !ticketed.contains(packedColumn)) {
            pending.add(packedColumn);
        }
        holds.put(packedColumn, count + 1);
    }

    @Override
    public void release(long packedColumn) {
        Integer count = holds.get(packedColumn);
        if (count == null || count <= 0) {
            throw new IllegalStateException("Column residency hold underflow at " + ChunkPos.unpack(packedColumn));
        }
        if (count == 1) {
            holds.remove(packedColumn);
            pending.remove(packedColumn);
            awaitingFull.remove(packedColumn);
            if (ticketed.remove(packedColumn)) {
                sink.remove(packedColumn);
            }
        } else {
            holds.put(packedColumn, count - 1);
        }
    }

    @Override
    public void releaseAll() {
        for (long packedColumn : new ArrayList<>(ticketed)) {
            sink.remove(packedColumn);
        }
        ticketed.clear();
        pending.clear();
        awaitingFull.clear();
        holds.clear();
    }

    int holdCount(long packedColumn) {
        return holds.getOrDefault(packedColumn, 0);
    }

    List<Long> heldColumns() {
        return List.copyOf(holds.keySet());
    }
}
