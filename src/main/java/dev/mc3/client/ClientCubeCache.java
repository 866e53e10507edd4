/*
 * Keeps the client's copy of server-sent 16×16×16 cubes and mirrors those inside the level's
 * section-Y window into the live LevelChunk sections of the current ClientLevel. Payload handlers
 * write into one ClientCubeStorage per level. Then installMirror copies a cube into its chunk
 * column, right away within a per-frame budget or later from the pending-mirror batches. Each
 * install, light payload or forget becomes a PendingLightUpdate, drained together in one
 * light-engine callback. That drain repairs heightmaps and sky sources, queues light data, marks
 * sections for re-render and turns cubes that arrived without light into budgeted per-frame
 * topology relight jobs. Render promotion to the Sodium compat hooks waits on a gate over the face
 * neighbours, and every queue is static, tied to currentLevel and emptied when the level changes.
 */
package dev.mc3.client;

import dev.mc3.Mc3;
import dev.mc3.Mc3Config;
import dev.mc3.api.cube.CubePos;
import dev.mc3.compat.CompatHooks;
import dev.mc3.compat.scalablelux.ScalableLuxClientLight;
import dev.mc3.lighting.LightMapCopyTelemetry;
import dev.mc3.mixin.client.ChunkSkyLightSourcesAccessor;
import dev.mc3.mixin.client.ClientLevelAccessor;
import dev.mc3.mixin.client.HeightmapAccessor;
import dev.mc3.net.payload.CompactLightLayer;
import dev.mc3.net.payload.CubeBlockEntityData;
import dev.mc3.net.payload.CubeBlockEntityUpdatePayload;
import dev.mc3.net.payload.CubeBlockUpdatesPayload;
import dev.mc3.net.payload.CubeLightPayload;
import dev.mc3.net.payload.CubeLightV2Payload;
import dev.mc3.net.payload.CubeWithLightPayload;
import dev.mc3.net.payload.CubeWithLightV2Payload;
import dev.mc3.net.payload.ForgetCubePayload;
import dev.mc3.net.payload.ForgetCubesPayload;
import dev.mc3.profile.Mc3Profiling;
import dev.mc3.profile.PipelineTrace;
import dev.mc3.profile.TeleportCatchupTrace;

import io.netty.buffer.Unpooled;

import it.unimi.dsi.fastutil.longs.Long2IntOpenHashMap;
import it.unimi.dsi.fastutil.longs.Long2ObjectOpenHashMap;
import it.unimi.dsi.fastutil.longs.LongOpenHashSet;
import it.unimi.dsi.fastutil.objects.ObjectLinkedOpenHashSet;
import it.unimi.dsi.fastutil.objects.ObjectOpenHashSet;
import it.unimi.dsi.fastutil.objects.ObjectSet;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.PriorityQueue;
import java.util.Set;
import java.util.function.Consumer;
import java.util.function.Predicate;
import java.util.function.ToDoubleFunction;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientChunkCache;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.SectionPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.resources.Identifier;
import net.minecraft.util.ProblemReporter;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.LightLayer;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.DataLayer;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraft.world.level.chunk.LevelChunkSection;
import net.minecraft.world.level.chunk.status.ChunkStatus;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.level.lighting.LevelLightEngine;
import net.minecraft.world.level.lighting.LightEngine;
import net.minecraft.world.level.material.FluidState;
import net.minecraft.world.level.storage.TagValueInput;
import net.minecraft.world.phys.Vec3;
import net.minecraft.world.phys.shapes.Shapes;
import net.minecraft.world.phys.shapes.VoxelShape;

import org.jspecify.annotations.Nullable;

/**
 * Never instantiated: all state is static and unsynchronized, and most entry points first compare
 * their level with currentLevel, so only one level is served at a time.
 */
public final class ClientCubeCache {
    /**
     * Cap on deferred mirror installs retried by one retryPendingMirrors call.
     */
    private static final int MAX_PENDING_MIRRORS_PER_TICK = 64;
    /**
     * Cap on queued promotions popped per retryPendingMirrors call; twice this value (128) is also
     * the backlog at which promoteSodiumCube stops dispatching and only queues.
     */
    private static final int MAX_PENDING_RENDER_EVENTS_PER_TICK = 64;
    /** Wave installs admitted per render frame. */
    private static final int MAX_WAVE_INSTALLS_PER_FRAME = 64;
    /**
     * Installs counted for the current frame, shared by applyCube and installFrameSlice; reset
     * lazily by waveInstallBudget rather than at frame start.
     */
    private static int waveInstallsThisFrame;
    /**
     * Set at each installFrameSlice entry and on level change; the next waveInstallBudget call
     * consumes it and zeroes the counter.
     */
    private static boolean waveBudgetFreshFrame;

    /** Backlog of queued Sodium promotions past which new installs queue behind the spatial drain. */
    private static final int PROMOTION_ORDERING_BACKLOG_THRESHOLD = 128;

    /** Per-tick cap on spatially ordered promotions. */
    private static final int MAX_PRIORITY_PROMOTIONS_PER_TICK = 2048;

    /** Score bonus per backlog index, favouring later entries of the pending set. */
    private static final float PROMOTION_AGE_BONUS_PER_INDEX = 1.0F / 32.0F;

    /** Upper bound on the per-index age bonus subtracted from a promotion score. */
    private static final float PROMOTION_MAX_AGE_BONUS = 128.0F;

    /** Blocks in one cube section; the end value of a topology relight cursor. */
    private static final int TOPOLOGY_SECTION_BLOCKS = 4096;
    /** Section cells the topology relight may visit per frame. */
    private static final int MAX_TOPOLOGY_BLOCK_VISITS_PER_FRAME = 8192;
    /** Propagation-relevant block changes the light engine may check per frame. */
    private static final int MAX_TOPOLOGY_BLOCK_CHECKS_PER_FRAME = 2048;
    /** Adjacent source columns the topology relight may rescan per frame. */
    private static final int MAX_TOPOLOGY_SOURCE_COLUMNS_PER_FRAME = 16;
    /** Pending topology relight jobs examined per frame. */
    private static final int MAX_TOPOLOGY_JOBS_PER_FRAME = 64;
    /**
     * Order fixes typeIndex in updateHeightmaps' flat arrays, where entry = columnIndex × 4 +
     * typeIndex.
     */
    private static final Heightmap.Types[] FULL_HEIGHTMAP_TYPES = {
            Heightmap.Types.MOTION_BLOCKING,
            Heightmap.Types.MOTION_BLOCKING_NO_LEAVES,
            Heightmap.Types.OCEAN_FLOOR,
            Heightmap.Types.WORLD_SURFACE
    };
    /**
     * Filled by enqueueLightUpdate and emptied in one go by drainLightUpdates; updates the drain
     * defers are put back at the front.
     */
    private static final List<PendingLightUpdate> PENDING_LIGHT_UPDATES = new ArrayList<>();
    /**
     * Insertion-ordered, and put on an existing key keeps its slot, so deriveTopologyLight's
     * 64-job window always starts at the oldest unfinished jobs.
     */
    private static final Map<CubePos, PendingTopologyRelight> PENDING_TOPOLOGY_RELIGHTS =
            new LinkedHashMap<>();
    /**
     * Cubes owed a light push to the compat hooks after a finished topology relight, keyed by cube
     * with the mirror revision the light was derived for. A re-enqueue only refreshes the value.
     */
    private static final Map<CubePos, Long> PENDING_DERIVED_LIGHT_PUSHES = new LinkedHashMap<>();
    /**
     * Packed column keys whose biome tint caches are invalidated at the next light drain, then
     * cleared.
     */
    private static final LongOpenHashSet PENDING_TINT_COLUMNS = new LongOpenHashSet();
    /**
     * Cubes waiting for render promotion; insertion order is the index that earns the age bonus in
     * drainPriorityPromotions and the FIFO order of retryPendingMirrors.
     */
    private static final Set<CubePos> PENDING_SODIUM_APPLIED = new LinkedHashSet<>();
    /**
     * FIFO of cubes from bulk forget payloads; a full cube payload or a single forget for the same
     * cube removes its entry first, so a stale queued forget cannot drop newer content.
     */
    private static final ObjectLinkedOpenHashSet<CubePos> PENDING_FORGETS =
            new ObjectLinkedOpenHashSet<>();
    /**
     * Time budget of one drainPendingForgets call, 8 ms, checked only after MIN_FORGETS_PER_TICK
     * cubes are done.
     */
    private static final long FORGET_DRAIN_BUDGET_NANOS = 8_000_000L;
    private static final int MIN_FORGETS_PER_TICK = 64;
    /** Renders admitted through the progressive gate; diagnostic only. */
    private static long progressiveRenders;
    /**
     * Render-dirty marks since the last trace snapshot; retryPendingMirrors resets it every 20
     * game ticks when tracing is on.
     */
    private static int renderDirtyMarks;
    /**
     * True while a drainLightUpdates callback is queued on the level, so enqueueLightUpdate
     * schedules at most one drain at a time.
     */
    private static boolean lightDrainQueued;
    /** Whether a topology relight drain is scheduled for the next frame. */
    private static boolean topologyDrainQueued;

    /**
     * Level whose cubes are held; identity-compared by every entry point and replaced only through
     * onClientLevel.
     */
    private static @Nullable ClientLevel currentLevel;
    /**
     * Non-null exactly when currentLevel is non-null, as onClientLevel creates a fresh storage for
     * each new level.
     */
    private static @Nullable ClientCubeStorage currentStorage;

    private ClientCubeCache() {
    }

    /**
     * Known means held in storage, mirrored or not; other levels and coordinates outside the cube
     * range answer false before any CubePos is built.
     */
    public static boolean isSectionKnown(@Nullable ClientLevel level, int sectionX, int sectionY, int sectionZ) {
        if (level == null || level != currentLevel
                || !CubePos.isCubeCoordinate(sectionX)
                || !CubePos.isCubeCoordinate(sectionY)
                || !CubePos.isCubeCoordinate(sectionZ)) {
            return false;
        }

        ClientCubeStorage storage = currentStorage;
        return storage != null && storage.contains(CubePos.of(sectionX, sectionY, sectionZ));
    }

    public static boolean isSectionKnown(@Nullable ClientLevel level, SectionPos sectionPos) {
        return isSectionKnown(level, sectionPos.x(), sectionPos.y(), sectionPos.z());
    }

    /**
     * Unlike isSectionKnown this does not compare the level itself; hasLevelMirror does, and it
     * may also demote a stale mirrored flag as a side effect of the query.
     */
    public static boolean hasSectionMirror(@Nullable ClientLevel level, int sectionX, int sectionY, int sectionZ) {
        if (level == null
                || !CubePos.isCubeCoordinate(sectionX)
                || !CubePos.isCubeCoordinate(sectionY)
                || !CubePos.isCubeCoordinate(sectionZ)) {
            return false;
        }

        return hasLevelMirror(level, CubePos.of(sectionX, sectionY, sectionZ));
    }

    /**
     * Whether a cube's render gate is open: its face-adjacent neighbourhood is available, or known
     * absent for a cube with complete light.
     */
    public static boolean hasRenderNeighbourhood(@Nullable ClientLevel level, CubePos cube) {
        return renderGate(level, cube).ready();
    }

    /**
     * The gate state of a render attempt. Only face-adjacent neighbours are required. The progressive
     * arm admits a cube with complete authoritative light whose missing face-adjacent neighbours are
     * not held in storage at all.
     */
    private enum RenderGate {
        /** The cube is not mirrored, or a face-adjacent prerequisite is missing. */
        BLOCKED,
        /** Every face-adjacent cube is present. */
        FULL,
        /** Every missing face-adjacent prerequisite is known vanilla absence. */
        PROGRESSIVE;

        boolean ready() {
            return this != BLOCKED;
        }
    }

    /**
     * Checks run cheapest first: own mirror, then all face neighbours satisfied (FULL), then the
     * progressive arm, which needs complete authoritative light and only storage-absent missing
     * neighbours.
     */
    private static RenderGate renderGate(@Nullable ClientLevel level, CubePos cube) {
        // The section must also be mirrored; residency alone is what contains()/isSectionKnown answer.
        if (!hasSectionMirror(level, cube.x(), cube.y(), cube.z())) {
            return RenderGate.BLOCKED;
        }
        // A neighbour counts as satisfied when it is out of cube view, outside the level's Y
        // window, or already mirrored; only neighbours that should and could be mirrored hold the
        // render back.
        Predicate<CubePos> mirrored = neighbour ->
                !CubicClientState.isWithinCubeView(level, neighbour)
                        || !isInsideLevelMirror(level, neighbour)
                        || hasSectionMirror(level, neighbour.x(), neighbour.y(), neighbour.z());
        if (CubeRenderReadiness.allFaceAdjacentKnown(cube, mirrored)) {
            return RenderGate.FULL;
        }
        ClientCubeStorage storage = currentStorage;
        ClientCubeStorage.StoredCube stored = storage == null ? null : storage.get(cube);
        // Without complete authoritative light the cube's edge light depends on neighbours, so
        // only FULL can admit it.
        if (stored == null || !stored.hasCompleteAuthoritativeLight()) {
            return RenderGate.BLOCKED;
        }
        // Each unsatisfied neighbour must also be absent from storage; a neighbour held but not
        // yet mirrored still blocks, since its mirror may land soon. Example: one missing face
        // neighbour that storage holds gives BLOCKED, one it does not hold gives PROGRESSIVE.
        boolean progressive = CubeRenderReadiness.allFaceAdjacentKnownOrUnknown(cube, mirrored,
                neighbour -> storage != null && !storage.contains(neighbour));
        return progressive ? RenderGate.PROGRESSIVE : RenderGate.BLOCKED;
    }

