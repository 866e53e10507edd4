/*
 * Tracks which chunk-column and layer-band pairs are demanded in each server level, and drives
 * their deferred generation through a pluggable backend. Player views are turned into
 * LayerGenerationKey sets; each key gets a DemandState that moves between WAITING, QUEUED, ACTIVE,
 * READY and BLOCKED. Each tick, a bounded nearest-first queue is rebuilt when dirty, and jobs or
 * column probes are started within the configured limits. Backend completions come back through an
 * executor and update the phase, the ready cache and a per-key tick-publication latch, which the
 * cube gate queries read. Instances live in a copy-on-write static map whose mutators are
 * synchronized, and nothing is dispatched until a backend is installed.
 */
package dev.mc3.server;

import dev.mc3.Mc3;
import dev.mc3.Mc3Config;
import dev.mc3.api.cube.CubePos;
import dev.mc3.profile.Mc3Profiling;
import dev.mc3.worldgen.Layer;
import dev.mc3.worldgen.LayeredChunkGenerator;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.IdentityHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.PriorityQueue;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.CancellationException;
import java.util.concurrent.CompletionException;
import java.util.concurrent.CompletionStage;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executor;

import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.util.Mth;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.chunk.ChunkGenerator;

import org.jetbrains.annotations.Nullable;

/**
 * One instance exists per ServerLevel, reached through get. Its instance collections are plain
 * maps and sets, apart from the concurrent directDemandIndex.
 */
public final class LayerGenerationManager {

    /**
     * Diagnostic counts built by snapshot(): players is the number of tracked demanders, demanded
     * is the number of live DemandState entries, and the remaining five fields count those entries
     * per phase.
     */
    public record Snapshot(int players, int demanded, int waiting, int queued, int active, int ready, int blocked) {
    }

    /** Describes a layer's block-space Y bounds owned by a {@link LayerGenerationManager}. */
    public record LayerKey(int minY, int maxY) {
        /**
         * Rejects inverted or out-of-world bounds so that the section math below always works on
         * valid block coordinates; for example, LayerKey(16, 47) covers sections 1..2.
         */
        public LayerKey(int minY, int maxY) {
            if (minY > maxY) {
                throw new IllegalArgumentException("minY must not exceed maxY");
            }
            if (!CubePos.isBlockCoordinate(minY) || !CubePos.isBlockCoordinate(maxY)) {
                throw new IllegalArgumentException("Layer block bounds must stay inside -30000000..29999999, got "
                        + minY + ".." + maxY);
            }
            this.minY = minY;
            this.maxY = maxY;
        }

        /** Converts a real {@link Layer} into its deferred-generation key. */
        public static LayerKey of(Layer layer) {
            return new LayerKey(layer.minY(), layer.maxY());
        }

        /** Converts cube-section bounds into a validated inclusive block-space key. */
        public static LayerKey fromSectionRange(int minSectionY, int maxSectionY) {
            // Section bounds are inclusive, so an equal pair is allowed and yields a single
            // 16-block section.
            if (minSectionY > maxSectionY) {
                throw new IllegalArgumentException("minSectionY must not exceed maxSectionY");
            }
            // The shift is done in long so that extreme section values cannot wrap before the
            // world-boundary check; for example, sections -4..3 give blocks -64..63.
            long minBlockY = (long) minSectionY << 4;
            long maxBlockY = ((long) maxSectionY << 4) + 15L;
            if (minBlockY < CubePos.MIN_BLOCK_COORDINATE || maxBlockY > CubePos.MAX_BLOCK_COORDINATE) {
                throw new IllegalArgumentException("Layer section bounds leave the cubic world boundary: "
                        + minSectionY + ".." + maxSectionY);
            }
            return new LayerKey((int) minBlockY, (int) maxBlockY);
        }

        public int minSectionY() {
            // Arithmetic shift rounds toward negative infinity, so block -1 maps to section -1 and
            // block -16 also maps to section -1.
            return minY >> 4;
        }

        public int maxSectionY() {
            return maxY >> 4;
        }

        /**
         * Containment is tested in section units, so a band that starts or ends mid-section still
         * claims the whole partial section.
         */
        public boolean contains(int sectionY) {
            return sectionY >= minSectionY() && sectionY <= maxSectionY();
        }

        /**
         * True only when the band starts on a section's first block and ends on a section's last
         * block; -64..63 passes, but 0..20 fails because 20 & 15 is 4.
         */
        public boolean hasWholeSectionBounds() {
            return (minY & 0xF) == 0 && (maxY & 0xF) == 15;
        }
    }

    /** Identifies generation work for one chunk column and one configured layer. */
    public record LayerGenerationKey(long chunkPos, LayerKey layer) {
        /**
         * The column coordinates are decoded from the packed long that ChunkPos.pack produces,
         * which is also how every key in this class is built.
         */
        public int chunkX() {
            return ChunkPos.getX(chunkPos);
        }

        public int chunkZ() {
            return ChunkPos.getZ(chunkPos);
        }
    }

    /**
     * Server-side layer-generation backend. Completions of probes and generation jobs are handed back to the
     * manager through the completion executor.
     */
    public interface GenerationBackend {
        /**
         * Must return a non-null stage; start turns a null return or a thrown exception into a
         * failed stage, so the job is still retried through finish.
         */
        CompletionStage<GenerationResult> generate(ServerLevel level, LayerGenerationKey key);

        /** Returns {@code true} for a terminal gate that must not re-enter automatic retry. */
        default boolean isBlocked(ServerLevel level, LayerGenerationKey key) {
            return false;
        }

        default boolean isReady(ServerLevel level, LayerGenerationKey key) {
            return false;
        }

        /** Returns {@code true} when another owner is already generating or publishing this layer. */
        default boolean isContended(ServerLevel level, LayerGenerationKey key) {
            return false;
        }

        /** Returns {@code true} only when the backend's native columns are already resident. */
        default boolean isColumnLoaded(ServerLevel level, LayerGenerationKey key) {
            // The default reports columns as loaded, so a backend that does not override this
            // method never receives probeColumn calls from dispatch.
            return true;
        }

        /** Starts only the native-column load; the normal dispatcher remains the sole generation caller. */
        @Nullable
        default CompletionStage<?> probeColumn(ServerLevel level, LayerGenerationKey key) {
            // A null return means no probe was started; dispatch then falls through and starts the
            // generation job in the same pass.
            return null;
        }

        default void tick(ServerLevel level) {
        }

        /** Called before the level is saved. */
        default void quiesceForSave(@Nullable ServerLevel level) {
        }

        /**
         * Releases backend resources during close; {@code level} is {@code null} when closed without a level.
         */
        default void close(@Nullable ServerLevel level) {
        }
    }

