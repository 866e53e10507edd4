/*
 * Schedules, for each player, which 16-block cubes go to the client and when. Demand comes in
 * through markCubePending, markCubeRefreshPending, markCubeMissingOnClient and the heal scan, and
 * dropCube withdraws it. Each server tick, sendPendingCubes checks flow control and sends forget
 * packets. It then ranks pending cubes nearest-first, starts repository preparation for unready
 * cubes within a bounded slot count, and ships ready payloads between chunk-batch start and finish
 * packets. Every shipped batch goes into a token ledger that acknowledgeNextBatch advances one
 * batch at a time, and hasSent reports from that ledger. Whatever update budget the near batch
 * leaves is spent on a rate-limited far LOD scan and then on FarLodFeed.
 */
package dev.mc3.server;

import dev.mc3.Mc3;
import dev.mc3.Mc3Config;
import dev.mc3.WorldgenExecutors;
import dev.mc3.api.cube.CubePos;
import dev.mc3.api.cube.CubeReadiness;
import dev.mc3.net.Mc3Networking;
import dev.mc3.net.payload.CompactLightLayer;
import dev.mc3.net.payload.CubeWithLightV2Payload;
import dev.mc3.net.payload.VoxyIngestPayload;
import dev.mc3.profile.Mc3Profiling;
import dev.mc3.profile.PipelineTrace;
import dev.mc3.profile.TeleportCatchupTrace;

import it.unimi.dsi.fastutil.objects.ObjectOpenHashSet;
import it.unimi.dsi.fastutil.objects.ObjectSet;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.Deque;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.PriorityQueue;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.CancellationException;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;
import java.util.concurrent.atomic.AtomicLong;

import net.minecraft.core.SectionPos;
import net.minecraft.network.protocol.game.ClientboundChunkBatchFinishedPacket;
import net.minecraft.network.protocol.game.ClientboundChunkBatchStartPacket;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.TickTask;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.network.ServerGamePacketListenerImpl;
import net.minecraft.util.Mth;
import net.minecraft.world.level.LightLayer;
import net.minecraft.world.level.lighting.LevelLightEngine;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

import org.jetbrains.annotations.Nullable;

/**
 * Each instance carries one player's delivery state. The cube sets are plain hash sets changed
 * from the server tick. preparingCubes and staleInFlightPreparations are concurrent because
 * preparation completions update them from the thread that completes the future, and refills go
 * back to the server thread through the scheduler.
 */
public class CubeSender {
    /**
     * Computed once when the class loads and shared by every instance. With a parallelism of 4 it
     * is max(8, min(64, 4 * 8)) = 32; if the mc3.preparationLookahead property is set, it replaces
     * this value, clamped to 8..256. It bounds both in-flight preparations and the candidate
     * window.
     */
    static final int PREPARATION_LOOKAHEAD = preparationLookahead(WorldgenExecutors.worldgenParallelism());
    /**
     * Server ticks during which a join's shell cubes get shell-first ordering and urgent preparation.
     */
    static final long JOIN_SHELL_ELEVATION_TICKS = 600L;
    /** Ticks the sender stays quiet after the first elevated join batch has been sent. */
    static final long JOIN_BURST_QUIET_TICKS = 10L;
    /**
     * Hard cap on far payloads per tick, applied even when the tick's leftover update budget is
     * larger.
     */
    private static final int MAX_VOXY_SENDS_PER_TICK = 8;
    /** Scan positions examined per tick while looking for Voxy payloads; bounds work when few qualify. */
    private static final int MAX_VOXY_CHECKS_PER_TICK = 512;
    /**
     * Upper bound for the configured far distance. At 128, one scan pass covers 257^3 = 16,974,593
     * positions, which at 512 checks per tick takes about 33,154 ticks.
     */
    private static final int MAX_VOXY_VIEW_DISTANCE = 128;
    /**
     * Delay before a new far scan pass after a complete pass that sent nothing; a pass that sent
     * something restarts on the next tick.
     */
    private static final long VOXY_EMPTY_SCAN_COOLDOWN_TICKS = 20L;
    /** Bytes of Voxy payload delivery refilled per server tick. */
    static final long VOXY_BYTES_PER_TICK = 65_536L;
    /**
     * Token bucket size for far payload bytes, 16.25 times the per-tick refill, so an emptied
     * bucket takes ceil(1,064,960 / 65,536) = 17 ticks to fill again.
     */
    static final long VOXY_BYTE_CAPACITY = 1_064_960L;
    /**
     * Fixed amount added to every far payload's byte estimate, on top of its section data and
     * light layers.
     */
    private static final int VOXY_WIRE_OVERHEAD_BYTES = 32;
    /**
     * Cubes awaiting delivery, both first deliveries and refreshes; collect removes a cube only
     * once it is placed in an outgoing batch.
     */
    private final ObjectSet<CubePos> pendingCubes = new ObjectOpenHashSet<>();
    /** Pending cubes that replace a payload the client already holds. */
    private final ObjectSet<CubePos> refreshPendingCubes = new ObjectOpenHashSet<>();
    /**
     * Cubes whose payload was transmitted and not yet forgotten. Membership does not mean the
     * client acknowledged it; the delivery ledger tracks that separately.
     */
    private final ObjectSet<CubePos> sentCubes = new ObjectOpenHashSet<>();
    /** Cubes already pushed to the far LOD store at their current content. */
    private final ObjectSet<CubePos> voxySent = new ObjectOpenHashSet<>();
    /**
     * Far feed driven by tickFarLod with whatever budget the resident far scan leaves;
     * clearPending resets it.
     */
    private final FarLodFeed farLod = new FarLodFeed();
    /**
     * Parameters of the current far scan pass. Null and -1 never match a real view, so the first
     * scan always starts a fresh pass.
     */
    private @Nullable CubePos voxyScanCenter;
    private int voxyScanHorizontalRadius = -1;
    private int voxyScanVerticalRadius = -1;
    private int voxyScanFarRadius = -1;
    /**
     * Linear index into the far scan cube, ordered y, then x, then z. It is kept across ticks so
     * one pass spreads over many ticks.
     */
    private long voxyScanCursor;
    /**
     * Set when the current pass sends anything; it decides whether the next pass starts at once or
     * after the empty-scan cooldown.
     */
    private boolean voxyScanFoundPayload;
    /** First tick at which a new scan pass may run again; wake operations lower it immediately. */
    private long voxyScanNotBeforeTick = Long.MIN_VALUE;
    /** Payload byte credit available to the next Voxy send. */
    private long voxyByteTokens = VOXY_BYTE_CAPACITY;
    /**
     * Tick of the last token refill; Long.MIN_VALUE makes the next refill hand out full capacity.
     */
    private long voxyByteTokenTick = Long.MIN_VALUE;
    /** Whether the next elevated join batch starts a quiet pause; rearmed with the shell elevation. */
    private boolean joinBurstBoundaryArmed = true;
    /**
     * True between the first elevated batch and joinBurstResumeTick; while it is set,
     * shouldPauseForJoinBurstBoundary withholds batches.
     */
    private boolean joinBurstQuietPending;
    /**
     * First tick at which the post-burst pause ends.
     */
    private long joinBurstResumeTick = Long.MIN_VALUE;

    /** Full-view heal scan cursor (see {@link #healNextViewCells}); reset whenever the view resizes. */
    private @Nullable CubeTrackingView healScanView;
    /**
     * Linear index into the heal box, x-major, then y, then z; it wraps to 0 after the last cell.
     */
    private long healScanCursor;
    /**
     * Cubes whose forget packet has not gone out yet. They stay in sentCubes until
     * drainPendingForgets removes them, and markCubePending can still cancel the forget.
     */
    private final ObjectSet<CubePos> pendingForgets = new ObjectOpenHashSet<>();
    /**
     * Counts near-tier payloads only; clearPending does not reset it.
     */
    private long totalNearSent;
    /**
     * Token ledger deciding which sent cubes the client has acknowledged; each drop, forget or
     * client-side loss supersedes the cube's entry.
     */
    private final DeliveryAcknowledgements deliveryAcknowledgements =
            new DeliveryAcknowledgements();

    /**
     * Preparations in flight, keyed by repository and cube. The value is a fresh marker object per
     * start, so the completion's remove(key, marker) cannot clear a later preparation of the same
     * key. Only the preparation's own completion removes an entry; clearPending does not.
     */
    private final ConcurrentMap<PreparationKey, Object> preparingCubes = new ConcurrentHashMap<>();
    /** In-flight preparations for cubes that were dropped before their future completed. */
    private final Set<CubePos> staleInFlightPreparations = ConcurrentHashMap.newKeySet();
    /** Preparations waiting for a free slot, in selection order. */
    private final Deque<CubePos> deferredPreparations = new ArrayDeque<>();
    /**
     * Failure records that block further demand for a cube; refill also consults them, and
     * pruneTerminalFailuresIfChanged prunes them.
     */
    private final CubePreparationFailures preparationFailures = new CubePreparationFailures();
    /**
     * Failure epoch and terminal count seen at the last prune; a prune runs again only when either
     * of them changes.
     */
    private long prunedFailureEpoch = Long.MIN_VALUE;
    private int prunedTerminalCount;

    /** Remaining server ticks of join-time shell-first ordering + elevated work (counted in {@link #sendPendingCubes}). */
    private long joinShellElevationRemaining = JOIN_SHELL_ELEVATION_TICKS;
    /** Counts every repeated terminal failure; only the log output is thinned. */
    private final AtomicLong repeatedTerminalFailureCount = new AtomicLong();
    /**
     * Pending-set size above which selectCandidates may reuse its previous selection instead of
     * rescanning every pending cube.
     */
    static final int AMORTISED_SCAN_THRESHOLD = 2048;
    /**
     * A fresh selection is reused for at most this many following ticks before a rescan is forced.
     */
    static final int AMORTISED_SCAN_REUSE_TICKS = 2;

    /** Scheduling surface used to run preparation refills on the server thread. */
    interface PreparationRefillScheduler {
        /**
         * The running and stopped states are checked both before a refill is scheduled and again
         * when the scheduled task runs.
         */
        boolean isRunning();
        boolean isStopped();
        void schedule(Runnable task);
    }

    /**
     * Adapter over the live server; prepare creates a new one in each completion callback from the
     * player's current level.
     */
    private static final class ServerPreparationRefillScheduler implements PreparationRefillScheduler {
        private final MinecraftServer server;

        private ServerPreparationRefillScheduler(MinecraftServer server) {
            this.server = server;
        }

        /**
         * Both state queries delegate directly to the server.
         */
        @Override public boolean isRunning() { return this.server.isRunning(); }
        @Override public boolean isStopped() { return this.server.isStopped(); }

        @Override
        public void schedule(Runnable task) {
            // Queue the task for the current server tick.
            this.server.schedule(new TickTask(this.server.getTickCount(), task));
        }
    }

    /**
     * Registers first-delivery demand. A terminally failed cube is ignored. A cube with a pending
     * forget has the forget cancelled and is treated as never sent, so a full payload goes out
     * again. A cube the client already holds, with no refresh requested, needs nothing.
     */
    public void markCubePending(CubePos cube) {
        // Trace hooks run before the failure check, so blocked cubes still show up as demanded.
        PipelineTrace.onDemand(cube);
        TeleportCatchupTrace.onDemand(cube);
        if (this.preparationFailures.blocks(cube)) {
            return;
        }
        // New demand revives the cube, so preparationCountFor counts its in-flight preparation
        // again.
        this.staleInFlightPreparations.remove(cube);
        // Cancelling a pending forget also clears the cube's sent state and token, so the check
        // below no longer treats it as held.
        if (this.pendingForgets.remove(cube)) {
            this.sentCubes.remove(cube);
            this.refreshPendingCubes.remove(cube);
            this.deliveryAcknowledgements.supersede(cube);
        }
        // Held and not refreshing: the client already has the current payload, so queuing it would
        // only send it again.
        if (this.sentCubes.contains(cube) && !this.refreshPendingCubes.contains(cube)) {
            return;
        }
        this.pendingCubes.add(cube);
    }

    /**
     * Registers changed content. If the client holds the cube, its previously acknowledged payload
     * stays usable while the refresh is queued; otherwise its token is fully superseded. Either
     * way the cube becomes pending, and its far copy is marked unsent so the next scan pushes the
     * new content.
     */
    public void markCubeRefreshPending(CubePos cube) {
        if (this.preparationFailures.blocks(cube)) {
            return;
        }
        this.staleInFlightPreparations.remove(cube);
        // As in markCubePending, a pending forget is cancelled and the cube is treated as not
        // held, so the change goes out as a full first delivery.
        if (this.pendingForgets.remove(cube)) {
            this.sentCubes.remove(cube);
            this.refreshPendingCubes.remove(cube);
        }
        if (this.sentCubes.contains(cube)) {
            this.deliveryAcknowledgements.supersedeForRefresh(cube);
            this.refreshPendingCubes.add(cube);
        } else {
            this.deliveryAcknowledgements.supersede(cube);
        }
        this.pendingCubes.add(cube);
        // Content changed: the far LOD store must receive it again.
        this.voxySent.remove(cube);
        this.wakeVoxyScan();
    }

