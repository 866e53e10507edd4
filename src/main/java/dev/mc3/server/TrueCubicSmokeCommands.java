/*
 * Registers server commands, only when a system property is enabled, that drive and observe cube
 * generation and report results as "[Server]" chat messages with fixed text markers. Prepare and
 * await work as a pair: prepare retains a cube and stores its generation future, and await returns
 * 0 until every stored future is done, then emits a numbered marker. Demand and ready work as
 * another pair: demand registers a fixed tracking identity on the target cube, and ready reports
 * once that cube is published, then drops the identity. The other commands hash a block region,
 * release every retained cube, print generation-only counters, or report full-status features,
 * retrying until the cube is ready. All per-level state sits in static identity maps keyed by the
 * level object.
 */
package dev.mc3.server;

import com.mojang.brigadier.arguments.IntegerArgumentType;

import dev.mc3.api.Cubic;
import dev.mc3.api.cube.CubePos;
import dev.mc3.worldgen.Layer;
import dev.mc3.worldgen.LayeredChunkGenerator;

import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;

import net.fabricmc.fabric.api.command.v2.CommandRegistrationCallback;
import net.minecraft.commands.Commands;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.tags.BlockTags;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.chunk.LevelChunkSection;
import net.minecraft.world.level.chunk.status.ChunkStatus;

/** Debug-only smoke-test commands, registered only when the enable property is set. */
final class TrueCubicSmokeCommands {
    /**
     * System property checked by init; Boolean.getBoolean is true only when the property's value
     * equals "true", ignoring case.
     */
    static final String ENABLE_PROPERTY = "mc3.trueCubicSmokeCommands";
    /**
     * Cubes this class has retained in each level, so release_all and the failure paths release
     * exactly the retains made here and never ones held by other code.
     */
    private static final Map<ServerLevel, Set<CubePos>> RETAINED =
            Collections.synchronizedMap(new IdentityHashMap<>());
    /**
     * Futures started by prepare and not yet consumed by await, keyed by position, so a repeated
     * prepare of the same cube keeps its first entry.
     */
    private static final Map<ServerLevel, Map<CubePos, ScheduledCube>> SCHEDULED =
            Collections.synchronizedMap(new IdentityHashMap<>());
    /**
     * Positions already reported by the ready command, so its markers appear at most once per cube
     * and level.
     */
    private static final Map<ServerLevel, Set<CubePos>> REPORTED_READY =
            Collections.synchronizedMap(new IdentityHashMap<>());
    /**
     * Positions already reported by the full-features command; an entry is added before probing
     * and removed again if the probe throws.
     */
    private static final Map<ServerLevel, Set<CubePos>> REPORTED_UNIFIED =
            Collections.synchronizedMap(new IdentityHashMap<>());
    /** Number of rescheduled attempts for the unified full-feature report. */
    private static final int UNIFIED_REPORT_RETRY_LIMIT = 200;
    /**
     * Per-level count of successful awaits, used to number the prepared marker so each await can
     * be told apart.
     */
    private static final Map<ServerLevel, Integer> PREPARED_REPORTS =
            Collections.synchronizedMap(new IdentityHashMap<>());
    /**
     * Name-based UUID built from a fixed string, so the demand and ready commands always refer to
     * the same tracking identity.
     */
    private static final UUID DEFERRED_DEMANDER = UUID.nameUUIDFromBytes(
            "mc3:true-cubic-smoke-deferred-demand".getBytes(StandardCharsets.UTF_8));
    /**
     * Horizontal reach of the feature probe in cubes on each side of the centre, giving a 5 by 5
     * column footprint.
     */
    private static final int FEATURE_PROBE_CHUNK_RADIUS = 2;

    private TrueCubicSmokeCommands() {
    }