    /** Result of a generation attempt.
     * {@code RETRY} covers recoverable failures; {@code CONTENTION} reports non-error ownership busy. */
    public enum GenerationResult {
        READY,
        RETRY,
        CONTENTION
    }

    /**
     * Ticks a failed or RETRY job waits before it can be queued again; cancelled and contended
     * jobs wait only one tick instead.
     */
    private static final int RETRY_DELAY_TICKS = 20;
    /**
     * Caps the size of activeProbes; once eight probes are in flight, further entries skip probing
     * and go straight to generation.
     */
    private static final int MAX_CONCURRENT_PROBES = 8;
    /**
     * Probes still in activeProbes this many ticks after they started are dropped by
     * sweepExpiredProbes, even if their stage never completes.
     */
    private static final long PROBE_TIMEOUT_TICKS = 200L;

    /**
     * Copy-on-write registry keyed by level identity. Writers are synchronized and swap in a whole
     * new unmodifiable map, so getIfPresentOrNull can read the volatile field without locking.
     */
    private static volatile Map<ServerLevel, LayerGenerationManager> INSTANCES = Collections.emptyMap();

    /**
     * Sorts player-demanded entries before background-only ones, because false compares before
     * true. Within each group it sorts by squared distance, then by column coordinates and layer
     * bounds, so any two distinct keys have a fixed order.
     */
    private static final Comparator<QueueEntry> NEAREST_FIRST = Comparator
            .comparing(QueueEntry::background)
            .thenComparingLong(QueueEntry::distanceSquared)
            .thenComparingInt(entry -> entry.key.chunkX())
            .thenComparingInt(entry -> entry.key.chunkZ())
            .thenComparingInt(entry -> entry.key.layer.minSectionY())
            .thenComparingInt(entry -> entry.key.layer.maxSectionY())
            .thenComparingInt(entry -> entry.key.layer.minY)
            .thenComparingInt(entry -> entry.key.layer.maxY);

    /**
     * Immutable, in generator order; layerAtSection returns the first match from this order when
     * bands overlap.
     */
    private final List<LayerKey> layers;
    private final Limits limits;

    private final Map<UUID, PlayerDemand> playerDemands = new HashMap<>();
    /**
     * Holds one entry per key that has at least one demander, or whose job is still ACTIVE after
     * its last demander left; finish removes the latter.
     */
    private final Map<LayerGenerationKey, DemandState> demandStates = new HashMap<>();
    /**
     * Mirrors the keys whose demander set is non-empty. Being a concurrent set, it is what
     * demandedLayers reads for halo lookups.
     */
    private final Set<LayerGenerationKey> directDemandIndex = ConcurrentHashMap.newKeySet();
    /**
     * Keys known to be ready. It is consulted before asking the backend, and cleared when a
     * backend is installed, when a key is blocked, or when a key loses all demand.
     */
    private final Set<LayerGenerationKey> readyCache = new HashSet<>();

    /**
     * Rebuilt from scratch by rebuildQueue; it can hold stale entries, which dispatch skips when
     * their state is no longer QUEUED.
     */
    private final PriorityQueue<QueueEntry> queue = new PriorityQueue<>(NEAREST_FIRST);
    private final Set<UUID> backgroundDemanders = new HashSet<>();

    /** Tokens of in-flight column probes, keyed by the demanded layer they were started for. */
    private final Map<LayerGenerationKey, Object> activeProbes = new HashMap<>();
    private final Map<LayerGenerationKey, Long> probeDeadlines = new HashMap<>();

    @Nullable
    private GenerationBackend backend;

    /**
     * Starts true so that the first dispatch builds the queue; any change to demand, priority or
     * phase sets it again.
     */
    private boolean queueDirty = true;
    /**
     * Set by rebuildQueue when more eligible WAITING states existed than maxQueued allowed into
     * the queue.
     */
    private boolean hasUnqueuedWaiting;
    private boolean closed;
    private int activeJobs;
    private long currentTick;
    /**
     * Earliest nextAttemptTick among WAITING states that were still delayed at the last rebuild;
     * Long.MAX_VALUE means none is pending.
     */
    private long nextQueueRefreshTick = Long.MAX_VALUE;

    private LayerGenerationManager(List<LayerKey> layers, Limits limits) {
        this.layers = List.copyOf(layers);
        this.limits = limits;
    }

    /**
     * Creation happens under the class lock, so two threads asking for the same new level both
     * receive the single manager that was put into the map.
     */
    public static synchronized LayerGenerationManager get(ServerLevel level) {
        LayerGenerationManager manager = INSTANCES.get(level);
        if (manager != null) {
            return manager;
        }

        manager = create(level);
        IdentityHashMap<ServerLevel, LayerGenerationManager> updated = new IdentityHashMap<>(INSTANCES);
        updated.put(level, manager);
        INSTANCES = Collections.unmodifiableMap(updated);
        return manager;
    }

    /**
     * Returns an existing per-level manager without creating one.
     */
    @Nullable
    public static LayerGenerationManager getIfPresentOrNull(ServerLevel level) {
        return INSTANCES.get(level);
    }

    /**
     * The entry is removed before close, so lookups stop finding the manager at once; a later get
     * for the same level would create a fresh one.
     */
    public static synchronized void unload(ServerLevel level) {
        LayerGenerationManager manager = INSTANCES.get(level);
        if (manager != null) {
            IdentityHashMap<ServerLevel, LayerGenerationManager> updated = new IdentityHashMap<>(INSTANCES);
            updated.remove(level);
            INSTANCES = Collections.unmodifiableMap(updated);
            manager.close(level);
        }
    }

    /**
     * Only an existing manager is quiesced; this never creates one.
     */
    public static synchronized void quiesceForSave(ServerLevel level) {
        LayerGenerationManager manager = INSTANCES.get(level);
        if (manager != null) {
            manager.quiesceForSaveInternal(level);
        }
    }

    /** Closes the manager of every level of a stopping server and detaches its backend. */
    public static synchronized void shutdown(MinecraftServer server) {
        // Managers stay in INSTANCES after this loop. Their closed flag makes tick, finish and
        // finishProbe return early.
        for (ServerLevel level : server.getAllLevels()) {
            LayerGenerationManager manager = INSTANCES.get(level);
            if (manager != null) {
                manager.close(level);
            }
        }
    }

    public static synchronized void removePlayerIfPresent(ServerLevel level, ServerPlayer player) {
        LayerGenerationManager manager = INSTANCES.get(level);
        if (manager != null) {
            manager.removePlayer(player);
        }
    }