    /**
     * Pushes one cube's changed section and stored light to Sodium's renderer once its render gate
     * is open; otherwise the cube stays queued for a later promotion.
     */
    public static void notifySodiumCubeChanged(ClientLevel level, CubePos cube, LevelChunkSection section,
                                               boolean becameNonEmpty) {
        // Hooks from a level other than the tracked one are ignored.
        if (level != currentLevel) {
            return;
        }
        ClientCubeStorage storage = currentStorage;
        ClientCubeStorage.StoredCube storedCube = storage == null ? null : storage.get(cube);
        // Cubes not held are left alone; nothing here creates storage entries.
        if (storedCube == null) {
            return;
        }
        // The live section now holds this cube's content.
        storage.markMirrored(cube, section);
        if (!CompatHooks.isSodiumActive()) {
            return;
        }
        // A closed gate queues the cube; retryPendingMirrors, drainPriorityPromotions and
        // neighbour installs retry it later through notifySodiumCubeApplied.
        RenderGate gate = renderGate(level, cube);
        if (!gate.ready()) {
            PipelineTrace.onRenderGateQueued(cube);
            PENDING_SODIUM_APPLIED.add(cube);
            return;
        }
        // The renderer gets copies of the stored light layers, so later storage edits cannot
        // change what it was handed.
        boolean dispatched = CompatHooks.onSodiumCubeChanged(level, cube, section,
                storedCube.skyLightCopy(), storedCube.blockLightCopy(), becameNonEmpty);
        if (!dispatched) {
            // Not dispatched: keep the promotion queued for a later retry.
            PENDING_SODIUM_APPLIED.add(cube);
            return;
        }
        // Success clears any queued entry for the cube and logs FULL or PROGRESSIVE through
        // recordRendered.
        PENDING_SODIUM_APPLIED.remove(cube);
        recordRendered(cube, gate);
    }

    /**
     * Re-promotes a mirrored cube to Sodium from the live LevelChunk section. A cube whose gate is
     * closed or whose dispatch fails stays queued.
     */
    public static void notifySodiumCubeApplied(@Nullable ClientLevel level, CubePos cube) {
        // Unlike notifySodiumCubeChanged, this path reads the section from the live chunk instead
        // of taking one from its caller.
        if (level == null || level != currentLevel || !CompatHooks.isSodiumActive()) {
            return;
        }
        ClientCubeStorage storage = currentStorage;
        // A cube no longer mirrored is dropped from the queue, not kept; a later installMirror
        // promotes it again.
        if (storage == null || !hasLevelMirror(level, cube)) {
            PENDING_SODIUM_APPLIED.remove(cube);
            return;
        }
        ClientCubeStorage.StoredCube storedCube = storage.get(cube);
        if (storedCube == null) {
            PENDING_SODIUM_APPLIED.remove(cube);
            return;
        }
        RenderGate gate = renderGate(level, cube);
        if (!gate.ready()) {
            // A mirrored cube can lose a face-adjacent neighbour without being forgotten; keep the
            // promotion until the gate reopens.
            PipelineTrace.onRenderGateQueued(cube);
            PENDING_SODIUM_APPLIED.add(cube);
            return;
        }
        // getChunk with load=false only returns a column already present at FULL status; the index
        // bounds check covers cubes whose section index falls outside the column.
        LevelChunk chunk = level.getChunkSource().getChunk(cube.x(), cube.z(), ChunkStatus.FULL, false);
        int sectionIndex = level.getSectionIndexFromSectionY(cube.y());
        if (chunk != null && sectionIndex >= 0 && sectionIndex < chunk.getSections().length) {
            // A refused dispatch re-queues the cube at the end of the insertion order.
            boolean dispatched = CompatHooks.onSodiumCubeApplied(level, cube,
                    chunk.getSection(sectionIndex), storedCube.skyLightCopy(), storedCube.blockLightCopy());
            if (!dispatched) {
                PENDING_SODIUM_APPLIED.add(cube);
                return;
            }
            PENDING_SODIUM_APPLIED.remove(cube);
            recordRendered(cube, gate);
        } else {
            // Missing column or section index out of range: keep the promotion queued for a later
            // retry.
            PENDING_SODIUM_APPLIED.add(cube);
        }
    }

    /**
     * Only bookkeeping: PROGRESSIVE renders are counted separately so the trace can show how many
     * cubes rendered with missing neighbours.
     */
    private static void recordRendered(CubePos cube, RenderGate gate) {
        if (gate == RenderGate.PROGRESSIVE) {
            progressiveRenders++;
            PipelineTrace.onProgressiveRendered(cube);
        } else {
            PipelineTrace.onRendered(cube);
        }
    }

    public static int knownSectionCount() {
        ClientCubeStorage storage = currentStorage;
        return storage == null ? 0 : storage.size();
    }

    public static int mirroredSectionCount() {
        ClientCubeStorage storage = currentStorage;
        return storage == null ? 0 : storage.mirroredSize();
    }

    public static int pendingMirrorCount() {
        ClientCubeStorage storage = currentStorage;
        return storage == null ? 0 : storage.pendingMirrorSize();
    }

    public static int pendingLightUpdateCount() {
        return PENDING_LIGHT_UPDATES.size();
    }

    public static int pendingTopologyRelightCount() {
        return PENDING_TOPOLOGY_RELIGHTS.size();
    }

    public static boolean isCubeKnown(CubePos cube) {
        ClientCubeStorage storage = currentStorage;
        return storage != null && storage.contains(cube);
    }

    public static boolean isCubeMirrored(CubePos cube) {
        ClientCubeStorage storage = currentStorage;
        return storage != null && storage.isMirrored(cube);
    }

    public static boolean isTopologyRelightPending(CubePos cube) {
        return PENDING_TOPOLOGY_RELIGHTS.containsKey(cube);
    }

    public static boolean isRenderGateQueued(CubePos cube) {
        return PENDING_SODIUM_APPLIED.contains(cube);
    }

    /**
     * Enumerates the confirmed-mirrored resident cubes of the current level. Residency can be wider
     * than the active mirror window, so cubes held only in storage are skipped.
     */
    public static void forEachMirroredSection(@Nullable ClientLevel level, Consumer<? super CubePos> consumer) {
        // Checked before the level test, so a null consumer throws even when no level is active.
        Objects.requireNonNull(consumer, "consumer");
        ClientCubeStorage storage = currentStorage;
        if (level == null || level != currentLevel || storage == null) {
            return;
        }
        // Storage may mark more cubes mirrored than the level accepts; hasLevelMirror filters out
        // those and may demote stale ones.
        for (CubePos cube : storage.mirroredPositions()) {
            if (hasLevelMirror(level, cube)) {
                consumer.accept(cube);
            }
        }
    }

    /**
     * Reads a block from held cube storage, independent of the LevelChunk mirror. Returns null when
     * the block is not held.
     */
    public static @Nullable BlockState storedBlockState(ClientLevel level, BlockPos pos) {
        // Reads held data only, so it answers for cubes outside the Y window, which the LevelChunk
        // never holds.
        if (!isLegalBlockPosition(pos)) {
            return null;
        }
        StoredBlockAddress address = storedBlockAddress(level, pos);
        return address == null ? null : address.cube().blockState(address.packedLocal());
    }

    public static @Nullable FluidState storedFluidState(ClientLevel level, BlockPos pos) {
        if (!isLegalBlockPosition(pos)) {
            return null;
        }
        StoredBlockAddress address = storedBlockAddress(level, pos);
        return address == null ? null : address.cube().fluidState(address.packedLocal());
    }

    /**
     * An illegal coordinate answers false, so unknown here means only a legal position whose cube
     * storage does not hold.
     */
    public static boolean isStoredBlockUnknown(ClientLevel level, BlockPos pos) {
        return isLegalBlockPosition(pos) && storedBlockAddress(level, pos) == null;
    }

    /**
     * False for blocks not held; true only when storage holds the cube but the live chunk does not
     * carry its mirror.
     */
    public static boolean isStoredBlockOutsideMirror(ClientLevel level, BlockPos pos) {
        StoredBlockAddress address = storedBlockAddress(level, pos);
        return address != null && !hasLevelMirror(level, address.position());
    }

    /**
     * Write through a held cube without implying it is the active server-authoritative mirror.
     * An unchanged state leaves storage untouched; a block-entity snapshot that no longer fits the
     * new state is dropped.
     */
    public static StoredBlockWrite writeStoredBlockState(ClientLevel level, BlockPos pos, BlockState state) {
        // The LevelChunk is never written here; a caller mirroring the change must do it itself.
        StoredBlockAddress address = storedBlockAddress(level, pos);
        if (address == null) {
            return StoredBlockWrite.NOT_HELD;
        }
        return writeStoredBlockState(level, address.position(), address.packedLocal(), address.cube(), state);
    }

    /**
     * held says whether storage had the cube, mirrorPresent whether the live chunk carries it,
     * changed whether the block state differed.
     */
    public record StoredBlockWrite(boolean held, boolean mirrorPresent, boolean changed) {
        private static final StoredBlockWrite NOT_HELD = new StoredBlockWrite(false, false, false);

        /**
         * The invariant keeps NOT_HELD the only shape of an unheld result: no mirror and no change
         * without a held cube.
         */
        public StoredBlockWrite {
            if (!held && (mirrorPresent || changed)) {
                throw new IllegalArgumentException("An unheld block cannot have a mirror or mutation");
            }
        }

        /** Storage changed outside the active server-authoritative mirror window. */
        public boolean outsideMirror() {
            return held && !mirrorPresent;
        }
    }

    /**
     * Pending state is cleared while currentStorage is still set, so the old storage is emptied
     * before both references are dropped.
     */
    public static void clear() {
        clearPendingState();
        currentStorage = null;
        currentLevel = null;
    }

    /**
     * Same level (by identity): no-op. Otherwise all queues and budgets reset and a fresh storage
     * replaces the old one before player readiness learns of the change.
     */
    public static void onClientLevel(@Nullable ClientLevel level) {
        if (currentLevel != level) {
            ClientPlayerReadiness.onLevelChanged(level);
            clearPendingState();
            currentLevel = level;
            currentStorage = level == null ? null : new ClientCubeStorage();
        }
    }

    /**
     * Also re-arms waveBudgetFreshFrame, so the first install budget check on the new level starts
     * counting from zero.
     */
    private static void clearPendingState() {
        if (currentStorage != null) currentStorage.clear();
        PENDING_FORGETS.clear();
        PENDING_LIGHT_UPDATES.clear();
        PENDING_TOPOLOGY_RELIGHTS.clear();
        PENDING_DERIVED_LIGHT_PUSHES.clear();
        PENDING_TINT_COLUMNS.clear();
        PENDING_SODIUM_APPLIED.clear();
        progressiveRenders = 0L;
        renderDirtyMarks = 0;
        lightDrainQueued = false;
        topologyDrainQueued = false;
        waveInstallsThisFrame = 0;
        waveBudgetFreshFrame = true;
    }

    private static void ensureLevel(ClientLevel level) {
        onClientLevel(level);
    }

    /**
     * Switches to the given level first, so any handler reaching this adopts minecraft.level; a
     * non-null level always gets a storage, so the exception marks a broken invariant.
     */
    private static ClientCubeStorage storageFor(ClientLevel level) {
        ensureLevel(level);
        ClientCubeStorage storage = currentStorage;
        if (storage == null) {
            throw new IllegalStateException("Missing cube storage for active client level");
        }
        return storage;
    }

    /**
     * Runs per tick: a trace snapshot every 20 game ticks, up to 64 deferred mirror installs, the
     * spatial promotion drain, then up to 64 queued promotions in FIFO order.
     */
    public static void retryPendingMirrors(Minecraft minecraft) {
        ClientLevel level = minecraft.level;
        if (level == null) {
            return;
        }
        ClientCubeStorage storage = storageFor(level);
        if (PipelineTrace.enabled() && level.getGameTime() % 20L == 0L) {
            PipelineTrace.onClientState((int) level.getGameTime(), String.format(Locale.ROOT,
                    "gateQueue=%d,pendingMirror=%d,mirrored=%d,known=%d,pendingLight=%d,pendingRelight=%d,progressive=%d,redirty=%d",
                    PENDING_SODIUM_APPLIED.size(), storage.pendingMirrorSize(), storage.mirroredSize(),
                    storage.size(), PENDING_LIGHT_UPDATES.size(), PENDING_TOPOLOGY_RELIGHTS.size(),
                    progressiveRenders, renderDirtyMarks));
            renderDirtyMarks = 0;
        }
        // Cubes storage no longer holds are skipped; cubes that left the Y window are marked
        // unmirrored instead of installed.
        for (CubePos cube : storage.pendingMirrorBatch(MAX_PENDING_MIRRORS_PER_TICK)) {
            ClientCubeStorage.StoredCube storedCube = storage.get(cube);
            if (storedCube == null) {
                continue;
            }

            if (!isInsideLevelMirror(level, cube)) {
                storage.markUnmirrored(cube);
                continue;
            }
            if (installMirror(level, minecraft, storage, cube, storedCube)) {
                debug("Hydrated deferred LevelChunk mirror for cube {}", cube);
            }
        }

        // The spatial drain runs first, so the nearest queued cubes get this tick's dispatch
        // before the FIFO batch below.
        drainPriorityPromotions(level, minecraft);

        int renderEvents = 0;
        // Entries are removed into a batch before dispatch because notifySodiumCubeApplied re-adds
        // failures to this same set; a re-added cube goes to the end of the order.
        List<CubePos> renderBatch = new ArrayList<>(Math.min(
                PENDING_SODIUM_APPLIED.size(), MAX_PENDING_RENDER_EVENTS_PER_TICK));
        var pending = PENDING_SODIUM_APPLIED.iterator();
        while (pending.hasNext() && renderEvents < MAX_PENDING_RENDER_EVENTS_PER_TICK) {
            renderBatch.add(pending.next());
            pending.remove();
            renderEvents++;
        }
        for (CubePos cube : renderBatch) {
            notifySodiumCubeApplied(level, cube);
        }
    }