    /**
     * Must run before the command registration event fires, because only commands registered
     * through the callback are added.
     */
    static void init() {
        // With the property absent or not "true", nothing is registered and none of the commands
        // exist.
        if (!Boolean.getBoolean(ENABLE_PROPERTY)) return;
        CommandRegistrationCallback.EVENT.register((dispatcher, context, selection) -> {
            // Starts urgent generation of one cube and retains it; returns 1 once the request is
            // queued, not once it finishes.
            dispatcher.register(Commands.literal("mc3_smoke_prepare")
                    .then(Commands.argument("cubeX", IntegerArgumentType.integer(CubePos.MIN_COORDINATE, CubePos.MAX_COORDINATE))
                            .then(Commands.argument("cubeY", IntegerArgumentType.integer(CubePos.MIN_COORDINATE, CubePos.MAX_COORDINATE))
                                    .then(Commands.argument("cubeZ", IntegerArgumentType.integer(CubePos.MIN_COORDINATE, CubePos.MAX_COORDINATE))
                                            .executes(command -> prepare(command.getSource().getLevel(),
                                                    CubePos.of(
                                                            IntegerArgumentType.getInteger(command, "cubeX"),
                                                            IntegerArgumentType.getInteger(command, "cubeY"),
                                                            IntegerArgumentType.getInteger(command, "cubeZ"))))))));
            // Meant to be polled: returns 0 while nothing is scheduled or any future is still
            // running, and reports only when all are done.
            dispatcher.register(Commands.literal("mc3_smoke_await")
                    .executes(command -> awaitPrepared(command.getSource().getLevel(),
                            message -> command.getSource().sendSuccess(
                                    () -> net.minecraft.network.chat.Component.literal("[Server] " + message),
                                    false))));
            // Adds zero-radius generation demand for one cube under the fixed identity; pair with
            // the ready command, which removes it.
            dispatcher.register(Commands.literal("mc3_smoke_demand")
                    .then(Commands.argument("cubeX", IntegerArgumentType.integer(CubePos.MIN_COORDINATE, CubePos.MAX_COORDINATE))
                            .then(Commands.argument("cubeY", IntegerArgumentType.integer(CubePos.MIN_COORDINATE, CubePos.MAX_COORDINATE))
                                    .then(Commands.argument("cubeZ", IntegerArgumentType.integer(CubePos.MIN_COORDINATE, CubePos.MAX_COORDINATE))
                                            .executes(command -> demandDeferred(command.getSource().getLevel(),
                                                    CubePos.of(
                                                            IntegerArgumentType.getInteger(command, "cubeX"),
                                                            IntegerArgumentType.getInteger(command, "cubeY"),
                                                            IntegerArgumentType.getInteger(command, "cubeZ"))))))));
            // Returns 0 until the cube is published and ready, so callers poll it; the first
            // success reports markers and later ones only drop the demand.
            dispatcher.register(Commands.literal("mc3_smoke_ready")
                    .then(Commands.argument("cubeX", IntegerArgumentType.integer(CubePos.MIN_COORDINATE, CubePos.MAX_COORDINATE))
                            .then(Commands.argument("cubeY", IntegerArgumentType.integer(CubePos.MIN_COORDINATE, CubePos.MAX_COORDINATE))
                                    .then(Commands.argument("cubeZ", IntegerArgumentType.integer(CubePos.MIN_COORDINATE, CubePos.MAX_COORDINATE))
                                            .executes(command -> reportDeferredReady(command.getSource().getLevel(),
                                                    CubePos.of(
                                                            IntegerArgumentType.getInteger(command, "cubeX"),
                                                            IntegerArgumentType.getInteger(command, "cubeY"),
                                                            IntegerArgumentType.getInteger(command, "cubeZ")),
                                                    message -> command.getSource().sendSuccess(
                                                            () -> net.minecraft.network.chat.Component.literal(
                                                                    "[Server] " + message),
                                                            false)))))));
            // Arguments are inclusive bounds in the order x, z, x, z, y, y, with no range limits,
            // and the scan stops at the first cube that is not loaded.
            dispatcher.register(Commands.literal("mc3_smoke_fingerprint")
                    .then(Commands.argument("cx0", IntegerArgumentType.integer())
                    .then(Commands.argument("cz0", IntegerArgumentType.integer())
                    .then(Commands.argument("cx1", IntegerArgumentType.integer())
                    .then(Commands.argument("cz1", IntegerArgumentType.integer())
                    .then(Commands.argument("cy0", IntegerArgumentType.integer())
                    .then(Commands.argument("cy1", IntegerArgumentType.integer())
                            .executes(command -> reportFingerprint(command.getSource().getLevel(),
                                    IntegerArgumentType.getInteger(command, "cx0"),
                                    IntegerArgumentType.getInteger(command, "cz0"),
                                    IntegerArgumentType.getInteger(command, "cx1"),
                                    IntegerArgumentType.getInteger(command, "cz1"),
                                    IntegerArgumentType.getInteger(command, "cy0"),
                                    IntegerArgumentType.getInteger(command, "cy1"),
                                    message -> command.getSource().sendSuccess(
                                            () -> net.minecraft.network.chat.Component.literal("[Server] " + message),
                                            false))))))))));
            dispatcher.register(Commands.literal("mc3_smoke_release_all")
                    .executes(command -> {
                        // Releases every cube this class retained in the sender's level and
                        // returns how many were released.
                        ServerLevel level = command.getSource().getLevel();
                        Set<CubePos> retained = RETAINED.get(level);
                        // A level that was never prepared has no set, so there is nothing to
                        // release.
                        if (retained == null) return 0;
                        LevelCubeRepository repository = LevelCubeRepository.get(level);
                        List<CubePos> copy;
                        // Copying and clearing under the set's lock means a concurrent prepare
                        // either lands before the snapshot or goes into the emptied set, and the
                        // releases run outside the lock.
                        synchronized (retained) {
                            copy = List.copyOf(retained);
                            retained.clear();
                        }
                        copy.forEach(repository::release);
                        return copy.size();
                    }));
            dispatcher.register(Commands.literal("mc3_smoke_genonly_stats")
                    .executes(command -> {
                        // Reads the generation-only column counters at call time; this command
                        // never resets them.
                        String message = "MC3-GENONLY-SKIPPED " + GenerationOnlyColumns.skippedTotal()
                                + " rejected " + GenerationOnlyColumns.rejectionCounts();
                        command.getSource().sendSuccess(
                                () -> net.minecraft.network.chat.Component.literal("[Server] " + message),
                                false);
                        return 1;
                    }));
            // Reports at once if the cube is already full, otherwise queues urgent generation and
            // retries on the server executor after it completes.
            dispatcher.register(Commands.literal("mc3_smoke_full_features")
                    .then(Commands.argument("cubeX", IntegerArgumentType.integer(CubePos.MIN_COORDINATE, CubePos.MAX_COORDINATE))
                            .then(Commands.argument("cubeY", IntegerArgumentType.integer(CubePos.MIN_COORDINATE, CubePos.MAX_COORDINATE))
                                    .then(Commands.argument("cubeZ", IntegerArgumentType.integer(CubePos.MIN_COORDINATE, CubePos.MAX_COORDINATE))
                                            .executes(command -> reportUnifiedFullFeatures(command.getSource().getLevel(),
                                                    CubePos.of(
                                                            IntegerArgumentType.getInteger(command, "cubeX"),
                                                            IntegerArgumentType.getInteger(command, "cubeY"),
                                                            IntegerArgumentType.getInteger(command, "cubeZ")),
                                                    message -> command.getSource().sendSuccess(
                                                            () -> net.minecraft.network.chat.Component.literal(
                                                                    "[Server] " + message),
                                                            false)))))));
        });
    }