    /**
     * A failing backend quiesce is logged rather than rethrown, so the save itself proceeds; the
     * queue is then marked dirty so it is rebuilt against whatever the backend reports afterwards.
     */
    private void quiesceForSaveInternal(@Nullable ServerLevel level) {
        if (closed) {
            return;
        }
        GenerationBackend installed = backend;
        if (installed == null) {
            return;
        }
        try {
            installed.quiesceForSave(level);
        } catch (Throwable throwable) {
            Mc3.LOGGER.error("Failed to quiesce deferred layer generation before saving", throwable);
        }
        queueDirty = true;
    }

    /**
     * Safe to call twice, because the closed flag short-circuits. The backend is detached before
     * its close is called, and all demand is dropped, so completions that arrive later are ignored
     * by finish and finishProbe.
     */
    private void close(@Nullable ServerLevel level) {
        if (closed) {
            return;
        }
        closed = true;
        GenerationBackend installed = backend;
        backend = null;
        if (installed != null) {
            try {
                installed.close(level);
            } catch (Throwable throwable) {
                Mc3.LOGGER.error("Failed to close deferred layer generation", throwable);
            }
        }
        playerDemands.clear();
        demandStates.clear();
        directDemandIndex.clear();
        readyCache.clear();
        queue.clear();
        backgroundDemanders.clear();
        activeProbes.clear();
        probeDeadlines.clear();
        hasUnqueuedWaiting = false;
        activeJobs = 0;
        nextQueueRefreshTick = Long.MAX_VALUE;
    }

    /**
     * Only a LayeredChunkGenerator contributes layers. With any other generator the list is empty:
     * nothing is ever demanded, and isCubeReady returns true for every cube.
     */
    private static LayerGenerationManager create(ServerLevel level) {
        ChunkGenerator generator = level.getChunkSource().getGenerator();
        List<LayerKey> keys = new ArrayList<>();
        if (generator instanceof LayeredChunkGenerator layered) {
            for (Layer layer : layered.layers()) {
                keys.add(LayerKey.of(layer));
            }
        }
        return new LayerGenerationManager(keys, Limits.fromConfig(Mc3Config.get()));
    }

    /**
     * Returns every layer of this column that is currently demanded by at least one demander of the given level.
     */
    public static Set<LayerKey> demandedLayers(ServerLevel level, ChunkPos pos) {
        return get(level).demandedLayers(pos, 0);
    }

    /**
     * Returns every configured layer that is demanded in any column of the square neighborhood of
     * {@code horizontalRadius} columns centred at {@code pos}.
     */
    public static Set<LayerKey> demandedLayersWithHalo(ServerLevel level, ChunkPos pos, int horizontalRadius) {
        // A radius of 0 checks only the given column, which is what demandedLayers(level, pos)
        // relies on.
        if (horizontalRadius < 0) {
            throw new IllegalArgumentException("horizontalRadius must be non-negative");
        }
        return get(level).demandedLayers(pos, horizontalRadius);
    }

    /**
     * Scans (2r+1)² columns for every layer; radius 1 with 3 layers makes 27 index lookups. The
     * result is an immutable copy.
     */
    private Set<LayerKey> demandedLayers(ChunkPos pos, int horizontalRadius) {
        Set<LayerKey> result = new LinkedHashSet<>();
        for (int x = pos.x() - horizontalRadius; x <= pos.x() + horizontalRadius; x++) {
            for (int z = pos.z() - horizontalRadius; z <= pos.z() + horizontalRadius; z++) {
                long chunkPos = ChunkPos.pack(x, z);
                for (LayerKey layer : layers) {
                    if (directDemandIndex.contains(new LayerGenerationKey(chunkPos, layer))) {
                        result.add(layer);
                    }
                }
            }
        }
        return Set.copyOf(result);
    }

    /**
     * Only one backend can ever be installed per manager, and close also detaches it. Clearing
     * readyCache forces readiness to be asked of the new backend.
     */
    public void installBackend(GenerationBackend backend) {
        if (this.backend != null) {
            throw new IllegalStateException("Layer generation backend is already installed");
        }
        this.backend = Objects.requireNonNull(backend, "backend");
        readyCache.clear();
        queueDirty = true;
    }

    public void updatePlayer(ServerLevel level, ServerPlayer player, CubeTrackingView view) {
        updatePlayerAndRefresh(level, player.getUUID(), view.center(), view);
    }

    /**
     * Only keys newly added by this update are checked against the backend for readiness that
     * already exists; retained keys keep their current state.
     */
    void updatePlayerAndRefresh(@Nullable ServerLevel level, UUID playerId, CubePos center, CubeTrackingView view) {
        refreshKnownReady(level, updatePlayer(playerId, center, view));
    }

    /**
     * Returns the keys added by this update. Removals are applied before additions, and the queue
     * is marked dirty in both branches because the player's centre feeds queue priority.
     */
    Set<LayerGenerationKey> updatePlayer(UUID playerId, CubePos center, CubeTrackingView view) {
        PlayerDemand previous = playerDemands.get(playerId);
        // The fast path swaps in the new centre and view but keeps the old key set, so no demand
        // counts change.
        if (previous != null && sameDemandFootprint(previous.view, view, layers)) {
            // The demanded keys are unchanged; only the center used for queue priority is refreshed.
            playerDemands.put(playerId, new PlayerDemand(center, view, previous.keys));
            queueDirty = true;
            return Set.of();
        }

        Set<LayerGenerationKey> nextKeys = demandedLayers(view, layers);
        playerDemands.put(playerId, new PlayerDemand(center, view, nextKeys));
        Set<LayerGenerationKey> previousKeys = previous == null ? Set.of() : previous.keys;

        for (LayerGenerationKey key : previousKeys) {
            if (!nextKeys.contains(key)) {
                removeDemand(playerId, key);
            }
        }
        Set<LayerGenerationKey> added = new LinkedHashSet<>();
        for (LayerGenerationKey key : nextKeys) {
            if (!previousKeys.contains(key)) {
                addDemand(playerId, key);
                added.add(key);
            }
        }
        queueDirty = true;
        return added;
    }

    /**
     * Returns {@code true} when the inputs to {@link #demandedLayers(CubeTrackingView, List)} are
     * identical and the previous demand set can therefore be retained without rebuilding its layer keys.
     */
    static boolean sameDemandFootprint(
            CubeTrackingView previous,
            CubeTrackingView next,
            List<LayerKey> layers
    ) {
        // The demanded set depends on the radii, the centre's x and z, and the centre's offset to
        // each layer's nearest section. For a layer covering sections 0..3, centre y 10 gives
        // offset -7 and y 11 gives -8, which forces a rebuild; y 1 and y 2 both give 0.
        if (previous.horizontalRadius() != next.horizontalRadius()
                || previous.verticalRadius() != next.verticalRadius()
                || previous.center().x() != next.center().x()
                || previous.center().z() != next.center().z()) {
            return false;
        }

        for (LayerKey layer : layers) {
            int previousOffset = Mth.clamp(previous.center().y(), layer.minSectionY(), layer.maxSectionY())
                    - previous.center().y();
            int nextOffset = Mth.clamp(next.center().y(), layer.minSectionY(), layer.maxSectionY())
                    - next.center().y();
            if (previousOffset != nextOffset) {
                return false;
            }
        }
        return true;
    }