    public boolean markCubeMissingOnClient(CubePos cube) {
        Objects.requireNonNull(cube, "cube");
        // A forget still in flight or a known-bad cube is left to its existing forget/failure path.
        if (this.pendingForgets.contains(cube) || this.preparationFailures.blocks(cube)) {
            return false;
        }
        // Returns true only when a cube the ledger counted as sent is reset and queued again;
        // every other path returns false, including the one that only queues ordinary demand.
        if (!this.sentCubes.contains(cube)) {
            // Not delivered yet: ordinary pending demand covers it.
            markCubePending(cube);
            return false;
        }
        // The client lost a cube it was sent. Clear only the delivery ledger and queue it again.
        this.sentCubes.remove(cube);
        this.refreshPendingCubes.remove(cube);
        this.deliveryAcknowledgements.supersede(cube);
        // With the sent state cleared, markCubePending passes its held check and adds the cube to
        // pending.
        markCubePending(cube);
        return true;
    }

    /**
     * Full-view delivery self-heal: feeds up to {@code cellBudget} cells of the player's current tracking
     * view into the pending set, with each call continuing the scan where the previous one stopped
     * (a view resize restarts the cycle).
     */
    void healNextViewCells(CubeTrackingView view, int cellBudget) {
        // Delegates with the full cube coordinate range as the Y bounds.
        healNextViewCells(view, cellBudget, CubePos.MIN_COORDINATE, CubePos.MAX_COORDINATE);
    }

    /**
     * Walks the view's bounding box as one linear index: cursor / plane gives x, and the remainder
     * gives y and z. With both radii 1 around the origin, sizeZ = 3, plane = 9 and volume = 27.
     * Cursor 5 maps to (-1, 0, 1), and a budget of 10 covers indices 0..9, then 10..19, then
     * 20..26 before wrapping.
     */
    void healNextViewCells(
            CubeTrackingView view,
            int cellBudget,
            int minSectionY,
            int maxSectionY
    ) {
        // A negative radius means there is no view; a non-positive budget does no work and leaves
        // the cursor untouched.
        if (view.horizontalRadius() < 0 || view.verticalRadius() < 0 || cellBudget <= 0) {
            return;
        }
        // The cursor restarts only when a radius changes. A moved centre keeps the index, so the
        // scan resumes at the same relative offset inside the new box.
        CubeTrackingView previous = this.healScanView;
        this.healScanView = view;
        if (previous == null || previous.horizontalRadius() != view.horizontalRadius()
                || previous.verticalRadius() != view.verticalRadius()) {
            this.healScanCursor = 0L;
        }
        // Clamp every axis to the coordinate range, and Y additionally to the caller's section range.
        int minX = Math.max(CubePos.MIN_COORDINATE, view.center().x() - view.horizontalRadius());
        int maxX = Math.min(CubePos.MAX_COORDINATE, view.center().x() + view.horizontalRadius());
        int minY = Math.max(
                minSectionY,
                Math.max(CubePos.MIN_COORDINATE, view.center().y() - view.verticalRadius())
        );
        int maxY = Math.min(
                maxSectionY,
                Math.min(CubePos.MAX_COORDINATE, view.center().y() + view.verticalRadius())
        );
        if (minY > maxY) { // view lies entirely outside the section range; nothing is in bounds
            this.healScanCursor = 0L;
            return;
        }
        int minZ = Math.max(CubePos.MIN_COORDINATE, view.center().z() - view.horizontalRadius());
        int maxZ = Math.min(CubePos.MAX_COORDINATE, view.center().z() + view.horizontalRadius());
        // Sizes are widened to long before multiplying so a large box cannot overflow int.
        long sizeZ = (maxZ - minZ) + 1L;
        long plane = sizeZ * ((maxY - minY) + 1L);
        long volume = ((maxX - minX) + 1L) * plane;
        // A cursor past the current volume, which can happen after clamping shrank the box,
        // restarts the cycle.
        long cursor = this.healScanCursor >= volume ? 0L : this.healScanCursor;
        long end = Math.min(volume, cursor + cellBudget);
        for (; cursor < end; cursor++) {
            int x = minX + (int) (cursor / plane);
            long withinPlane = cursor % plane;
            int y = minY + (int) (withinPlane / sizeZ);
            int z = minZ + (int) (withinPlane % sizeZ);
            // The box is only a bound. Cells the view does not contain still use up budget but are
            // not marked.
            if (view.contains(x, y, z)) {
                markCubePending(CubePos.of(x, y, z));
            }
        }
        // A finished cycle wraps to 0, so the next call starts again at the box's first cell.
        this.healScanCursor = cursor >= volume ? 0L : cursor;
    }

    public void dropCube(ServerPlayer player, CubePos cube) {
        // Liveness is read here so the internal overload can be driven without a player object.
        dropCube(cube, player.isAlive());
    }

    /** Drops a cube given the player's liveness; a dead player gets no forget packet queued. */
    void dropCube(CubePos cube, boolean playerAlive) {
        // Held state is read before anything changes, because the steps below may remove the cube
        // from sentCubes.
        boolean heldPayload = this.sentCubes.contains(cube);
        // Superseding first means an acknowledgement still in flight for this cube can no longer
        // mark it usable.
        this.deliveryAcknowledgements.supersede(cube);
        markPreparationStale(cube);
        // A cube that was only pending and never held just has its demand withdrawn. A cube both
        // pending and held, such as a queued refresh, falls through and gets a forget.
        if (this.pendingCubes.remove(cube) && !heldPayload) {
            // The client never held a payload; withdrawing the pending demand is enough.
            this.refreshPendingCubes.remove(cube);
            return;
        }
        this.refreshPendingCubes.remove(cube);
        // A dead player gets no packet, so the cube is forgotten at once; a living player that
        // held the payload is told through a queued forget. A cube neither pending nor held needs
        // nothing further.
        if (!playerAlive) {
            this.pendingForgets.remove(cube);
            this.sentCubes.remove(cube);
        } else if (heldPayload) {
            this.pendingForgets.add(cube);
        }
    }

    private void markPreparationStale(CubePos cube) {
        // Scans every key across all repositories. A match marks the cube stale so
        // preparationCountFor stops counting it against the slot limit; the future keeps running
        // and clears the mark when it completes.
        for (PreparationKey key : this.preparingCubes.keySet()) {
            if (key.cube().equals(cube)) {
                this.staleInFlightPreparations.add(cube);
                return;
            }
        }
    }

    /**
     * Resets this player's delivery and scan state to a just-joined state and rearms the join
     * elevation. In-flight preparations stay in preparingCubes because their completions remove
     * them. totalNearSent, the repeated-failure counter, the cached selection and the shell gate
     * are also kept.
     */
    public void clearPending() {
        this.pendingCubes.clear();
        this.refreshPendingCubes.clear();
        this.sentCubes.clear();
        this.voxySent.clear();
        this.farLod.reset();
        this.voxyScanCenter = null;
        this.voxyScanHorizontalRadius = -1;
        this.voxyScanVerticalRadius = -1;
        this.voxyScanFarRadius = -1;
        this.voxyScanCursor = 0L;
        this.voxyScanFoundPayload = false;
        this.voxyScanNotBeforeTick = Long.MIN_VALUE;
        this.voxyByteTokens = VOXY_BYTE_CAPACITY;
        this.voxyByteTokenTick = Long.MIN_VALUE;
        this.healScanView = null;
        this.healScanCursor = 0L;
        this.pendingForgets.clear();
        this.deliveryAcknowledgements.clear();
        this.staleInFlightPreparations.clear();
        this.deferredPreparations.clear();
        this.rearmShellElevation();
        this.preparationFailures.clear();
    }

    /**
     * Requires both a transmitted payload and an acknowledged token; during a refresh, the
     * previous acknowledgement keeps this true.
     */
    public boolean hasSent(CubePos cube) {
        return this.sentCubes.contains(cube) && this.deliveryAcknowledgements.isUsable(cube);
    }

    /** A payload was transmitted, even if the receiving client has not acknowledged it. */
    public boolean hasPayload(CubePos cube) {
        return this.sentCubes.contains(Objects.requireNonNull(cube, "cube"));
    }

    /** Whether the cube is waiting for delivery. */
    public boolean isPending(CubePos cube) {
        return this.pendingCubes.contains(Objects.requireNonNull(cube, "cube"));
    }

    /** Whether pending delivery replaces a payload the client already holds. */
    public boolean isRefreshPending(CubePos cube) {
        return this.refreshPendingCubes.contains(Objects.requireNonNull(cube, "cube"));
    }

    public CubeDebugState debugCubeState(CubePos cube) {
        Objects.requireNonNull(cube, "cube");
        // Both the preparing-key loop and deferredPreparations.contains walk their whole
        // collections.
        boolean preparing = false;
        for (PreparationKey key : this.preparingCubes.keySet()) {
            if (key.cube().equals(cube)) {
                preparing = true;
                break;
            }
        }
        return new CubeDebugState(
                this.pendingCubes.contains(cube),
                this.refreshPendingCubes.contains(cube),
                this.sentCubes.contains(cube),
                this.pendingForgets.contains(cube),
                preparing,
                this.staleInFlightPreparations.contains(cube),
                this.deferredPreparations.contains(cube),
                this.preparationFailures.blocks(cube),
                this.deliveryAcknowledgements.isCurrentAcknowledged(cube),
                this.deliveryAcknowledgements.isUsable(cube)
        );
    }

    /** Per-cube scheduler state flags. */
    public record CubeDebugState(
            boolean pending,
            boolean refreshPending,
            boolean sent,
            boolean forgetPending,
            boolean preparing,
            boolean staleInFlight,
            boolean deferred,
            boolean failureBlocked,
            boolean currentAcknowledged,
            boolean acknowledgedUsable
    ) {
    }

    /** Lifetime near-tier deliveries for this player. */
    public long totalNearSent() {
        return this.totalNearSent;
    }

    /** Aggregate scheduler counters. */
    public SenderSnapshot debugSnapshot() {
        // delivered is the ledger's usable cube count; unacknowledgedBatches is the ledger queue
        // length, padding entries included.
        return new SenderSnapshot(
                this.pendingCubes.size(),
                this.refreshPendingCubes.size(),
                this.sentCubes.size(),
                this.deliveryAcknowledgements.usableCubeCount(),
                this.pendingForgets.size(),
                this.preparingCubes.size(),
                this.preparationFailures.terminalCount(),
                this.repeatedTerminalFailureCount.get(),
                this.deliveryAcknowledgements.inFlightBatchCount()
        );
    }

    /**
     * Aggregate counts as read at one moment, for diagnostics.
     */
    public record SenderSnapshot(
            int pending,
            int refreshPending,
            int sent,
            int delivered,
            int pendingForgets,
            int preparing,
            int terminalPreparationFailures,
            long repeatedTerminalFailures,
            int unacknowledgedBatches
    ) {
    }

    /**
     * Pops the oldest batch in the ledger. Call it once per client acknowledgement, in send order;
     * otherwise tokens are matched against the wrong batch.
     */
    public void acknowledgeNextBatch() {
        this.deliveryAcknowledgements.acknowledgeNextBatch();
    }