    /**
     * Returns null for another level, an illegal coordinate or an unheld cube; otherwise the cube
     * and the packed local index of the block inside it.
     */
    private static @Nullable StoredBlockAddress storedBlockAddress(ClientLevel level, BlockPos pos) {
        if (level != currentLevel || !isLegalBlockPosition(pos)) {
            return null;
        }
        ClientCubeStorage storage = currentStorage;
        if (storage == null) {
            return null;
        }
        CubePos cubePosition = CubePos.ofBlock(pos.getX(), pos.getY(), pos.getZ());
        ClientCubeStorage.StoredCube cube = storage.get(cubePosition);
        if (cube == null) {
            return null;
        }
        // Masking with 15 yields 0..15 for negative coordinates too: block x = -1 gives local x =
        // 15.
        short packedLocal = CubePos.packLocal(pos.getX() & 15, pos.getY() & 15, pos.getZ() & 15);
        return new StoredBlockAddress(cubePosition, packedLocal, cube);
    }

    private static boolean isLegalBlockPosition(BlockPos pos) {
        return CubePos.isBlockCoordinate(pos.getX())
                && CubePos.isBlockCoordinate(pos.getY())
                && CubePos.isBlockCoordinate(pos.getZ());
    }

    /**
     * BlockState instances are compared by identity; an unchanged state writes nothing, and a
     * changed one drops the block-entity snapshot if the new state has no block entity or the
     * snapshot's type no longer accepts it.
     */
    private static StoredBlockWrite writeStoredBlockState(
            ClientLevel level, CubePos cubePosition, short packedLocal, ClientCubeStorage.StoredCube cube, BlockState state) {
        Objects.requireNonNull(state, "state");
        BlockState previous = cube.blockState(packedLocal);
        boolean changed = previous != state;
        if (changed) {
            cube.setBlock(packedLocal, state);
            ClientCubeStorage.BlockEntitySnapshot blockEntity = cube.blockEntity(packedLocal);
            if (!state.hasBlockEntity() || !isValidBlockEntity(blockEntity, state)) {
                cube.removeBlockEntity(packedLocal);
            }
        }
        // mirrorPresent is evaluated after the write and may demote a stale mirror claim.
        return new StoredBlockWrite(true, hasLevelMirror(level, cubePosition), changed);
    }

    private record StoredBlockAddress(CubePos position, short packedLocal, ClientCubeStorage.StoredCube cube) {
    }

    /**
     * layerOrNull keeps an absent layer null and turns a zero-length array into a fresh DataLayer;
     * the byte count feeds only profiling.
     */
    public static void applyCube(Minecraft minecraft, CubeWithLightPayload payload) {
        applyCube(
                minecraft,
                payload.cubePos(),
                payload.sectionData(),
                payload.blockEntities(),
                layerOrNull(payload.skyLight()),
                layerOrNull(payload.blockLight()),
                payloadBytes(payload.sectionData(), payload.skyLight(), payload.blockLight()));
    }

    /**
     * V2 payloads carry encoded light objects; their encodedSize adds to the section bytes for the
     * profiling byte count.
     */
    public static void applyCube(Minecraft minecraft, CubeWithLightV2Payload payload) {
        applyCube(
                minecraft,
                payload.cubePos(),
                payload.sectionData(),
                payload.blockEntities(),
                payload.skyLight().toDataLayer(),
                payload.blockLight().toDataLayer(),
                payload.sectionData().length
                        + payload.skyLight().encodedSize()
                        + payload.blockLight().encodedSize());
    }

    /**
     * Decodes the section, replaces the stored cube, drops work queued for its old content, then
     * installs the mirror now, defers it, or keeps the cube storage-only when it lies outside the
     * Y window.
     */
    private static void applyCube(
            Minecraft minecraft,
            CubePos cubePos,
            byte[] sectionData,
            List<CubeBlockEntityData> blockEntities,
            @Nullable DataLayer skyLight,
            @Nullable DataLayer blockLight,
            int encodedBytes) {
        long applyStarted = Mc3Profiling.begin();
        ClientLevel level = minecraft.level;
        if (level == null) {
            return;
        }

        // A queued bulk forget must not later drop the cube that is arriving now.
        PENDING_FORGETS.remove(cubePos);
        ClientCubeStorage storage = storageFor(level);
        long sectionStarted = Mc3Profiling.begin();
        // Decoded into a section built from the level's palette factory; the buffer wraps the
        // payload bytes and is released in finally even if read throws.
        LevelChunkSection storedSection = new LevelChunkSection(level.palettedContainerFactory());

        FriendlyByteBuf sectionBuffer = new FriendlyByteBuf(Unpooled.wrappedBuffer(sectionData));
        try {
            storedSection.read(sectionBuffer);
        } finally {
            sectionBuffer.release();
        }
        boolean onlyAir = storedSection.hasOnlyAir();

        ClientCubeStorage.StoredCube storedCube = storage.put(
                cubePos,
                storedSection,
                blockEntitySnapshots(blockEntities),
                skyLight,
                blockLight);
        PipelineTrace.onApplied(cubePos);
        TeleportCatchupTrace.onApplied(cubePos);
        // Fresh content supersedes any queued relight, light push or render promotion for this cube.
        PENDING_TOPOLOGY_RELIGHTS.remove(cubePos);
        PENDING_DERIVED_LIGHT_PUSHES.remove(cubePos);
        PENDING_SODIUM_APPLIED.remove(cubePos);
        Mc3Profiling.record(Mc3Profiling.Metric.CLIENT_SECTION_READ, sectionStarted, 1L, cubePos);

        if (!isInsideLevelMirror(level, cubePos)) {
            storage.markUnmirrored(cubePos);
            Mc3Profiling.record(Mc3Profiling.Metric.CLIENT_CUBE_APPLY, applyStarted, encodedBytes, cubePos);
            debug(
                    "Stored cube {} outside the current LevelChunk mirror window (onlyAir={}, {} block entities)",
                    cubePos,
                    onlyAir,
                    blockEntities.size());
            return;
        }
        // Within the per-frame budget the mirror installs now; only a successful install spends
        // budget.
        if (waveInstallBudget()) {
            if (installMirror(level, minecraft, storage, cubePos, storedCube)) {
                waveInstallsThisFrame++;
            }
        } else {
            // Beyond this frame's install budget: leave the mirror to the deferred install drains.
            storage.markMirrorPending(cubePos);
        }
        Mc3Profiling.record(Mc3Profiling.Metric.CLIENT_CUBE_APPLY, applyStarted, encodedBytes, cubePos);
        debug(
                "Stored cube {} ({}, {} block entities)",
                cubePos,
                hasLevelMirror(level, cubePos) ? "mirrored" : "mirror deferred",
                blockEntities.size());
    }

    public static void applyCubeLight(Minecraft minecraft, CubeLightPayload payload) {
        applyCubeLight(
                minecraft,
                payload.cubePos(),
                layerOrNull(payload.skyLight()),
                layerOrNull(payload.blockLight()),
                payloadBytes(null, payload.skyLight(), payload.blockLight()));
    }

    public static void applyCubeLight(Minecraft minecraft, CubeLightV2Payload payload) {
        applyCubeLight(
                minecraft,
                payload.cubePos(),
                payload.skyLight().toDataLayer(),
                payload.blockLight().toDataLayer(),
                payload.skyLight().encodedSize() + payload.blockLight().encodedSize());
    }

    /**
     * Light for a cube whose full payload is not held is dropped, not buffered; it merges into the
     * stored cube, then reaches the light engine and compat hooks only once the cube is mirrored.
     */
    private static void applyCubeLight(
            Minecraft minecraft,
            CubePos cubePos,
            @Nullable DataLayer skyLight,
            @Nullable DataLayer blockLight,
            int encodedBytes) {
        long applyStarted = Mc3Profiling.begin();
        ClientLevel level = minecraft.level;
        if (level == null) {
            return;
        }
        ClientCubeStorage storage = storageFor(level);
        ClientCubeStorage.StoredCube storedCube = storage.get(cubePos);
        if (storedCube == null) {
            debug("Ignoring light for cube whose full payload has not arrived: {}", cubePos);
            return;
        }
        storedCube.updateLight(skyLight, blockLight);
        // Once both sides are authoritative, any derived-light job or owed push for this cube is
        // obsolete.
        if (storedCube.hasCompleteAuthoritativeLight()) {
            PipelineTrace.onLightArrived(cubePos);
            // Authoritative light supersedes any pending recomputation of this cube's light.
            PENDING_TOPOLOGY_RELIGHTS.remove(cubePos);
            PENDING_DERIVED_LIGHT_PUSHES.remove(cubePos);
        }
        // Copies are taken after the merge so compat hooks see the combined light, while the
        // engine below gets only the layers this payload carried.
        @Nullable DataLayer combinedSkyLight = storedCube.skyLightCopy();
        @Nullable DataLayer combinedBlockLight = storedCube.blockLightCopy();
        if (!isInsideLevelMirror(level, cubePos)) {
            storage.markUnmirrored(cubePos);
            Mc3Profiling.record(Mc3Profiling.Metric.CLIENT_CUBE_LIGHT, applyStarted, encodedBytes, cubePos);
            debug("Stored cube light outside the current LevelChunk mirror window: {}", cubePos);
            return;
        }
        // In the window but not mirrored yet: the light stays in storage and reaches the engine
        // when installMirror runs.
        if (!hasLevelMirror(level, cubePos)) {
            storage.markMirrorPending(cubePos);
            Mc3Profiling.record(Mc3Profiling.Metric.CLIENT_CUBE_LIGHT, applyStarted, encodedBytes, cubePos);
            debug("Stored cube light pending a LevelChunk mirror: {}", cubePos);
            return;
        }

        int sectionY = cubePos.y();
        ChunkPos chunkPos = new ChunkPos(cubePos.x(), cubePos.z());
        SectionPos sectionPos = SectionPos.of(chunkPos, sectionY);
        // Only renderDirty is set; a null layer here is skipped by queueLayerData, so the engine
        // keeps what it had for that side.
        enqueueLightUpdate(level, minecraft, new PendingLightUpdate(
                sectionPos,
                skyLight,
                blockLight,
                false,
                false,
                false,
                false,
                true,
                false,
                null,
                null,
                0L));
        LevelChunk chunk = level.getChunkSource().getChunk(chunkPos.x(), chunkPos.z(), ChunkStatus.FULL, false);
        if (chunk != null) {
            int sectionIndex = level.getSectionIndexFromSectionY(sectionY);
            long compatStarted = Mc3Profiling.begin();
            // The chunk lookup does not load, so a column gone meanwhile gets no compat call while
            // the light update stays queued.
            CompatHooks.onCubeLight(level, cubePos, chunk.getSection(sectionIndex),
                    combinedSkyLight, combinedBlockLight);
            Mc3Profiling.record(Mc3Profiling.Metric.CLIENT_COMPAT, compatStarted, 1L, cubePos);
        }
        Mc3Profiling.record(Mc3Profiling.Metric.CLIENT_CUBE_LIGHT, applyStarted, encodedBytes, cubePos);
        debug("Applied cube light {}", cubePos);
    }

    /**
     * Only queues; drainPendingForgets processes the cubes later, and a payload arriving with no
     * level is ignored.
     */
    public static void forgetCubes(Minecraft minecraft, ForgetCubesPayload payload) {
        if (minecraft.level == null) {
            return;
        }
        PENDING_FORGETS.addAll(payload.cubes());
    }

    public static int pendingForgetCount() {
        return PENDING_FORGETS.size();
    }

    /**
     * Without a level the queue is dropped. Otherwise each call forgets at least 64 cubes, then
     * stops at the first one that finishes after the 8 ms deadline; e.g. 64 cubes taking 10 ms
     * stop at 64.
     */
    public static void drainPendingForgets(Minecraft minecraft) {
        if (PENDING_FORGETS.isEmpty()) {
            return;
        }
        if (minecraft.level == null) {
            PENDING_FORGETS.clear();
            return;
        }
        long deadline = System.nanoTime() + FORGET_DRAIN_BUDGET_NANOS;
        int done = 0;
        while (!PENDING_FORGETS.isEmpty()) {
            CubePos next = PENDING_FORGETS.removeFirst();
            forgetCube(minecraft, next);
            done++;
            if (done >= MIN_FORGETS_PER_TICK && System.nanoTime() >= deadline) {
                break;
            }
        }
    }

