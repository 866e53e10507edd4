/*
 * Keeps each player's set of tracked cubes in step with the player's position and stores that view
 * on the player object, retaining and releasing cubes in the level's cube repository while queuing
 * sends and drops on the player's cube sender. When a compatibility chunk or a generation layer
 * becomes ready, it copies that chunk's decoration into the resident cubes and marks affected
 * cubes for refresh for every player tracking them: block section contents, sky and block light,
 * block entities, scheduled block and fluid ticks, and post-processing marks. Per-level state is a
 * set of columns whose import must be retried once the compatibility chunk exists;
 * onChunkReadyToSend consumes it and onLevelUnload drops it. Cubes whose Y lies outside the
 * level's section range are filtered out the same way wherever references are retained or
 * released, so retains and releases stay paired.
 */
package dev.mc3.server;

import dev.mc3.Mc3;
import dev.mc3.Mc3Config;
import dev.mc3.api.Cubic;
import dev.mc3.api.cube.CubePos;
import dev.mc3.net.Mc3Networking;
import dev.mc3.profile.Mc3Profiling;
import dev.mc3.profile.TeleportCatchupTrace;
import dev.mc3.server.storage.StoredBlockEntity;
import dev.mc3.server.storage.StoredTick;
import dev.mc3.worldgen.Layer;
import dev.mc3.worldgen.LayeredChunkGenerator;

import it.unimi.dsi.fastutil.shorts.ShortList;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.function.Consumer;
import java.util.function.Function;

import net.minecraft.core.BlockPos;
import net.minecraft.core.SectionPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.level.ThreadedLevelLightEngine;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.LightLayer;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.ChunkAccess;
import net.minecraft.world.level.chunk.ChunkGenerator;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraft.world.level.chunk.LevelChunkSection;
import net.minecraft.world.level.gamerules.GameRules;
import net.minecraft.world.ticks.SavedTick;

/**
 * Tracks which cubes each player receives and imports compatibility
 * chunk decoration into resident cubes.
 */
public final class CubeTracker {

    /** Extra ring of cubes tracked beyond the player's view distance. */
    static final int HORIZONTAL_DELIVERY_APRON = 1;

    /** Ticks between view heal passes for one player. */
    static final int VIEW_HEAL_INTERVAL_TICKS = 20;

    /** Maximum number of view cells checked per heal pass. */
    static final int VIEW_HEAL_CELL_BUDGET = 16_384;

    /**
     * Per level, the columns whose compatibility decoration import has to
     * be retried once the compatibility chunk is ready to send.
     */
    private static final Map<ServerLevel, PendingDecorationImports>
            PENDING_DECORATION_IMPORTS =
                    Collections.synchronizedMap(new IdentityHashMap<>());

    /**
     * Only static members exist here, so the constructor is private and no instance is ever made.
     */
    private CubeTracker() {}

    /**
     * Reconcile the player's tracked cube set with the view derived from
     * the player's position and view distance.
     *
     * @param player             the receiving player
     * @param level              the server level currently being ticked
     * @param horizontalViewDistance the player's declared chunk radius
     */
    public static void updateCubeTracking(
            final ServerPlayer player,
            final ServerLevel level,
            final int horizontalViewDistance) {
        // The player object itself carries the tracked view, its centre and the dimension it was
        // built in, read and written through this interface.
        CubeTrackedPlayer tracked = (CubeTrackedPlayer)player;
        // Same lookup as sender(player): the cube sender hangs off the connection's chunk sender.
        CubeSender sender =
                ((PlayerChunkSenderAccess)player.connection
                        .chunkSender)
                        .mc3$getCubeSender();
        // The view centre is the cube holding the player's block position, so small movements
        // inside one cube leave next equal to previous.
        CubePos center = CubePos.ofBlock(
                player.getBlockX(),
                player.getBlockY(),
                player.getBlockZ());
        // The vertical radius is derived from the horizontal distance here; see the two-argument
        // trackedView.
        CubeTrackingView next = trackedView(
                center, horizontalViewDistance);
        CubeTrackingView previous =
                tracked.mc3$getCubeTrackingView();

        // After a dimension change the stored view names cubes of another level, so its references
        // must be released in that level's repository, not this one.
        if (tracked.mc3$getLastCubeDimension() != level.dimension()) {
            // Release the previous dimension's cube references before
            // discarding the view.
            releasePreviousDimension(
                    level,
                    tracked.mc3$getLastCubeDimension(),
                    previous);
            // With an empty previous view the diff below reports every cube of next as added and
            // nothing as removed, so nothing is dropped or released in the new level for cubes
            // that were never retained there.
            previous = CubeTrackingView.EMPTY;
            // Queued work belongs to the old dimension; drop it without
            // sending per-cube unloads.
            sender.clearPending();
        }
        // A player with no stored view is treated like one with the empty view, so the first call
        // adds the whole view.
        if (previous == null) {
            previous = CubeTrackingView.EMPTY;
        }

        // On the first view the previous vertical radius is negative, so no resync is sent; the
        // client learns the radius elsewhere.
        if (shouldResynchroniseVerticalViewDistance(
                previous,
                next,
                Mc3Config.get().verticalViewDistance)) {
            // Tell the client about the changed vertical radius.
            Mc3Networking.sendCubicLevelConfig(
                    player,
                    level,
                    next.verticalRadius());
        }

        // Equal views mean no cube entered or left, so the repository is not touched and the
        // stored view, centre and dimension are kept as they are.
        if (!previous.equals(next)) {
            LevelCubeRepository repository =
                    LevelCubeRepository.get(level);
            // The empty view has a negative horizontal radius; this path runs on join and also
            // right after a dimension change, because previous was reset above.
            if (previous.horizontalRadius() < 0) {
                // First view after joining: treat the position like a
                // teleport destination.
                if (TeleportCatchupTrace.enabled()) {
                    TeleportCatchupTrace.onTeleport(center, "join");
                    traceSurfaceShell(
                            level,
                            player,
                            center,
                            horizontalViewDistance);
                }
                repository.onTeleportDestination(center);
            }
            // Cubes above or below the level's section range are neither retained nor released;
            // see differenceWithinLevelSections.
            int minSectionY = level.getMinSectionY();
            int maxSectionY = level.getMaxSectionY();
            // A zero start stamp is taken as profiling being off, and that branch skips the change
            // counter entirely.
            long diffStarted = Mc3Profiling.begin();
            if (diffStarted == 0L) {
                differenceWithinLevelSections(
                        previous,
                        next,
                        minSectionY,
                        maxSectionY,
                        cube -> {
                            // Added cubes are retained before they are queued, and removed cubes
                            // are dropped from the sender before their reference is released, so
                            // the reference is held around the sender's work on the cube.
                            repository.retain(cube);
                            sender.markCubePending(cube);
                        },
                        cube -> {
                            sender.dropCube(player, cube);
                            repository.release(cube);
                        });
            } else {
                // A one-element array stands in for a counter, because lambdas cannot assign a
                // captured local; both additions and removals count as changes.
                long[] changes = new long[1];
                differenceWithinLevelSections(
                        previous,
                        next,
                        minSectionY,
                        maxSectionY,
                        cube -> {
                            changes[0] += 1L;
                            repository.retain(cube);
                            sender.markCubePending(cube);
                        },
                        cube -> {
                            changes[0] += 1L;
                            sender.dropCube(player, cube);
                            repository.release(cube);
                        });
                // The recorded count is the number of cubes that entered plus those that left,
                // tagged with the view centre.
                Mc3Profiling.record(
                        Mc3Profiling.Metric.SERVER_VIEW_DIFF,
                        diffStarted,
                        changes[0],
                        center);
            }
            // The stored view, centre and dimension are updated together and only when the view
            // changed.
            tracked.mc3$setCubeTrackingView(next);
            tracked.mc3$setLastCubeCenter(center);
            tracked.mc3$setLastCubeDimension(level.dimension());
        }

        // Generation bookkeeping runs even when the view is unchanged, because a spectator rule
        // flip or a missing registration must still be handled.
        if (Mc3Config.get().usesDeferredBands()) {
            LayerGenerationManager generation =
                    LayerGenerationManager.get(level);
            // Spectators drive generation only when the SPECTATORS_GENERATE_CHUNKS game rule is
            // on; every other player always does.
            boolean generatesCubes =
                    !player.isSpectator()
                            || level.getGameRules().get(
                                    GameRules.SPECTATORS_GENERATE_CHUNKS);
            if (generatesCubes) {
                // The generation manager is told about the view when it has no entry for this
                // player yet or when the view moved.
                if (!generation.hasPlayer(
                        player.getUUID())
                        || !previous.equals(next)) {
                    generation.updatePlayer(
                            level,
                            player,
                            next);
                }
            } else if (generation.hasPlayer(
                    player.getUUID())) {
                // A spectator that may not generate cubes is taken out of the generation manager,
                // so its view stops requesting layers.
                generation.removePlayer(player);
            }
        }
    }