    /**
     * Runs once per server tick for this player, in a fixed order. The join elevation is consumed
     * first, even on ticks that end early. Forgets drain before the flow-control check, so they
     * still go out while sends are blocked. The join-burst pause is checked only after forgets,
     * and far work gets only the budget left after forgets and the near batch.
     */
    public void sendPendingCubes(ServerPlayer player, PlayerChunkSenderAccess access) {
        if (Mc3Profiling.isActive()) {
            Mc3Profiling.count(
                    Mc3Profiling.Metric.SERVER_PENDING_SEND_HIGH_WATER,
                    this.pendingCubes.size(),
                    null
            );
            Mc3Profiling.count(
                    Mc3Profiling.Metric.SERVER_PENDING_FORGET_HIGH_WATER,
                    this.pendingForgets.size(),
                    null
            );
        }
        // Decrements the elevation counter on every call, so the 600-tick window is counted in
        // calls to this method.
        boolean joinShellElevated = consumeJoinShellElevation();
        // Config value clamped to 1..4096.
        int updateLimit = updateLimit(Mc3Config.get().maxCubeUpdatesPerTick);
        // One send-ability decision per tick, shared by the forget drain and the send batch.
        boolean hasPendingSends = !this.pendingCubes.isEmpty();
        boolean memoryConnection = access.mc3$isMemoryConnection();
        float batchQuota = access.mc3$getBatchQuota();
        // Open needs fewer unacknowledged batches than the maximum and, except on a memory
        // connection, at least 1.0 of quota.
        boolean canSend = flowControlOpen(
                access.mc3$getUnacknowledgedBatches(),
                access.mc3$getMaxUnacknowledgedBatches(),
                batchQuota,
                memoryConnection
        );
        // While sends are possible, forgets get half the limit (64 gives 32); otherwise they get
        // all 64.
        int forgetCount = drainPendingForgets(player, forgetBudget(updateLimit, hasPendingSends && canSend));
        // With flow control closed, nothing further is sent this tick.
        if (!canSend) {
            return;
        }
        // The near budget is the update limit minus forgets, capped by whole quota units: limit
        // 64, 10 forgets and quota 20.5 give min(54, 20) = 20.
        int nearBudget = connectionUpdateBudget(updateLimit, forgetCount, batchQuota, memoryConnection);
        ServerLevel level = player.level();
        long currentTick = level.getGameTime();
        // During the post-burst quiet window, neither near nor far work runs this tick.
        if (shouldPauseForJoinBurstBoundary(currentTick)) {
            return;
        }
        // Only decides which size estimate profiling records for each payload.
        boolean compactLight = Mc3Networking.supportsCompactLight(player);
        int nearSent = 0;
        // Nothing is collected when no cube was pending at tick start or the near budget is spent.
        if (hasPendingSends && nearBudget > 0) {
            long batchStarted = Mc3Profiling.begin();
            List<CubeSend> batch = this.collect(
                    level,
                    player,
                    nearBudget,
                    updateLimit,
                    compactLight,
                    joinShellElevated
            );
            if (!batch.isEmpty()) {
                List<CubeWithLightV2Payload> payloads = new ArrayList<>(batch.size());
                // Payloads are gathered into their own list because the batch is sent, recorded
                // and traced from it.
                for (CubeSend send : batch) {
                    payloads.add(send.payload());
                }

                // The ledger is told how many batches came before this one, so its queue stays
                // aligned with the connection's counter.
                int precedingUnacknowledgedBatches = access.mc3$getUnacknowledgedBatches();
                // Count this batch as unacknowledged before sending it.
                access.mc3$setUnacknowledgedBatches(precedingUnacknowledgedBatches + 1);

                ServerGamePacketListenerImpl connection = player.connection;
                // Payloads are framed by the batch start and finish packets, and the finish packet
                // carries the payload count.
                connection.send(ClientboundChunkBatchStartPacket.INSTANCE);
                for (CubeWithLightV2Payload payload : payloads) {
                    Mc3Networking.sendCubeWithLight(player, payload);
                }
                // The ledger entry is written after the counter increment and before the finish
                // packet is sent.
                this.recordSentBatch(
                        payloads.stream().map(CubeWithLightV2Payload::cubePos).toList(),
                        precedingUnacknowledgedBatches
                );
                connection.send(new ClientboundChunkBatchFinishedPacket(payloads.size()));
                nearSent = payloads.size();
                this.totalNearSent += nearSent;

                // Each payload costs one quota unit: 20.5 minus 20 sent leaves 0.5, which fails
                // the 1.0 threshold on the next tick unless the quota is refilled.
                batchQuota -= nearSent;
                access.mc3$setBatchQuota(batchQuota);
                Mc3Profiling.record(
                        Mc3Profiling.Metric.SERVER_SEND_BATCH,
                        batchStarted,
                        nearSent,
                        player.getUUID()
                );
                // Trace distances are measured from the player's current cube.
                CubePos traceCenter = CubePos.ofBlock(
                        player.getBlockX(),
                        player.getBlockY(),
                        player.getBlockZ()
                );
                // Lets the repository see each delivered cube; skipped while the level has no
                // repository.
                LevelCubeRepository catchupRepository = LevelCubeRepository.getIfPresentOrNull(level);
                if (catchupRepository != null) {
                    for (CubeWithLightV2Payload payload : payloads) {
                        catchupRepository.onCubeSent(payload.cubePos());
                    }
                }
                if (TeleportCatchupTrace.enabled()) {
                    for (CubeWithLightV2Payload payload : payloads) {
                        TeleportCatchupTrace.onSent(payload.cubePos());
                    }
                }
                PipelineTrace.onSentBatch(
                        payloads.stream().map(CubeWithLightV2Payload::cubePos).toList(),
                        cube -> cube.distSqr(traceCenter)
                );
                // Arms the quiet pause after the first elevated batch; later batches and
                // non-elevated ticks do nothing here.
                this.noteJoinBurstBatchSent(joinShellElevated, currentTick);
            }
        }
        // Server state is traced once every 20 game ticks.
        if (PipelineTrace.enabled() && level.getGameTime() % 20L == 0L) {
            LevelCubeRepository traceRepository = LevelCubeRepository.getIfPresentOrNull(level);
            // The chunk map is cast to ChunkSaveBackpressure.Stats to read save counters; -1 is
            // printed where the level has no repository.
            ChunkSaveBackpressure.Stats saveStats = (ChunkSaveBackpressure.Stats) level.getChunkSource().chunkMap;
            PipelineTrace.onServerState((int) level.getGameTime(), String.format(
                    Locale.ROOT,
                    "pending=%d,quota=%.2f,unacked=%d,maxUnacked=%d,desired=%.2f,genActive=%d,genQueued=%d,saves=%d,activeWrites=%d,sheds=%d,allocated=%d,referenced=%d",
                    this.pendingCubes.size(),
                    access.mc3$getBatchQuota(),
                    access.mc3$getUnacknowledgedBatches(),
                    access.mc3$getMaxUnacknowledgedBatches(),
                    access.mc3$getDesiredChunksPerTick(),
                    traceRepository == null ? -1 : traceRepository.activeGenerationCount(),
                    traceRepository == null ? -1 : traceRepository.queuedGenerationCount(),
                    traceRepository == null ? -1 : traceRepository.pendingSaveOperationCount(),
                    saveStats.mc3$activeColumnStores(),
                    saveStats.mc3$shedColumnStores(),
                    traceRepository == null ? -1 : traceRepository.allocatedCubeCount(),
                    traceRepository == null ? -1 : traceRepository.referencedCubeCount()
            ));
        }
        // Far LOD: near delivery has priority; far sends only spend what is left of this tick's budget.
        int voxyBudget = connectionUpdateBudget(updateLimit, forgetCount + nearSent, batchQuota, memoryConnection);
        // The far budget subtracts both forgets and near sends from the limit and uses the already
        // reduced quota. With limit 64, 10 forgets, 20 sent and quota 0.5 it is min(34, 0) = 0.
        // The resident far scan spends first, and FarLodFeed gets the remainder.
        int residentVoxySent = this.sendVoxyIngestBatch(level, player, voxyBudget);
        this.tickFarLod(level, player, voxyBudget - residentVoxySent, memoryConnection);
    }

    // ---- far LOD ----

    private void tickFarLod(ServerLevel level, ServerPlayer player, int budget, boolean memoryConnection) {
        // The player is cast to CubeTrackedPlayer to read its view; without a view or repository,
        // the feed is not ticked.
        CubeTrackingView view = ((CubeTrackedPlayer) player).mc3$getCubeTrackingView();
        LevelCubeRepository repository = LevelCubeRepository.getIfPresentOrNull(level);
        if (view == null || view.horizontalRadius() < 0 || repository == null) {
            return;
        }
        // Busy while near demand, near preparations or queued repository generations remain, so
        // the feed knows near work is still outstanding.
        boolean nearBusy = !this.pendingCubes.isEmpty()
                || !this.preparingCubes.isEmpty()
                || repository.hasQueuedGenerations();
        // A negative leftover budget is passed as zero.
        this.farLod.tick(
                level,
                player,
                repository,
                view,
                Math.max(budget, 0),
                nearBusy,
                memoryConnection
        );
    }

    /** Status line for the player's far LOD feed. */
    public String farLodStatus() {
        return this.farLod.status();
    }

    /** Extended far-LOD counters. */
    public String farLodCounters() {
        return this.farLod.counters();
    }

    private int sendVoxyIngestBatch(ServerLevel level, ServerPlayer player, int sendBudget) {
        // At most eight far payloads per tick; a non-positive budget returns at once without
        // touching scan state.
        int sendLimit = Math.min(MAX_VOXY_SENDS_PER_TICK, Math.max(sendBudget, 0));
        if (sendLimit == 0) {
            return 0;
        }
        // A client that cannot decode the stream must not receive it; stop before any scan state is touched.
        if (!Mc3Networking.supportsVoxyIngest(player)) {
            return 0;
        }

        CubeTrackedPlayer tracked = (CubeTrackedPlayer) player;
        CubeTrackingView view = tracked.mc3$getCubeTrackingView();
        if (view == null) {
            return 0;
        }
        int hRadius = view.horizontalRadius();
        int vRadius = view.verticalRadius();
        // Clamp the configured distance: candidate enumeration is a bounded cube scan.
        int farRadius = Mth.clamp(Mc3Config.get().voxyViewDistance, 0, MAX_VOXY_VIEW_DISTANCE);
        // A configured distance of zero turns far sending off.
        if (hRadius < 0 || vRadius < 0 || farRadius <= 0) {
            return 0;
        }

        LevelCubeRepository repository = LevelCubeRepository.getIfPresentOrNull(level);
        if (repository == null) {
            return 0;
        }
        LayerGenerationManager generation = LayerGenerationManager.getIfPresentOrNull(level);
        // With deferred bands, decoration must be ready before a cube is delivered.
        boolean decorationMergedAtBirth = !Mc3Config.get().usesDeferredBands();
        int cx = view.center().x();
        int cy = view.center().y();
        int cz = view.center().z();
        CubePos centre = CubePos.of(cx, cy, cz);
        // Any change of centre or radius restarts the pass. It also drops remembered far cubes
        // that no longer lie in the new far shell, so they are pushed again if they re-enter it.
        if (!centre.equals(this.voxyScanCenter)
                || hRadius != this.voxyScanHorizontalRadius
                || vRadius != this.voxyScanVerticalRadius
                || farRadius != this.voxyScanFarRadius) {
            this.voxyScanCenter = centre;
            this.voxyScanHorizontalRadius = hRadius;
            this.voxyScanVerticalRadius = vRadius;
            this.voxyScanFarRadius = farRadius;
            this.voxyScanCursor = 0L;
            this.voxyScanFoundPayload = false;
            this.wakeVoxyScan();
            this.voxySent.removeIf(candidate -> !isVoxyFarCandidate(
                    candidate.x() - cx,
                    candidate.y() - cy,
                    candidate.z() - cz,
                    hRadius,
                    vRadius,
                    farRadius
            ));
        }
        long currentTick = level.getGameTime();
        // Cooldown gate; wakeVoxyScan lowers it, for example after a refresh or after the restart
        // above.
        if (!shouldRunVoxyScan(currentTick, this.voxyScanNotBeforeTick)) {
            return 0;
        }
        // Tokens refill for every tick since the last scanning tick, cooldown ticks included:
        // 200,000 left and 3 ticks later gives 200,000 + 3 * 65,536 = 396,608.
        this.voxyByteTokens = refillVoxyByteTokens(
                this.voxyByteTokens,
                this.voxyByteTokenTick,
                currentTick
        );
        this.voxyByteTokenTick = currentTick;

        // The scan cube is (2r+1)^3, with y as the slowest axis. For r = 2: side 5, plane 25,
        // volume 125, and index 37 gives dy = -1, dx = 0, dz = 0.
        int side = farRadius * 2 + 1;
        long plane = (long) side * side;
        long volume = plane * side;
        int sent = 0;
        int inspected = 0;
        // Each tick stops at the send cap, at 512 inspected positions, or at the end of the pass,
        // whichever comes first.
        while (sent < sendLimit && inspected < MAX_VOXY_CHECKS_PER_TICK && this.voxyScanCursor < volume) {
            long index = this.voxyScanCursor++;
            inspected++;
            int dy = (int) (index / plane) - farRadius;
            long withinPlane = index % plane;
            int dx = (int) (withinPlane / side) - farRadius;
            int dz = (int) (withinPlane % side) - farRadius;
            // Positions inside the near view box are left to near delivery.
            if (!isVoxyFarCandidate(dx, dy, dz, hRadius, vRadius, farRadius)) {
                continue;
            }
            // Offsets that leave the cube coordinate range or the level's section range give no
            // position.
            Optional<CubePos> boundedCandidate = voxyScanPosition(
                    centre,
                    dx,
                    dy,
                    dz,
                    level.getMinSectionY(),
                    level.getMaxSectionY()
            );
            if (boundedCandidate.isEmpty()) {
                continue;
            }
            CubePos cube = boundedCandidate.orElseThrow();
            // Already pushed at its current content.
            if (this.voxySent.contains(cube)) {
                continue;
            }

            // Only loaded, runtime-published cubes qualify, and with deferred bands they also need
            // decoration to be ready. Skipped cubes are not marked, so later passes try them
            // again.
            Optional<ResidentCube> loaded = repository.getIfLoaded(cube);
            if (loaded.isEmpty() || !loaded.orElseThrow().isRuntimePublished()
                    || !decorationMergedAtBirth
                    && !decorationReadyForDelivery(generation, cube, loaded.orElseThrow())) {
                continue;
            }
            Optional<CubeWithLightV2Payload> snapshot = repository.loadedPayloadSnapshot(cube);
            if (snapshot.isEmpty()) {
                continue;
            }
            // With a fully loaded column the engine's sky light is used; otherwise it is derived from resident cubes.
            boolean haloColumnFull = level.getChunkSource().getChunkNow(cube.x(), cube.z()) != null;
            // Engine sky light is applied here the same way as for near delivery.
            CubeWithLightV2Payload payload = withEngineSkyLight(level, cube, snapshot.orElseThrow());
            boolean skylit = level.dimensionType().hasSkyLight();
            // Resident derivation is allowed only when the column is not fully loaded; a loaded
            // column has already supplied engine light.
            @Nullable CompactLightLayer skyLight = voxyFarSkyLight(
                    skylit,
                    !haloColumnFull,
                    repository,
                    cube,
                    level.getMaxSectionY(),
                    payload.skyLight()
            );
            // Without usable light, skip the cube without marking it sent; a later pass retries it.
            if (skyLight == null || failsVoxyLightPolicy(skylit, skyLight, payload.blockLight())) {
                continue;
            }
            long payloadBytes = voxyPayloadBytes(payload.sectionData(), skyLight, payload.blockLight());
            // Too few tokens: the cursor steps back so this same position is tried first next
            // tick, and the tick's scan ends.
            if (payloadBytes > this.voxyByteTokens) {
                this.voxyScanCursor--;
                break;
            }
            Mc3Networking.sendVoxyIngest(
                    player,
                    new VoxyIngestPayload(
                            cube,
                            payload.sectionData(),
                            skyLight,
                            payload.blockLight()
                    )
            );
            // Marking the cube sent keeps later passes from pushing the same content until
            // invalidateVoxyFar or a refresh clears the mark.
            this.voxyByteTokens -= payloadBytes;
            this.voxySent.add(cube);
            this.voxyScanFoundPayload = true;
            sent++;
        }
        // A completed pass schedules the next one. When something was sent, it gets the same tick
        // value, which the following tick passes; otherwise it waits 20 ticks.
        if (volume > 0L && this.voxyScanCursor >= volume) {
            this.voxyScanNotBeforeTick = nextVoxyScanTick(currentTick, this.voxyScanFoundPayload);
            this.voxyScanCursor = 0;
            this.voxyScanFoundPayload = false;
        }
        return sent;
    }