    /**
     * Runs immediately, unlike the bulk form.
     */
    public static void forgetCube(Minecraft minecraft, ForgetCubePayload payload) {
        // An earlier bulk forget may have queued this cube. Supersede it synchronously; it must not
        // later drop a legitimately rebuilt cube.
        PENDING_FORGETS.remove(payload.cubePos());
        forgetCube(minecraft, payload.cubePos());
    }

    /**
     * Queued relight, push and promotion entries go before the storage check, so even an unknown
     * cube leaves no stale work behind.
     */
    private static void forgetCube(Minecraft minecraft, CubePos cubePos) {
        long forgetStarted = Mc3Profiling.begin();
        ClientLevel level = minecraft.level;
        if (level == null) {
            return;
        }
        ClientCubeStorage storage = storageFor(level);
        PENDING_TOPOLOGY_RELIGHTS.remove(cubePos);
        PENDING_DERIVED_LIGHT_PUSHES.remove(cubePos);
        PENDING_SODIUM_APPLIED.remove(cubePos);
        // Evaluated before removal, because hasLevelMirror needs the storage entry to recognise
        // the live section.
        boolean mirrored = hasLevelMirror(level, cubePos);

        if (storage.remove(cubePos) == null) {
            debug("Ignoring forget for unknown cube: {}", cubePos);
            return;
        }
        long compatStarted = Mc3Profiling.begin();
        // Compat hooks hear about every held cube that is forgotten, mirrored or not.
        CompatHooks.onCubeForgot(level, cubePos);
        Mc3Profiling.record(Mc3Profiling.Metric.CLIENT_COMPAT, compatStarted, 1L, cubePos);
        if (!mirrored) {
            Mc3Profiling.record(Mc3Profiling.Metric.CLIENT_CUBE_FORGET, forgetStarted, 1L, cubePos);
            debug("Forgot stored cube without an installed LevelChunk mirror: {}", cubePos);
            return;
        }

        int sectionY = cubePos.y();
        ChunkPos chunkPos = new ChunkPos(cubePos.x(), cubePos.z());
        SectionPos sectionPos = SectionPos.of(chunkPos, sectionY);
        ClientChunkCache chunkCache = level.getChunkSource();
        LevelChunk chunk = chunkCache.getChunk(chunkPos.x(), chunkPos.z(), ChunkStatus.FULL, false);
        LevelChunkSection freshSection = null;
        boolean forgottenWasEmpty = false;
        // The live section is swapped for an empty one, its block entities removed, the cache told
        // the section is now empty, and the column's tints invalidated.
        if (chunk != null) {
            int sectionIndex = level.getSectionIndexFromSectionY(sectionY);
            forgottenWasEmpty = chunk.getSection(sectionIndex).hasOnlyAir();
            freshSection = SparseClientSections.emptyForForget(chunk, sectionIndex, sectionY);
            clearBlockEntities(chunk, sectionY);
            long notifyStarted = Mc3Profiling.begin();
            chunkCache.onSectionEmptinessChanged(sectionPos.x(), sectionY, sectionPos.z(), true);
            Mc3Profiling.record(Mc3Profiling.Metric.CLIENT_SECTION_NOTIFY, notifyStarted, 1L, cubePos);
            PENDING_TINT_COLUMNS.add(chunkPos.pack());
        }
        // clear empties both light layers; section status updates only if the old content was not
        // already air; contentChanged (heightmap and sky-source repair) only when a fresh empty
        // section was installed.
        enqueueLightUpdate(level, minecraft, new PendingLightUpdate(
                sectionPos,
                null,
                null,
                true,
                !forgottenWasEmpty,
                true,
                freshSection != null,
                true,
                false,
                null,
                null,
                0L));
        Mc3Profiling.record(Mc3Profiling.Metric.CLIENT_CUBE_FORGET, forgetStarted, 1L, cubePos);
        debug("Forgot cube {}", cubePos);
    }

    /**
     * Each update goes to storage when the cube is held, and to the live level too when it is
     * mirrored, and straight to the level when not held but inside the Y window; other updates are
     * dropped.
     */
    public static void applyBlockUpdates(Minecraft minecraft, CubeBlockUpdatesPayload payload) {
        ClientLevel level = minecraft.level;
        if (level == null) {
            return;
        }

        ClientCubeStorage storage = storageFor(level);
        CubePos cube = payload.cubePos();
        ClientCubeStorage.StoredCube storedCube = storage.get(cube);
        // A Voxy copy is made only for held cubes while Voxy is active; edits go into it too, so
        // Voxy gets the whole edited section once at the end.
        LevelChunkSection voxySection = storedCube != null && CompatHooks.isVoxyActive()
                ? storedCube.copySectionForMirror()
                : null;
        // Remembered so the Voxy hook can learn whether this batch turned an air-only section
        // non-empty.
        boolean voxyWasOnlyAir = voxySection != null && voxySection.hasOnlyAir();

        boolean insideMirrorWindow = isInsideLevelMirror(level, cube);
        int applied = 0;
        for (CubeBlockUpdatesPayload.BlockUpdate update : payload.updates()) {
            BlockState state = Block.BLOCK_STATE_REGISTRY.byId(update.stateId());
            // An id the local registry lacks is skipped without stopping the rest of the batch.
            if (state == null) {
                debug("Ignoring unknown block-state registry ID {} in {}", update.stateId(), cube);
                continue;
            }

            short packedLocal = update.packedLocal();
            if (voxySection != null) {
                voxySection.setBlockState(
                        CubePos.localX(packedLocal),
                        CubePos.localY(packedLocal),
                        CubePos.localZ(packedLocal),
                        state,
                        false);
            }
            // Unheld cubes have no storage to update; inside the Y window the level is written
            // directly with the same update flags as the mirrored path.
            if (storedCube == null) {
                if (insideMirrorWindow) {
                    level.setServerVerifiedBlockState(
                            new BlockPos(
                                    cube.blockX(packedLocal),
                                    cube.blockY(packedLocal),
                                    cube.blockZ(packedLocal)),
                            state,
                            19);
                    applied++;
                }
                continue;
            }

            // applied counts held cubes' updates even when only storage is written, so the Voxy
            // push follows storage-only edits too.
            applied++;
            writeStoredBlockState(level, cube, packedLocal, storedCube, state);
            if (!hasLevelMirror(level, cube)) {
                continue;
            }
            BlockPos pos = new BlockPos(
                    cube.blockX(packedLocal),
                    cube.blockY(packedLocal),
                    cube.blockZ(packedLocal));
            level.setServerVerifiedBlockState(pos, state, 19);
        }
        // Voxy holds its own section snapshot, so incremental edits are pushed to it explicitly.
        if (voxySection != null && applied > 0) {
            CompatHooks.onVoxyCubeChanged(level, cube, voxySection,
                    storedCube.skyLightCopy(), storedCube.blockLightCopy(),
                    voxyWasOnlyAir && !voxySection.hasOnlyAir());
        }
        debug(
                "Applied {} incremental block updates to cube {} (held={}, mirrored={})",
                applied,
                cube,
                storedCube != null,
                storedCube != null && hasLevelMirror(level, cube));
    }

    /**
     * Updates storage first, then the live block entity only if the cube is mirrored and the type
     * is known; a removal also removes it from the level when mirrored.
     */
    public static void applyBlockEntityUpdate(Minecraft minecraft, CubeBlockEntityUpdatePayload payload) {
        ClientLevel level = minecraft.level;
        if (level == null) {
            return;
        }

        ClientCubeStorage storage = storageFor(level);
        CubePos cube = payload.cubePos();
        ClientCubeStorage.StoredCube storedCube = storage.get(cube);
        if (storedCube == null) {
            debug("Ignoring block-entity update for cube not held: {}", cube);
            return;
        }

        short packedLocal = payload.packedLocal();
        if (payload.isRemoval()) {
            storedCube.removeBlockEntity(packedLocal);
            if (hasLevelMirror(level, cube)) {
                level.removeBlockEntity(new BlockPos(
                        cube.blockX(packedLocal),
                        cube.blockY(packedLocal),
                        cube.blockZ(packedLocal)));
            }
            debug("Applied incremental block-entity removal in {}", cube);
            return;
        }

        Identifier typeId = Objects.requireNonNull(payload.blockEntityType());
        CompoundTag tag = Objects.requireNonNull(payload.tag());
        BlockEntityType<?> type = BuiltInRegistries.BLOCK_ENTITY_TYPE.getValue(typeId);
        BlockState storedState = storedCube.blockState(packedLocal);
        // An unknown type id skips this check; it is still stored, so a registry that later knows
        // it can apply it.
        if (type != null && !type.isValid(storedState)) {
            debug("Ignoring stale block-entity type {} for state {} in {}", typeId, storedState, cube);
            return;
        }

        storedCube.putBlockEntity(packedLocal, typeId, tag);
        if (!hasLevelMirror(level, cube)) {
            debug("Stored block-entity update in {} outside the current LevelChunk mirror", cube);
            return;
        }
        if (type == null) {
            debug("Stored unknown block-entity type {} in {}", typeId, cube);
            return;
        }

        BlockPos pos = new BlockPos(cube.blockX(packedLocal), cube.blockY(packedLocal), cube.blockZ(packedLocal));
        // Only an existing block entity of this type is reloaded; none is created here.
        level.getBlockEntity(pos, type).ifPresent(blockEntity -> {
            try (ProblemReporter.ScopedCollector reporter = new ProblemReporter.ScopedCollector(blockEntity.problemPath(), Mc3.LOGGER)) {
                blockEntity.loadWithComponents(TagValueInput.create(reporter, level.registryAccess(), tag));
            }
        });
        debug("Applied incremental block-entity update to {} in {}", pos, cube);
    }

    /**
     * Only Y is bounded, inclusively; with min -4 and max 19, cube y = 19 is inside and y = 20
     * outside, whatever x and z are.
     */
    public static boolean isInsideMirrorWindow(CubePos cube, int minSectionY, int maxSectionY) {
        Objects.requireNonNull(cube, "cube");
        return cube.y() >= minSectionY && cube.y() <= maxSectionY;
    }

    private static boolean isInsideLevelMirror(ClientLevel level, CubePos cube) {
        return isInsideMirrorWindow(cube, level.getMinSectionY(), level.getMaxSectionY());
    }

    /**
     * True only for the current level, a cube inside the window that storage marks mirrored, and a
     * live column whose section is the exact instance recorded by markMirrored.
     */
    private static boolean hasLevelMirror(ClientLevel level, CubePos cube) {
        ClientCubeStorage storage = currentStorage;
        if (level != currentLevel || storage == null || !isInsideLevelMirror(level, cube) || !storage.isMirrored(cube)) {
            return false;
        }
        LevelChunk chunk = level.getChunkSource().getChunk(cube.x(), cube.z(), ChunkStatus.FULL, false);
        int sectionIndex = level.getSectionIndexFromSectionY(cube.y());
        if (chunk != null
                && sectionIndex >= 0
                && sectionIndex < chunk.getSections().length
                && storage.isMirroredIn(cube, chunk.getSections()[sectionIndex])) {
            return true;
        }
        // The mirrored bit alone cannot prove the live section is ours. Demote the stale claim and
        // let the retry drain reinstall it.
        storage.markMirrorPending(cube);
        return false;
    }