    /**
     * Uses the vertical radius that Cubic derives from the horizontal view distance.
     */
    static CubeTrackingView trackedView(
            final CubePos center,
            final int horizontalViewDistance) {
        return trackedView(
                center,
                horizontalViewDistance,
                Cubic.verticalViewDistance(
                        horizontalViewDistance));
    }

    /**
     * Tracking is one cube wider than the player's horizontal view
     * distance.
     */
    static CubeTrackingView trackedView(
            final CubePos center,
            final int horizontalViewDistance,
            final int verticalRadius) {
        // Example: a horizontal view distance of 8 yields a tracked horizontal radius of 9,
        // because HORIZONTAL_DELIVERY_APRON is 1.
        return CubeTrackingView.of(
                center,
                horizontalViewDistance
                        + HORIZONTAL_DELIVERY_APRON,
                verticalRadius);
    }

    /**
     * Wraps CubeTrackingView.difference and forwards only cubes whose Y lies inside the inclusive
     * section range; cubes outside it are silently ignored on both the added and removed side.
     */
    static void differenceWithinLevelSections(
            final CubeTrackingView previous,
            final CubeTrackingView next,
            final int minSectionY,
            final int maxSectionY,
            final Consumer<CubePos> added,
            final Consumer<CubePos> removed) {
        // Both callbacks use the same bounds, so a cube that was retained when it entered is
        // released when it leaves, as long as the level bounds do not change in between.
        CubeTrackingView.difference(previous, next,
                cube -> {
                    if (sectionWithinBounds(
                            cube.y(),
                            minSectionY,
                            maxSectionY)) {
                        added.accept(cube);
                    }
                },
                cube -> {
                    if (sectionWithinBounds(
                            cube.y(),
                            minSectionY,
                            maxSectionY)) {
                        removed.accept(cube);
                    }
                });
    }

    /**
     * Whether the client needs a new vertical radius: only when the
     * radius is derived rather than configured and an established view
     * changes its vertical radius.
     */
    static boolean shouldResynchroniseVerticalViewDistance(
            final CubeTrackingView previous,
            final CubeTrackingView next,
            final int configuredVerticalViewDistance) {
        // Example: configured 0, previous radius 4, next radius 6 gives true; configured 5 gives
        // false whatever the radii; a previous radius of -1, as in the empty view, gives false
        // because no view was established yet.
        return configuredVerticalViewDistance <= 0
                && previous != null
                && previous.verticalRadius() >= 0
                && previous.verticalRadius()
                            != next.verticalRadius();
    }

    /**
     * Prepare cube delivery for a teleport destination that is not yet
     * ready for movement.
     */
    public static void onPlayerTeleported(final ServerPlayer player) {
        // Only cubic levels keep cube views, so other levels are left alone.
        ServerLevel level = player.level();
        if (!Cubic.isCubic(level)) {
            return;
        }
        // If the cubes around the new bounding box are already usable, nothing has to be rearmed.
        if (PlayerCubeReadiness.isMovementReady(player, player.getBoundingBox())) {
            return;
        }
        CubePos destination = CubePos.ofBlock(
                player.getBlockX(),
                player.getBlockY(),
                player.getBlockZ());
        // Tracing uses the player's current horizontal radius, or 8 when no view is established
        // yet.
        if (TeleportCatchupTrace.enabled()) {
            TeleportCatchupTrace.onTeleport(
                    destination, "teleport");
            CubeTrackingView view =
                    ((CubeTrackedPlayer)player)
                            .mc3$getCubeTrackingView();
            traceSurfaceShell(
                    level,
                    player,
                    destination,
                    view == null
                                    || view.horizontalRadius() < 0
                            ? 8
                            : view.horizontalRadius());
        }
        // The sender's shell elevation is rearmed before the repository learns of the destination.
        sender(player).rearmShellElevation();
        // A level without a repository yet has no resident cubes to prioritise, so the destination
        // hint is skipped.
        LevelCubeRepository.getIfPresent(level)
                .ifPresent(repository ->
                        repository.onTeleportDestination(destination));
    }