    /**
     * Checks the light actually sent: a skylit dimension without sky light fails, and so does any
     * other dimension without block light.
     */
    static boolean failsVoxyLightPolicy(boolean skylit, CompactLightLayer skyLight, CompactLightLayer blockLight) {
        boolean skyAbsent = skyLight.kind() == CompactLightLayer.Kind.ABSENT;
        boolean blockAbsent = blockLight.kind() == CompactLightLayer.Kind.ABSENT;
        // Skylit dimensions need sky light, others need block light.
        return skylit ? skyAbsent : blockAbsent;
    }

    /**
     * Overload that always permits resident derivation.
     */
    static @Nullable CompactLightLayer voxyFarSkyLight(
            boolean skylit,
            LevelCubeRepository repository,
            CubePos cube,
            int maxCubeY,
            CompactLightLayer storedSkyLight
    ) {
        return voxyFarSkyLight(skylit, true, repository, cube, maxCubeY, storedSkyLight);
    }

    /** Derives sky light from resident cubes when allowed; otherwise returns the stored layer. */
    static @Nullable CompactLightLayer voxyFarSkyLight(
            boolean skylit,
            boolean allowResidentFallback,
            LevelCubeRepository repository,
            CubePos cube,
            int maxCubeY,
            CompactLightLayer storedSkyLight
    ) {
        // Stored light is returned unchanged when the dimension has no sky or derivation is not
        // allowed. A null result means derivation produced nothing, and the caller skips the cube.
        if (!skylit) {
            return storedSkyLight;
        }
        if (!allowResidentFallback) {
            return storedSkyLight;
        }
        return VoxyFarLight.deriveSkyLayer(repository, cube, maxCubeY)
                .map(CompactLightLayer::packed)
                .orElse(null);
    }

    /**
     * Builds the sky light that goes on the wire. The engine is read only for a fully loaded
     * column. If the engine section is absent in a skylit dimension, a derived section is passed
     * to CubeData.deliverySkyLight, which makes the final choice.
     */
    private static CubeWithLightV2Payload withEngineSkyLight(
            ServerLevel level,
            CubePos cube,
            CubeWithLightV2Payload payload
    ) {
        boolean haloColumnFull = level.getChunkSource().getChunkNow(cube.x(), cube.z()) != null;
        SectionPos section = SectionPos.of(cube.x(), cube.y(), cube.z());
        LevelLightEngine lightEngine = level.getChunkSource().getLightEngine();
        // The light engine is only consulted when the column is fully loaded.
        CompactLightLayer engineSky = haloColumnFull
                ? CubeData.layerData(lightEngine, LightLayer.SKY, section) : CompactLightLayer.absent();
        boolean skylit = level.dimensionType().hasSkyLight();
        CompactLightLayer derivedSky = haloColumnFull && skylit && engineSky.kind() == CompactLightLayer.Kind.ABSENT
                ? EngineSkyDerivation.deriveAbsentSectionSky(lightEngine, section)
                : CompactLightLayer.absent();
        CompactLightLayer skyLight = CubeData.deliverySkyLight(
                haloColumnFull, engineSky, payload.skyLight(), () -> derivedSky
        );
        // Identity comparison: when the chosen layer is the stored object itself, the original
        // payload is returned without copying.
        if (skyLight == payload.skyLight()) {
            return payload;
        }
        return new CubeWithLightV2Payload(
                payload.cubePos(),
                payload.sectionData(),
                payload.blockEntities(),
                skyLight,
                payload.blockLight()
        );
    }

    /** A block changed under this far position; the next scan sends it again. */
    public void invalidateVoxyFar(CubePos cube) {
        // Only a cube that was actually pushed wakes the scan; other positions are ignored.
        if (this.voxySent.remove(cube)) {
            this.wakeVoxyScan();
        }
    }

    private void wakeVoxyScan() {
        // Long.MIN_VALUE passes any tick, so the next call scans.
        this.voxyScanNotBeforeTick = Long.MIN_VALUE;
    }

    static boolean shouldRunVoxyScan(long currentTick, long notBeforeTick) {
        return currentTick >= notBeforeTick;
    }

    /**
     * Saturating add: near Long.MAX_VALUE the result stays at MAX_VALUE instead of wrapping
     * negative.
     */
    static long nextVoxyScanTick(long currentTick, boolean foundPayload) {
        if (foundPayload) {
            return currentTick;
        }
        return currentTick > Long.MAX_VALUE - VOXY_EMPTY_SCAN_COOLDOWN_TICKS
                ? Long.MAX_VALUE
                : currentTick + VOXY_EMPTY_SCAN_COOLDOWN_TICKS;
    }

    static long refillVoxyByteTokens(long currentTokens, long previousTick, long currentTick) {
        // A first refill, or a tick count that went backwards, restores full capacity.
        if (previousTick == Long.MIN_VALUE || currentTick < previousTick) {
            return VOXY_BYTE_CAPACITY;
        }
        long elapsedTicks = currentTick - previousTick;
        // Elapsed ticks are capped at 17, the number needed to fill from empty, which also keeps
        // the multiplication from overflowing; 0 tokens and 5 elapsed ticks give 327,680.
        long ticksToCapacity = (VOXY_BYTE_CAPACITY + VOXY_BYTES_PER_TICK - 1L) / VOXY_BYTES_PER_TICK;
        long refill = Math.min(elapsedTicks, ticksToCapacity) * VOXY_BYTES_PER_TICK;
        // Stored tokens are clamped to 0..capacity before the refill is added.
        long boundedTokens = Math.min(VOXY_BYTE_CAPACITY, Math.max(0L, currentTokens));
        return Math.min(VOXY_BYTE_CAPACITY, boundedTokens + refill);
    }

    static long voxyPayloadBytes(CubeWithLightV2Payload payload) {
        // Estimate using the payload's own stored light layers.
        Objects.requireNonNull(payload, "payload");
        return voxyPayloadBytes(
                payload.sectionData(),
                payload.skyLight(),
                payload.blockLight()
        );
    }

    static long voxyPayloadBytes(
            byte[] sectionData,
            CompactLightLayer skyLight,
            CompactLightLayer blockLight
    ) {
        // Byte estimate: 32 plus the section data length plus both encoded light sizes.
        return VOXY_WIRE_OVERHEAD_BYTES
                + sectionData.length
                + skyLight.encodedSize()
                + blockLight.encodedSize();
    }

    static boolean isVoxyFarCandidate(
            int dx,
            int dy,
            int dz,
            int horizontalRadius,
            int verticalRadius,
            int farRadius
    ) {
        // True for offsets inside the far cube but outside the near view box, with horizontal
        // reach measured as the larger of |dx| and |dz|. With radii 8 and 4 and far radius 32,
        // (10, 0, 0) qualifies, (3, 2, 3) lies inside the near view, and (0, 6, 0) qualifies
        // because 6 > 4.
        if (farRadius <= 0) {
            return false;
        }
        // Casting to long before Math.abs avoids the int overflow at Integer.MIN_VALUE.
        long rim = Math.max(
                Math.abs((long) dx),
                Math.abs((long) dz)
        );
        return rim <= farRadius
                && Math.abs(dy) <= farRadius
                && (rim > horizontalRadius || Math.abs(dy) > verticalRadius);
    }

    static Optional<CubePos> voxyScanPosition(
            CubePos centre,
            int dx,
            int dy,
            int dz
    ) {
        // Bounded only by the cube coordinate range.
        return voxyScanPosition(
                centre,
                dx,
                dy,
                dz,
                CubePos.MIN_COORDINATE,
                CubePos.MAX_COORDINATE
        );
    }

    static Optional<CubePos> voxyScanPosition(
            CubePos centre,
            int dx,
            int dy,
            int dz,
            int minCubeY,
            int maxCubeY
    ) {
        // An invalid or inverted section range is a caller error and throws.
        if (!CubePos.isCubeCoordinate(minCubeY)
                || !CubePos.isCubeCoordinate(maxCubeY)
                || minCubeY > maxCubeY) {
            throw new IllegalArgumentException(
                    "Invalid Voxy scan section range " + minCubeY + ".." + maxCubeY
            );
        }
        // An empty offset result, or a Y outside the section range, gives an empty Optional.
        return centre.tryOffset(dx, dy, dz)
                .filter(candidate -> candidate.y() >= minCubeY
                        && candidate.y() <= maxCubeY);
    }

    static boolean decorationReadyForDelivery(
            @Nullable LayerGenerationManager generation,
            CubePos cube,
            @Nullable ResidentCube resident
    ) {
        // Without a LayerGenerationManager nothing counts as ready, so under deferred bands such
        // cubes are not delivered.
        return generation != null && generation.isCubeDecorationReadyForDelivery(cube, resident);
    }

    /**
     * The last selection and the inputs it was made for; cachedSelectionAge counts reuses since it
     * was made.
     */
    private List<CubePos> cachedSelection = List.of();
    private @Nullable CubePos cachedSelectionPlayerCube;
    private int cachedSelectionLimit = -1;
    private int cachedSelectionAge;

    /** Deferred entries retired per refill lookup before giving up. */
    private static final int DEFERRED_RETIREMENT_BUDGET = 2048;

    /**
     * Max elapsed elevation ticks during which the shell gate may hold column catch-up waiting for the
     * complete surface shell.
     */
    static final long SHELL_PENDING_MAX_TICKS = 240L;

    /** Sent percent of the surface shell that opens the gate before the cap. */
    static final int SHELL_DONE_PERCENT = 90;

    /** Camera cube and look direction for which {@link #shellGateShell} was computed. */
    private @Nullable CubePos shellGateCamera;
    /**
     * Look components at the time the shell was computed; a change of more than 0.02 in either one
     * recomputes the shell.
     */
    private double shellGateLookX;
    private double shellGateLookZ;
    private List<CubePos> shellGateShell = List.of();