    public void removePlayer(ServerPlayer player) {
        removePlayer(player.getUUID());
    }

    /**
     * Drops every key this player held; keys left with no demander lose their state unless a job
     * is still ACTIVE.
     */
    void removePlayer(UUID playerId) {
        PlayerDemand previous = playerDemands.remove(playerId);
        if (previous == null) {
            return;
        }
        for (LayerGenerationKey key : previous.keys) {
            removeDemand(playerId, key);
        }
        queueDirty = true;
    }

    /**
     * Package-level check used to see whether an id still has tracked demand.
     */
    boolean hasPlayer(UUID playerId) {
        return playerDemands.containsKey(playerId);
    }

    /** Registers a non-player owner whose demand is queued behind any player-demanded layer. */
    public void registerBackgroundDemander(UUID demander) {
        backgroundDemanders.add(Objects.requireNonNull(demander, "demander"));
        queueDirty = true;
    }

    public void unregisterBackgroundDemander(UUID demander) {
        if (backgroundDemanders.remove(demander)) {
            queueDirty = true;
        }
    }

    /**
     * A key counts as background-only when every one of its demanders is registered as background.
     * The non-empty check keeps this false when no background demander exists at all.
     */
    private boolean isBackgroundOnly(DemandState state) {
        return !backgroundDemanders.isEmpty() && backgroundDemanders.containsAll(state.demanders);
    }


    /**
     * The state is created lazily, starting in WAITING with nextAttemptTick 0, so it is eligible
     * at the next rebuild. The index gains the key only on the transition from zero demanders to
     * one.
     */
    private void addDemand(UUID playerId, LayerGenerationKey key) {
        DemandState state = demandStates.computeIfAbsent(key, ignored -> new DemandState());
        boolean wasEmpty = state.demanders.isEmpty();
        if (state.demanders.add(playerId) && wasEmpty) {
            directDemandIndex.add(key);
        }
        // Active work keeps its phase; finish publishes it as ready.
        if (readyCache.contains(key) && state.phase != Phase.ACTIVE) {
            state.phase = Phase.READY;
        }
    }

    /**
     * When the last demander leaves, any probe for the key is retired, and the state and cached
     * readiness are dropped; an ACTIVE state survives so that finish can settle activeJobs.
     */
    private void removeDemand(UUID playerId, LayerGenerationKey key) {
        DemandState state = demandStates.get(key);
        if (state == null) {
            return;
        }

        state.demanders.remove(playerId);
        if (state.demanders.isEmpty()) {
            directDemandIndex.remove(key);
            retireProbe(key);
            if (state.phase != Phase.ACTIVE) {
                demandStates.remove(key);
                readyCache.remove(key);
            }
            // Active work keeps its state until it finishes; the state is dropped then.
        }
    }

    /** Returns whether every expected configured layer is ready for a cube's block content. */
    public boolean isCubeReady(ServerLevel level, CubePos cube) {
        long chunkPos = ChunkPos.pack(cube.x(), cube.z());
        for (LayerKey layer : layers) {
            if (layer.contains(cube.y()) && !isLayerReady(level, new LayerGenerationKey(chunkPos, layer))) {
                return false;
            }
        }
        return true;
    }

    /** Returns whether every demanded layer covering the cube has published its ticks and has no active job. */
    public boolean isCubePublishedForTicks(CubePos cube) {
        long chunkPos = ChunkPos.pack(cube.x(), cube.z());
        for (LayerKey layer : layers) {
            if (!layer.contains(cube.y())) {
                continue;
            }
            LayerGenerationKey key = new LayerGenerationKey(chunkPos, layer);
            DemandState state = demandStates.get(key);
            if (state != null && (!state.ticksPublished || state.phase == Phase.ACTIVE)) {
                return false;
            }
        }
        return true;
    }

    /** Returns whether no demanded layer covering the cube is blocked, unpublished or still active. */
    public boolean isCubeDecorationReadyForDelivery(CubePos cube) {
        long chunkPos = ChunkPos.pack(cube.x(), cube.z());
        for (LayerKey layer : layers) {
            if (!layer.contains(cube.y())) {
                continue;
            }
            DemandState state = demandStates.get(new LayerGenerationKey(chunkPos, layer));
            if (state == null) {
                continue;
            }
            // BLOCKED states fail immediately; other states still need published ticks and no
            // running job.
            if (state.phase == Phase.BLOCKED) {
                return false;
            }
            if (!state.ticksPublished || state.phase == Phase.ACTIVE) {
                return false;
            }
        }
        return true;
    }

    /**
     * Same gate, but a resident cube covered by a single layer whose decoration was imported or whose terrain is not
     * purely generated passes without the tick-publication check. Blocked layers always fail.
     */
    public boolean isCubeDecorationReadyForDelivery(CubePos cube, @Nullable ResidentCube resident) {
        long chunkPos = ChunkPos.pack(cube.x(), cube.z());
        // The count covers configured bands, not tracked states; the resident bypass below applies
        // only when exactly one band covers the cube.
        int coveringLayers = 0;
        for (LayerKey layer : layers) {
            if (layer.contains(cube.y())) {
                coveringLayers++;
            }
        }
        for (LayerKey layer : layers) {
            if (!layer.contains(cube.y())) {
                continue;
            }
            DemandState state = demandStates.get(new LayerGenerationKey(chunkPos, layer));
            if (state == null) {
                continue;
            }
            if (state.phase == Phase.BLOCKED) {
                return false;
            }
            // This bypass skips only the tick-publication check; a BLOCKED state has already
            // failed above.
            if (resident != null && coveringLayers == 1
                    && (resident.isCompatibilityDecorationImported() || !resident.terrainProvenance().isGeneratedOnly())) {
                continue;
            }
            if (!state.ticksPublished || state.phase == Phase.ACTIVE) {
                return false;
            }
        }
        return true;
    }

    /** Returns whether terrain data is present for one chunk column and configured layer. */
    public boolean isLayerReady(ServerLevel level, LayerGenerationKey key) {
        DemandState state = demandStates.get(key);
        if (state != null && state.phase == Phase.BLOCKED) {
            return false;
        }

        if (readyCache.contains(key)) {
            return true;
        }
        GenerationBackend installed = backend;
        if (installed != null && markBlockedIfNeeded(level, installed, key)) {
            return false;
        }
        if (installed != null && installed.isReady(level, key)) {
            cacheReady(key);
            return true;
        }
        return false;
    }