    /**
     * Copies a held cube into its column, creating an empty shell column if needed, then resets
     * block entities, signals emptiness, queues light and relight work, and notifies Voxy and
     * Sodium; false leaves the cube pending or unmirrored.
     */
    private static boolean installMirror(
            ClientLevel level,
            Minecraft minecraft,
            ClientCubeStorage storage,
            CubePos cubePos,
            ClientCubeStorage.StoredCube storedCube) {
        if (!isInsideLevelMirror(level, cubePos)) {
            storage.markUnmirrored(cubePos);
            return false;
        }

        ClientChunkCache chunkCache = level.getChunkSource();
        ChunkPos chunkPos = new ChunkPos(cubePos.x(), cubePos.z());
        long shellStarted = Mc3Profiling.begin();
        LevelChunk chunk = getOrCreateShell(level, chunkCache, chunkPos);
        Mc3Profiling.record(Mc3Profiling.Metric.CLIENT_SHELL, shellStarted, 1L, cubePos);
        // No column could be obtained: stay pending so a later drain retries.
        if (chunk == null) {
            storage.markMirrorPending(cubePos);
            return false;
        }

        int sectionY = cubePos.y();
        int sectionIndex = level.getSectionIndexFromSectionY(sectionY);
        // An index outside the column cannot be mirrored at all, so the cube is marked unmirrored
        // rather than pending.
        if (sectionIndex < 0 || sectionIndex >= chunk.getSections().length) {
            storage.markUnmirrored(cubePos);
            return false;
        }

        SectionPos sectionPos = SectionPos.of(chunkPos, sectionY);
        LevelChunkSection previousSection = chunk.getSections()[sectionIndex];
        boolean previousOnlyAir = previousSection.hasOnlyAir();
        boolean onlyAir = storedCube.section().hasOnlyAir();
        LevelChunkSection section;
        // Air-only cubes get the same empty section a forget installs; others get a private copy
        // so later storage writes cannot reach the live section.
        if (onlyAir) {
            section = SparseClientSections.emptyForForget(chunk, sectionIndex, sectionY);
        } else {
            section = storedCube.copySectionForMirror();
            SparseClientSections.replaceForMirror(chunk, sectionIndex, section);
        }
        // The exact section instance is recorded, as hasLevelMirror later tests it against the
        // live section.
        storage.markMirrored(cubePos, section);
        // Revision bump invalidates relight jobs and light pushes made for the cube's earlier
        // installs.
        long mirrorRevision = storedCube.advanceMirrorRevision();
        PipelineTrace.onMirrorInstalled(cubePos);
        long blockEntitiesStarted = Mc3Profiling.begin();
        var blockEntities = storedCube.blockEntitiesSnapshot();
        // Existing block entities in the 16-block slice are removed first so entities from the
        // replaced content do not survive.
        clearBlockEntities(chunk, sectionY);
        applyBlockEntities(level, chunk, cubePos, blockEntities);
        Mc3Profiling.record(Mc3Profiling.Metric.CLIENT_BLOCK_ENTITIES, blockEntitiesStarted, blockEntities.size(), cubePos);
        // False only when both the old and the new section are air-only.
        boolean contentChanged = !previousOnlyAir || !onlyAir;
        // An emptiness edge is vanilla's only tint-invalidation signal, so a content change drops the
        // column's cached tints explicitly.
        if (contentChanged) {
            PENDING_TINT_COLUMNS.add(chunkPos.pack());
        }
        long notifyStarted = Mc3Profiling.begin();
        chunkCache.onSectionEmptinessChanged(sectionPos.x(), sectionY, sectionPos.z(), onlyAir);
        Mc3Profiling.record(Mc3Profiling.Metric.CLIENT_SECTION_NOTIFY, notifyStarted, 1L, cubePos);
        DataLayer skyLight = storedCube.skyLightCopy();
        DataLayer blockLight = storedCube.blockLightCopy();
        // Copies of the held light that go into the light engine.
        if (skyLight != null) {
            LightMapCopyTelemetry.recordCopy(CompactLightLayer.LAYER_BYTES);
        }
        if (blockLight != null) {
            LightMapCopyTelemetry.recordCopy(CompactLightLayer.LAYER_BYTES);
        }
        if (skyLight != null || blockLight != null) {
            // Light the render may now read; not necessarily complete authoritative light.
            PipelineTrace.onLightArrived(cubePos);
        }
        // A cube that arrived without any light has it derived locally from its topology.
        boolean deriveTopologyLight = requiresTopologyRelight(skyLight, blockLight);
        boolean updateSectionStatus = !previousOnlyAir || !onlyAir;
        enqueueLightUpdate(level, minecraft, new PendingLightUpdate(
                sectionPos,
                skyLight,
                blockLight,
                false,
                updateSectionStatus,
                onlyAir,
                contentChanged,
                true,
                deriveTopologyLight,
                deriveTopologyLight ? previousSection : null,
                deriveTopologyLight ? storedCube : null,
                deriveTopologyLight ? mirrorRevision : 0L));
        long compatStarted = Mc3Profiling.begin();
        CompatHooks.onVoxyIngest(level, cubePos, section, skyLight, blockLight);
        // Sodium promotion comes before the neighbour retry so the centre cube is dispatched
        // first.
        promoteSodiumCube(level, cubePos);
        retryPendingSodiumAround(level, cubePos);
        Mc3Profiling.record(Mc3Profiling.Metric.CLIENT_COMPAT, compatStarted, 1L, cubePos);
        return true;
    }

    /** Re-attempts queued promotions of the 26 neighbours once a cube's mirror lands. */
    private static void retryPendingSodiumAround(ClientLevel level, CubePos centre) {
        for (int dx = -1; dx <= 1; dx++) {
            for (int dy = -1; dy <= 1; dy++) {
                for (int dz = -1; dz <= 1; dz++) {
                    if (dx == 0 && dy == 0 && dz == 0
                            || !CubePos.isOffsetInBounds(centre.x(), centre.y(), centre.z(), dx, dy, dz)) {
                        continue;
                    }
                    CubePos neighbour = centre.offset(dx, dy, dz);
                    if (PENDING_SODIUM_APPLIED.remove(neighbour)) {
                        promoteSodiumCube(level, neighbour);
                    }
                }
            }
        }
    }

    /**
     * Promote an installed cube's render to Sodium's renderer, or queue it for the spatial drain
     * when the pending backlog is already large.
     */
    private static void promoteSodiumCube(ClientLevel level, CubePos cube) {
        // At 128 queued or more, new installs skip the immediate dispatch and wait for the spatial
        // drain to order them.
        if (PENDING_SODIUM_APPLIED.size() >= MAX_PENDING_RENDER_EVENTS_PER_TICK * 2) {
            PipelineTrace.onRenderGateQueued(cube);
            PENDING_SODIUM_APPLIED.add(cube);
            return;
        }
        notifySodiumCubeApplied(level, cube);
    }

    /**
     * Drain the deferred Sodium promotions spatially, nearest the view first. Each entry's score is
     * lowered by a capped bonus that grows with its position in the pending set.
     */
    private static void drainPriorityPromotions(ClientLevel level, Minecraft minecraft) {
        int backlog = PENDING_SODIUM_APPLIED.size();
        if (backlog == 0 || minecraft.player == null) {
            return;
        }
        Vec3 eye = minecraft.player.getEyePosition();
        // Degrees to radians. Yaw 0 and pitch 0 give forward (0, 0, 1); pitch 90 gives (0, -1, 0),
        // looking straight down.
        float yawRad = minecraft.player.getYRot() * 0.017453292F;
        float pitchRad = minecraft.player.getXRot() * 0.017453292F;
        float forwardX = (float) (-Math.sin(yawRad) * Math.cos(pitchRad));
        float forwardY = (float) -Math.sin(pitchRad);
        float forwardZ = (float) (Math.cos(yawRad) * Math.cos(pitchRad));
        // A bounded most-urgent batch, not a sort of the whole backlog: the heap keeps only the
        // requested prefix while still scanning the full set.
        int budget = Math.min(backlog, MAX_PRIORITY_PROMOTIONS_PER_TICK);
        // A max-heap of size budget: its head is the worst score kept, and a lower new score
        // evicts it, so the lowest scores survive the full scan.
        PriorityQueue<ScoredCube> best = new PriorityQueue<>(Math.max(1, budget), SCORE_ORDER.reversed());
        int index = 0;
        for (CubePos cube : PENDING_SODIUM_APPLIED) {
            float score = promotionScore(cube, eye, forwardX, forwardY, forwardZ);
            // Later entries are favoured: with the 1/32 step, index 320 subtracts 10, and the cap
            // of 128 applies from index 4096.
            score -= Math.min(index * PROMOTION_AGE_BONUS_PER_INDEX, PROMOTION_MAX_AGE_BONUS);
            index++;
            if (best.size() < budget) {
                best.add(new ScoredCube(cube, score));
            } else if (!best.isEmpty() && score < best.peek().score()) {
                best.poll();
                best.add(new ScoredCube(cube, score));
            }
        }
        ScoredCube[] ordered = new ScoredCube[best.size()];
        // Polling the max-heap yields descending scores; filling from the back leaves the array
        // ascending, so the nearest cubes dispatch first.
        for (int i = ordered.length - 1; i >= 0; i--) {
            ordered[i] = best.poll();
        }
        for (ScoredCube entry : ordered) {
            notifySodiumCubeApplied(level, entry.cube());
        }
    }

    private record ScoredCube(CubePos cube, float score) {
    }

    private static final Comparator<ScoredCube> SCORE_ORDER =
            Comparator.comparingDouble(ScoredCube::score);

    /**
     * View score, lower = sooner: distance × (2 − max(forward dot, 0)), so in-view cubes rank by
     * true distance while cubes behind count about twice as far. Forward is the eye-look direction.
     */
    private static float promotionScore(CubePos cube, Vec3 eye, float forwardX, float forwardY, float forwardZ) {
        double dx = cube.x() * 16.0 + 8.0 - eye.x;
        double dy = cube.y() * 16.0 + 8.0 - eye.y;
        double dz = cube.z() * 16.0 + 8.0 - eye.z;
        double distance = Math.sqrt(dx * dx + dy * dy + dz * dz);
        float dot = 1.0F;
        if (distance > 1.0E-6) {
            dot = (float) ((dx * forwardX + dy * forwardY + dz * forwardZ) / distance);
        }
        return (float) (distance * (2.0 - Math.max(dot, 0.0F)));
    }

    /**
     * Whether a stored block-entity snapshot can still bind to {@code state}; an absent snapshot is
     * always valid.
     */
    private static boolean isValidBlockEntity(
            ClientCubeStorage.@Nullable BlockEntitySnapshot blockEntity, BlockState state) {
        if (blockEntity == null) {
            return true;
        }
        BlockEntityType<?> type = BuiltInRegistries.BLOCK_ENTITY_TYPE.getValue(blockEntity.type());
        return type != null && type.isValid(state);
    }

    /**
     * Returns an existing FULL column, else builds an empty one through replaceWithPacketData with
     * a zero-length buffer and no block entities; the shell bracket always ends and the buffer is
     * released even on exceptions.
     */
    private static @Nullable LevelChunk getOrCreateShell(
            ClientLevel level,
            ClientChunkCache chunkCache,
            ChunkPos chunkPos) {
        LevelChunk chunk = chunkCache.getChunk(chunkPos.x(), chunkPos.z(), ChunkStatus.FULL, false);
        if (chunk != null) {
            return chunk;
        }

        FriendlyByteBuf buffer = new FriendlyByteBuf(Unpooled.buffer(0, 0));
        SparseClientSections.beginShellConstruction();
        try {
            LevelChunk created = chunkCache.replaceWithPacketData(chunkPos.x(), chunkPos.z(), buffer, Map.of(), tag -> {
            });
            if (created != null) {
                SparseClientSections.finishShellConstruction(created);
            }
            return created;
        } finally {
            SparseClientSections.endShellConstruction();
            buffer.release();
        }
    }

    /**
     * A null layer queues nothing, leaving the engine's current data for that side.
     */
    private static void queueLayerData(
            LevelLightEngine lightEngine,
            LightLayer layer,
            SectionPos sectionPos,
            @Nullable DataLayer data) {
        if (data != null) {
            lightEngine.queueSectionData(layer, sectionPos, data);
        }
    }

    /**
     * Null stays null; a zero-length array becomes a fresh DataLayer instead of being passed to
     * the array constructor.
     */
    private static @Nullable DataLayer layerOrNull(byte @Nullable [] data) {
        return data == null ? null : data.length == 0 ? new DataLayer() : new DataLayer(data);
    }

    /** Coalesces per-cube light updates into one queued light-engine drain. */
    private static void enqueueLightUpdate(ClientLevel level, Minecraft minecraft, PendingLightUpdate update) {
        PENDING_LIGHT_UPDATES.add(update);
        if (lightDrainQueued) {
            return;
        }
        lightDrainQueued = true;
        level.queueLightUpdate(() -> drainLightUpdates(level, minecraft));
    }

    /** Squared camera distance of an update's section centre, used to order the drain. */
    private static ToDoubleFunction<PendingLightUpdate> lightDistanceSquared(
            Minecraft minecraft) {
        if (minecraft.player == null) {
            return update -> 0.0D;
        }
        Vec3 eye = minecraft.player.getEyePosition();
        return update -> {
            double dx = update.sectionPos().x() * 16.0D + 8.0D - eye.x;
            double dy = update.sectionPos().y() * 16.0D + 8.0D - eye.y;
            double dz = update.sectionPos().z() * 16.0D + 8.0D - eye.z;
            return dx * dx + dy * dy + dz * dz;
        };
    }

    /**
     * Attempts to install a drained update straight into ScalableLux's light storage. Partial
     * updates, current topology relights and columns claimed by ScalableLux fall back to the queued
     * path.
     */
    private static boolean installDirectly(
            ClientLevel level,
            LevelLightEngine lightEngine,
            ScalableLuxClientLight scalableLux,
            PendingLightUpdate update,
            Long2ObjectOpenHashMap<LevelChunk> columns) {
        if (!update.clear() && (update.skyLight() == null || update.blockLight() == null)) {
            return false;
        }
        if (!update.clear() && update.deriveTopologyLight() && isCurrentTopologyRelight(level, update)) {
            return false;
        }
        SectionPos pos = update.sectionPos();
        long column = ChunkPos.pack(pos.x(), pos.z());
        // columns caches chunk lookups across one drain; missing chunks are not cached and are
        // looked up again.
        LevelChunk chunk = columns.get(column);
        if (chunk == null) {
            chunk = level.getChunkSource().getChunk(pos.x(), pos.z(), ChunkStatus.FULL, false);
            if (chunk == null) {
                return false;
            }
            columns.put(column, chunk);
        }
        if (scalableLux.isColumnClaimed(chunk)) {
            return false;
        }
        if (update.clear()) {
            // A clear attempts both layers because & does not short-circuit; the data path stops
            // after a failed sky install, and the whole update then takes the queued path.
            return scalableLux.install(lightEngine, LightLayer.SKY, pos, null)
                    & scalableLux.install(lightEngine, LightLayer.BLOCK, pos, null);
        }
        return scalableLux.install(lightEngine, LightLayer.SKY, pos, update.skyLight())
                && scalableLux.install(lightEngine, LightLayer.BLOCK, pos, update.blockLight());
    }