    /**
     * Pick up to {@code limit} nearest pending cubes. With a large pending set, the previous selection is
     * reused for a few ticks while the player cube and limit stay unchanged and at least half of it is
     * still pending; otherwise a fresh selection is made.
     */
    private List<CubePos> selectCandidates(
            CubePos playerCube,
            int limit,
            @Nullable Vec3 lookAngle,
            long behindViewPenalty,
            int joinShellVerticalRadius,
            @Nullable java.util.function.ToIntFunction<CubePos> visibility
    ) {
        // Reuse needs a pending set above 2048, fewer than two reuses so far, and the same limit
        // and player cube. Look direction and visibility are not compared.
        if (this.pendingCubes.size() > AMORTISED_SCAN_THRESHOLD
                && this.cachedSelectionAge < AMORTISED_SCAN_REUSE_TICKS
                && this.cachedSelectionLimit == limit
                && playerCube.equals(this.cachedSelectionPlayerCube)) {
            // The cached list is filtered to cubes still pending, keeping its order.
            List<CubePos> filtered = new ArrayList<>(this.cachedSelection.size());
            for (CubePos cube : this.cachedSelection) {
                if (this.pendingCubes.contains(cube)) {
                    filtered.add(cube);
                }
            }
            // At least half must survive: with 60 of 100 still pending the list is reused, with 40
            // of 100 it is rescanned, and an empty result always forces a rescan.
            if (filtered.size() * 2 >= this.cachedSelection.size() && !filtered.isEmpty()) {
                this.cachedSelectionAge++;
                return filtered;
            }
        }
        List<CubePos> selected = preparationCandidates(
                this.pendingCubes, playerCube, this.sentCubes, this.refreshPendingCubes,
                limit, lookAngle, behindViewPenalty, joinShellVerticalRadius, visibility
        );
        this.cachedSelection = selected;
        this.cachedSelectionPlayerCube = playerCube;
        this.cachedSelectionLimit = limit;
        this.cachedSelectionAge = 0;
        return selected;
    }

    /**
     * Collect ready cubes near-first, starting preparation for unready candidates while shared preparation
     * slots are free and deferring the rest.
     */
    private List<CubeSend> collect(
            ServerLevel level,
            ServerPlayer player,
            int maxBatchSize,
            int preparationLimit,
            boolean compactLight,
            boolean joinShellElevated
    ) {
        // A non-positive batch size collects nothing and starts no preparation.
        if (maxBatchSize <= 0) {
            return List.of();
        }
        // Drop terminal failures for cubes that are no longer pending.
        this.pruneTerminalFailuresIfChanged();
        CubePos playerCube = CubePos.ofBlock(
                player.getBlockX(),
                player.getBlockY(),
                player.getBlockZ()
        );
        CubeTrackingView view = ((CubeTrackedPlayer) player).mc3$getCubeTrackingView();
        Vec3 lookAngle = player.getLookAngle();
        // During the join elevation only, surface visibility orders candidates.
        @Nullable java.util.function.ToIntFunction<CubePos> visibility = null;
        // Tri-state join gate: null = this tick had no opinion.
        Boolean shellPending = null;
        // Visibility ranking and the shell gate apply only on elevated ticks with the camera above
        // the visible surface.
        if (joinShellElevated && VisibleSurface.enabled()) {
            VisibleSurface surface = VisibleSurface.of(level);
            if (surface != null && surface.cameraAboveSurface(playerCube)) {
                shellPending = shellPending(surface, playerCube, lookAngle, view);
                visibility = candidate -> {
                    return surface.classify(candidate, playerCube, lookAngle);
                };
            }
        }
        // Window example: batch 20 with limit 64 and a lookahead of 32 gives max(32, min(64, 40))
        // = 40 candidates.
        List<CubePos> selected = selectCandidates(
                playerCube,
                preparationWindow(maxBatchSize, preparationLimit),
                lookAngle,
                behindViewPenalty(view),
                joinShellElevated ? joinShellVerticalRadius(view) : -1,
                visibility
        );
        List<CubePos> ready = new ArrayList<>(maxBatchSize);
        // Falls back to LevelCubeRepository.get when no repository is present yet.
        LevelCubeRepository repository = LevelCubeRepository.getIfPresentOrNull(level);
        if (repository == null) {
            repository = LevelCubeRepository.get(level);
        }
        // A true gate holds column catch-up for the shell, false ends catch-up, and null leaves it
        // as it is.
        if (shellPending != null) {
            if (shellPending) {
                repository.holdColumnCatchupForShell();
            } else {
                repository.endColumnCatchup();
            }
        }
        final LayerGenerationManager generation = LayerGenerationManager.getIfPresentOrNull(level);
        boolean decorationMergedAtBirth = !Mc3Config.get().usesDeferredBands();
        // The deferred queue is rebuilt from this tick's selection; cubes deferred earlier and not
        // selected again drop out of it.
        this.deferredPreparations.clear();
        // Counts only this sender's in-flight preparations for this repository, leaving out stale
        // ones.
        int inFlightPreparations = preparationCountFor(
                this.preparingCubes.keySet(), repository, this.staleInFlightPreparations);
        for (CubePos cube : selected) {
            // An already published cube is sent from its payload, never prepared again.
            ResidentCube resident = repository.getReferencedResidentOrNull(cube);
            // A published cube still waiting on decoration is neither sent nor prepared; it stays
            // pending for a later tick.
            if (resident != null && resident.isRuntimePublished()) {
                if (decorationMergedAtBirth) {
                    ready.add(cube);
                } else if (decorationReadyForDelivery(generation, cube, resident)) {
                    ready.add(cube);
                }
                continue;
            }
            // Each start uses one slot. Once the slots are full, the remaining unready candidates
            // wait in the deferred queue in ranked order.
            if (availablePreparationSlots(inFlightPreparations) > 0) {
                this.prepare(repository, cube, player);
                inFlightPreparations++;
                continue;
            }
            this.deferredPreparations.addLast(cube);
        }

        // Ready cubes keep the selection's ranking. nearestDeliverable drops cubes whose anchor on
        // the player's layer is neither sent nor in this batch.
        List<CubePos> deliverable = nearestDeliverable(
                ready, maxBatchSize, java.util.function.Function.identity(), playerCube, this.sentCubes);
        List<CubeSend> batch = new ArrayList<>(deliverable.size());
        for (CubePos cube : deliverable) {
            long payloadStarted = Mc3Profiling.begin();
            // A cube whose snapshot is missing is skipped and stays pending.
            Optional<CubeWithLightV2Payload> payload = repository.loadedPayloadSnapshot(cube);
            if (payload.isEmpty()) {
                continue;
            }
            // Engine sky light is merged into each snapshot before sending.
            CubeWithLightV2Payload snapshot = withEngineSkyLight(level, cube, payload.orElseThrow());
            // Profiling records the size estimate for the light encoding this client supports.
            Mc3Profiling.record(
                    Mc3Profiling.Metric.SERVER_PAYLOAD_BUILD,
                    payloadStarted,
                    payloadBytes(snapshot, compactLight),
                    cube
            );
            batch.add(new CubeSend(cube, snapshot));
        }
        // Only cubes actually in the batch leave the pending set.
        for (CubeSend send : batch) {
            this.pendingCubes.remove(send.cube());
        }
        return batch;
    }

    /**
     * Prunes terminal preparation failures against the pending set, but only when the failure epoch or
     * terminal count changed since the last prune.
     */
    boolean pruneTerminalFailuresIfChanged() {
        // Returns true when a prune ran. With no terminal failures nothing is pruned; otherwise a
        // change in epoch or count triggers pruning against the current pending set.
        long epoch = this.preparationFailures.epoch();
        int terminalCount = this.preparationFailures.terminalCount();
        if (terminalCount == 0 || (epoch == this.prunedFailureEpoch && terminalCount == this.prunedTerminalCount)) {
            return false;
        }
        this.preparationFailures.prune(this.pendingCubes);
        this.prunedFailureEpoch = epoch;
        this.prunedTerminalCount = terminalCount;
        return true;
    }

    private void prepare(LevelCubeRepository repository, CubePos cube, ServerPlayer player) {
        // The epoch at start is passed along with any failure this preparation records.
        long preparationEpoch = this.preparationFailures.epoch();
        PreparationKey key = new PreparationKey(repository, cube);
        Object preparation = new Object();
        // An existing key means this cube is already being prepared in this repository, so the
        // call does nothing.
        if (this.preparingCubes.putIfAbsent(key, preparation) != null) {
            return;
        }
        // Shell-critical cubes (movement envelope, join shell) are generated urgently.
        CubePos playerCube = CubePos.ofBlock(
                player.getBlockX(),
                player.getBlockY(),
                player.getBlockZ()
        );
        // The swept bounds are inflated by one block before the cube test, so cubes just beyond
        // the swept path still count as urgent.
        boolean shellCritical = isShellCriticalPreparation(
                cube,
                playerCube,
                !this.sentCubes.isEmpty(),
                this.joinShellElevationRemaining > 0L,
                joinShellVerticalRadius(((CubeTrackedPlayer) player).mc3$getCubeTrackingView()),
                CubeReadiness.sweptBounds(player.getBoundingBox(), player.getDeltaMovement()).inflate(1.0)
        );
        if (TeleportCatchupTrace.enabled()) {
            TeleportCatchupTrace.noteWork(
                    "prepare:" + (TeleportCatchupTrace.isShell(cube) ? "shell" : "other")
                            + (shellCritical ? "-u" : ""),
                    cube.x(),
                    cube.z()
            );
        }
        try {
            // Completion clears the in-flight guard before scheduling a refill.
            (shellCritical ? repository.getOrGenerateUrgently(cube) : repository.getOrGenerate(cube)).whenComplete((ignored, error) -> {
                // Removing with the marker clears only this preparation's own entry.
                this.preparingCubes.remove(key, preparation);
                this.staleInFlightPreparations.remove(cube);
                if (error == null) {
                    PipelineTrace.onPrepared(cube);
                    TeleportCatchupTrace.onPrepared(cube);
                }
                // A cancellation anywhere in the cause chain is not recorded as a failure.
                if (error != null && !isExpectedCancellation(error)) {
                    CubePreparationFailures.Disposition disposition =
                            this.preparationFailures.record(cube, error, preparationEpoch);
                    this.reportPreparationFailure(cube, player.getUUID(), disposition, error);
                }
                // A refill is scheduled after every completion, success or failure, so deferred
                // work moves forward as slots free up.
                MinecraftServer server = player.level().getServer();
                schedulePreparationRefill(
                        new ServerPreparationRefillScheduler(server),
                        repository::isQuiescing,
                        () -> this.refillPreparationSlots(repository, player)
                );
            });
        } catch (RuntimeException failure) {
            // A synchronous start-up failure must not leave the guard behind.
            this.preparingCubes.remove(key, preparation);
            this.staleInFlightPreparations.remove(cube);
            // The guard is cleared above, then the failure propagates to the caller.
            throw failure;
        }
    }

    /**
     * Schedules a refill on the server thread. The running/stopped and quiescence checks are repeated
     * right before the refill runs.
     */
    static void schedulePreparationRefill(
            PreparationRefillScheduler scheduler,
            java.util.function.BooleanSupplier quiescing,
            Runnable refill
    ) {
        // Nothing is scheduled when the server is not running, has stopped, or the repository is
        // quiescing. The same checks run again inside the task, because the state can change
        // before it runs.
        if (!scheduler.isRunning() || scheduler.isStopped() || quiescing.getAsBoolean()) {
            return;
        }
        scheduler.schedule(() -> {
            if (scheduler.isRunning() && !scheduler.isStopped() && !quiescing.getAsBoolean()) {
                refill.run();
            }
        });
    }

    static void schedulePreparationRefill(PreparationRefillScheduler scheduler, Runnable refill) {
        // Overload whose repository never counts as quiescing.
        schedulePreparationRefill(scheduler, () -> false, refill);
    }

    /** True for join-shell cubes while this player has not yet been sent any payload. */
    static boolean isJoinCriticalPreparation(
            CubePos cube,
            CubePos playerCube,
            boolean anyPayloadSent,
            int verticalRadius
    ) {
        // Join-critical status ends as soon as this player has any sent cube.
        return !anyPayloadSent && isJoinShellCube(cube, playerCube, verticalRadius);
    }

    static boolean isShellCriticalPreparation(
            CubePos cube,
            CubePos playerCube,
            boolean anyPayloadSent,
            boolean shellElevationOpen,
            int verticalRadius
    ) {
        return isShellCriticalPreparation(
                cube, playerCube, anyPayloadSent, shellElevationOpen, verticalRadius, null);
    }