    public void markReady(ServerLevel level, LayerGenerationKey key) {
        markReady(level, key, candidate -> CubeTracker.onLayerReady(level, candidate));
    }

    /**
     * Stops at a BLOCKED state or a backend-blocked key; otherwise it caches readiness and then
     * tries to publish ticks, which only latches when the predicate returns true.
     */
    void markReady(
            @Nullable ServerLevel level,
            LayerGenerationKey key,
            java.util.function.Predicate<LayerGenerationKey> publicationAttempt) {
        DemandState state = demandStates.get(key);
        if (state != null && state.phase == Phase.BLOCKED) {
            return;
        }
        GenerationBackend installed = backend;
        if (installed != null && markBlockedIfNeeded(level, installed, key)) {
            return;
        }

        cacheReady(key);
        attemptTickPublication(key, publicationAttempt);
    }

    /**
     * With a null level, as in the test tick, the predicate always returns false, so ticks are
     * never published there.
     */
    private static java.util.function.Predicate<LayerGenerationKey> publicationAttempt(@Nullable ServerLevel level) {
        return key -> level != null && CubeTracker.onLayerReady(level, key);
    }

    /**
     * Clears the tick-publication latch of a known layer that is neither active nor blocked.
     */
    public void reopenTickPublication(LayerGenerationKey key) {
        // Layers that are ACTIVE or BLOCKED keep their latch, since finish or unblocking decides
        // their publication.
        DemandState state = demandStates.get(key);
        if (state == null || state.phase == Phase.ACTIVE || state.phase == Phase.BLOCKED) {
            return;
        }
        state.ticksPublished = false;
    }

    /**
     * Retries tick publication for every ready, unpublished layer of the column at {@code pos}.
     */
    public void retryTickPublicationForChunk(ServerLevel level, ChunkPos pos) {
        retryTickPublicationForChunk(pos, key -> CubeTracker.onLayerReady(level, key));
    }

    /** Package-visible variant taking an explicit publication attempt. */
    void retryTickPublicationForChunk(
            ChunkPos pos,
            java.util.function.Predicate<LayerGenerationKey> publicationAttempt
    ) {
        long chunkPos = Objects.requireNonNull(pos, "pos").pack();
        Objects.requireNonNull(publicationAttempt, "publicationAttempt");
        for (LayerKey layer : layers) {
            LayerGenerationKey key = new LayerGenerationKey(chunkPos, layer);
            DemandState state = demandStates.get(key);
            // Only ready, idle and unblocked layers with an unset latch are retried; all others
            // are left alone.
            if (state == null || state.ticksPublished || !state.ready
                    || state.phase == Phase.ACTIVE || state.phase == Phase.BLOCKED) {
                continue;
            }
            attemptTickPublication(key, publicationAttempt);
        }
    }

    /** Attempts to publish a ready layer's ticks; returns whether the layer is published. */
    private boolean attemptTickPublication(
            LayerGenerationKey key,
            java.util.function.Predicate<LayerGenerationKey> publicationAttempt) {
        // Published is a one-way latch until reopened or blocked. If the key has no state, the
        // attempt result is returned but not remembered.
        DemandState state = demandStates.get(key);
        if (state != null && state.ticksPublished) {
            return true;
        }
        boolean published = publicationAttempt.test(key);
        if (state != null && published) {
            state.ticksPublished = true;
        }
        return published;
    }

    /**
     * READY is not set on an ACTIVE state here; finish sets it once the job settles.
     */
    private void cacheReady(LayerGenerationKey key) {
        DemandState state = demandStates.get(key);
        if (state == null || state.demanders.isEmpty()) {
            return; // Unrequested completions are discarded instead of creating unbounded readiness memory.
        }
        if (state.phase == Phase.BLOCKED) {
            return;
        }
        readyCache.add(key);
        state.ready = true;
        if (state.phase != Phase.ACTIVE) {
            state.phase = Phase.READY;
        }
    }

    /**
     * currentTick comes from game time and drives retry delays and probe deadlines. Completions
     * are posted to the server's executor, so finish and finishProbe run on the server thread.
     */
    public void tick(ServerLevel level) {
        if (closed) {
            return;
        }
        currentTick = level.getGameTime();
        GenerationBackend installed = backend;
        if (installed == null) {
            return;
        }
        installed.tick(level);
        dispatch(level, installed, command -> level.getServer().execute(command));
        // Demand, queue and active-job sizes are reported after dispatch, so they reflect this
        // tick's starts.
        Mc3Profiling.count(Mc3Profiling.Metric.WORLDGEN_DEFERRED_DEMAND, demandStates.size(), level.dimension().identifier());
        Mc3Profiling.count(Mc3Profiling.Metric.WORLDGEN_DEFERRED_QUEUE, queue.size(), level.dimension().identifier());
        Mc3Profiling.count(Mc3Profiling.Metric.WORLDGEN_DEFERRED_ACTIVE, activeJobs, level.dimension().identifier());
    }

    /**
     * First it sweeps expired probes and rebuilds the queue if it is dirty or a delayed retry has
     * come due. Then it polls entries nearest-first, resolving blocked or ready keys, deferring
     * probed or contended ones, starting probes, and starting jobs.
     */
    private void dispatch(@Nullable ServerLevel level, GenerationBackend installed, Executor completionExecutor) {
        sweepExpiredProbes();
        if (!queueDirty && currentTick >= nextQueueRefreshTick) {
            queueDirty = true;
        }
        if (queueDirty) {
            rebuildQueue();
        }

        // For example, maxStartsPerTick 4, maxActive 8 and 6 active jobs leave 2 starts this tick.
        int startsRemaining = Math.min(limits.maxStartsPerTick, limits.maxActive - activeJobs);
        int inspected = 0;
        List<QueueEntry> deferred = null;
        // At most maxQueued polls per pass, so entries that keep getting deferred cannot spin this
        // loop.
        while (startsRemaining > 0 && activeJobs < limits.maxActive && !queue.isEmpty()
                && inspected++ < limits.maxQueued) {
            QueueEntry entry = queue.poll();
            DemandState state = demandStates.get(entry.key);
            // Stale entries are dropped: the key may have lost demand, become ready or blocked, or
            // started since the rebuild.
            if (state == null || state.phase != Phase.QUEUED || state.demanders.isEmpty()) {
                continue;
            }
            if (markBlockedIfNeeded(level, installed, entry.key)) {
                continue;
            }
            if (installed.isReady(level, entry.key)) {
                markReady(level, entry.key, publicationAttempt(level));
                continue;
            }

            if (activeProbes.containsKey(entry.key)) {
                deferred = defer(deferred, entry);
                continue;
            }
            if (installed.isContended(level, entry.key)) {
                // External ownership is busy, not failed. Keep the entry queued instead of starting a job.
                deferred = defer(deferred, entry);
                continue;
            }

            // Each DemandState gets at most one probe. The flag is set only when the backend
            // actually returns a stage.
            if (!state.probeAttempted
                    && !installed.isColumnLoaded(level, entry.key)
                    && activeProbes.size() < MAX_CONCURRENT_PROBES) {
                CompletionStage<?> probe = installed.probeColumn(level, entry.key);
                if (probe != null) {
                    state.probeAttempted = true;
                    // A fresh token per probe lets finishProbe ignore a completion whose entry was
                    // swept or replaced.
                    Object probeToken = new Object();
                    activeProbes.put(entry.key, probeToken);
                    probeDeadlines.put(entry.key, currentTick + PROBE_TIMEOUT_TICKS);
                    probe.whenComplete((ignored, failure) ->
                            completionExecutor.execute(() -> finishProbe(level, entry.key, probeToken)));
                    deferred = defer(deferred, entry);
                    continue;
                }
            }

            // Probes do not count against startsRemaining; only real generation jobs do.
            start(level, installed, entry.key, state, completionExecutor);
            startsRemaining--;
        }

        // Deferred entries go back only after the loop, so none is polled twice in the same pass.
        if (deferred != null) {
            queue.addAll(deferred);
        }
        // An empty queue with eligible states left out by the last rebuild triggers a rebuild on
        // the next dispatch.
        if (queue.isEmpty() && hasUnqueuedWaiting) {
            queueDirty = true;
        }
    }