    private static int reportFingerprint(ServerLevel level, int cx0, int cz0, int cx1, int cz1,
                                         int cy0, int cy1,
                                         java.util.function.Consumer<String> report) {
        // Hashes every block of each loaded cube in the given region into one order-dependent
        // long, so two runs match only when the same cubes hold the same block ids in the same
        // positions.
        LevelCubeRepository repository = LevelCubeRepository.get(level);
        // Each block updates the hash as 31 times the previous value plus its id, with long
        // overflow wrapping silently; an empty range reports this seed with cubes=0.
        long hash = 1125899906842597L;
        int cubes = 0;
        long nonAir = 0;
        // The order is x, then z, then y across cubes and y, z, x inside each cube; changing it
        // changes every hash. A 2 by 1 by 1 region hashes 2 times 4096 = 8192 blocks.
        for (int cx = cx0; cx <= cx1; cx++) {
            for (int cz = cz0; cz <= cz1; cz++) {
                for (int cy = cy0; cy <= cy1; cy++) {
                    ResidentCube cube = repository.getIfLoaded(CubePos.of(cx, cy, cz)).orElse(null);
                    // Any missing cube aborts the whole fingerprint with return 0, naming only the
                    // first gap found in loop order.
                    if (cube == null) {
                        report.accept("MC3-FP-MISSING " + cx + " " + cy + " " + cz);
                        return 0;
                    }
                    cubes++;
                    for (int ly = 0; ly < 16; ly++) {
                        for (int lz = 0; lz < 16; lz++) {
                            for (int lx = 0; lx < 16; lx++) {
                                net.minecraft.world.level.block.state.BlockState state =
                                        cube.getBlockState(lx, ly, lz);
                                if (!state.isAir()) nonAir++;
                                hash = 31L * hash + Block.getId(state);
                            }
                        }
                    }
                }
            }
        }
        report.accept("MC3-FP " + hash + " cubes=" + cubes + " nonAir=" + nonAir);
        return 1;
    }