    /**
     * A cube inside the player's swept movement envelope, a join-critical cube, or a join-shell cube while
     * the elevation is open is prepared urgently.
     */
    static boolean isShellCriticalPreparation(
            CubePos cube,
            CubePos playerCube,
            boolean anyPayloadSent,
            boolean shellElevationOpen,
            int verticalRadius,
            @Nullable AABB sweptMovementEnvelope
    ) {
        // Membership in the movement envelope is checked first; otherwise join-critical cubes, and
        // join-shell cubes while the elevation is open, are urgent.
        if (sweptMovementEnvelope != null && movementEnvelopeContains(sweptMovementEnvelope, cube)) {
            return true;
        }
        return isJoinCriticalPreparation(cube, playerCube, anyPayloadSent, verticalRadius)
                || shellElevationOpen && isJoinShellCube(cube, playerCube, verticalRadius);
    }

    static boolean movementEnvelopeContains(AABB envelope, CubePos cube) {
        // Block bounds are floored and shifted right by 4, an arithmetic shift that rounds
        // negatives down: minX -0.5 floors to -1, which is cube -1.
        int minCubeX = Mth.floor(envelope.minX) >> 4;
        int maxCubeX = Mth.floor(envelope.maxX) >> 4;
        int minCubeY = Mth.floor(envelope.minY) >> 4;
        int maxCubeY = Mth.floor(envelope.maxY) >> 4;
        int minCubeZ = Mth.floor(envelope.minZ) >> 4;
        int maxCubeZ = Mth.floor(envelope.maxZ) >> 4;
        return cube.x() >= minCubeX && cube.x() <= maxCubeX
                && cube.y() >= minCubeY && cube.y() <= maxCubeY
                && cube.z() >= minCubeZ && cube.z() <= maxCubeZ;
    }

    /**
     * The 3x3 column neighbourhood around the player: one cube up and down, and up to the vertical radius
     * in the player's own column.
     */
    static boolean isJoinShellCube(CubePos cube, CubePos playerCube, int verticalRadius) {
        // Horizontally the shell is the 3x3 columns around the player. With vertical radius 4, the
        // player's own column counts up to 4 cubes above and below, while the eight neighbour
        // columns count only 1; a radius of 0 still gives 1.
        int dx = Math.abs(cube.x() - playerCube.x());
        int dz = Math.abs(cube.z() - playerCube.z());
        if (dx > 1 || dz > 1) {
            return false;
        }
        int dy = Math.abs(cube.y() - playerCube.y());
        if (dx == 0 && dz == 0) {
            // The player's own column reaches the full vertical radius.
            return dy <= Math.max(1, verticalRadius);
        }
        return dy <= 1;
    }

    static int joinShellVerticalRadius(@Nullable CubeTrackingView view) {
        // Without a view the radius defaults to 1, and smaller radii are raised to 1.
        return view == null ? 1 : Math.max(1, view.verticalRadius());
    }

    /**
     * Whether the join should keep holding column catch-up until the complete surface shell has been sent.
     * Bounded by {@link #SHELL_PENDING_MAX_TICKS} and released early once {@link #SHELL_DONE_PERCENT}% of
     * the shell is sent. The shell is recomputed only when the camera cube or look direction changes.
     */
    private boolean shellPending(VisibleSurface surface, CubePos playerCube, @Nullable Vec3 lookAngle, @Nullable CubeTrackingView view) {
        // Elapsed elevation ticks; from 240 onward the gate always opens.
        long elapsed = JOIN_SHELL_ELEVATION_TICKS - this.joinShellElevationRemaining;
        if (elapsed >= SHELL_PENDING_MAX_TICKS) {
            return false; // hard cap
        }
        double lx = lookAngle == null ? 0.0 : lookAngle.x;
        double lz = lookAngle == null ? 0.0 : lookAngle.z;
        // The shell is recomputed only when the camera cube changes or the look changes by more
        // than 0.02 on x or z.
        if (!playerCube.equals(this.shellGateCamera) || Math.abs(lx - this.shellGateLookX) > 0.02
                || Math.abs(lz - this.shellGateLookZ) > 0.02) {
            // The shell radius is the view's horizontal radius, or 8 without one, clamped to
            // 2..12.
            int radius = view != null && view.horizontalRadius() >= 0 ? view.horizontalRadius() : 8;
            List<CubePos> shell = surface.completeSurfaceShell(playerCube, lookAngle, Math.clamp(radius, 2, 12));
            if (shell == null) {
                return true; // no shell yet: keep holding (the cap bounds a stuck frame)
            }
            this.shellGateShell = shell;
            this.shellGateCamera = playerCube;
            this.shellGateLookX = lx;
            this.shellGateLookZ = lz;
        }
        // An empty shell has nothing to wait for.
        if (this.shellGateShell.isEmpty()) {
            return false;
        }
        int sent = 0;
        for (CubePos cube : this.shellGateShell) {
            if (this.sentCubes.contains(cube)) {
                sent++;
            }
        }
        // Integer form of sent / size < 90%: with 50 shell cubes, 44 sent gives 4400 < 4500 and
        // keeps holding, while 45 sent releases the gate.
        return sent * 100 < SHELL_DONE_PERCENT * this.shellGateShell.size();
    }

    /**
     * Consume one tick of the join-shell elevation window, returning whether this tick is elevated.
     */
    boolean consumeJoinShellElevation() {
        // Returns true for exactly 600 calls after a rearm, then false until the next rearm.
        if (this.joinShellElevationRemaining <= 0L) {
            return false;
        }
        this.joinShellElevationRemaining--;
        return true;
    }

    /**
     * Whether the post-burst quiet pause holds this tick's batch. Once the resume tick is reached the pause
     * ends.
     */
    boolean shouldPauseForJoinBurstBoundary(long currentTick) {
        if (!this.joinBurstQuietPending) {
            return false;
        }
        // Reaching the resume tick clears the pending flag, and that tick itself proceeds.
        if (currentTick >= this.joinBurstResumeTick) {
            this.joinBurstQuietPending = false;
            return false;
        }
        return true;
    }

    /** The first elevated batch shipped: pause for one quiet window. */
    void noteJoinBurstBatchSent(boolean joinShellElevated, long currentTick) {
        // Only the first elevated batch after a rearm arms the pause; a batch at tick 1000 holds
        // later batches until tick 1010.
        if (!joinShellElevated || !this.joinBurstBoundaryArmed) {
            return;
        }
        this.joinBurstBoundaryArmed = false;
        this.joinBurstQuietPending = true;
        this.joinBurstResumeTick = currentTick + JOIN_BURST_QUIET_TICKS;
    }

    /** Restarts the join-shell elevation window and rearms the burst pause. */
    void rearmShellElevation() {
        // After this, the burst pause can trigger again.
        this.joinShellElevationRemaining = JOIN_SHELL_ELEVATION_TICKS;
        this.joinBurstBoundaryArmed = true;
    }

    /**
     * Runs on the server thread. The slot count is recomputed on every iteration, so each
     * successful prepare fills one slot. Entries that are blocked, already published or already
     * being prepared are used up without filling a slot.
     */
    private void refillPreparationSlots(LevelCubeRepository repository, ServerPlayer player) {
        // Fill free slots from the deferred queue, skipping blocked or already published cubes.
        while (availablePreparationSlots(preparationCountFor(
                this.preparingCubes.keySet(), repository, this.staleInFlightPreparations)) > 0) {
            CubePos cube = nextDeferredPreparation(
                    this.deferredPreparations,
                    this.pendingCubes,
                    DEFERRED_RETIREMENT_BUDGET
            );
            // An empty queue, or a budget of entries with nothing still pending, ends the refill.
            if (cube == null) {
                return;
            }
            if (this.preparationFailures.blocks(cube)) {
                continue;
            }
            ResidentCube resident = repository.getReferencedResidentOrNull(cube);
            if (resident != null && resident.isRuntimePublished()) {
                continue;
            }
            this.prepare(repository, cube, player);
        }
    }

    /**
     * Dequeue deferred work only while the player still demands it; cubes no longer pending are dropped.
     */
    static @Nullable CubePos nextDeferredPreparation(
            Deque<CubePos> deferred,
            ObjectSet<CubePos> pending
    ) {
        // Unbounded overload that drains the whole deque if needed.
        return nextDeferredPreparation(deferred, pending, Integer.MAX_VALUE);
    }

    static @Nullable CubePos nextDeferredPreparation(
            Deque<CubePos> deferred,
            ObjectSet<CubePos> pending,
            int budget
    ) {
        // At most `budget` entries are polled per call.
        for (int retired = 0; retired < budget; retired++) {
            // Each poll removes the entry, so non-pending cubes are discarded rather than
            // requeued. With a budget of 2048 and 3000 non-pending entries at the front, the call
            // returns null and the next call continues with entry 2049.
            CubePos cube = deferred.pollFirst();
            if (cube == null) {
                return null;
            }
            if (pending.contains(cube)) {
                return cube;
            }
        }
        return null;
    }

    void reportPreparationFailure(
            CubePos cube,
            UUID player,
            CubePreparationFailures.Disposition disposition,
            Throwable failure
    ) {
        // Transient and first terminal failures log at error level, repeats go through the
        // power-of-two thinning, and any other disposition logs nothing.
        if (disposition == CubePreparationFailures.Disposition.TRANSIENT) {
            Mc3.LOGGER.error(
                    "Failed to prepare cube {} for player {}",
                    cube, player, failure
            );
        } else if (disposition == CubePreparationFailures.Disposition.TERMINAL_FIRST) {
            Mc3.LOGGER.error(
                    "Cube {} is permanently undeliverable for player {}; it will not be prepared again",
                    cube, player, failure
            );
        } else if (disposition == CubePreparationFailures.Disposition.TERMINAL_REPEATED) {
            long repeats = this.repeatedTerminalFailureCount.incrementAndGet();
            if (logsRepeatedTerminalFailure(repeats)) {
                Mc3.LOGGER.warn(
                        "Cube {} failed preparation again after a permanent failure for player {} "
                                + "(repeat {}); further repeats are logged sparsely",
                        cube, player, repeats, failure
                );
            }
        }
    }

    /**
     * The same counter that debugSnapshot reports.
     */
    long repeatedTerminalFailureCount() {
        return this.repeatedTerminalFailureCount.get();
    }

    /** Power-of-two repeat logging keeps output O(log repeats). */
    static boolean logsRepeatedTerminalFailure(long repeats) {
        // Repeat counts 1, 2, 4, 8 and so on are logged, while 3, 5 and 6 are not; 100 repeats
        // produce 7 log lines.
        return repeats > 0L && (repeats & (repeats - 1L)) == 0L;
    }

    static List<CubePos> preparationCandidates(
            Iterable<CubePos> pending,
            CubePos playerCube,
            ObjectSet<CubePos> sent,
            int limit
    ) {
        // Overload with no refreshes, look direction or join shell.
        return preparationCandidates(pending, playerCube, sent, ObjectSet.of(), limit);
    }

    static List<CubePos> preparationCandidates(
            Iterable<CubePos> pending,
            CubePos playerCube,
            ObjectSet<CubePos> sent,
            ObjectSet<CubePos> refreshPending,
            int limit
    ) {
        // Overload with no look direction and no behind-view penalty.
        return preparationCandidates(pending, playerCube, sent, refreshPending, limit, null, 0L);
    }

    static List<CubePos> preparationCandidates(
            Iterable<CubePos> pending,
            CubePos playerCube,
            ObjectSet<CubePos> sent,
            ObjectSet<CubePos> refreshPending,
            int limit,
            @Nullable Vec3 lookAngle,
            long behindViewPenalty
    ) {
        // Overload with join-shell ranking disabled.
        return preparationCandidates(pending, playerCube, sent, refreshPending, limit, lookAngle, behindViewPenalty,
                -1);
    }

    /** @param joinShellVerticalRadius vertical radius of the join shell that is ranked first
     *  ({@link #joinShellVerticalRadius}); {@code -1} disables join-shell ranking */
    static List<CubePos> preparationCandidates(
            Iterable<CubePos> pending,
            CubePos playerCube,
            ObjectSet<CubePos> sent,
            ObjectSet<CubePos> refreshPending,
            int limit,
            @Nullable Vec3 lookAngle,
            long behindViewPenalty,
            int joinShellVerticalRadius
    ) {
        // Overload without visibility ranking.
        return preparationCandidates(pending, playerCube, sent, refreshPending, limit, lookAngle,
                behindViewPenalty, joinShellVerticalRadius, null);
    }