    /**
     * A probe is removed once its deadline is reached or missing; leftover deadlines without a
     * probe are then purged. The probeAttempted flag stays set, so an expired key goes straight to
     * generation.
     */
    private void sweepExpiredProbes() {
        activeProbes.keySet().removeIf(key -> {
            Long deadline = probeDeadlines.get(key);
            if (deadline != null && currentTick < deadline) {
                return false;
            }
            probeDeadlines.remove(key);
            return true;
        });
        probeDeadlines.keySet().removeIf(key -> !activeProbes.containsKey(key));
    }

    private void retireProbe(LayerGenerationKey key) {
        activeProbes.remove(key);
        probeDeadlines.remove(key);
    }

    private static List<QueueEntry> defer(@Nullable List<QueueEntry> deferred, QueueEntry entry) {
        List<QueueEntry> result = deferred == null ? new ArrayList<>() : deferred;
        result.add(entry);
        return result;
    }

    /**
     * Runs only for the probe currently registered under this token. After the column load, it
     * rechecks the blocked gate and readiness, then marks the queue dirty so that a still-needed
     * key is reconsidered.
     */
    private void finishProbe(@Nullable ServerLevel level, LayerGenerationKey key, Object probeToken) {
        if (closed || !activeProbes.remove(key, probeToken)) {
            return;
        }
        probeDeadlines.remove(key);

        DemandState state = demandStates.get(key);
        GenerationBackend installed = backend;
        if (state == null || state.demanders.isEmpty() || installed == null) {
            return;
        }
        if (state.phase == Phase.QUEUED || state.phase == Phase.WAITING) {
            if (markBlockedIfNeeded(level, installed, key)) {
                return;
            }
            if (installed.isReady(level, key)) {
                markReady(level, key, publicationAttempt(level));
            }
        }
        queueDirty = true;
    }

    private void start(ServerLevel level, GenerationBackend installed, LayerGenerationKey key, DemandState state) {
        start(level, installed, key, state, command -> level.getServer().execute(command));
    }

    /**
     * The state is set ACTIVE and activeJobs is counted before calling the backend, so a
     * synchronous throw or a null result still reaches finish as a failed stage. A null outcome is
     * treated as RETRY.
     */
    private void start(
            @Nullable ServerLevel level,
            GenerationBackend installed,
            LayerGenerationKey key,
            DemandState state,
            Executor completionExecutor
    ) {
        if (markBlockedIfNeeded(level, installed, key)) {
            return;
        }
        state.phase = Phase.ACTIVE;
        state.profileStartedNanos = Mc3Profiling.begin();
        activeJobs++;
        CompletionStage<GenerationResult> task;
        try {
            task = Objects.requireNonNull(
                    installed.generate(level, key),
                    "generation backend returned null"
            );
        } catch (Throwable throwable) {
            task = java.util.concurrent.CompletableFuture.failedFuture(throwable);
        }
        task.whenComplete((outcome, failure) -> completionExecutor.execute(() ->
                finish(level, key, outcome == null ? GenerationResult.RETRY : outcome, failure)));
    }

    /**
     * The ACTIVE check makes a second completion for the same key a no-op, so activeJobs is
     * decremented once per started job.
     */
    private void finish(
            @Nullable ServerLevel level,
            LayerGenerationKey key,
            GenerationResult outcome,
            @Nullable Throwable failure
    ) {
        if (closed) {
            return;
        }
        DemandState state = demandStates.get(key);
        if (state == null || state.phase != Phase.ACTIVE) {
            return;
        }

        activeJobs = Math.max(0, activeJobs - 1);
        boolean ready = outcome == GenerationResult.READY;
        Mc3Profiling.record(
                Mc3Profiling.Metric.WORLDGEN_DEFERRED_JOB,
                state.profileStartedNanos,
                ready ? 1L : 0L,
                key
        );
        state.profileStartedNanos = 0L;
        boolean cancelled = isCancellation(failure);
        if (failure != null && !cancelled) {
            Mc3.LOGGER.error("Deferred layer generation failed for {}", key, failure);
        }
        GenerationBackend installed = backend;
        // A blocked result wipes readiness. A key with no demander left is dropped; otherwise it
        // becomes BLOCKED.
        if (installed != null && installed.isBlocked(level, key)) {
            readyCache.remove(key);
            state.ready = false;
            if (state.demanders.isEmpty()) {
                demandStates.remove(key);
            } else {
                transitionBlocked(key, state);
            }
            return;
        }
        // An earlier cache hit (state.ready) also counts as success, even when the job itself
        // returned RETRY.
        if (ready || state.ready) {
            markReady(level, key, publicationAttempt(level));
            if (state.demanders.isEmpty()) {
                demandStates.remove(key);
                readyCache.remove(key);
            } else {
                state.phase = Phase.READY;
            }
        } else if (state.demanders.isEmpty()) {
            demandStates.remove(key);
            readyCache.remove(key);
        } else {
            state.phase = Phase.WAITING;
            boolean contended = outcome == GenerationResult.CONTENTION;
            // At currentTick 100, a plain failure becomes eligible at 120, and a cancelled or
            // contended job at 101. nextQueueRefreshTick is lowered so that dispatch rebuilds the
            // queue at that tick.
            state.nextAttemptTick = currentTick + (cancelled || contended ? 1 : RETRY_DELAY_TICKS);
            nextQueueRefreshTick = Math.min(nextQueueRefreshTick, state.nextAttemptTick);
        }
    }