    /**
     * Drains the batch in a fixed order: heightmap and sky-source repair for changed columns, then
     * per-update light install, light enabling, tint invalidation, render-dirty marks, and
     * topology relight jobs last.
     */
    private static void drainLightUpdates(ClientLevel level, Minecraft minecraft) {
        // A queued drain must not touch a level the client has since left.
        if (currentLevel != level) {
            return;
        }
        lightDrainQueued = false;
        long lightStarted = Mc3Profiling.begin();
        // Copied and cleared first, so updates enqueued during the drain wait for the next one.
        List<PendingLightUpdate> updates = List.copyOf(PENDING_LIGHT_UPDATES);
        PENDING_LIGHT_UPDATES.clear();
        // Splits the batch by column into work for now and for later, using camera distance and
        // LightFrameBudget.maxColumns.
        LightDrainPlan.Split<PendingLightUpdate> plan = LightDrainPlan.split(
                updates,
                update -> ChunkPos.pack(update.sectionPos().x(), update.sectionPos().z()),
                lightDistanceSquared(minecraft),
                LightFrameBudget::maxColumns);
        LightFrameBudget.noteReleased(plan.releasedColumns());
        // Deferred updates go back before any newer ones and a follow-up drain is queued;
        // lightDrainQueued was reset above, so it is set again here.
        if (!plan.later().isEmpty()) {
            updates = plan.now();
            PENDING_LIGHT_UPDATES.addAll(0, plan.later());
            lightDrainQueued = true;
            level.queueLightUpdate(() -> drainLightUpdates(level, minecraft));
        }
        LevelLightEngine lightEngine = level.getChunkSource().getLightEngine();
        LongOpenHashSet enableColumns = new LongOpenHashSet();
        ObjectSet<CubePos> dirtySections = new ObjectOpenHashSet<>();
        // Highest changed section Y per column; the MIN_VALUE default lets the first change always
        // win. Sections 2 and 5 in one column store 5.
        Long2IntOpenHashMap changedColumns = new Long2IntOpenHashMap();
        List<PendingLightUpdate> topologyRelights = new ArrayList<>();
        changedColumns.defaultReturnValue(Integer.MIN_VALUE);
        for (PendingLightUpdate update : updates) {
            if (update.contentChanged()) {
                long column = ChunkPos.pack(update.sectionPos().x(), update.sectionPos().z());
                int previousMax = changedColumns.get(column);
                if (update.sectionPos().y() > previousMax) {
                    changedColumns.put(column, update.sectionPos().y());
                }
            }
        }
        // Heightmaps and sky-light sources are repaired before light data is queued, so the engine
        // works from current column data.
        repairChangedColumns(level, changedColumns);
        ScalableLuxClientLight scalableLux = ScalableLuxClientLight.forEngine(lightEngine);
        Long2ObjectOpenHashMap<LevelChunk> directColumns = new Long2ObjectOpenHashMap<>();
        for (PendingLightUpdate update : updates) {
            // Direct installs skip the queued path and any section status update, but still enable
            // the column and collect dirty marks.
            if (scalableLux != null && installDirectly(level, lightEngine, scalableLux, update, directColumns)) {
                if (!update.clear()) {
                    enableColumns.add(ChunkPos.pack(update.sectionPos().x(), update.sectionPos().z()));
                }
                if (update.renderDirty()) {
                    collectRenderDirtyMarks(
                            cube -> hasSectionMirror(level, cube.x(), cube.y(), cube.z()),
                            update.sectionPos(), dirtySections);
                }
                continue;
            }
            if (update.clear()) {
                lightEngine.queueSectionData(LightLayer.BLOCK, update.sectionPos(), null);
                lightEngine.queueSectionData(LightLayer.SKY, update.sectionPos(), null);
            } else if (update.deriveTopologyLight() && isCurrentTopologyRelight(level, update)) {
                // Install an empty pair as placeholder light; the topology relight derives the real
                // values afterwards.
                lightEngine.queueSectionData(LightLayer.SKY, update.sectionPos(), new DataLayer());
                lightEngine.queueSectionData(LightLayer.BLOCK, update.sectionPos(), new DataLayer());
                topologyRelights.add(update);
            } else {
                queueLayerData(lightEngine, LightLayer.SKY, update.sectionPos(), update.skyLight());
                queueLayerData(lightEngine, LightLayer.BLOCK, update.sectionPos(), update.blockLight());
            }
            if (update.updateSectionStatus()) {
                lightEngine.updateSectionStatus(update.sectionPos(), update.sectionEmpty());
            }
            if (!update.clear()) {
                enableColumns.add(ChunkPos.pack(update.sectionPos().x(), update.sectionPos().z()));
            }
            if (update.renderDirty()) {
                collectRenderDirtyMarks(
                        cube -> hasSectionMirror(level, cube.x(), cube.y(), cube.z()),
                        update.sectionPos(), dirtySections);
            }
        }
        // Only columns that received light data are enabled; clears do not enable a column.
        enableColumns.forEach(packed -> lightEngine.setLightEnabled(ChunkPos.unpack(packed), true));
        long tintStarted = Mc3Profiling.begin();
        int tintColumns = PENDING_TINT_COLUMNS.size();
        // Every tint cache on the level drops entries for each pending column; the set is cleared
        // so each column is invalidated once per drain.
        PENDING_TINT_COLUMNS.forEach(packed -> {
            // Drop cached biome tints for columns whose content changed.
            ChunkPos pos = ChunkPos.unpack(packed);
            ((ClientLevelAccessor) level).mc3$getTintCaches()
                    .forEach((resolver, cache) -> cache.invalidateForChunk(pos.x(), pos.z()));
        });
        PENDING_TINT_COLUMNS.clear();
        Mc3Profiling.record(Mc3Profiling.Metric.CLIENT_TINT_INVALIDATION, tintStarted, tintColumns, null);
        long renderStarted = Mc3Profiling.begin();
        // The set has already merged overlapping 3×3×3 neighbourhoods, so each section is marked
        // once per drain.
        dirtySections.forEach(cube -> minecraft.levelExtractor.setSectionDirty(
                cube.x(), cube.y(), cube.z()));
        renderDirtyMarks += dirtySections.size();
        Mc3Profiling.record(Mc3Profiling.Metric.CLIENT_RENDER_DIRTY, renderStarted, dirtySections.size(), null);
        Mc3Profiling.record(Mc3Profiling.Metric.CLIENT_LIGHT_TASK, lightStarted, updates.size(), null);
        // Last, after the placeholders were queued, so relight checks run against the installed
        // empty layers.
        enqueueTopologyRelights(level, topologyRelights);
    }

    /** Collects the cube and its 26 neighbours that pass the {@code mirrored} predicate. */
    static void collectRenderDirtyMarks(
            Predicate<CubePos> mirrored, SectionPos centre, ObjectSet<CubePos> out) {
        for (int dx = -1; dx <= 1; dx++) {
            for (int dy = -1; dy <= 1; dy++) {
                for (int dz = -1; dz <= 1; dz++) {
                    int sectionX = centre.x() + dx;
                    int sectionY = centre.y() + dy;
                    int sectionZ = centre.z() + dz;
                    if (!CubePos.isCubeCoordinate(sectionX)
                            || !CubePos.isCubeCoordinate(sectionY)
                            || !CubePos.isCubeCoordinate(sectionZ)) {
                        continue;
                    }
                    CubePos cube = CubePos.of(sectionX, sectionY, sectionZ);
                    if (mirrored.test(cube)) {
                        out.add(cube);
                    }
                }
            }
        }
    }

    private static boolean requiresTopologyRelight(@Nullable DataLayer skyLight, @Nullable DataLayer blockLight) {
        return skyLight == null && blockLight == null;
    }

    /**
     * Currency is checked again because the cube may have been replaced, relit or re-mirrored
     * since the update was queued; a new job replaces an older one for the same cube with its
     * cursor at 0.
     */
    private static void enqueueTopologyRelights(ClientLevel level, List<PendingLightUpdate> updates) {
        for (PendingLightUpdate update : updates) {
            ClientCubeStorage.StoredCube expectedCube = update.expectedCube();
            if (expectedCube == null || !isCurrentTopologyRelight(level, update)) {
                continue;
            }

            SectionPos sectionPos = update.sectionPos();
            CubePos cube = CubePos.of(sectionPos.x(), sectionPos.y(), sectionPos.z());
            PENDING_TOPOLOGY_RELIGHTS.put(cube, new PendingTopologyRelight(
                    sectionPos,
                    expectedCube,
                    update.mirrorRevision(),
                    update.previousSection(),
                    update.contentChanged(),
                    0));
        }
        queueTopologyDrain(level);
    }

    /** Schedules the topology relight drain for the next frame when relights are pending. */
    private static void queueTopologyDrain(ClientLevel level) {
        if (currentLevel != level || topologyDrainQueued || PENDING_TOPOLOGY_RELIGHTS.isEmpty()) {
            return;
        }
        topologyDrainQueued = true;
    }

    /**
     * Opens a new frame's install-wave budget and installs deferred mirrors up to what is left of
     * it.
     */
    public static void installFrameSlice(@Nullable ClientLevel level) {
        waveBudgetFreshFrame = true;
        if (level == null || currentLevel != level || currentStorage == null) {
            return;
        }
        int pending = currentStorage.pendingMirrorSize();
        if (pending == 0) {
            return;
        }
        // Consumes the fresh-frame mark, so this frame's count starts from zero.
        waveInstallBudget();
        int budget = MAX_WAVE_INSTALLS_PER_FRAME - waveInstallsThisFrame;
        if (budget <= 0) {
            return;
        }
        Minecraft minecraft = Minecraft.getInstance();
        ClientCubeStorage storage = currentStorage;
        for (CubePos cube : storage.pendingMirrorBatch(budget)) {
            ClientCubeStorage.StoredCube storedCube = storage.get(cube);
            if (storedCube == null) {
                continue;
            }
            if (!isInsideLevelMirror(level, cube)) {
                storage.markUnmirrored(cube);
                continue;
            }
            if (installMirror(level, minecraft, storage, cube, storedCube)) {
                waveInstallsThisFrame++;
                debug("Hydrated deferred LevelChunk mirror for cube {}", cube);
            }
            if (waveInstallsThisFrame >= MAX_WAVE_INSTALLS_PER_FRAME) {
                break;
            }
        }
    }

    /**
     * Whether this frame still admits wave installs. The first budget check of a new frame resets
     * the counter.
     */
    private static boolean waveInstallBudget() {
        if (waveBudgetFreshFrame) {
            waveBudgetFreshFrame = false;
            waveInstallsThisFrame = 0;
        }
        return waveInstallsThisFrame < MAX_WAVE_INSTALLS_PER_FRAME;
    }

    /**
     * Runs one frame of topology relight work: first publishes owed derived-light pushes, then
     * advances the pending relights within the frame budget (8192 block visits, 2048 checks and 16
     * source columns).
     */
    public static void runTopologyRelightFrame(@Nullable ClientLevel level) {
        if (level == null || currentLevel != level) {
            return;
        }
        // Pushes run even when no relight drain is scheduled.
        pushDerivedCubeLight(level);
        if (!topologyDrainQueued) {
            return;
        }
        deriveTopologyLight(level);
    }

    /** Hands the light engine's current light of each owed cube to the compat hooks. */
    private static void pushDerivedCubeLight(ClientLevel level) {
        if (PENDING_DERIVED_LIGHT_PUSHES.isEmpty()) {
            return;
        }
        ClientCubeStorage storage = currentStorage;
        var lightEngine = level.getChunkSource().getLightEngine();
        var skyListener = lightEngine.getLayerListener(LightLayer.SKY);
        var blockListener = lightEngine.getLayerListener(LightLayer.BLOCK);
        var iterator = PENDING_DERIVED_LIGHT_PUSHES.entrySet().iterator();
        while (iterator.hasNext()) {
            var entry = iterator.next();
            iterator.remove();
            CubePos cube = entry.getKey();
            ClientCubeStorage.StoredCube storedCube = storage == null ? null : storage.get(cube);
            // Only a cube still at the revision the light was derived for may publish.
            if (storedCube == null
                    || storedCube.mirrorRevision() != entry.getValue()
                    || !hasLevelMirror(level, cube)) {
                continue;
            }
            LevelChunk chunk = level.getChunkSource().getChunk(cube.x(), cube.z(), ChunkStatus.FULL, false);
            int sectionIndex = level.getSectionIndexFromSectionY(cube.y());
            if (chunk == null || sectionIndex < 0 || sectionIndex >= chunk.getSections().length) {
                continue;
            }
            SectionPos sectionPos = SectionPos.of(cube.x(), cube.y(), cube.z());
            long compatStarted = Mc3Profiling.begin();
            // The compat hooks get the light engine's current section data, not stored light.
            CompatHooks.onCubeLight(level, cube, chunk.getSection(sectionIndex),
                    skyListener.getDataLayerData(sectionPos), blockListener.getDataLayerData(sectionPos));
            Mc3Profiling.record(Mc3Profiling.Metric.CLIENT_COMPAT, compatStarted, 1L, cube);
        }
    }