    private static int prepare(ServerLevel level, CubePos position) {
        // Non-cubic levels are rejected before any state is created.
        if (!Cubic.isCubic(level)) return 0;
        Set<CubePos> retained = RETAINED.computeIfAbsent(level,
                ignored -> Collections.synchronizedSet(new HashSet<>()));
        LevelCubeRepository repository = LevelCubeRepository.get(level);
        // Retains only on the first add, so preparing the same cube twice leaves a single retain
        // for release_all to undo.
        boolean added = retained.add(position);
        if (added) repository.retain(position);
        try {
            CompletableFuture<ResidentCube> future =
                    repository.getOrGenerateUrgently(position);
            // putIfAbsent keeps an earlier pending entry, so a second prepare before await does
            // not replace its future or its retain flag.
            SCHEDULED.computeIfAbsent(level, ignored -> new HashMap<>())
                    .putIfAbsent(position,
                            new ScheduledCube(position, future, added));
            return 1;
        } catch (RuntimeException failure) {
            // If starting generation throws, only a retain made by this call is undone, and the
            // failure propagates to the command.
            if (added && retained.remove(position)) repository.release(position);
            throw failure;
        }
    }

    private static int awaitPrepared(ServerLevel level, java.util.function.Consumer<String> report) {
        Map<CubePos, ScheduledCube> scheduled = SCHEDULED.get(level);
        if (scheduled == null || scheduled.isEmpty()) return 0;
        List<ScheduledCube> snapshot = List.copyOf(scheduled.values());
        // Checking isDone first keeps join from blocking the server while any future is still
        // running.
        for (ScheduledCube cube : snapshot) if (!cube.future().isDone()) return 0;
        try {
            // join throws if any future failed, which takes the catch path below.
            CompletableFuture.allOf(snapshot.stream()
                    .map(ScheduledCube::future)
                    .toArray(CompletableFuture[]::new)).join();
            scheduled.clear();
        } catch (RuntimeException failure) {
            LevelCubeRepository repository = LevelCubeRepository.get(level);
            // Only cubes whose retain came from their own prepare are released, and only when
            // still in the set, so release_all having already run does not release twice.
            Set<CubePos> retained = RETAINED.getOrDefault(level, Set.of());
            for (ScheduledCube cube : snapshot) {
                if (cube.newlyRetained() && retained.remove(cube.position())) {
                    repository.release(cube.position());
                }
            }
            // Failed batches are cleared too, so the next await does not rethrow the same failure.
            scheduled.clear();
            throw failure;
        }
        int sequence;
        // Reading and writing the counter under one lock keeps two awaits from getting the same
        // number; first success reports "-1", the second "-2".
        synchronized (PREPARED_REPORTS) {
            sequence = PREPARED_REPORTS.getOrDefault(level, 0) + 1;
            PREPARED_REPORTS.put(level, sequence);
        }
        report.accept("MC3-SMOKE-PREPARED-" + sequence);
        return 1;
    }

    private static int demandDeferred(ServerLevel level, CubePos position) {
        if (!Cubic.isCubic(level)) return 0;
        // Zero radius: demand only the target cube.
        LayerGenerationManager.get(level).updatePlayer(DEFERRED_DEMANDER, position,
                CubeTrackingView.of(position, 0));
        return 1;
    }

    private static int reportDeferredReady(ServerLevel level, CubePos position,
                                           java.util.function.Consumer<String> report) {
        if (!Cubic.isCubic(level)) return 0;
        LayerGenerationManager generation = LayerGenerationManager.get(level);
        // Uses the non-creating lookup, so asking about a level without a repository reports not
        // ready rather than building one.
        LevelCubeRepository repository = LevelCubeRepository.getIfPresentOrNull(level);
        // All three checks must hold: resident and published in the repository, ready in
        // generation, and published for ticks; otherwise 0 is returned and the demand stays in
        // place.
        if (repository == null || !repository.isRuntimePublishedResident(position)
                || !generation.isCubeReady(level, position)
                || !generation.isCubePublishedForTicks(position)) return 0;
        Set<CubePos> reported = REPORTED_READY.computeIfAbsent(level,
                ignored -> Collections.synchronizedSet(new HashSet<>()));
        // Only the first successful call per cube probes and reports; repeats skip straight to
        // removing the demand.
        if (reported.add(position)) {
            FeatureProbe probe = probeGeneratedFeatures(level, position);
            report.accept("MC3-DEFERRED-FULL");
            // The delivery-gate marker is reported only on the first success and only if
            // decoration is then ready for delivery.
            if (generation.isCubeDecorationReadyForDelivery(position)) {
                report.accept("MC3-DEFERRED-DELIVERY-GATE-OPEN");
            }
            if (probe.tree()) report.accept("MC3-DEFERRED-FEATURE-TREE");
            if (probe.plant()) report.accept("MC3-DEFERRED-FEATURE-PLANT");
            report.accept("MC3-DEFERRED-FEATURE-PROBE cubes=" + probe.residentCubes()
                    + " blocks=" + probe.scannedBlocks());
        }
        // Reached on every ready result, including repeats, so the demand ends once the cube is
        // confirmed.
        generation.removePlayer(DEFERRED_DEMANDER);
        return 1;
    }