    /** @param visibility optional surface-visibility class per candidate (lower = more exposed;
     *  {@link VisibleSurface}); not applied to join shells or refreshes */
    static List<CubePos> preparationCandidates(
            Iterable<CubePos> pending,
            CubePos playerCube,
            ObjectSet<CubePos> sent,
            ObjectSet<CubePos> refreshPending,
            int limit,
            @Nullable Vec3 lookAngle,
            long behindViewPenalty,
            int joinShellVerticalRadius,
            @Nullable java.util.function.ToIntFunction<CubePos> visibility
    ) {
        // A non-positive limit returns an empty list.
        if (limit <= 0) {
            return List.of();
        }
        // Keep up to `limit` best candidates without sorting the whole set; the heap root is the worst kept one.
        PriorityQueue<Candidate> nearest = new PriorityQueue<>(
                limit,
                CANDIDATE_NEAREST_FIRST.reversed()
        );
        // Best deliverable refresh seen so far, tracked apart from the heap so it is kept even
        // when it is ranked out of the heap.
        Candidate reservedRefresh = null;
        for (CubePos cube : pending) {
            // A radius of -1 disables join-shell ranking for every cube.
            boolean joinShell = joinShellVerticalRadius >= 0
                    && isJoinShellCube(cube, playerCube, joinShellVerticalRadius);
            boolean deliverable = canDeliver(cube, playerCube, sent);
            boolean refresh = refreshPending.contains(cube);
            long weightedDistSqr = viewWeightedDistSqr(cube, playerCube, lookAngle, behindViewPenalty);
            int verticalDistance = verticalDistance(cube, playerCube);
            // Join shells and refreshes are not reordered by visibility.
            int visibilityClass = visibility != null && !joinShell && !refresh
                    ? visibility.applyAsInt(cube) : 0;
            Candidate candidate = addNearest(
                    nearest,
                    cube,
                    joinShell,
                    deliverable,
                    refresh,
                    visibilityClass,
                    weightedDistSqr,
                    verticalDistance,
                    limit
            );
            // Reuses the heap's Candidate when this cube was just added; otherwise it builds one.
            if (deliverable && refresh && (reservedRefresh == null || compareCandidate(
                    cube, joinShell, deliverable, refresh, visibilityClass, weightedDistSqr, verticalDistance, reservedRefresh) < 0)) {
                reservedRefresh = candidate != null ? candidate : new Candidate(
                        cube,
                        joinShell,
                        deliverable,
                        refresh,
                        visibilityClass,
                        weightedDistSqr,
                        verticalDistance
                );
            }
        }

        // Heap iteration order is arbitrary, so the kept candidates are sorted before the refresh
        // slot is applied.
        List<Candidate> ordered = new ArrayList<>(nearest);
        ordered.sort(CANDIDATE_NEAREST_FIRST);
        return List.copyOf(reserveRefreshSlot(ordered, reservedRefresh, limit));
    }

    /**
     * Cached ordering fields of one pending cube; ranked by join shell, then non-refresh, visibility class,
     * weighted distance, vertical distance and finally position.
     */
    private record Candidate(
            CubePos cube,
            boolean joinShell,
            boolean deliverable,
            boolean refresh,
            /** Surface-visibility class (see {@code VisibleSurface}); lower = more exposed.
             *  Join shells and refreshes always carry 0. */
            int visibilityClass,
            long weightedDistSqr,
            int verticalDistance
    ) {
    }

    /**
     * A total order: the final position comparison makes equal-ranked cubes order
     * deterministically.
     */
    private static final Comparator<Candidate> CANDIDATE_NEAREST_FIRST =
            CubeSender::compareCandidates;
    /**
     * Columns within 2 cubes horizontally, a 5x5 area, need their player-layer anchor sent before
     * cubes on other layers go out.
     */
    private static final int PLAYER_REACH_ANCHOR_RADIUS = 2;

    private static int compareCandidates(Candidate left, Candidate right) {
        return compareCandidate(
                left.cube(),
                left.joinShell(),
                left.deliverable(),
                left.refresh(),
                left.visibilityClass(),
                left.weightedDistSqr(),
                left.verticalDistance(),
                right
        );
    }

    private static int compareCandidate(
            CubePos cube,
            boolean joinShell,
            boolean deliverable,
            boolean refresh,
            int visibilityClass,
            long weightedDistSqr,
            int verticalDistance,
            Candidate other
    ) {
        // Join shells come first, then non-refreshes, then lower visibility class, weighted
        // distance, vertical distance and position. A refresh at squared distance 1 therefore
        // ranks after a first delivery at squared distance 400.
        int comparison = Integer.compare(joinShell ? 0 : 1, other.joinShell() ? 0 : 1);
        if (comparison != 0) {
            return comparison;
        }
        comparison = Integer.compare(refresh ? 1 : 0, other.refresh() ? 1 : 0);
        if (comparison != 0) {
            return comparison;
        }
        comparison = Integer.compare(visibilityClass, other.visibilityClass());
        if (comparison != 0) {
            return comparison;
        }
        comparison = Long.compare(weightedDistSqr, other.weightedDistSqr());
        if (comparison != 0) {
            return comparison;
        }
        comparison = Integer.compare(verticalDistance, other.verticalDistance());
        if (comparison != 0) {
            return comparison;
        }
        // Final tie-break by position.
        return cube.compareTo(other.cube());
    }

    /**
     * Refreshes rank after first-time demand; when the limit is at least two and no refresh made the
     * selection, the best deliverable refresh takes the last slot (or is appended if there is room).
     */
    private static List<CubePos> reserveRefreshSlot(
            List<Candidate> selected,
            @Nullable Candidate reservedRefresh,
            int limit
    ) {
        // With limit 4, four non-refresh picks and a reserved refresh, the fourth pick is
        // replaced; with three picks, the refresh is appended; limit 1 never reserves a slot.
        List<CubePos> result = new ArrayList<>(selected.size() + 1);
        boolean hasRefresh = false;
        for (Candidate candidate : selected) {
            result.add(candidate.cube());
            hasRefresh |= candidate.refresh();
        }
        if (limit >= 2 && !hasRefresh && reservedRefresh != null) {
            if (result.size() >= limit) {
                result.set(result.size() - 1, reservedRefresh.cube());
            } else {
                result.add(reservedRefresh.cube());
            }
        }
        return result;
    }

    /**
     * Returns the Candidate it inserted, or null when the cube ranks no better than the heap's
     * worst entry.
     */
    private static @Nullable Candidate addNearest(
            PriorityQueue<Candidate> nearest,
            CubePos cube,
            boolean joinShell,
            boolean deliverable,
            boolean refresh,
            int visibilityClass,
            long weightedDistSqr,
            int verticalDistance,
            int limit
    ) {
        // Below the limit, every cube is kept.
        if (nearest.size() < limit) {
            Candidate candidate = new Candidate(
                    cube,
                    joinShell,
                    deliverable,
                    refresh,
                    visibilityClass,
                    weightedDistSqr,
                    verticalDistance
            );
            nearest.add(candidate);
            return candidate;
        }
        // With a full heap, the new cube evicts the root only when it ranks strictly better.
        if (compareCandidate(
                cube,
                joinShell,
                deliverable,
                refresh,
                visibilityClass,
                weightedDistSqr,
                verticalDistance,
                nearest.element()
        ) < 0) {
            nearest.remove();
            Candidate candidate = new Candidate(
                    cube,
                    joinShell,
                    deliverable,
                    refresh,
                    visibilityClass,
                    weightedDistSqr,
                    verticalDistance
            );
            nearest.add(candidate);
            return candidate;
        }
        return null;
    }

    /**
     * Near the player, a cube off the player's layer is deliverable only once the cube of its column on the
     * player's layer has been sent.
     */
    static boolean canDeliver(CubePos cube, CubePos playerCube, ObjectSet<CubePos> sent) {
        // Anchor test with no batch anchors.
        return canDeliver(cube, playerCube, sent, ObjectSet.of());
    }

    private static boolean canDeliver(
            CubePos cube,
            CubePos playerCube,
            ObjectSet<CubePos> sent,
            ObjectSet<CubePos> batchAnchors
    ) {
        // With the player at y 5, (1, 6, 1) waits until (1, 5, 1) is sent, while (3, 6, 0) is 3
        // columns away and passes.
        if (cube.y() == playerCube.y()) {
            return true;
        }
        int horizontalDistance = Math.max(
                Math.abs(cube.x() - playerCube.x()),
                Math.abs(cube.z() - playerCube.z())
        );
        if (horizontalDistance > PLAYER_REACH_ANCHOR_RADIUS) {
            return true;
        }
        CubePos playerSlabAnchor = CubePos.of(cube.x(), playerCube.y(), cube.z());
        // The anchor is the same column on the player's layer.
        return sent.contains(playerSlabAnchor) || batchAnchors.contains(playerSlabAnchor);
    }

    /** Select up to {@code limit} from already-ranked ready work, counting anchors sent in the same batch. */
    static <T> List<T> nearestDeliverable(
            List<T> nearestReady,
            int limit,
            java.util.function.Function<T, CubePos> position,
            CubePos playerCube,
            ObjectSet<CubePos> sent
    ) {
        // An anchor counts only for entries later in the ranked list: if (1, 6, 1) ranks before
        // (1, 5, 1) in the same tick, it is skipped this time.
        List<T> entries = new ArrayList<>(Math.max(0, limit));
        // Player-layer cubes chosen for this batch count as anchors for the cubes above and below them.
        ObjectSet<CubePos> batchAnchors = new ObjectOpenHashSet<>();
        for (T entry : nearestReady) {
            if (entries.size() >= limit) {
                break;
            }
            CubePos cube = position.apply(entry);
            if (!canDeliver(cube, playerCube, sent, batchAnchors)) {
                continue;
            }
            entries.add(entry);
            if (cube.y() == playerCube.y()) {
                batchAnchors.add(cube);
            }
        }
        return List.copyOf(entries);
    }

    static int verticalDistance(CubePos cube, CubePos playerCube) {
        return Math.abs(cube.y() - playerCube.y());
    }

    /**
     * Squared distance to the player, plus {@code behindViewPenalty} for cubes whose direction dots
     * negative against the look direction, so equidistant cubes order front-before-behind.
     */
    static long viewWeightedDistSqr(
            CubePos cube,
            CubePos playerCube,
            @Nullable Vec3 lookAngle,
            long behindViewPenalty
    ) {
        // With the player at the origin looking along +x and a penalty of 289, (-2, 0, 0) scores 4
        // + 289 = 293 and (2, 0, 0) scores 4. A perpendicular cube has dot 0 and gets no penalty.
        long distSqr = cube.distSqr(playerCube);
        if (lookAngle != null && behindViewPenalty > 0L) {
            double dot = (cube.x() - playerCube.x()) * lookAngle.x
                    + (cube.y() - playerCube.y()) * lookAngle.y
                    + (cube.z() - playerCube.z()) * lookAngle.z;
            if (dot < 0.0) {
                return distSqr + behindViewPenalty;
            }
        }
        return distSqr;
    }

    /** The behind-view penalty for a tracking view: the squared view diameter {@code (2r+1)^2};
     *  0 without a view. */
    static long behindViewPenalty(@Nullable CubeTrackingView view) {
        if (view == null || view.horizontalRadius() < 0) {
            return 0L;
        }
        // Uses the larger radius: horizontal 8 and vertical 4 give (2 * 8 + 1)^2 = 289.
        long diameter = 2L * Math.max(view.horizontalRadius(), view.verticalRadius()) + 1L;
        return diameter * diameter;
    }

    /** Preparation budget shared by every player on the server, scaled with the generation parallelism;
     *  the `mc3.preparationLookahead` system property overrides it. */
    static int preparationLookahead(int availableProcessors) {
        // The property is read on each call. Without it, 4 processors give 32, 1 gives 8 and 16
        // give 64.
        Integer override = Integer.getInteger("mc3.preparationLookahead");
        if (override != null) {
            return Math.clamp(override, 8, 256);
        }
        return Math.max(8, Math.min(64, availableProcessors * 8));
    }

    /** The number of nearest candidates considered for one player: twice the batch, capped by the update
     *  limit, but never below the lookahead. */
    static int preparationWindow(int maxBatchSize, int updateLimit) {
        return preparationWindow(maxBatchSize, updateLimit, PREPARATION_LOOKAHEAD);
    }

    static int preparationWindow(int maxBatchSize, int updateLimit, int lookahead) {
        // Saturate before doubling so a huge batch size cannot overflow.
        int doubledBatch = (int) Math.min(Integer.MAX_VALUE, Math.max(0L, maxBatchSize) * 2L);
        // Never below the lookahead: batch 0 with limit 64 gives min(64, 0) = 0, which is raised
        // to the lookahead.
        return Math.max(lookahead, Math.min(updateLimit, doubledBatch));
    }

    static int availablePreparationSlots(int inFlight) {
        return availablePreparationSlots(inFlight, PREPARATION_LOOKAHEAD);
    }

    static int availablePreparationSlots(int inFlight, int lookahead) {
        // Negative in-flight counts are treated as zero; 40 in flight against 32 slots gives 0.
        return Math.max(0, lookahead - Math.max(0, inFlight));
    }