    /**
     * Advances up to 64 jobs per frame: stale or finished jobs are removed, changed cells are
     * checked under a shared budget, then 3×3 source columns are merged within 16 columns; a fully
     * merged job becomes an owed push.
     */
    private static void deriveTopologyLight(ClientLevel level) {
        if (currentLevel != level) {
            return;
        }
        // Cleared before work, so the queueTopologyDrain call at the end can schedule another
        // frame.
        topologyDrainQueued = false;
        if (PENDING_TOPOLOGY_RELIGHTS.isEmpty()) {
            return;
        }
        var lightEngine = level.getChunkSource().getLightEngine();
        TopologyRelightBudget budget = new TopologyRelightBudget();
        LongOpenHashSet skySourceColumns = new LongOpenHashSet();
        LongOpenHashSet blockSourceColumns = new LongOpenHashSet();
        int visitedJobs = 0;
        var iterator = PENDING_TOPOLOGY_RELIGHTS.entrySet().iterator();
        while (iterator.hasNext() && visitedJobs < MAX_TOPOLOGY_JOBS_PER_FRAME) {
            var entry = iterator.next();
            CubePos cube = entry.getKey();
            PendingTopologyRelight update = entry.getValue();
            visitedJobs++;
            // Object identity, revision and incomplete light are all checked; any mismatch means
            // newer data superseded this job.
            if (!isCurrentTopologyRelight(currentStorage, cube, update.expectedCube(), update.mirrorRevision())
                    || !hasLevelMirror(level, cube)) {
                iterator.remove();
                continue;
            }

            SectionPos sectionPos = update.sectionPos();
            LevelChunk chunk = level.getChunkSource().getChunk(
                    sectionPos.x(), sectionPos.z(), ChunkStatus.FULL, false);
            int sectionIndex = level.getSectionIndexFromSectionY(sectionPos.y());
            if (chunk == null || sectionIndex < 0 || sectionIndex >= chunk.getSections().length) {
                iterator.remove();
                continue;
            }

            // A side that already has authoritative light is not recomputed.
            boolean deriveSky = !update.expectedCube().hasAuthoritativeSkyLight();
            boolean deriveBlock = !update.expectedCube().hasAuthoritativeBlockLight();
            if (!deriveSky && !deriveBlock) {
                iterator.remove();
                continue;
            }

            int nextBlock = update.nextBlock();
            // Cell phase: only with changed content and a known previous section; a job out of
            // budget saves its cursor and waits for the next frame.
            if (update.contentChanged() && update.previousSection() != null
                    && nextBlock < TOPOLOGY_SECTION_BLOCKS) {
                nextBlock = queueChangedLightBlocks(lightEngine, sectionPos,
                        update.previousSection(), chunk.getSections()[sectionIndex], nextBlock, budget,
                        deriveSky, deriveBlock);
                if (nextBlock < TOPOLOGY_SECTION_BLOCKS) {
                    entry.setValue(update.withNextBlock(nextBlock));
                    continue;
                }
            }

            LongOpenHashSet candidateColumns = loadedTopologySourceColumns(level, sectionPos);
            if (!mergeSourceColumnsWithinBudget(
                    skySourceColumns, blockSourceColumns, candidateColumns, deriveSky, deriveBlock)) {
                // Source budget full: the cursor goes to the end so the next frame skips the cell
                // phase and retries only the source merge.
                entry.setValue(update.withNextBlock(TOPOLOGY_SECTION_BLOCKS));
                continue;
            }
            iterator.remove();
            // Done: once this frame's propagation below has run, the engine's light is owed to the
            // compat hooks at this revision.
            PENDING_DERIVED_LIGHT_PUSHES.put(cube, update.mirrorRevision());
        }

        var skyListener = lightEngine.getLayerListener(LightLayer.SKY);
        var blockListener = lightEngine.getLayerListener(LightLayer.BLOCK);
        try {
            // Source propagation runs once per merged column after all jobs, so jobs sharing a
            // column share the work.
            skySourceColumns.forEach(packed -> skyListener.propagateLightSources(ChunkPos.unpack(packed)));
            blockSourceColumns.forEach(packed -> blockListener.propagateLightSources(ChunkPos.unpack(packed)));
        } catch (UnsupportedOperationException foreignEngine) {
            // Engines without source propagation only get the block checks queued above.
        }
        queueTopologyDrain(level);
    }

    /**
     * Queues light checks for cells whose light properties differ between the previously installed
     * section and the current one, within the frame budget. Returns the next cell to visit.
     */
    private static int queueChangedLightBlocks(
            LevelLightEngine lightEngine,
            SectionPos sectionPos,
            LevelChunkSection previous,
            LevelChunkSection current,
            int firstBlock,
            TopologyRelightBudget budget,
            boolean deriveSky,
            boolean deriveBlock) {
        var skyListener = lightEngine.getLayerListener(LightLayer.SKY);
        var blockListener = lightEngine.getLayerListener(LightLayer.BLOCK);
        int minX = SectionPos.sectionToBlockCoord(sectionPos.x());
        int minY = SectionPos.sectionToBlockCoord(sectionPos.y());
        int minZ = SectionPos.sectionToBlockCoord(sectionPos.z());
        var pos = new BlockPos.MutableBlockPos();
        int block = firstBlock;
        while (block < TOPOLOGY_SECTION_BLOCKS && budget.tryVisit()) {
            int localX = block & 15;
            int localZ = block >>> 4 & 15;
            int localY = block >>> 8;
            BlockState before = previous.getBlockState(localX, localY, localZ);
            BlockState after = current.getBlockState(localX, localY, localZ);
            boolean changed = LightEngine.hasDifferentLightProperties(
                    before, after);
            // A changed cell needs one check per derived layer; unchanged cells cost only a visit.
            int requiredChecks = changed ? (deriveSky ? 1 : 0) + (deriveBlock ? 1 : 0) : 0;
            if (requiredChecks > 0 && !budget.tryChecks(requiredChecks)) {
                // Out of checks: this cell is revisited next frame.
                break;
            }
            if (changed) {
                pos.set(minX + localX, minY + localY, minZ + localZ);
                // Only the layers being derived are checked.
                if (deriveSky) {
                    skyListener.checkBlock(pos);
                }
                if (deriveBlock) {
                    blockListener.checkBlock(pos);
                }
            }
            block++;
        }
        return block;
    }

    /**
     * The 3×3 columns around the section, keeping only those loaded at FULL status.
     */
    private static LongOpenHashSet loadedTopologySourceColumns(ClientLevel level, SectionPos sectionPos) {
        LongOpenHashSet columns = new LongOpenHashSet();
        for (int dx = -1; dx <= 1; dx++) {
            for (int dz = -1; dz <= 1; dz++) {
                int chunkX = sectionPos.x() + dx;
                int chunkZ = sectionPos.z() + dz;
                if (level.getChunkSource().getChunk(chunkX, chunkZ, ChunkStatus.FULL, false) != null) {
                    columns.add(ChunkPos.pack(chunkX, chunkZ));
                }
            }
        }
        return columns;
    }

    /**
     * Counts candidates new to both targets and fails if the union would exceed 16 columns.
     * Example: 9 candidates into empty sets fit; a disjoint second 3×3 would make 18 and fails.
     */
    private static boolean mergeSourceColumnsWithinBudget(
            LongOpenHashSet skyTarget,
            LongOpenHashSet blockTarget,
            LongOpenHashSet candidates,
            boolean deriveSky,
            boolean deriveBlock) {
        int additional = 0;
        for (var iterator = candidates.iterator(); iterator.hasNext(); ) {
            long candidate = iterator.nextLong();
            if ((deriveSky || deriveBlock) && !skyTarget.contains(candidate) && !blockTarget.contains(candidate)) {
                additional++;
            }
        }
        // All or nothing: a job whose columns do not all fit adds none of them.
        if (unionSize(skyTarget, blockTarget) + additional > MAX_TOPOLOGY_SOURCE_COLUMNS_PER_FRAME) {
            return false;
        }
        if (deriveSky) {
            skyTarget.addAll(candidates);
        }
        if (deriveBlock) {
            blockTarget.addAll(candidates);
        }
        return true;
    }

    /**
     * Size of the union of two sets without building it.
     */
    private static int unionSize(LongOpenHashSet first, LongOpenHashSet second) {
        int result = first.size();
        for (var iterator = second.iterator(); iterator.hasNext(); ) {
            if (!first.contains(iterator.nextLong())) {
                result++;
            }
        }
        return result;
    }

    /**
     * A topology update with no expected cube is never current; otherwise it must still match
     * storage and be mirrored.
     */
    private static boolean isCurrentTopologyRelight(ClientLevel level, PendingLightUpdate update) {
        ClientCubeStorage.StoredCube expectedCube = update.expectedCube();
        if (expectedCube == null) {
            return false;
        }
        SectionPos sectionPos = update.sectionPos();
        CubePos cube = CubePos.of(sectionPos.x(), sectionPos.y(), sectionPos.z());
        return isCurrentTopologyRelight(currentStorage, cube, expectedCube, update.mirrorRevision())
                && hasLevelMirror(level, cube);
    }

    /**
     * Storage must still hold the same StoredCube object at the same mirror revision, and that
     * cube must still lack complete authoritative light.
     */
    private static boolean isCurrentTopologyRelight(
            @Nullable ClientCubeStorage storage,
            CubePos cube,
            ClientCubeStorage.StoredCube expectedCube,
            long mirrorRevision) {
        return storage != null
                && storage.get(cube) == expectedCube
                && expectedCube.mirrorRevision() == mirrorRevision
                && !expectedCube.hasCompleteAuthoritativeLight();
    }

    /**
     * Each column is repaired up to its highest changed section; timings are summed only when
     * profiling returned a non-zero start.
     */
    private static void repairChangedColumns(
            ClientLevel level,
            Long2IntOpenHashMap changedColumns) {
        if (changedColumns.isEmpty()) {
            return;
        }
        long heightmapsNanos = 0L;
        int heightmapUpdates = 0;
        long lightSourcesNanos = 0L;
        int lightSourceUpdates = 0;
        for (var entry : changedColumns.long2IntEntrySet()) {
            ChunkPos pos = ChunkPos.unpack(entry.getLongKey());
            LevelChunk chunk = level.getChunkSource().getChunk(pos.x(), pos.z(), ChunkStatus.FULL, false);
            if (chunk == null) {
                continue;
            }
            long heightmapsStarted = Mc3Profiling.begin();
            heightmapUpdates += updateHeightmaps(chunk, entry.getIntValue());
            if (heightmapsStarted != 0L) {
                heightmapsNanos += System.nanoTime() - heightmapsStarted;
            }
            long lightSourcesStarted = Mc3Profiling.begin();
            lightSourceUpdates += updateSkyLightSources(chunk, entry.getIntValue());
            if (lightSourcesStarted != 0L) {
                lightSourcesNanos += System.nanoTime() - lightSourcesStarted;
            }
        }
        Mc3Profiling.recordDuration(Mc3Profiling.Metric.CLIENT_HEIGHTMAPS, heightmapsNanos,
                heightmapUpdates, changedColumns.size());
        Mc3Profiling.recordDuration(Mc3Profiling.Metric.CLIENT_LIGHT_SOURCES, lightSourcesNanos,
                lightSourceUpdates, changedColumns.size());
    }