    /**
     * Records the visible surface shell around the centre for the teleport trace; the radius is
     * clamped to 2..12, so 9 stays 9 and 20 becomes 12.
     */
    private static void traceSurfaceShell(
            ServerLevel level,
            ServerPlayer player,
            CubePos centre,
            int radius) {
        VisibleSurface surface =
                VisibleSurface.of(level);
        // A level that yields no visible surface records no shell.
        if (surface != null) {
            TeleportCatchupTrace.setShell(
                    surface.surfaceShell(
                            centre,
                            player.getLookAngle(),
                            Math.clamp(radius, 2, 12)));
        }
    }

    /**
     * Remove all currently tracked cubes for the supplied player.
     *
     * @param player the receiving player
     * @param level used to verify which manager owns tracked refs
     */
    public static void clearCubeTracking(
            final ServerPlayer player,
            final ServerLevel level) {
        // Movement-gate log state for the player is dropped first, so a later session starts
        // without it.
        MovementGateWedgeLog.forget(player);
        CubeTrackedPlayer tracked =
                (CubeTrackedPlayer)player;

        // References are released here only when the stored view was built in this level;
        // otherwise they belong to another level's repository.
        CubeTrackingView view = tracked.mc3$getCubeTrackingView();
        if (view != null
                && tracked.mc3$getLastCubeDimension()
                == level.dimension()) {
            LevelCubeRepository.getIfPresent(level)
                    .ifPresent(repository ->
                            view.forEach(cube -> {
                                // Same section filter as when the cubes were retained, so only
                                // cubes that actually hold a reference are released.
                                if (withinLevelSections(
                                        level,
                                        cube)) {
                                    repository.release(cube);
                                }
                            }));
        }

        // Storing the empty view rather than null makes the next updateCubeTracking call treat the
        // player as newly joined and add the whole view.
        tracked.mc3$setCubeTrackingView(
                CubeTrackingView.EMPTY);
        // Queued sends are discarded without per-cube unloads.
        sender(player).clearPending();
    }

    /**
     * Periodically check a bounded slice of the player's current cube
     * view for cubes that need to be sent again.
     */
    public static void healCubeView(
            final ServerPlayer player,
            final ServerLevel level) {
        // Heal passes run only for a view built in the current level.
        CubeTrackedPlayer tracked =
                (CubeTrackedPlayer)player;
        CubeTrackingView view =
                tracked.mc3$getCubeTrackingView();
        // A missing view or one from another dimension has nothing valid to heal here.
        if (view == null
                || tracked.mc3$getLastCubeDimension()
                        != level.dimension()) {
            return;
        }
        // Each player heals on its own tick phase, so all players do not heal on the same tick.
        if (shouldHealCubeView(
                level.getGameTime(),
                player.getId())) {
            healCubeView(
                    view,
                    sender(player),
                    level.getMinSectionY(),
                    level.getMaxSectionY());
        }
    }

    /** Spread heal passes across ticks by entity id. */
    static boolean shouldHealCubeView(
            final long gameTime,
            final int entityId) {
        // Example with an interval of 20: game time 100 and entity id 40 give 140 mod 20 = 0, so
        // the pass runs; id 41 gives 1 and waits. floorMod keeps the remainder non-negative, so
        // each player heals once every 20 ticks.
        return Math.floorMod(
                gameTime + entityId,
                VIEW_HEAL_INTERVAL_TICKS) == 0L;
    }

    /**
     * Overload without section bounds; the sender checks up to VIEW_HEAL_CELL_BUDGET cells of the
     * view.
     */
    static void healCubeView(
            final CubeTrackingView view,
            final CubeSender sender) {
        sender.healNextViewCells(
                view,
                VIEW_HEAL_CELL_BUDGET);
    }

    /**
     * Passes the level's section range so the sender can limit healing to cubes the level can
     * hold.
     */
    static void healCubeView(
            final CubeTrackingView view,
            final CubeSender sender,
            final int minSectionY,
            final int maxSectionY) {
        sender.healNextViewCells(
                view,
                VIEW_HEAL_CELL_BUDGET,
                minSectionY,
                maxSectionY);
    }

    /**
     * Queue the tracked Y sections of a column that became ready to send,
     * retrying runtime publication for residents that have not finished it.
     */
    public static void onChunkReadyToSend(
            final ServerLevel level,
            final Collection<ServerPlayer> players,
            final ChunkPos pos) {
        // Tick publication for the column is retried first, before any resident is published
        // below.
        LayerGenerationManager generation =
                LayerGenerationManager.getIfPresentOrNull(level);
        if (generation != null) {
            generation.retryTickPublicationForChunk(
                    level,
                    pos);
        }
        LevelCubeRepository repository =
                LevelCubeRepository.getIfPresentOrNull(level);
        // Shared across players so each cube is checked against the repository once, even when
        // several players track it.
        Set<CubePos> publicationRetries =
                new HashSet<>();
        for (ServerPlayer player : players) {
            CubeTrackingView view =
                    ((CubeTrackedPlayer)player)
                            .mc3$getCubeTrackingView();
            if (view == null) {
                continue;
            }

            // Only Y sections in the player's vertical radius and the level range are tried;
            // example: centre Y 5, radius 3, level sections -4..19 gives Y 2..8.
            CubePos center = view.center();
            int radius = view.verticalRadius();
            int minY = Math.max(
                    level.getMinSectionY(),
                    center.y() - radius);
            int maxY = Math.min(
                    level.getMaxSectionY(),
                    center.y() + radius);

            for (int y = minY; y <= maxY; y++) {
                CubePos cube = CubePos.of(
                        pos.x(),
                        y,
                        pos.z());
                // contains also checks the horizontal extent, so columns outside the player's view
                // queue nothing.
                if (view.contains(cube)) {
                    // A tracked resident that is not yet runtime-published or still lacks its
                    // compatibility decoration is run through onResidentReady again, now that the
                    // chunk can be sent.
                    if (repository != null
                            && publicationRetries.add(cube)) {
                        ResidentCube resident =
                                repository.getReferencedResidentOrNull(
                                        cube);
                        if (resident != null
                                && (!resident.isRuntimePublished()
                                || !resident
                                        .isCompatibilityDecorationImported())) {
                            onResidentReady(level, cube);
                        }
                    }
                    // Each tracking player gets the cube queued, whether or not a resident retry
                    // happened.
                    sender(player).markCubePending(cube);
                }
            }
        }
        // A column marked while its compatibility chunk was missing gets
        // another tick publication attempt now that the chunk exists.
        if (generation != null
                && pendingImports(level)
                        .consume(pos.pack())) {
            // consume removes the mark, so one mark yields one retry; when no generation manager
            // exists the short-circuit leaves the mark in place.
            generation.retryTickPublicationForChunk(
                    level,
                    pos);
        }
    }