    private static int reportUnifiedFullFeatures(ServerLevel level, CubePos position,
                                                 java.util.function.Consumer<String> report) {
        if (!Cubic.isCubic(level)) return 0;
        // Report at once if the cube is already full; otherwise retry after generation completes.
        if (tryReportUnifiedFullFeatures(level, position, report)) return 1;
        // A failed generation future ends the attempt silently; success moves the retry onto the
        // server executor.
        LevelCubeRepository.get(level).getOrGenerateUrgently(position)
                .whenCompleteAsync((cube, failure) -> {
                    if (failure == null) {
                        retryUnifiedFullFeatures(level, position, report,
                                UNIFIED_REPORT_RETRY_LIMIT);
                    }
                }, level.getServer());
        return 1;
    }

    /**
     * Runs the check, then hands another attempt to the server executor until it succeeds or
     * attemptsLeft reaches zero; starting from the limit allows up to 201 checks, after which it
     * stops without any report.
     */
    private static void retryUnifiedFullFeatures(ServerLevel level, CubePos position,
                                                 java.util.function.Consumer<String> report,
                                                 int attemptsLeft) {
        if (tryReportUnifiedFullFeatures(level, position, report)) return;
        if (attemptsLeft <= 0) return;
        level.getServer().execute(() ->
                retryUnifiedFullFeatures(level, position, report, attemptsLeft - 1));
    }

    /**
     * Returns true when the cube has been handled, either reported now or earlier, and false only
     * when it is not yet referenced, published and at FULL status.
     */
    private static boolean tryReportUnifiedFullFeatures(ServerLevel level, CubePos position,
                                                        java.util.function.Consumer<String> report) {
        LevelCubeRepository repository = LevelCubeRepository.getIfPresentOrNull(level);
        ResidentCube resident = repository == null ? null
                : repository.getReferencedResidentOrNull(position);
        if (resident == null || !resident.isRuntimePublished()
                || !resident.status().isOrAfter(ChunkStatus.FULL)) {
            return false;
        }
        Set<CubePos> reported = REPORTED_UNIFIED.computeIfAbsent(level,
                ignored -> Collections.synchronizedSet(new HashSet<>()));
        // Adding before probing means only one caller reports a given cube.
        if (!reported.add(position)) return true; // report once per cube
        FeatureProbe probe;
        try {
            probe = probeGeneratedFeatures(level, position);
        } catch (RuntimeException failure) {
            // Removing the mark after a failed probe lets a later call report the cube again.
            reported.remove(position);
            throw failure;
        }
        report.accept("MC3-UNIFIED-FULL");
        if (probe.tree()) report.accept("MC3-UNIFIED-FEATURE-TREE");
        if (probe.plant()) report.accept("MC3-UNIFIED-FEATURE-PLANT");
        // The decoration marker needs both a tree and a plant anywhere in the probed region.
        if (probe.tree() && probe.plant()) {
            report.accept("MC3-UNIFIED-DECORATION-IN-FULL");
        }
        report.accept("MC3-UNIFIED-FEATURE-PROBE cubes=" + probe.residentCubes()
                + " blocks=" + probe.scannedBlocks());
        return true;
    }