    private static boolean isCancellation(@Nullable Throwable failure) {
        Throwable current = failure;
        // Unwraps nested CompletionExceptions, so a CancellationException wrapped by a dependent
        // stage still counts as a cancellation and is not logged.
        while (current instanceof CompletionException && current.getCause() != null) {
            current = current.getCause();
        }
        return current instanceof CancellationException;
    }

    private boolean markBlockedIfNeeded(
            @Nullable ServerLevel level,
            GenerationBackend installed,
            LayerGenerationKey key
    ) {
        // Every dispatch, probe, readiness and publication path checks this backend gate first.
        if (!installed.isBlocked(level, key)) {
            return false;
        }
        readyCache.remove(key);
        DemandState state = demandStates.get(key);
        if (state != null) {
            state.ready = false;
            state.ticksPublished = false;
            // An ACTIVE state keeps its phase here; finish then sees the blocked gate and performs
            // the transition.
            if (state.phase != Phase.ACTIVE) {
                transitionBlocked(key, state);
            }
        }
        return true;
    }

    private void transitionBlocked(LayerGenerationKey key, DemandState state) {
        state.phase = Phase.BLOCKED;
        // With nextAttemptTick at Long.MAX_VALUE and the phase no longer WAITING, rebuildQueue
        // never requeues this key.
        state.nextAttemptTick = Long.MAX_VALUE;
        queueDirty = true;
        Mc3.LOGGER.error(
                "Deferred layer {} is terminally blocked; first delivery remains gated until the band is repaired",
                key
        );
    }

    /**
     * Keys already cached or blocked are skipped, so the backend is only asked about keys of
     * unknown readiness.
     */
    private void refreshKnownReady(@Nullable ServerLevel level, Set<LayerGenerationKey> keys) {
        GenerationBackend installed = backend;
        if (installed == null) {
            return;
        }
        for (LayerGenerationKey key : keys) {
            if (markBlockedIfNeeded(level, installed, key)
                    || readyCache.contains(key)
                    || !installed.isReady(level, key)) {
                continue;
            }
            markReady(level, key, publicationAttempt(level));
        }
    }

    /**
     * Every QUEUED state is reset to WAITING first, so the rebuilt queue exactly matches the
     * nearest eligible set.
     */
    private void rebuildQueue() {
        queue.clear();
        // A max-heap by the reversed comparator keeps the best maxQueued candidates, with peek as
        // the worst one kept. With maxQueued 2 and distances 5, 9 and 1, the 1 replaces the 9 and
        // unqueuedWaiting becomes true.
        PriorityQueue<QueueEntry> nearest = new PriorityQueue<>(limits.maxQueued, NEAREST_FIRST.reversed());
        boolean unqueuedWaiting = false;
        long earliestDelayed = Long.MAX_VALUE;
        for (Map.Entry<LayerGenerationKey, DemandState> entry : demandStates.entrySet()) {
            DemandState state = entry.getValue();
            if (state.phase == Phase.QUEUED) {
                state.phase = Phase.WAITING;
            }
            if (state.phase != Phase.WAITING || state.demanders.isEmpty()) {
                continue;
            }
            if (state.nextAttemptTick > currentTick) {
                earliestDelayed = Math.min(earliestDelayed, state.nextAttemptTick);
                continue;
            }
            QueueEntry candidate = new QueueEntry(
                    entry.getKey(),
                    distanceSquared(entry.getKey(), state),
                    isBackgroundOnly(state)
            );
            if (nearest.size() < limits.maxQueued) {
                nearest.add(candidate);
            } else if (NEAREST_FIRST.compare(candidate, nearest.peek()) < 0) {
                nearest.poll();
                nearest.add(candidate);
                unqueuedWaiting = true;
            } else {
                unqueuedWaiting = true;
            }
        }
        for (QueueEntry entry : nearest) {
            DemandState state = demandStates.get(entry.key);
            // Only WAITING states are promoted to QUEUED, so heap members and queue phases stay in
            // step.
            if (state != null && state.phase == Phase.WAITING) {
                state.phase = Phase.QUEUED;
                queue.add(entry);
            }
        }
        hasUnqueuedWaiting = unqueuedWaiting;
        nextQueueRefreshTick = earliestDelayed;
        queueDirty = false;
    }

    /**
     * Horizontal distance is in chunk units and vertical distance in section units. For key (3,4),
     * a layer covering sections 0..3 and a player at (0,10,0), nearestY is 3 and the result is
     * 9+49+16=74. Demanders with no PlayerDemand are skipped; if none has one, the result is
     * Long.MAX_VALUE and the key sorts last in its group.
     */
    private long distanceSquared(LayerGenerationKey key, DemandState state) {
        long nearest = Long.MAX_VALUE;
        for (UUID playerId : state.demanders) {
            PlayerDemand player = playerDemands.get(playerId);
            if (player == null) {
                continue;
            }
            CubePos center = player.center;
            long dx = (long) key.chunkX() - center.x();
            long dz = (long) key.chunkZ() - center.z();
            // Vertical distance is measured to the layer section nearest to the player, matching how demand
            // is computed, so a column whose band does not contain the player's section still ranks by its
            // horizontal distance.
            int nearestY = Mth.clamp(center.y(), key.layer.minSectionY(), key.layer.maxSectionY());
            long dy = (long) nearestY - center.y();
            long distance = dx * dx + dy * dy + dz * dz;
            nearest = Math.min(nearest, distance);
        }
        return nearest;
    }

    /** Returns the first configured layer whose band contains {@code sectionY}, or null if none does. */
    @Nullable
    public LayerKey layerAtSection(int sectionY) {
        for (LayerKey layer : layers) {
            if (layer.contains(sectionY)) {
                return layer;
            }
        }
        return null;
    }