    /**
     * Dropping the level's entry discards its pending import marks; the map compares levels by
     * identity.
     */
    public static void onLevelUnload(
            final ServerLevel level) {
        PENDING_DECORATION_IMPORTS.remove(level);
    }

    private static PendingDecorationImports
            pendingImports(final ServerLevel level) {
        // The lock is the same monitor the synchronized map uses, so creating the entry cannot
        // race with other access to the map.
        synchronized (PENDING_DECORATION_IMPORTS) {
            return PENDING_DECORATION_IMPORTS.computeIfAbsent(
                    level,
                    ignored ->
                            new PendingDecorationImports());
        }
    }

    /**
     * Column keys packed with ChunkPos.pack; marking twice keeps one entry, and consume returns
     * false when the column was not marked.
     */
    static final class PendingDecorationImports {
        private final Set<Long> columns = new HashSet<>();

        void mark(long packedColumn) {
            columns.add(packedColumn);
        }

        boolean consume(long packedColumn) {
            return columns.remove(packedColumn);
        }
    }

    /**
     * Re-queue cubes the client reports as missing.
     *
     * <p>Only cubes the player is currently tracking are re-queued, so a
     * stale or forged report cannot make the server send cubes outside
     * the player's view.</p>
     */
    public static void resendCubesMissingOnClient(
            final ServerPlayer player,
            final Collection<CubePos> cubes) {
        // Only cubic levels track cubes, so reports from other levels are ignored.
        ServerLevel level = player.level();
        if (!Cubic.isCubic(level)) {
            return;
        }
        CubeSender sender = sender(player);
        int requeued = 0;
        // A cube counts as requeued only when it is tracked and the sender's
        // markCubeMissingOnClient reports that it accepted the request.
        for (CubePos cube : cubes) {
            if (isTracking(player, level, cube)
                    && sender.markCubeMissingOnClient(cube)) {
                requeued++;
            }
        }
        // The log line shows how many cubes were reported against how many were requeued.
        if (Mc3Config.get().debugCubeTraffic) {
            Mc3.LOGGER.info(
                    "MC\u00b3 C2S cube_resync_request player={} reported={} requeued={}",
                    player.getGameProfile().name(),
                    cubes.size(),
                    requeued);
        }
    }

    /** Return whether this player is currently allowed to receive {@code cube}. */
    public static boolean isTracking(
            final ServerPlayer player,
            final ServerLevel level,
            final CubePos cube) {
        // All four checks must pass: a stored view, built in this level's dimension, containing
        // the cube, with the cube's Y inside the level's sections.
        CubeTrackedPlayer tracked =
                (CubeTrackedPlayer)player;
        CubeTrackingView view =
                tracked.mc3$getCubeTrackingView();
        return view != null
                && tracked.mc3$getLastCubeDimension()
                        == level.dimension()
                && view.contains(cube)
                && withinLevelSections(level, cube);
    }

    /**
     * Whether incremental block-level packets for this cube can be sent:
     * the cube is tracked and the sender already holds its payload.
     */
    public static boolean isReadyForIncrementalUpdates(
            final ServerPlayer player,
            final ServerLevel level,
            final CubePos cube) {
        // Tracking alone is not enough; without a payload held by the sender, incremental packets
        // for the cube are not sent.
        return isTracking(player, level, cube)
                && sender(player).hasPayload(cube);
    }

    /**
     * Looks up the player's cube sender through the connection's chunk sender.
     */
    public static CubeSender sender(
            ServerPlayer player) {
        return ((PlayerChunkSenderAccess)
                player.connection.chunkSender)
                .mc3$getCubeSender();
    }

    /**
     * Imports one layer of a column into its resident cubes and queues refreshes. It returns false
     * when the chunk is not loaded, no repository exists, or a resident some player tracks is
     * missing; otherwise it returns true.
     */
    public static boolean onLayerReady(
            final ServerLevel level,
            final LayerGenerationManager.LayerGenerationKey key) {
        // getChunkNow only returns a chunk that is already fully loaded and never loads one, so a
        // missing chunk simply fails this attempt.
        LevelChunk compatibilityChunk =
                level.getChunkSource()
                        .getChunkNow(
                                key.chunkX(),
                                key.chunkZ());
        LevelCubeRepository repository =
                LevelCubeRepository.getIfPresentOrNull(
                        level);
        if (compatibilityChunk == null
                || repository == null) {
            return false;
        }
        // The result holds cubes the import changed and cubes whose resident was not referenced.
        CompatibilitySliceImport imported =
                importCompatibilitySlices(
                        level,
                        repository,
                        compatibilityChunk,
                        key);
        // Without changes no player needs a refresh.
        if (!imported.changed().isEmpty()) {
            for (ServerPlayer player : level.players()) {
                CubeTrackedPlayer tracked =
                        (CubeTrackedPlayer) player;
                CubeTrackingView view =
                        tracked.mc3$getCubeTrackingView();
                if (view == null
                        || tracked.mc3$getLastCubeDimension()
                                != level.dimension()) {
                    continue;
                }
                // Y is limited to where the layer and the player's vertical view overlap; example:
                // layer sections 0..3 and view centre 5 with radius 3 give Y 2..3.
                int minY = Math.max(
                        key.layer().minSectionY(),
                        view.center().y()
                                - view.verticalRadius());
                int maxY = Math.min(
                        key.layer().maxSectionY(),
                        view.center().y()
                                + view.verticalRadius());
                for (int y = minY; y <= maxY; y++) {
                    CubePos cube =
                            CubePos.of(
                                    key.chunkX(),
                                    y,
                                    key.chunkZ());
                    // Only cubes both changed by the import and inside the player's view are
                    // marked for refresh.
                    if (imported.changed().contains(cube)
                            && view.contains(cube)) {
                        sender(player)
                                .markCubeRefreshPending(
                                        cube);
                    }
                }
            }
        }
        // A missing resident that some player is tracking makes the
        // layer retryable.
        if (expectedResidentMissing(
                level,
                imported.missingResidents())) {
            return false;
        }
        return true;
    }