    /**
     * Recomputes heightmap entries whose top lies at or below the highest changed section, scanning
     * downward. Each heightmap has its own unresolved mask; air-only sections are skipped.
     */
    private static int updateHeightmaps(LevelChunk chunk, int maxChangedSectionY) {
        var heightmaps = new Heightmap[FULL_HEIGHTMAP_TYPES.length];
        for (int i = 0; i < FULL_HEIGHTMAP_TYPES.length; i++) {
            heightmaps[i] = chunk.getOrCreateHeightmapUnprimed(FULL_HEIGHTMAP_TYPES[i]);
        }

        int maxChangedBlockY = SectionPos.sectionToBlockCoord(maxChangedSectionY) + 15;
        int startSectionIndex = Math.min(
                chunk.getSections().length - 1,
                chunk.getSectionIndexFromSectionY(maxChangedSectionY));
        int typeCount = heightmaps.length;
        int entryCount = 256 * typeCount;
        int[] oldTops = new int[entryCount];
        int[] newTops = new int[entryCount];
        boolean[] affected = new boolean[entryCount];
        boolean[] unresolved = new boolean[entryCount];
        int[] unresolvedPerColumn = new int[256];
        Arrays.fill(newTops, Integer.MIN_VALUE);
        int unresolvedCount = 0;
        for (int x = 0; x < 16; x++) {
            for (int z = 0; z < 16; z++) {
                int columnIndex = x + z * 16;
                for (int typeIndex = 0; typeIndex < typeCount; typeIndex++) {
                    int oldTop = heightmaps[typeIndex].getHighestTaken(x, z);
                    int entryIndex = columnIndex * typeCount + typeIndex;
                    oldTops[entryIndex] = oldTop;
                    if (oldTop <= maxChangedBlockY) {
                        affected[entryIndex] = true;
                        unresolved[entryIndex] = true;
                        unresolvedPerColumn[columnIndex]++;
                        unresolvedCount++;
                    }
                }
            }
        }
        if (unresolvedCount == 0) {
            return 0;
        }

        // The label lets the search stop once every affected entry has found its top.
        sections:
        for (int sectionIndex = startSectionIndex; sectionIndex >= 0; sectionIndex--) {
            LevelChunkSection candidate = chunk.getSection(sectionIndex);
            if (candidate.hasOnlyAir()) {
                continue;
            }
            int sectionMinY = SectionPos.sectionToBlockCoord(chunk.getSectionYFromSectionIndex(sectionIndex));
            for (int localY = 15; localY >= 0; localY--) {
                for (int x = 0; x < 16; x++) {
                    for (int z = 0; z < 16; z++) {
                        int columnIndex = x + z * 16;
                        if (unresolvedPerColumn[columnIndex] == 0) {
                            continue;
                        }
                        // One read per cell serves all four heightmap types, each testing with its
                        // own opacity predicate.
                        BlockState state = candidate.getBlockState(x, localY, z);
                        int firstEntry = columnIndex * typeCount;
                        for (int typeIndex = 0; typeIndex < typeCount; typeIndex++) {
                            int entryIndex = firstEntry + typeIndex;
                            if (!unresolved[entryIndex]
                                    || !FULL_HEIGHTMAP_TYPES[typeIndex].isOpaque().test(state)) {
                                continue;
                            }
                            newTops[entryIndex] = sectionMinY + localY;
                            unresolved[entryIndex] = false;
                            unresolvedPerColumn[columnIndex]--;
                            if (--unresolvedCount == 0) {
                                break sections;
                            }
                        }
                    }
                }
            }
        }

        int updates = 0;
        for (int x = 0; x < 16; x++) {
            for (int z = 0; z < 16; z++) {
                int columnIndex = x + z * 16;
                for (int typeIndex = 0; typeIndex < typeCount; typeIndex++) {
                    int entryIndex = columnIndex * typeCount + typeIndex;
                    if (affected[entryIndex]) {
                        int newTop = newTops[entryIndex];
                        if (newTop != oldTops[entryIndex]) {
                            setHeight(
                                    chunk,
                                    heightmaps[typeIndex],
                                    x,
                                    z,
                                    newTop == Integer.MIN_VALUE ? chunk.getMinY() : newTop + 1);
                            updates++;
                        }
                    }
                }
            }
        }
        return updates;
    }

    /**
     * Stored as an offset from the chunk's minimum Y at column index x + z × 16.
     */
    private static void setHeight(LevelChunk chunk, Heightmap heightmap, int x, int z, int firstAvailable) {
        ((HeightmapAccessor) heightmap).mc3$getData().set(x + z * 16, firstAvailable - chunk.getMinY());
    }

    /**
     * Recomputes the vanilla sky-light source edges of the affected columns after a section change,
     * writing them relative to the source storage's minimum Y.
     */
    private static int updateSkyLightSources(LevelChunk chunk, int maxChangedSectionY) {
        var skyLightSources = chunk.getSkyLightSources();
        if (skyLightSources == null) {
            return 0;
        }

        // Block Y just above the changed section: section 3 gives 64.
        int sectionMaxEdgeY = SectionPos.sectionToBlockCoord(maxChangedSectionY + 1);
        var sources = (ChunkSkyLightSourcesAccessor) skyLightSources;
        int storageMinY = sources.mc3$getStorageMinY();
        int highestFilledSectionIndex = chunk.getHighestFilledSectionIndex();
        int highestFilledSectionY = highestFilledSectionIndex < 0
                ? Integer.MIN_VALUE
                : chunk.getSectionYFromSectionIndex(highestFilledSectionIndex);

        boolean[] affected = new boolean[256];
        boolean[] unresolved = new boolean[256];
        BlockState[] statesAbove = new BlockState[256];
        int[] edgeYs = new int[256];
        // Columns where no occluder is found keep this default edge.
        Arrays.fill(edgeYs, unresolvedSkySourceEdgeY(highestFilledSectionY, storageMinY));
        int unresolvedCount = 0;
        for (int x = 0; x < 16; x++) {
            for (int z = 0; z < 16; z++) {
                int currentEdge = chunk.getSkyLightSources().getLowestSourceY(x, z);
                // A column without an edge, or with one at or below the top of the changed section,
                // is recomputed.
                if (currentEdge == Integer.MIN_VALUE || currentEdge <= sectionMaxEdgeY) {
                    int index = x + z * 16;
                    affected[index] = true;
                    unresolved[index] = true;
                    unresolvedCount++;
                }
            }
        }
        if (unresolvedCount == 0) {
            return 0;
        }

        BlockState air = Blocks.AIR.defaultBlockState();
        // The state above a section's top cell is air at the start and below air-only sections,
        // otherwise the bottom state carried over from the section above.
        boolean airGapAbove = true;
        sections:
        for (int sectionIndex = highestFilledSectionIndex; sectionIndex >= 0; sectionIndex--) {
            LevelChunkSection section = chunk.getSection(sectionIndex);
            if (section.hasOnlyAir()) {
                airGapAbove = true;
                continue;
            }

            int sectionMinY = SectionPos.sectionToBlockCoord(chunk.getSectionYFromSectionIndex(sectionIndex));
            for (int x = 0; x < 16; x++) {
                for (int z = 0; z < 16; z++) {
                    int index = x + z * 16;
                    if (!unresolved[index]) {
                        continue;
                    }
                    BlockState stateAbove = airGapAbove ? air : statesAbove[index];
                    for (int localY = 15; localY >= 0; localY--) {
                        BlockState stateBelow = section.getBlockState(x, localY, z);
                        if (!skyEdgeOccluded(stateAbove, stateBelow)) {
                            stateAbove = stateBelow;
                            continue;
                        }
                        // The edge sits on the boundary just above the occluding cell.
                        edgeYs[index] = sectionMinY + localY + 1;
                        unresolved[index] = false;
                        if (--unresolvedCount == 0) {
                            break sections;
                        }
                        break;
                    }
                    // Unresolved columns carry their lowest state into the next section down for
                    // the boundary test.
                    if (unresolved[index]) {
                        statesAbove[index] = stateAbove;
                    }
                }
            }
            airGapAbove = false;
        }

        int updates = 0;
        for (int index = 0; index < affected.length; index++) {
            if (affected[index]) {
                // Stored relative to the source storage's minimum Y.
                sources.mc3$getHeightmap().set(index, edgeYs[index] - storageMinY);
                updates++;
            }
        }
        return updates;
    }

    /**
     * Any light dampening occludes outright; otherwise the two face shapes decide whether light
     * passes between the cells.
     */
    private static boolean skyEdgeOccluded(BlockState stateAbove, BlockState stateBelow) {
        if (stateBelow.getLightDampening() != 0) {
            return true;
        }
        VoxelShape above = LightEngine.getOcclusionShape(stateAbove, Direction.DOWN);
        VoxelShape below = LightEngine.getOcclusionShape(stateBelow, Direction.UP);
        return Shapes.faceShapeOccludes(above, below);
    }

    /**
     * The edge of a column with no occluder: the top of the highest filled section, or the storage
     * minimum when no section is filled.
     */
    static int unresolvedSkySourceEdgeY(int highestFilledSectionY, int storageMinY) {
        return highestFilledSectionY == Integer.MIN_VALUE
                ? storageMinY
                : SectionPos.sectionToBlockCoord(highestFilledSectionY + 1);
    }

    /**
     * Sums payload sizes for profiling; a null array counts as zero.
     */
    private static int payloadBytes(
            byte @Nullable [] sectionData, byte @Nullable [] skyLight, byte @Nullable [] blockLight) {
        return (sectionData == null ? 0 : sectionData.length)
                + (skyLight == null ? 0 : skyLight.length)
                + (blockLight == null ? 0 : blockLight.length);
    }

    /**
     * One instance per deriveTopologyLight call, shared by every job in that frame.
     */
    private static final class TopologyRelightBudget {
        private int visitsRemaining = MAX_TOPOLOGY_BLOCK_VISITS_PER_FRAME;
        private int checksRemaining = MAX_TOPOLOGY_BLOCK_CHECKS_PER_FRAME;

        private boolean tryVisit() {
            if (visitsRemaining == 0) {
                return false;
            }
            visitsRemaining--;
            return true;
        }

        /**
         * All or nothing: a count that does not fit consumes no checks.
         */
        private boolean tryChecks(int count) {
            if (count < 0) {
                throw new IllegalArgumentException("Negative topology light check count");
            }
            if (checksRemaining < count) {
                return false;
            }
            checksRemaining -= count;
            return true;
        }
    }

    /**
     * nextBlock runs 0..4096 inclusive; 4096 means the changed-cell phase is done and only the
     * source merge remains.
     */
    private record PendingTopologyRelight(
            SectionPos sectionPos,
            ClientCubeStorage.StoredCube expectedCube,
            long mirrorRevision,
            @Nullable LevelChunkSection previousSection,
            boolean contentChanged,
            int nextBlock) {

        private PendingTopologyRelight {
            Objects.requireNonNull(sectionPos, "sectionPos");
            Objects.requireNonNull(expectedCube, "expectedCube");
            if (nextBlock < 0 || nextBlock > TOPOLOGY_SECTION_BLOCKS) {
                throw new IllegalArgumentException("Topology relight cursor outside cube section");
            }
        }

        private PendingTopologyRelight withNextBlock(int next) {
            return new PendingTopologyRelight(
                    sectionPos, expectedCube, mirrorRevision, previousSection, contentChanged, next);
        }
    }

    /**
     * One queued section change: light layers, clear flag, section status and emptiness, whether
     * content changed (column repair), render marking, and the relight fields used only when
     * deriveTopologyLight is set.
     */
    private record PendingLightUpdate(
            SectionPos sectionPos,
            @Nullable DataLayer skyLight,
            @Nullable DataLayer blockLight,
            boolean clear,
            boolean updateSectionStatus,
            boolean sectionEmpty,
            boolean contentChanged,
            boolean renderDirty,
            boolean deriveTopologyLight,
            @Nullable LevelChunkSection previousSection,
            ClientCubeStorage.@Nullable StoredCube expectedCube,
            long mirrorRevision) {
    }

    /**
     * Keys are packed local positions; duplicate positions in a payload keep the last entry.
     */
    private static Map<Short, ClientCubeStorage.BlockEntitySnapshot> blockEntitySnapshots(List<CubeBlockEntityData> blockEntities) {
        Map<Short, ClientCubeStorage.BlockEntitySnapshot> snapshots = new HashMap<>(blockEntities.size());
        for (CubeBlockEntityData data : blockEntities) {
            short packedLocal = CubePos.packLocal(data.localX(), data.localY(), data.localZ());
            snapshots.put(packedLocal, new ClientCubeStorage.BlockEntitySnapshot(data.type(), data.tag()));
        }
        return snapshots;
    }

    /**
     * Positions are collected first so removal does not alter the map while it is being iterated;
     * only Y is tested, since the chunk is already this column.
     */
    private static void clearBlockEntities(LevelChunk chunk, int sectionY) {
        int minY = SectionPos.sectionToBlockCoord(sectionY);
        int maxY = minY + 15;
        List<BlockPos> positions = new ArrayList<>();
        for (BlockPos pos : chunk.getBlockEntities().keySet()) {
            if (pos.getY() >= minY && pos.getY() <= maxY) {
                positions.add(pos);
            }
        }
        for (BlockPos pos : positions) {
            chunk.removeBlockEntity(pos);
        }
    }

    /**
     * IMMEDIATE has the chunk create the block entity from its block state; the snapshot loads
     * only if its type matches and a tag exists, and unknown types are logged and skipped.
     */
    private static void applyBlockEntities(
            ClientLevel level,
            LevelChunk chunk,
            CubePos cubePos,
            Map<Short, ClientCubeStorage.BlockEntitySnapshot> blockEntities) {
        if (blockEntities.isEmpty()) {
            return;
        }

        int baseX = cubePos.minBlockX();
        int baseZ = cubePos.minBlockZ();
        try (ProblemReporter.ScopedCollector reporter = new ProblemReporter.ScopedCollector(chunk.problemPath(), Mc3.LOGGER)) {
            for (var entry : blockEntities.entrySet()) {
                short packedLocal = entry.getKey();
                ClientCubeStorage.BlockEntitySnapshot data = entry.getValue();
                BlockPos pos = new BlockPos(
                        baseX + CubePos.localX(packedLocal),
                        cubePos.minBlockY() + CubePos.localY(packedLocal),
                        baseZ + CubePos.localZ(packedLocal));
                BlockEntityType<?> type = BuiltInRegistries.BLOCK_ENTITY_TYPE.getValue(data.type());
                if (type == null) {
                    debug("Unknown block entity type {} at {}", data.type(), pos);
                    continue;
                }

                BlockEntity blockEntity = chunk.getBlockEntity(pos, LevelChunk.EntityCreationType.IMMEDIATE);
                if (blockEntity != null && data.tag() != null && blockEntity.getType() == type) {
                    blockEntity.loadWithComponents(TagValueInput.create(
                            reporter.forChild(blockEntity.problemPath()), level.registryAccess(), data.tag()));
                }
            }
        }
    }

    /**
     * Logs at info level, only while debugCubeTraffic is on.
     */
    private static void debug(String message, Object... args) {
        if (Mc3Config.get().debugCubeTraffic) {
            Mc3.LOGGER.info(message, args);
        }
    }
}