    /** Counts the in-flight preparations of one repository, excluding stale ones. */
    static int preparationCountFor(Iterable<PreparationKey> preparations, LevelCubeRepository repository) {
        // Count with no stale cubes excluded.
        return preparationCountFor(preparations, repository, Set.of());
    }

    static int preparationCountFor(
            Iterable<PreparationKey> preparations,
            LevelCubeRepository repository,
            Set<CubePos> staleCubes
    ) {
        int count = 0;
        for (PreparationKey preparation : preparations) {
            // Repositories are compared by identity, as in PreparationKey.
            if (preparation.repository() == repository
                    && !staleCubes.contains(preparation.cube())) {
                count++;
            }
        }
        return count;
    }

    /** Whether a cancellation appears anywhere in the failure's cause chain. */
    static boolean isExpectedCancellation(Throwable failure) {
        // A throwable that is its own cause ends the walk.
        Throwable current = failure;
        while (current != null) {
            if (current instanceof CancellationException) {
                return true;
            }
            Throwable cause = current.getCause();
            if (cause == current) {
                return false;
            }
            current = cause;
        }
        return false;
    }

    /** Repository identity + cube key: a preparation in one world never suppresses another world's request. */
    static final class PreparationKey {
        /**
         * Two keys are equal only for the same repository instance and equal cubes; hashCode uses
         * identityHashCode to agree with that.
         */
        private final LevelCubeRepository repository;
        private final CubePos cube;

        PreparationKey(LevelCubeRepository repository, CubePos cube) {
            this.repository = Objects.requireNonNull(repository, "repository");
            this.cube = Objects.requireNonNull(cube, "cube");
        }

        LevelCubeRepository repository() {
            return this.repository;
        }

        CubePos cube() {
            return this.cube;
        }

        @Override
        public boolean equals(Object other) {
            return this == other || other instanceof PreparationKey key
                    && this.repository == key.repository
                    && this.cube.equals(key.cube);
        }

        @Override
        public int hashCode() {
            return 31 * System.identityHashCode(this.repository) + this.cube.hashCode();
        }
    }

    /**
     * Removes up to limit forgets, farthest first, from every delivery record. This happens even
     * for a dead player, who just gets no packet.
     */
    private int drainPendingForgets(ServerPlayer player, int limit) {
        if (limit <= 0 || this.pendingForgets.isEmpty()) {
            return 0;
        }
        long batchStarted = Mc3Profiling.begin();
        int sent = 0;
        CubePos playerCube = CubePos.ofBlock(
                player.getBlockX(),
                player.getBlockY(),
                player.getBlockZ()
        );
        List<CubePos> forgotten = new ArrayList<>();
        for (CubePos cube : farthestFirstForgets(this.pendingForgets, playerCube, limit)) {
            this.pendingForgets.remove(cube);
            // A forget supersedes every outstanding delivery claim for this cube.
            this.refreshPendingCubes.remove(cube);
            this.sentCubes.remove(cube);
            this.deliveryAcknowledgements.supersede(cube);
            forgotten.add(cube);
            sent++;
        }
        if (player.isAlive()) {
            Mc3Networking.sendForgetCubes(player, forgotten);
        }
        Mc3Profiling.record(
                Mc3Profiling.Metric.SERVER_FORGET_BATCH,
                batchStarted,
                sent,
                player.getUUID()
        );
        return sent;
    }

    /**
     * Select up to {@code limit} pending forgets, farthest from the player first.
     */
    static List<CubePos> farthestFirstForgets(
            ObjectSet<CubePos> forgets,
            CubePos playerCube,
            int limit
    ) {
        // Keeps a bounded heap rooted at the nearest kept cube, so each farther cube replaces that
        // root. Player at the origin, limit 2, forgets at squared distances 1, 9 and 4: the heap
        // keeps 9 and 4 and returns them in that order. Equal distances fall back to CubePos
        // natural order.
        if (limit <= 0 || forgets.isEmpty()) {
            return List.of();
        }
        int selectedLimit = Math.min(limit, forgets.size());
        Comparator<CubePos> farthestFirst = Comparator
                .comparingLong((CubePos cube) -> cube.distSqr(playerCube))
                .reversed()
                .thenComparing(Comparator.naturalOrder());
        PriorityQueue<CubePos> selected = new PriorityQueue<>(
                selectedLimit,
                farthestFirst.reversed()
        );
        for (CubePos cube : forgets) {
            if (selected.size() < selectedLimit) {
                selected.add(cube);
            } else if (farthestFirst.compare(cube, selected.peek()) < 0) {
                selected.poll();
                selected.add(cube);
            }
        }
        List<CubePos> ordered = new ArrayList<>(selected);
        ordered.sort(farthestFirst);
        return List.copyOf(ordered);
    }

    void recordSentBatch(List<CubePos> cubes, int precedingUnacknowledgedBatches) {
        // The ledger records first; then each cube joins sentCubes and its refresh flag ends,
        // because the new payload is out.
        this.deliveryAcknowledgements.recordBatch(cubes, precedingUnacknowledgedBatches);
        for (CubePos cube : cubes) {
            this.sentCubes.add(cube);
            this.refreshPendingCubes.remove(cube);
        }
    }

    private static long payloadBytes(CubeWithLightV2Payload payload, boolean compactLight) {
        // Profiling estimate only: compact or legacy light sizes depending on client support,
        // without the fixed overhead used for far payloads.
        long bytes = payload.sectionData().length;
        bytes += compactLight
                ? payload.skyLight().encodedSize()
                : payload.skyLight().legacyDataSize();
        bytes += compactLight
                ? payload.blockLight().encodedSize()
                : payload.blockLight().legacyDataSize();
        return bytes;
    }

    static int updateLimit(int configuredLimit) {
        // 0 becomes 1, and 10,000 becomes 4096.
        return Mth.clamp(configuredLimit, 1, 4096);
    }

    /** Open while fewer batches than the maximum are unacknowledged and at least one unit of batch quota is
     *  available (memory connections ignore the quota). */
    static boolean flowControlOpen(
            int unacknowledgedBatches,
            int maxUnacknowledgedBatches,
            float batchQuota,
            boolean memoryConnection
    ) {
        // For example, 2 of 4 batches unacknowledged with quota 0.7 is closed on a normal
        // connection but open on a memory connection.
        if (unacknowledgedBatches >= maxUnacknowledgedBatches) {
            return false;
        }
        return memoryConnection || batchQuota >= 1.0f;
    }

    static boolean flowControlOpen(
            int unacknowledgedBatches,
            int maxUnacknowledgedBatches,
            float batchQuota
    ) {
        // Overload for a normal, non-memory connection.
        return flowControlOpen(unacknowledgedBatches, maxUnacknowledgedBatches, batchQuota, false);
    }

    static int connectionUpdateBudget(int updateLimit, int consumedUpdates, float batchQuota) {
        // Overload for a normal, non-memory connection.
        return connectionUpdateBudget(updateLimit, consumedUpdates, batchQuota, false);
    }

    static int connectionUpdateBudget(
            int updateLimit,
            int consumedUpdates,
            float batchQuota,
            boolean memoryConnection
    ) {
        // The consumed count is clamped into 0..limit, so the remainder never goes negative or
        // above the limit.
        int boundedConsumed = Mth.clamp(consumedUpdates, 0, updateLimit);
        int remainingUpdates = updateLimit - boundedConsumed;
        if (memoryConnection) {
            // Memory connections are not limited by the batch quota.
            return remainingUpdates;
        }
        // A negative quota floors to 0, and a quota of 3.9 allows 3.
        return Math.min(remainingUpdates, Math.max(Mth.floor(batchQuota), 0));
    }

    /** Forgets get half the update limit while sends are possible, otherwise all of it. */
    private static int forgetBudget(int updateLimit, boolean canSend) {
        // Integer halving: a limit of 1 gives 0 forgets on ticks where sends are possible.
        return canSend ? updateLimit / 2 : updateLimit;
    }

    /**
     * Pairs a cube with the payload snapshot built for it this tick.
     */
    private record CubeSend(CubePos cube, CubeWithLightV2Payload payload) {
    }

    /**
     * Per-player delivery ledger: each sent cube gets a token, and a cube becomes usable once the batch
     * carrying its current token is acknowledged.
     */
    static final class DeliveryAcknowledgements {
        /**
         * Latest token per cube; the entry disappears once superseded.
         */
        private final Map<CubePos, Long> currentTokens = new HashMap<>();
        /**
         * Token under which each cube was last acknowledged; a newer send or supersede clears it.
         */
        private final Map<CubePos, Long> acknowledgedTokens = new HashMap<>();
        /**
         * A usable cube stays usable through supersedeForRefresh and loses that only through
         * supersede or clear.
         */
        private final ObjectSet<CubePos> usableCubes = new ObjectOpenHashSet<>();
        /**
         * FIFO of batches not yet acknowledged, one list per batch, including empty padding lists.
         */
        private final Deque<List<PayloadToken>> inFlightBatches = new ArrayDeque<>();
        /**
         * Starts at 0, so the first token handed out is 1.
         */
        private long nextToken;

        /**
         * A newer token overwrites the cube's entry, so acknowledging an older batch that holds
         * the cube no longer matches.
         */
        void recordBatch(List<CubePos> cubes, int precedingUnacknowledgedBatches) {
            Objects.requireNonNull(cubes, "cubes");
            if (precedingUnacknowledgedBatches < 0) {
                throw new IllegalArgumentException("precedingUnacknowledgedBatches must be non-negative");
            }
            // Pad with empty batches so the queue lines up with the connection's unacknowledged count.
            while (this.inFlightBatches.size() < precedingUnacknowledgedBatches) {
                // With 2 preceding unacknowledged batches and an empty queue, two empty lists are
                // added and this batch becomes the third; the first two acknowledgements then pop
                // the empty lists.
                this.inFlightBatches.addLast(List.of());
            }
            List<PayloadToken> tokens = new ArrayList<>(cubes.size());
            for (CubePos cube : cubes) {
                Objects.requireNonNull(cube, "cube");
                long token = this.nextToken();
                this.currentTokens.put(cube, token);
                this.acknowledgedTokens.remove(cube);
                tokens.add(new PayloadToken(cube, token));
            }
            this.inFlightBatches.addLast(List.copyOf(tokens));
        }

        void acknowledgeNextBatch() {
            // An acknowledgement with no batch queued is ignored.
            List<PayloadToken> batch = this.inFlightBatches.pollFirst();
            if (batch == null) {
                return; // no batch in flight
            }
            for (PayloadToken token : batch) {
                Long current = this.currentTokens.get(token.cube());
                // Tokens superseded or replaced since sending are skipped, so only the current
                // payload makes a cube usable.
                if (current != null && current.longValue() == token.generation()) {
                    this.acknowledgedTokens.put(token.cube(), token.generation());
                    this.usableCubes.add(token.cube());
                }
            }
        }

        boolean isUsable(CubePos cube) {
            return this.usableCubes.contains(Objects.requireNonNull(cube, "cube"));
        }

        boolean isCurrentAcknowledged(CubePos cube) {
            // False when no current token exists, for example during a refresh, even if the cube
            // is still usable.
            Long current = this.currentTokens.get(Objects.requireNonNull(cube, "cube"));
            Long acknowledged = this.acknowledgedTokens.get(cube);
            return current != null && current.equals(acknowledged);
        }

        void supersede(CubePos cube) {
            // Removes all three records, so a batch still in flight can no longer make the cube
            // usable.
            this.currentTokens.remove(Objects.requireNonNull(cube, "cube"));
            this.acknowledgedTokens.remove(cube);
            this.usableCubes.remove(cube);
        }

        /**
         * Like {@link #supersede}, but the cube stays usable: the client still holds the previously
         * acknowledged payload while the refresh is pending.
         */
        void supersedeForRefresh(CubePos cube) {
            this.currentTokens.remove(Objects.requireNonNull(cube, "cube"));
            this.acknowledgedTokens.remove(cube);
        }

        void clear() {
            // The token counter is not reset, so tokens stay unique after a clear.
            this.currentTokens.clear();
            this.acknowledgedTokens.clear();
            this.usableCubes.clear();
            this.inFlightBatches.clear();
        }

        int inFlightBatchCount() {
            // Counts padding entries as well as real batches.
            return this.inFlightBatches.size();
        }

        int usableCubeCount() {
            return this.usableCubes.size();
        }

        /** Token exhaustion is terminal rather than wrapping around. */
        private long nextToken() {
            if (this.nextToken == Long.MAX_VALUE) {
                throw new IllegalStateException("cube payload generation token exhausted");
            }
            return ++this.nextToken;
        }
    }

    /**
     * One cube's token within an in-flight batch.
     */
    private record PayloadToken(CubePos cube, long generation) {
    }
}