    /** Ignore absent cubes that no current player tracks. */
    private static boolean expectedResidentMissing(
            ServerLevel level,
            Set<CubePos> missingResidents) {
        // With nothing missing the layer needs no player scan.
        if (missingResidents.isEmpty()) {
            return false;
        }
        // Only views built in this level's dimension count; views from another dimension would
        // name cubes of a different level.
        List<CubeTrackingView> views =
                new ArrayList<>();
        for (ServerPlayer player : level.players()) {
            CubeTrackedPlayer tracked =
                    (CubeTrackedPlayer) player;
            CubeTrackingView view =
                    tracked.mc3$getCubeTrackingView();
            if (view == null
                    || tracked.mc3$getLastCubeDimension()
                            != level.dimension()) {
                continue;
            }
            views.add(view);
        }
        return expectedResidentMissing(
                missingResidents,
                views);
    }

    /**
     * Returns true on the first missing cube any view contains, checking every view against every
     * missing cube; false when no view contains any.
     */
    static boolean expectedResidentMissing(
            Set<CubePos> missingResidents,
            List<CubeTrackingView> views) {
        for (CubeTrackingView view : views) {
            for (CubePos cube : missingResidents) {
                if (view.contains(cube)) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Install column sections and light for a promoted resident cube,
     * import compatibility decoration from ready layers and mark the
     * resident runtime-published.
     */
    static void onResidentReady(
            final ServerLevel level,
            final CubePos cube) {
        // Without a repository or a referenced resident there is nothing to install, and the
        // resident is not marked published.
        LevelCubeRepository repository =
                LevelCubeRepository.getIfPresentOrNull(
                        level);
        ResidentCube resident =
                repository == null
                        ? null
                        : repository.getReferencedResidentOrNull(
                                cube);
        if (resident == null) {
            return;
        }
        // Column sections are installed before light is attached, and both happen before any
        // decoration import.
        WindowedColumnSections.installForResident(
                level,
                cube,
                resident);
        HaloColumnScoping.attachResidentLight(
                level,
                cube,
                resident);

        // Only layered generators have layers to import from; every other generator falls through
        // to plain publication at the end.
        ChunkGenerator generator =
                level.getChunkSource().getGenerator();
        if (generator
                instanceof LayeredChunkGenerator layered) {
            LayerGenerationManager generation =
                    LayerGenerationManager.get(level);
            // Packed column key shared by every layer key built in the loop.
            long chunkPos =
                    ChunkPos.pack(cube.x(), cube.z());
            List<LayerGenerationManager.LayerGenerationKey>
                    readyLayers = new ArrayList<>();
            // Only layers whose range contains the cube's Y and that the generation manager
            // reports ready are collected.
            for (Layer layer : layered.layers()) {
                LayerGenerationManager.LayerKey layerKey =
                        LayerGenerationManager.LayerKey.of(
                                layer);
                if (!layerKey.contains(cube.y())) {
                    continue;
                }
                LayerGenerationManager.LayerGenerationKey key =
                        new LayerGenerationManager
                                .LayerGenerationKey(
                                        chunkPos,
                                        layerKey);
                if (generation.isLayerReady(
                        level,
                        key)) {
                    readyLayers.add(key);
                }
            }
            // A layer that is not ready yet is imported later through onLayerReady, so publishing
            // now skips nothing for good.
            if (readyLayers.isEmpty()) {
                // No ready layer to import from; the resident still
                // enters the runtime path.
                resident.markRuntimePublished();
                return;
            }
            // getChunkNow never loads, so an unloaded compatibility chunk takes the deferred path
            // below.
            LevelChunk compatibilityChunk =
                    level.getChunkSource()
                            .getChunkNow(
                                    cube.x(),
                                    cube.z());
            if (compatibilityChunk == null) {
                // The compatibility chunk is not loaded yet: reopen tick
                // publication for the ready layers and remember the
                // column so the import is retried once it is ready.
                for (LayerGenerationManager.LayerGenerationKey key : readyLayers) {
                    generation.reopenTickPublication(key);
                }
                pendingImports(level).mark(
                        ChunkPos.pack(cube.x(), cube.z()));
                // The resident is published even though its decoration import waits for the chunk.
                publishGeneratedOnlyWithoutCompatibilityChunk(
                        resident);
                return;
            }
            // One tick snapshot serves all ready layers, so every slice converts delays against
            // the same game time.
            long currentTick = level.getGameTime();
            ChunkAccess.PackedTicks captured =
                    compatibilityChunk.getTicksForSerialization(
                            currentTick);
            boolean changed = false;
            // Uses |= rather than || so every ready layer is imported even after one has reported
            // a change.
            for (LayerGenerationManager.LayerGenerationKey key : readyLayers) {
                changed |= importCompatibilitySlice(
                        level,
                        repository,
                        compatibilityChunk,
                        key,
                        cube,
                        captured,
                        currentTick) ==
                        SliceImport.CHANGED;
            }
            // Refreshes are queued only for players tracking this cube, and only when some layer
            // changed it.
            if (changed) {
                for (ServerPlayer player :
                        level.players()) {
                    if (isTracking(
                            player, level, cube)) {
                        sender(player)
                                .markCubeRefreshPending(
                                        cube);
                    }
                }
            }
            // Runtime publication happens only after the compatibility
            // slices have been imported.
            resident.markRuntimePublished();
            // Tick publication for the column is retried only after the resident is marked
            // published.
            generation.retryTickPublicationForChunk(
                    level,
                    new ChunkPos(cube.x(), cube.z()));
            return;
        }
        // Non-layered generator: there is no decoration to import, so the resident is published
        // directly.
        resident.markRuntimePublished();
    }

    /**
     * Publish a resident whose compatibility chunk is not loaded yet; its
     * decoration import is retried later.
     */
    static void publishGeneratedOnlyWithoutCompatibilityChunk(
            final ResidentCube resident) {
        // Publishes the resident without importing anything; the column mark set by the caller
        // drives the later retry.
        resident.markRuntimePublished();
    }

    /**
     * Imports every cube of the column that lies in both the layer's and the chunk's section
     * range; example: layer sections -4..2 and chunk sections -4..19 give -4..2.
     */
    private static CompatibilitySliceImport
            importCompatibilitySlices(
            final ServerLevel level,
            final LevelCubeRepository repository,
            final LevelChunk chunk,
            final LayerGenerationManager.LayerGenerationKey key) {
        int minSectionY =
                Math.max(
                        key.layer().minSectionY(),
                        chunk.getMinSectionY());
        int maxSectionY =
                Math.min(
                        key.layer().maxSectionY(),
                        chunk.getMaxSectionY());
        // A layer lying wholly outside the chunk's sections yields empty sets, so onLayerReady
        // treats it as done.
        if (minSectionY > maxSectionY) {
            return new CompatibilitySliceImport(
                    Set.of(),
                    Set.of());
        }
        // Cubes the import changed and cubes with no referenced resident are collected separately,
        // for refreshes and for the retry check.
        Set<CubePos> changed = new HashSet<>();
        Set<CubePos> missingResidents =
                new HashSet<>();
        long currentTick = level.getGameTime();
        // One tick snapshot for the whole column.
        ChunkAccess.PackedTicks captured =
                chunk.getTicksForSerialization(
                        currentTick);
        for (int sectionY = minSectionY;
                sectionY <= maxSectionY;
                sectionY++) {
            CubePos cube =
                    CubePos.of(
                            key.chunkX(),
                            sectionY,
                            key.chunkZ());
            // NOT_APPLICABLE and UNCHANGED results add nothing.
            switch (importCompatibilitySlice(
                    level,
                    repository,
                    chunk,
                    key,
                    cube,
                    captured,
                    currentTick)) {
                case CHANGED ->
                        changed.add(cube);
                case RESIDENT_MISSING ->
                        missingResidents.add(cube);
                default -> {
                }
            }
        }
        // Immutable copies are returned, so callers cannot change the sets.
        return new CompatibilitySliceImport(
                Set.copyOf(changed),
                Set.copyOf(missingResidents));
    }

    /**
     * Result of one column import: cubes changed and cubes whose resident was absent.
     */
    private record CompatibilitySliceImport(
            Set<CubePos> changed,
            Set<CubePos> missingResidents) {
    }

    /**
     * Outcome of importing one cube slice; only CHANGED and RESIDENT_MISSING affect callers.
     */
    private enum SliceImport {
        /** The cube was outside this compatibility layer or the chunk's sections. */
        NOT_APPLICABLE,
        /** The import produced no change. */
        UNCHANGED,
        /** The import changed the resident cube. */
        CHANGED,
        /** The expected resident is not currently referenced. */
        RESIDENT_MISSING
    }

    /**
     * Copies one cube's part of a layer from the compatibility chunk into the resident, then
     * retires the chunk's copies of imported block entities.
     */
    private static SliceImport importCompatibilitySlice(
            final ServerLevel level,
            final LevelCubeRepository repository,
            final LevelChunk chunk,
            final LayerGenerationManager.LayerGenerationKey key,
            final CubePos cube,
            final ChunkAccess.PackedTicks captured,
            final long currentTick) {
        // The layer check comes before the resident lookup, so cubes outside the layer are never
        // reported as missing.
        if (!key.layer().contains(cube.y())) {
            return SliceImport.NOT_APPLICABLE;
        }
        ResidentCube resident =
                repository.getReferencedResidentOrNull(
                        cube);
        // An unreferenced resident cannot take the import; callers decide whether that blocks the
        // layer.
        if (resident == null) {
            return SliceImport.RESIDENT_MISSING;
        }
        int sectionY = cube.y();
        // A cube outside the chunk's sections has no source section to read.
        if (!sectionWithinBounds(
                sectionY,
                chunk.getMinSectionY(),
                chunk.getMaxSectionY())) {
            return SliceImport.NOT_APPLICABLE;
        }
        // Source section that supplies the block states for the slice.
        LevelChunkSection source =
                chunk.getSection(
                        chunk.getSectionIndexFromSectionY(
                                sectionY));
        // The layer's block Y range is clipped to the cube and made cube-local; example: a cube
        // spanning blocks 32..47 and a layer spanning 40..100 give local Y 8..15.
        int cubeMinY = cube.minBlockY();
        int minLocalY =
                Math.max(
                        key.layer().minY(),
                        cubeMinY)
                        - cubeMinY;
        int maxLocalY =
                Math.min(
                        key.layer().maxY(),
                        cube.maxBlockY())
                        - cubeMinY;
        // Section position used to read the light engine's data for this cube.
        SectionPos sectionPos =
                SectionPos.of(
                        chunk.getPos(),
                        sectionY);
        ThreadedLevelLightEngine lightEngine =
                level.getChunkSource().getLightEngine();
        // Light for the whole section is passed as legacy byte arrays, for sky and block light
        // alike.
        byte[] skyLight =
                CubeData.layerData(
                        lightEngine,
                        LightLayer.SKY,
                        sectionPos)
                        .toLegacyBytes();
        byte[] blockLight =
                CubeData.layerData(
                        lightEngine,
                        LightLayer.BLOCK,
                        sectionPos)
                        .toLegacyBytes();
        // Block entities of the slice, gathered before the import so they can be retired from the
        // chunk afterwards.
        List<StoredBlockEntity> blockEntities =
                compatibilityBlockEntities(
                        level,
                        chunk,
                        cube,
                        minLocalY,
                        maxLocalY);
        // Block and fluid ticks are converted separately, each keyed by its registry id;
        // post-processing marks and light go along with the section and block entities.
        DecorationSliceImport imported =
                repository
                        .importCompatibilityDecorationSlice(
                                cube,
                                source,
                                minLocalY,
                                maxLocalY,
                                blockEntities,
                                compatibilityTicks(
                                        captured.blocks(),
                                        cube,
                                        minLocalY,
                                        maxLocalY,
                                        currentTick,
                                        BuiltInRegistries
                                                .BLOCK::getKey),
                                compatibilityTicks(
                                        captured.fluids(),
                                        cube,
                                        minLocalY,
                                        maxLocalY,
                                        currentTick,
                                        BuiltInRegistries
                                                .FLUID::getKey),
                                compatibilityPostProcessing(
                                        chunk,
                                        sectionY,
                                        minLocalY,
                                        maxLocalY),
                                skyLight,
                                blockLight);
        // Block entities are removed from the compatibility chunk only when the repository
        // accepted the slice.
        if (imported.accepted()) {
            retireCompatibilityBlockEntities(
                    level,
                    chunk,
                    cube,
                    resident,
                    blockEntities);
        }
        // Block entity runtime registrations for the slice's Y range are refreshed whether or not
        // the import was accepted.
        resident
                .refreshBlockEntityRuntimeRegistrations(
                        level,
                        minLocalY,
                        maxLocalY);
        // Only the repository's changed flag decides between CHANGED and UNCHANGED.
        return imported.changed()
                ? SliceImport.CHANGED
                : SliceImport.UNCHANGED;
    }

    /** Whether {@code sectionY} lies within the inclusive section range. */
    static boolean sectionWithinBounds(
            int sectionY,
            int minSectionY,
            int maxSectionY) {
        // Inclusive on both ends: with range -4..19, -4 and 19 are inside and 20 is not.
        return sectionY >= minSectionY
                && sectionY <= maxSectionY;
    }

    /** Whether the cube lies within the level's section range. */
    static boolean withinLevelSections(
            ServerLevel level,
            CubePos cube) {
        // Checks only Y; X and Z are not bounded here.
        return sectionWithinBounds(
                cube.y(),
                level.getMinSectionY(),
                level.getMaxSectionY());
    }

    /**
     * Collect the block entities of one cube slice of a compatibility
     * chunk. Entries whose block has no block entity are skipped.
     */
    static List<StoredBlockEntity>
            compatibilityBlockEntities(
            final ServerLevel level,
            final LevelChunk chunk,
            final CubePos cube,
            final int minLocalY,
            final int maxLocalY) {
        // Filled from the chunk's block entity positions, both live and pending.
        List<StoredBlockEntity> result =
                new ArrayList<>();
        for (BlockPos position
                : chunk.getBlockEntitiesPos()) {
            // Negative values mark positions outside this cube slice.
            short packedLocal =
                    localPositionInSlice(
                            cube,
                            position,
                            minLocalY,
                            maxLocalY);
            if (packedLocal < 0) {
                continue;
            }
            BlockState sourceState =
                    chunk.getBlockState(position);
            // A block entity entry whose block has no block entity is logged and left out of the
            // import.
            if (!sourceState.hasBlockEntity()) {
                Mc3.LOGGER.warn(
                        "Skipping orphan block entity at {} in column {}: block {} has no block entity",
                        position,
                        chunk.getPos(),
                        sourceState.getBlock());
                continue;
            }
            // Pending block-entity data with a registered type is copied
            // as-is instead of going through a live block entity.
            CompoundTag pending =
                    chunk.getBlockEntityNbt(position);
            // NBT the chunk still holds for the position is preferred over a live block entity,
            // when its type id parses and is registered.
            if (pending != null) {
                // A missing or unparsable id, or an unregistered type, falls through to the live
                // block entity path below.
                Identifier type =
                        Identifier.tryParse(
                                pending.getStringOr(
                                        "id",
                                        ""));
                if (type != null
                        && BuiltInRegistries
                                .BLOCK_ENTITY_TYPE
                                .containsKey(type)) {
                    // Works on a copy so the chunk's own tag is unchanged; the type and packed
                    // local position are stored separately, so id, coordinates and keepPacked are
                    // stripped.
                    CompoundTag data =
                            pending.copy();
                    data.remove("id");
                    data.remove("x");
                    data.remove("y");
                    data.remove("z");
                    data.remove("keepPacked");
                    result.add(new StoredBlockEntity(
                            packedLocal,
                            type,
                            data));
                    continue;
                }
            }
            // Removed block entities are skipped, so only live ones are saved.
            BlockEntity blockEntity =
                    chunk.getBlockEntity(position);
            if (blockEntity != null
                    && !blockEntity.isRemoved()) {
                result.add(CubeBlockEntities.save(
                        packedLocal,
                        blockEntity,
                        level.registryAccess()));
            }
        }
        // Sort so the result does not depend on the chunk's map order.
        result.sort(Comparator.comparingInt(blockEntity ->
                Short.toUnsignedInt(
                        blockEntity.localPosition())));
        // Returns an immutable list sorted by unsigned packed local position.
        return List.copyOf(result);
    }

    /**
     * Remove imported block entities from the compatibility chunk and
     * refresh the resident's debug registration for each removed one.
     */
    private static void retireCompatibilityBlockEntities(
            final ServerLevel level,
            final LevelChunk chunk,
            final CubePos cube,
            final ResidentCube resident,
            final List<StoredBlockEntity> imported) {
        // Only positions where a live block entity was actually removed get their debug
        // registration refreshed.
        for (short localPosition
                : retireCompatibilityBlockEntities(
                        chunk,
                        cube,
                        imported)) {
            resident.refreshBlockEntityDebugRegistration(
                    level,
                    localPosition);
        }
    }

    /** Remove the chunk's block entities at the imported positions. */
    static List<Short> retireCompatibilityBlockEntities(
            final LevelChunk chunk,
            final CubePos cube,
            final List<StoredBlockEntity> imported) {
        // Returns the local positions whose block entity was removed; the chunk is marked unsaved
        // if any imported position had live or pending data.
        boolean changed = false;
        List<Short> removed = new ArrayList<>();
        for (StoredBlockEntity stored : imported) {
            BlockPos position =
                    CubeBlockEntities.blockPosition(
                            cube, stored.localPosition());
            // Live map entries and pending NBT are checked separately; a position with neither is
            // skipped.
            boolean hadLive =
                    chunk.getBlockEntities()
                            .containsKey(position);
            boolean hadPending =
                    chunk.getBlockEntityNbt(position)
                            != null;
            // Untouched positions do not mark the chunk as changed.
            if (!hadLive && !hadPending) {
                continue;
            }
            // Only a block entity obtained here is removed and reported; a pending-only position
            // still marks the chunk changed but is not added to the returned list.
            BlockEntity compatibility =
                    chunk.getBlockEntity(position);
            if (compatibility != null) {
                chunk.removeBlockEntity(position);
                // Drop and retire anything still left in the live map.
                BlockEntity remaining =
                        chunk.getBlockEntities()
                                .remove(position);
                if (remaining != null) {
                    remaining.setRemoved();
                }
                // The position is reported so the caller can refresh the resident's debug
                // registration for it.
                removed.add(stored.localPosition());
            }
            // Set for live and pending positions alike, so either one makes the chunk need saving.
            changed = true;
        }
        if (changed) {
            // Marking the chunk unsaved makes it persist without the retired block entities.
            chunk.markUnsaved();
        }
        return List.copyOf(removed);
    }

    /**
     * Convert a scheduler tick snapshot into cube-local stored ticks,
     * turning the relative delay into an absolute game time.
     */
    static <T> List<StoredTick>
            compatibilityTicks(
            final List<SavedTick<T>> source,
            final CubePos cube,
            final int minLocalY,
            final int maxLocalY,
            final long currentTick,
            final Function<T, Identifier> typeId) {
        // Ticks outside the slice are dropped; the source index is kept with each stored tick.
        List<StoredTick> result =
                new ArrayList<>();
        for (int index = 0;
                index < source.size();
                index++) {
            SavedTick<T> tick = source.get(index);
            // Tick positions are absolute block positions, converted to cube-local form and
            // bounded by the slice.
            short packedLocal =
                    localPositionInSlice(
                            cube,
                            tick.pos(),
                            minLocalY,
                            maxLocalY);
            if (packedLocal >= 0) {
                // Example: current tick 1000 and delay 5 give an absolute time of 1005. A type
                // with no registry id fails with the given message instead of storing a null.
                result.add(new StoredTick(
                        Objects.requireNonNull(
                                typeId.apply(
                                        tick.type()),
                                "Unregistered compatibility tick type"),
                        packedLocal,
                        currentTick + tick.delay(),
                        tick.priority(),
                        index));
            }
        }
        return List.copyOf(result);
    }

    /**
     * Takes the chunk's post-processing marks for one section, converts them to cube-local form
     * and keeps only those within the slice's local Y range.
     */
    static short[] compatibilityPostProcessing(
            final LevelChunk chunk,
            final int sectionY,
            final int minLocalY,
            final int maxLocalY) {
        ShortList[] bySection =
                chunk.getPostProcessing();
        // A chunk with no post-processing array yields an empty result.
        if (bySection == null) {
            return new short[0];
        }
        // One list per section, indexed by the chunk's section index.
        ShortList source =
                bySection[chunk
                        .getSectionIndexFromSectionY(
                                sectionY)];
        if (source == null || source.isEmpty()) {
            return new short[0];
        }
        // Sized for the worst case and trimmed afterwards; example: 10 marks with 4 inside the
        // slice give a 4-element copy.
        short[] result =
                new short[source.size()];
        int count = 0;
        for (int index = 0;
                index < source.size();
                index++) {
            // Converts the section-packed mark to the cube-local packing that CubePos.localY
            // reads.
            short packedLocal =
                    DeferredLayerSlices
                            .cubeLocalPostProcessing(
                                    source.getShort(index));
            int localY = CubePos.localY(packedLocal);
            if (localY >= minLocalY
                    && localY <= maxLocalY) {
                result[count++] = packedLocal;
            }
        }
        // No copy is made when every mark lies in range.
        return count == result.length
                ? result
                : Arrays.copyOf(result, count);
    }

    /**
     * Example: position (35, 40, -3) in a cube whose minimum block is (32, 32, -16) gives local
     * (3, 8, 13), which is packed when 8 lies in minLocalY..maxLocalY and is -1 otherwise.
     */
    private static short localPositionInSlice(
            final CubePos cube,
            final BlockPos position,
            final int minLocalY,
            final int maxLocalY) {
        int localX =
                position.getX() - cube.minBlockX();
        int localY =
                position.getY() - cube.minBlockY();
        int localZ =
                position.getZ() - cube.minBlockZ();
        if (localX < 0
                || localX >= 16
                || localY < minLocalY
                || localY > maxLocalY
                || localZ < 0
                || localZ >= 16) {
            return -1;
        }
        return CubePos.packLocal(
                localX,
                localY,
                localZ);
    }

    /**
     * Releases the previous view's references in the level it was built in, using the same section
     * filter as when they were retained.
     */
    private static void releasePreviousDimension(
            ServerLevel currentLevel,
            ResourceKey<Level> previousDimension,
            CubeTrackingView previousView) {
        // Nothing to release without a previous dimension or a real view; the empty view is
        // recognised by identity.
        if (previousDimension == null
                || previousView == null
                || previousView
                        == CubeTrackingView.EMPTY) {
            return;
        }
        // The previous level is looked up through the server; if it is not available no release is
        // attempted.
        ServerLevel previousLevel =
                currentLevel.getServer().getLevel(
                        previousDimension);
        if (previousLevel != null) {
            LevelCubeRepository
                    .getIfPresent(previousLevel)
                    .ifPresent(repository ->
                            previousView.forEach(cube -> {
                                // Y is checked against the previous level's sections, because
                                // those bounds governed the retains.
                                if (withinLevelSections(
                                        previousLevel,
                                        cube)) {
                                    repository.release(cube);
                                }
                            }));
        }
    }
}