    /**
     * Scans every referenced cube in a 5 by 5 column around the centre over the whole layer
     * holding it; cubes that are not referenced are skipped and not counted.
     */
    private static FeatureProbe probeGeneratedFeatures(ServerLevel level, CubePos centre) {
        LevelCubeRepository repository = LevelCubeRepository.getIfPresentOrNull(level);
        boolean log = false;
        boolean leaves = false;
        boolean plant = false;
        int cubes = 0;
        int blocks = 0;
        // Without a repository, the result reports nothing found and nothing scanned.
        if (repository == null) return new FeatureProbe(false, false, 0, 0);
        int minCubeY = centre.y();
        int maxCubeY = centre.y();
        // Widen the vertical scan to the whole layer containing the centre cube.
        if (level.getChunkSource().getGenerator() instanceof LayeredChunkGenerator generator) {
            for (Layer layer : generator.layers()) {
                // The arithmetic shift floors block Y to cube Y, so a layer spanning blocks -64 to
                // 319 covers cubes -4 to 19.
                int layerMinY = layer.minY() >> 4;
                int layerMaxY = layer.maxY() >> 4;
                // If no layer contains the centre, or the generator is not layered, only the
                // centre cube's own Y is scanned.
                if (centre.y() >= layerMinY && centre.y() <= layerMaxY) {
                    minCubeY = layerMinY;
                    maxCubeY = layerMaxY;
                    break;
                }
            }
        }
        for (int cx = centre.x() - FEATURE_PROBE_CHUNK_RADIUS;
             cx <= centre.x() + FEATURE_PROBE_CHUNK_RADIUS; cx++) {
            for (int cz = centre.z() - FEATURE_PROBE_CHUNK_RADIUS;
                 cz <= centre.z() + FEATURE_PROBE_CHUNK_RADIUS; cz++) {
                // For a layer of cube Y -4 to 19 this covers 5 times 5 times 24 = 600 positions,
                // each referenced cube adding 4096 to blocks.
                for (int cy = minCubeY; cy <= maxCubeY; cy++) {
                    ResidentCube cube = repository.getReferencedResidentOrNull(CubePos.of(cx, cy, cz));
                    if (cube == null) continue;
                    cubes++;
                    // Reads from the cube's section snapshot rather than through the cube's own
                    // block access used by the fingerprint.
                    LevelChunkSection section = cube.sectionSnapshot();
                    for (int y = 0; y < 16; y++) {
                        for (int z = 0; z < 16; z++) {
                            for (int x = 0; x < 16; x++) {
                                net.minecraft.world.level.block.state.BlockState state =
                                        section.getBlockState(x, y, z);
                                blocks++;
                                // The flags only ever turn on and never turn off, so one matching
                                // block anywhere is enough.
                                log |= state.is(BlockTags.LOGS);
                                leaves |= state.is(BlockTags.LEAVES);
                                plant |= isGeneratedPlant(state);
                            }
                        }
                    }
                }
            }
        }
        // A tree means both a log and a leaf block were seen somewhere in the scan, not
        // necessarily touching each other.
        return new FeatureProbe(log && leaves, plant, cubes, blocks);
    }

    /**
     * True for flower and crop tags or for one of the listed ground plant, cactus, cane and vine
     * blocks.
     */
    private static boolean isGeneratedPlant(net.minecraft.world.level.block.state.BlockState state) {
        return state.is(BlockTags.FLOWERS) || state.is(BlockTags.CROPS)
                || state.is(net.minecraft.world.level.block.Blocks.SHORT_GRASS)
                || state.is(net.minecraft.world.level.block.Blocks.TALL_GRASS)
                || state.is(net.minecraft.world.level.block.Blocks.FERN)
                || state.is(net.minecraft.world.level.block.Blocks.LARGE_FERN)
                || state.is(net.minecraft.world.level.block.Blocks.DEAD_BUSH)
                || state.is(net.minecraft.world.level.block.Blocks.SHORT_DRY_GRASS)
                || state.is(net.minecraft.world.level.block.Blocks.TALL_DRY_GRASS)
                || state.is(net.minecraft.world.level.block.Blocks.SUGAR_CANE)
                || state.is(net.minecraft.world.level.block.Blocks.CACTUS)
                || state.is(net.minecraft.world.level.block.Blocks.VINE);
    }

    /**
     * Pending prepare entry; newlyRetained records whether that prepare made the retain, so a
     * failed await releases only its own retains.
     */
    private record ScheduledCube(CubePos position, CompletableFuture<ResidentCube> future,
                                 boolean newlyRetained) {
    }

    /**
     * Probe result: tree needs both logs and leaves, and the counts are referenced cubes and the
     * blocks read from them.
     */
    private record FeatureProbe(boolean tree, boolean plant, int residentCubes, int scannedBlocks) {
    }
}