    /**
     * A negative radius or no layers gives an empty set; otherwise the square of columns is
     * clamped to the cube coordinate limits before iterating.
     */
    public static Set<LayerGenerationKey> demandedLayers(
            CubeTrackingView view,
            List<LayerKey> layers
    ) {
        if (view.horizontalRadius() < 0 || layers.isEmpty()) {
            return Set.of();
        }

        LinkedHashSet<LayerGenerationKey> result = new LinkedHashSet<>();
        CubePos center = view.center();
        int minX = Math.max(
                CubePos.MIN_COORDINATE,
                center.x() - view.horizontalRadius()
        );
        int maxX = Math.min(
                CubePos.MAX_COORDINATE,
                center.x() + view.horizontalRadius()
        );
        int minZ = Math.max(
                CubePos.MIN_COORDINATE,
                center.z() - view.horizontalRadius()
        );
        int maxZ = Math.min(
                CubePos.MAX_COORDINATE,
                center.z() + view.horizontalRadius()
        );

        for (int x = minX; x <= maxX; x++) {
            for (int z = minZ; z <= maxZ; z++) {
                for (LayerKey layer : layers) {
                    int nearestY = Mth.clamp(
                            center.y(),
                            layer.minSectionY(),
                            layer.maxSectionY()
                    );
                    // A layer is demanded only if its section nearest to the center's Y lies inside the view,
                    // not merely because it intersects the nominal vertical box.
                    if (view.contains(x, nearestY, z)) {
                        result.add(new LayerGenerationKey(ChunkPos.pack(x, z), layer));
                    }
                }
            }
        }
        return Set.copyOf(result);
    }

    /**
     * Counts come from one pass over demandStates, so every state is counted in exactly one phase.
     */
    public Snapshot snapshot() {
        int waiting = 0;
        int queued = 0;
        int active = 0;
        int ready = 0;
        int blocked = 0;
        for (DemandState state : demandStates.values()) {
            switch (state.phase) {
                case WAITING -> waiting++;
                case QUEUED -> queued++;
                case ACTIVE -> active++;
                case READY -> ready++;
                case BLOCKED -> blocked++;
            }
        }
        return new Snapshot(playerDemands.size(), demandStates.size(), waiting, queued, active, ready, blocked);
    }

    /** Per-layer gate state for one column, for debugging. */
    record ColumnLayerDebug(
            LayerKey layer,
            @Nullable String phase,
            boolean ready,
            boolean ticksPublished,
            long nextAttemptTick
    ) {
    }

    /** Currently executing backend work with its profiling start timestamp. */
    record ActiveJobDebug(LayerGenerationKey key, long startedNanos) {
    }

    /**
     * Columns with no state report a null phase, false flags and tick 0, with one entry per
     * configured layer in configuration order.
     */
    List<ColumnLayerDebug> debugColumnStates(ChunkPos pos) {
        long packed = Objects.requireNonNull(pos, "pos").pack();
        List<ColumnLayerDebug> result = new ArrayList<>(layers.size());
        for (LayerKey layer : layers) {
            DemandState state = demandStates.get(new LayerGenerationKey(packed, layer));
            result.add(new ColumnLayerDebug(
                    layer,
                    state == null ? null : state.phase.name(),
                    state != null && state.ready,
                    state != null && state.ticksPublished,
                    state == null ? 0L : state.nextAttemptTick
            ));
        }
        return List.copyOf(result);
    }

    /**
     * Lists only ACTIVE states; profileStartedNanos is the value Mc3Profiling.begin returned when
     * the job started.
     */
    List<ActiveJobDebug> debugActiveJobs() {
        List<ActiveJobDebug> result = new ArrayList<>();
        for (Map.Entry<LayerGenerationKey, DemandState> entry : demandStates.entrySet()) {
            DemandState state = entry.getValue();
            if (state.phase == Phase.ACTIVE) {
                result.add(new ActiveJobDebug(entry.getKey(), state.profileStartedNanos));
            }
        }
        return List.copyOf(result);
    }

    public record Limits(int maxQueued, int maxActive, int maxStartsPerTick) {
        /**
         * The check rejects zero or negative limits; fromConfig clamps its values so that it never
         * trips this check.
         */
        public Limits(int maxQueued, int maxActive, int maxStartsPerTick) {
            if (maxQueued < 1 || maxActive < 1 || maxStartsPerTick < 1) {
                throw new IllegalArgumentException("all layer-generation limits must be positive");
            }
            this.maxQueued = maxQueued;
            this.maxActive = maxActive;
            this.maxStartsPerTick = maxStartsPerTick;
        }

        static Limits fromConfig(Mc3Config config) {
            // A queue limit of 0 becomes 1, and concurrency 100 becomes 64. Starts per tick are
            // capped by maxActive, since a tick can never start more jobs than there are slots.
            int maxQueued = Mth.clamp(config.generationQueueLimit, 1, 65_536);
            int maxActive = Mth.clamp(config.generationConcurrency, 1, 64);
            int maxStarts = Mth.clamp(config.generationStartsPerTick, 1, maxActive);
            return new Limits(maxQueued, maxActive, maxStarts);
        }
    }

    /**
     * Lifecycle: WAITING to QUEUED at rebuild, QUEUED to ACTIVE at start, then ACTIVE to READY or
     * back to WAITING in finish. Any state except ACTIVE moves to BLOCKED as soon as the backend
     * reports a block; ACTIVE does so once finish runs.
     */
    private enum Phase {
        WAITING,
        QUEUED,
        ACTIVE,
        READY,
        /** Non-retryable gate that keeps first world delivery blocked. */
        BLOCKED
    }

    /**
     * keys is the demand set for this view; it is reused unchanged while sameDemandFootprint
     * holds.
     */
    private record PlayerDemand(
            CubePos center,
            CubeTrackingView view,
            Set<LayerGenerationKey> keys
    ) {
    }

    private static final class DemandState {
        private final Set<UUID> demanders = new HashSet<>();
        private Phase phase = Phase.WAITING;
        /**
         * Mirrors readyCache membership for the key while the state exists.
         */
        private boolean ready;
        /** World delivery remains blocked until every owning layer publishes its live tick. */
        private boolean ticksPublished;
        /** This distinct demand has used its one resident-column probe. */
        private boolean probeAttempted;
        /**
         * 0 until a failure or a block sets it; compared against currentTick in rebuildQueue.
         */
        private long nextAttemptTick;
        private long profileStartedNanos;
    }

    /**
     * The distance is frozen at rebuild time; players moving only reorder the queue after the next
     * rebuild.
     */
    private record QueueEntry(LayerGenerationKey key, long distanceSquared, boolean background) {
    }

    static LayerGenerationManager forTesting(List<LayerKey> layers, Limits limits) {
        return new LayerGenerationManager(layers, limits);
    }

    /**
     * Completions run inline through Runnable::run, so a stage that is already complete finishes
     * inside start or probe setup during this same call.
     */
    void tickForTesting(long tick) {
        if (closed) {
            return;
        }
        currentTick = tick;
        GenerationBackend installed = backend;
        if (installed != null) {
            installed.tick(null);
            dispatch(null, installed, Runnable::run);
        }
    }

    /**
     * Uses a null level, which the backend's quiesceForSave must accept.
     */
    void quiesceForSaveForTesting() {
        quiesceForSaveInternal(null);
    }

    /**
     * Closes with a null level, the same way it is passed to the backend's close.
     */
    void closeForTesting() {
        close(null);
    }
}
