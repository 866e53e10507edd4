/*
 * Registers the `/mc3` command tree and implements each subcommand as a static handler that
 * gathers diagnostics or starts and stops background work in the source's level. init builds the
 * Brigadier tree through the Fabric registration callback, and each executes lambda reads its
 * typed arguments and hands them to one handler. Most handlers collect "key=value" strings into a
 * list and pass them to report, which sends a header and then one chat line per fact. The pregen,
 * far LOD, nearbench and profile handlers delegate to other services and relay their error text or
 * result, returning 1 on success and 0 after sending a failure.
 */
package dev.mc3.server;

import com.mojang.brigadier.arguments.BoolArgumentType;
import com.mojang.brigadier.arguments.DoubleArgumentType;
import com.mojang.brigadier.arguments.IntegerArgumentType;
import com.mojang.brigadier.arguments.StringArgumentType;
import com.mojang.brigadier.builder.LiteralArgumentBuilder;
import com.mojang.brigadier.context.CommandContext;

import dev.mc3.Mc3;
import dev.mc3.Mc3Config;
import dev.mc3.api.Cubic;
import dev.mc3.api.cube.CubePos;
import dev.mc3.lighting.DirectSkyExposure;
import dev.mc3.lighting.LightMapCopyTelemetry;
import dev.mc3.mixin.server.SectionStorageAccessor;
import dev.mc3.net.payload.VoxyIngestPayload;
import dev.mc3.profile.Mc3Profiler;
import dev.mc3.server.storage.CubeTerrainProvenance;
import dev.mc3.worldgen.LayeredChunkGenerator;

import java.util.ArrayList;
import java.util.EnumMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.atomic.AtomicLong;

import net.fabricmc.fabric.api.command.v2.CommandRegistrationCallback;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.commands.arguments.coordinates.BlockPosArgument;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.util.Mth;
import net.minecraft.util.profiling.jfr.Environment;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.MobCategory;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.LightLayer;
import net.minecraft.world.level.NaturalSpawner;
import net.minecraft.world.level.gamerules.GameRules;
import net.minecraft.world.phys.Vec3;

import org.jetbrains.annotations.Nullable;

/** All `/mc3` Brigadier subtrees. */
final class Mc3Commands {
	/**
	 * Never instantiated; every member is static.
	 */
	private Mc3Commands() {
	}

	/**
	 * Each time the event fires, the whole mc3 tree is registered on that dispatcher. The root is
	 * open at every permission level. The bench, nearbench, profile, pregen and traffic-toggle
	 * nodes add a gamemaster requirement of their own, and Brigadier hides any node whose
	 * requirement a source fails.
	 */
	static void init() {
		// Brigadier rejects out-of-range values before any handler runs. The bench accepts
		// 1..20000 columns. The nearbench takes seconds 1..7200, speed 0..2000, a teleport
		// interval of 0..3600 and an optional height within ±30000.
		CommandRegistrationCallback.EVENT.register((dispatcher, context, selection) -> dispatcher.register(Commands.literal("mc3")
			.requires(Commands.hasPermission(Commands.LEVEL_ALL))
			.then(Commands.literal("status")
				.executes(command -> status(command.getSource())))
			.then(cubeCommand())
			.then(Commands.literal("sender")
				.executes(command -> sender(command.getSource())))
			.then(Commands.literal("farlod")
				.executes(command -> farLod(command.getSource()))
				.then(Commands.literal("probe")
					.then(Commands.argument("chunkX", IntegerArgumentType.integer())
						.then(Commands.argument("chunkZ", IntegerArgumentType.integer())
							.executes(command -> farLodProbe(command.getSource(),
								IntegerArgumentType.getInteger(command, "chunkX"),
								IntegerArgumentType.getInteger(command, "chunkZ"))))))
				.then(Commands.literal("bench")
					.requires(Commands.hasPermission(Commands.LEVEL_GAMEMASTERS))
					.then(Commands.argument("columns", IntegerArgumentType.integer(1, 20_000))
						.executes(command -> farLodBench(command.getSource(),
							IntegerArgumentType.getInteger(command, "columns"))))))
			.then(bandsCommand())
			.then(Commands.literal("light")
				.then(Commands.argument("pos", BlockPosArgument.blockPos())
					.executes(command -> light(command.getSource(),
						BlockPosArgument.getBlockPos(command, "pos")))))
			.then(Commands.literal("spawncheck")
				.then(Commands.argument("pos", BlockPosArgument.blockPos())
					.executes(command -> spawnCheck(command.getSource(),
						BlockPosArgument.getBlockPos(command, "pos")))))
			.then(Commands.literal("spawnstats")
				.executes(command -> spawnStats(command.getSource(), "snapshot"))
				.then(Commands.argument("label", StringArgumentType.word())
					.executes(command -> spawnStats(command.getSource(),
						StringArgumentType.getString(command, "label")))))
			.then(Commands.literal("traffic")
				.executes(command -> traffic(command.getSource(), null))
				.then(Commands.argument("enabled", BoolArgumentType.bool())
					.requires(Commands.hasPermission(Commands.LEVEL_GAMEMASTERS))
					.executes(command -> traffic(command.getSource(),
						BoolArgumentType.getBool(command, "enabled")))))
			.then(Commands.literal("heal")
				.executes(command -> heal(command.getSource())))
			.then(pregenCommand())
			.then(Commands.literal("nearbench")
				.requires(Commands.hasPermission(Commands.LEVEL_GAMEMASTERS))
				.then(Commands.literal("stop")
					.executes(c -> {
						// The string "command" is passed to stop as its reason. This node returns
						// 1 whatever stop does.
						NearBench.stop("command");
						return 1;
					}))
				.then(Commands.argument("seconds", IntegerArgumentType.integer(1, 7200))
					.then(Commands.argument("speed", DoubleArgumentType.doubleArg(0.0, 2000.0))
						.then(Commands.argument("tpEverySeconds", IntegerArgumentType.integer(0, 3600))
							.executes(c -> nearBench(c, null))
							.then(Commands.argument("y", DoubleArgumentType.doubleArg(-30_000.0, 30_000.0))
								.executes(c -> nearBench(c, DoubleArgumentType.getDouble(c, "y"))))))))
			.then(Commands.literal("profile")
				.requires(Commands.hasPermission(Commands.LEVEL_GAMEMASTERS))
				.then(Commands.literal("start")
					.executes(c -> profileStart(c.getSource(), 60))
					.then(Commands.argument("seconds", IntegerArgumentType.integer(1, 3600))
						.executes(c -> profileStart(c.getSource(),
							IntegerArgumentType.getInteger(c, "seconds")))))
				.then(Commands.literal("stop")
					.executes(c -> profileStop(c.getSource())))
				.then(Commands.literal("status")
					.executes(c -> profileStatus(c.getSource()))))));
	}

	private static LiteralArgumentBuilder<CommandSourceStack> cubeCommand() {
		// Each of the three coordinates is bounded by CubePos's coordinate range, and together
		// they build the CubePos handed to cube.
		return Commands.literal("cube")
			.then(Commands.argument("x", IntegerArgumentType.integer(CubePos.MIN_COORDINATE, CubePos.MAX_COORDINATE))
				.then(Commands.argument("y", IntegerArgumentType.integer(CubePos.MIN_COORDINATE, CubePos.MAX_COORDINATE))
					.then(Commands.argument("z", IntegerArgumentType.integer(CubePos.MIN_COORDINATE, CubePos.MAX_COORDINATE))
						.executes(command -> cube(command.getSource(),
							CubePos.of(
								IntegerArgumentType.getInteger(command, "x"),
								IntegerArgumentType.getInteger(command, "y"),
								IntegerArgumentType.getInteger(command, "z")))))));
	}

	private static LiteralArgumentBuilder<CommandSourceStack> bandsCommand() {
		// The literal is "worldgen". With no arguments it prints the generation manager summary.
		// With chunk coordinates, bounded by the cube coordinate range, it prints the per-layer
		// state of that one column instead.
		return Commands.literal("worldgen")
			.executes(command -> bands(command.getSource(), null))
			.then(Commands.argument("chunkX", IntegerArgumentType.integer(CubePos.MIN_COORDINATE, CubePos.MAX_COORDINATE))
				.then(Commands.argument("chunkZ", IntegerArgumentType.integer(CubePos.MIN_COORDINATE, CubePos.MAX_COORDINATE))
					.executes(command -> bands(command.getSource(), new ChunkPos(
						IntegerArgumentType.getInteger(command, "chunkX"),
						IntegerArgumentType.getInteger(command, "chunkZ"))))));
	}

	static LiteralArgumentBuilder<CommandSourceStack> pregenCommand() {
		// "start" uses the source's block position and the default 80-block radius. "start
		// <radiusChunks>" converts chunks to blocks by multiplying by 16, so 3 becomes 48, and
		// adding a centre replaces the source position. The band form turns its centre into chunk
		// coordinates, defaults the chunk radius to 5 and defaults the cube Y range to the full
		// coordinate range.
		return Commands.literal("pregen")
			.requires(Commands.hasPermission(Commands.LEVEL_GAMEMASTERS))
			.then(Commands.literal("start")
				.executes(command -> pregenStartBall(command.getSource(),
					BlockPos.containing(command.getSource().getPosition()),
					DEFAULT_PREGEN_RADIUS_BLOCKS))
				.then(Commands.argument("radiusChunks", IntegerArgumentType.integer(0))
					.executes(command -> pregenStartBall(command.getSource(),
						BlockPos.containing(command.getSource().getPosition()),
						IntegerArgumentType.getInteger(command, "radiusChunks") * 16))
					.then(Commands.argument("centre", BlockPosArgument.blockPos())
						.executes(command -> pregenStartBall(command.getSource(),
							BlockPosArgument.getBlockPos(command, "centre"),
							IntegerArgumentType.getInteger(command, "radiusChunks") * 16))
						.then(Commands.argument("radiusChunks", IntegerArgumentType.integer(0))
							.executes(command -> pregenStartBall(command.getSource(),
								BlockPosArgument.getBlockPos(command, "centre"),
								IntegerArgumentType.getInteger(command, "radiusChunks") * 16))))))
			.then(Commands.literal("band")
				.then(Commands.argument("centre", BlockPosArgument.blockPos())
					.executes(command -> pregenStartBand(command.getSource(),
						centreChunkX(command), centreChunkZ(command),
						DEFAULT_PREGEN_RADIUS_CHUNKS,
						CubePos.MIN_COORDINATE, CubePos.MAX_COORDINATE))
					.then(Commands.argument("radiusChunks", IntegerArgumentType.integer(0))
						.executes(command -> pregenStartBand(command.getSource(),
							centreChunkX(command), centreChunkZ(command),
							IntegerArgumentType.getInteger(command, "radiusChunks"),
							CubePos.MIN_COORDINATE, CubePos.MAX_COORDINATE))
						.then(Commands.argument("minCubeY", IntegerArgumentType.integer(CubePos.MIN_COORDINATE, CubePos.MAX_COORDINATE))
							.then(Commands.argument("maxCubeY", IntegerArgumentType.integer(CubePos.MIN_COORDINATE, CubePos.MAX_COORDINATE))
								.executes(command -> pregenStartBand(command.getSource(),
									centreChunkX(command), centreChunkZ(command),
									IntegerArgumentType.getInteger(command, "radiusChunks"),
									IntegerArgumentType.getInteger(command, "minCubeY"),
									IntegerArgumentType.getInteger(command, "maxCubeY"))))))))
			.then(Commands.literal("status")
				.executes(command -> report(command.getSource(), "MC3-PREGEN-STATUS",
					List.of(CubePregenerator.status(command.getSource().getLevel())))))
			.then(Commands.literal("stop")
				.executes(command -> {
					CommandSourceStack source = command.getSource();
					// stop returns false when this level has no running task, which is reported as
					// a failure with result 0.
					if (!CubePregenerator.stop(source.getLevel())) {
						source.sendFailure(Component.literal("No pregeneration task is running in this level"));
						return 0;
					}
					// The true flag also relays this message to other operators, unlike the report
					// lines, which only the source sees.
					source.sendSuccess(() -> Component.literal(
						"Pregeneration stopped; retention and band demand released"), true);
					return 1;
				}));
	}

	/** Default ball radius: five chunks, i.e. 80 blocks. */
	private static final int DEFAULT_PREGEN_RADIUS_CHUNKS = 5;
	/**
	 * A chunk edge is 16 blocks, so the default ball radius is 5 × 16 = 80 blocks. It is used when
	 * "start" gets no radius.
	 */
	private static final int DEFAULT_PREGEN_RADIUS_BLOCKS = DEFAULT_PREGEN_RADIUS_CHUNKS * 16;

	private static int pregenStartBall(CommandSourceStack source, BlockPos centre, int radiusBlocks) {
		// CubePregenerator signals rejection by returning a message and acceptance by returning
		// null. The message is shown to the source unchanged.
		String error = CubePregenerator.startBall(source.getLevel(),
			centre.getX(), centre.getY(), centre.getZ(), radiusBlocks);
		if (error != null) {
			source.sendFailure(Component.literal(error));
			return 0;
		}
		// The chunk figure comes back by integer division, so a 48-block radius prints as 3
		// chunks.
		source.sendSuccess(() -> Component.literal(String.format(Locale.ROOT,
			"Pregenerating a %d-chunk ball around %d %d %d", radiusBlocks / 16,
			centre.getX(), centre.getY(), centre.getZ())), true);
		return 1;
	}

	private static int pregenStartBand(CommandSourceStack source, int centerChunkX, int centerChunkZ,
			int radiusChunks, int minCubeY, int maxCubeY) {
		// Same contract as the ball form: a non-null string is the reason the band was refused.
		String error = CubePregenerator.startBand(source.getLevel(),
			centerChunkX, centerChunkZ, radiusChunks, minCubeY, maxCubeY);
		if (error != null) {
			source.sendFailure(Component.literal(error));
			return 0;
		}
		source.sendSuccess(() -> Component.literal(String.format(Locale.ROOT,
			"Pregenerating band columns within %d chunks of (%d, %d), cubes %d..%d",
			radiusChunks, centerChunkX, centerChunkZ, minCubeY, maxCubeY)), true);
		return 1;
	}

	private static int centreChunkX(CommandContext<CommandSourceStack> command) {
		// The arithmetic shift by 4 floors the block coordinate to its chunk, so block 17 gives
		// chunk 1 and block -1 gives chunk -1 rather than 0.
		return BlockPosArgument.getBlockPos(command, "centre").getX() >> 4;
	}

	private static int centreChunkZ(CommandContext<CommandSourceStack> command) {
		return BlockPosArgument.getBlockPos(command, "centre").getZ() >> 4;
	}

	private static String decorationStatusFact() {
		try {
			// If resolving the configured strategy or its key throws a RuntimeException, the raw
			// configured value is printed inside invalid(...) so that status still completes.
			return Mc3Config.get().decorationStrategy().key();
		} catch (RuntimeException invalid) {
			return "invalid(" + Mc3Config.get().decorationStrategy + ")";
		}
	}

	private static int status(CommandSourceStack source) {
		ServerLevel level = source.getLevel();
		List<String> facts = new ArrayList<>();
		boolean cubic = Cubic.isCubic(level);
		facts.add("cubic=" + cubic);
		ServerPlayer player = source.getPlayer();
		int serverViewDistance = level.getServer().getPlayerList().getViewDistance();
		// For the console and other non-player sources this is the server view distance. Players
		// get their requested distance clamped to 2..server distance, so a request of 32 on a
		// server at 12 gives 12, and a request of 1 gives 2.
		int horizontal = player == null
			? serverViewDistance
			: Mth.clamp(player.requestedViewDistance(), 2, serverViewDistance);
		facts.add("view.horizontal=" + horizontal);
		facts.add("view.vertical=" + Cubic.verticalViewDistance(horizontal));
		// A non-cubic level reports only the cubic flag and the two view distances. The
		// repository, worldgen, save, POI and per-player sections below are skipped.
		if (!cubic) {
			return report(source, "MC3-DEBUG-STATUS level=" + level.dimension().identifier(), facts);
		}
		LevelCubeRepository repository = LevelCubeRepository.getIfPresentOrNull(level);
		// Without a repository, the decoration strategy is read from the config rather than from
		// the repository.
		if (repository == null) {
			facts.add("cubes.repository=absent");
			facts.add("worldgen.decoration=" + decorationStatusFact());
		} else {
			facts.add("cubes.allocated=" + repository.allocatedCubeCount());
			facts.add("cubes.referenced=" + repository.referencedCubeCount());
			facts.add("cubes.generationsQueued=" + repository.queuedGenerationCount());
			facts.add("cubes.generationsActive=" + repository.activeGenerationCount());
			facts.add("cubes.terminalFailures=" + repository.terminalFailureCount());
			facts.add("cubes.lightRefreshes=" + repository.engineLightRefreshCount());
			facts.add("cubes.lightSkyRewrites=" + repository.engineLightSkyRewriteCount());
			facts.add("cubes.lightBlockRewrites=" + repository.engineLightBlockRewriteCount());
			facts.add("worldgen.decoration=" + repository.decorationStrategy().key());
		}
		LayerGenerationManager generation = LayerGenerationManager.getIfPresentOrNull(level);
		if (generation == null) {
			facts.add("worldgen.manager=absent");
		} else {
			LayerGenerationManager.Snapshot snapshot = generation.snapshot();
			facts.add("worldgen.demanders=" + snapshot.players());
			facts.add("worldgen.demanded=" + snapshot.demanded());
			facts.add("worldgen.waiting=" + snapshot.waiting());
			facts.add("worldgen.queued=" + snapshot.queued());
			facts.add("worldgen.active=" + snapshot.active());
			facts.add("worldgen.ready=" + snapshot.ready());
			facts.add("worldgen.blocked=" + snapshot.blocked());
		}
		// Closure metrics come only from a LayeredChunkGenerator; any other generator yields
		// worldgen.closure=absent.
		if (level.getChunkSource().getGenerator() instanceof LayeredChunkGenerator layered) {
			facts.add(unifiedClosureFact(layered.unifiedClosureAdmissionMetrics()));
		} else {
			facts.add(unifiedClosureFact(null));
		}
		// Pregeneration state, shed column saves, POI storage sizes and
		// delivery skylight gauges.
		facts.add("pregen=" + CubePregenerator.status(level));
		// The cast requires the level's chunk map to implement ChunkSaveBackpressure.Stats;
		// otherwise a ClassCastException ends the command before any line is sent.
		facts.add("saves.shed=" + ((ChunkSaveBackpressure.Stats) level.getChunkSource().chunkMap).mc3$shedColumnStores());
		// Same kind of precondition: the POI manager must implement SectionStorageAccessor before
		// its storage-slot and loaded-column sizes can be read.
		SectionStorageAccessor poiStorage = (SectionStorageAccessor) level.getPoiManager();
		facts.add("poi.storageSlots=" + poiStorage.mc3$getStorage().size());
		facts.add("poi.loadedColumns=" + poiStorage.mc3$getLoadedChunks().size());
		facts.add("delivery.sky.engine=" + DeliverySkyGauges.engine());
		facts.add("delivery.sky.derived=" + DeliverySkyGauges.derived());
		facts.add("delivery.sky.keptStoredAbsent=" + DeliverySkyGauges.keptStoredAbsent());
		facts.add("delivery.sky.keptStoredNoHalo=" + DeliverySkyGauges.keptStoredNoHalo());
		if (LightMapCopyTelemetry.enabled()) {
			facts.add("lightMapCopyTelemetry=" + LightMapCopyTelemetry.status());
		}
		// One line per player in this level. Each line uses that player's own clamped view
		// distance, not the distance computed above for the source.
		for (ServerPlayer other : level.players()) {
			CubeSender.SenderSnapshot sender = CubeTracker.sender(other).debugSnapshot();
			int playerHorizontal = Mth.clamp(other.requestedViewDistance(), 2, serverViewDistance);
			int playerVertical = Cubic.verticalViewDistance(playerHorizontal);
			// expected counts the cubes around the player's current cube within a horizontal
			// radius one larger than the clamped view distance, together with the derived vertical
			// radius. It is shown beside the sender's pending, sent and delivered counts for
			// comparison.
			int expected = CubeTrackingView.countContained(CubePos.ofBlock(
				other.getBlockX(), other.getBlockY(), other.getBlockZ()),
				playerHorizontal + 1, playerVertical);
			facts.add(String.format(Locale.ROOT,
				"player.%s viewHorizontal=%d viewVertical=%d expected=%d pending=%d sent=%d delivered=%d refresh=%d forgets=%d preparing=%d terminalFailures=%d unackedBatches=%d",
				other.getGameProfile().name(), playerHorizontal, playerVertical, expected,
				sender.pending(), sender.sent(), sender.delivered(), sender.refreshPending(),
				sender.pendingForgets(), sender.preparing(),
				sender.terminalPreparationFailures(), sender.unacknowledgedBatches()));
		}
		return report(source, "MC3-DEBUG-STATUS level=" + level.dimension().identifier(), facts);
	}

	static String unifiedClosureFact(UnifiedClosureDecoration.@Nullable AdmissionMetrics metrics) {
		// Null means no closure metrics are available; status passes null for every generator that
		// is not layered.
		if (metrics == null) {
			return "worldgen.closure=absent";
		}
		// The value labelled footprint is pristineSectionsPerClosure, and the one labelled
		// terrainComputed is terrainSectionsComputed.
		return String.format(Locale.ROOT,
			"worldgen.closure=limit=%d active=%d queued=%d cacheCapacity=%d cacheEntries=%d footprint=%d terrainComputed=%d sectionCopies=%d",
			metrics.limit(), metrics.active(), metrics.queued(), metrics.cacheCapacity(),
			metrics.cacheEntries(), metrics.pristineSectionsPerClosure(), metrics.terrainSectionsComputed(),
			metrics.sectionCopies());
	}

	private static int cube(CommandSourceStack source, CubePos pos) {
		ServerLevel level = source.getLevel();
		List<String> facts = new ArrayList<>();
		LevelCubeRepository repository = LevelCubeRepository.getIfPresentOrNull(level);
		// Without a repository only its absence is reported; residency, reference counts and
		// resident details are all skipped.
		if (repository == null) {
			facts.add("repository=absent");
		} else {
			facts.add("resident=" + repository.isResident(pos));
			facts.add("referenced=" + repository.isReferencedResident(pos));
			facts.add("references=" + repository.referenceCount(pos));
			facts.add("runtimePublished=" + repository.isRuntimePublishedResident(pos));
			// Status, provenance and light come only from a resident that is also referenced. An
			// unreferenced resident shows just the flags above.
			ResidentCube resident = repository.getReferencedResidentOrNull(pos);
			if (resident != null) {
				facts.add("status=" + resident.status().getName());
				CubeTerrainProvenance provenance = resident.terrainProvenance();
				facts.add("provenance.kind=" + provenance.kind().serializedName());
				facts.add("provenance.generatedOnly=" + provenance.isGeneratedOnly());
				facts.add("light.authoritative=" + resident.hasAuthoritativeLight());
			}
		}
		LayerGenerationManager generation = LayerGenerationManager.getIfPresentOrNull(level);
		if (generation != null) {
			facts.add("decoration.ready=" + generation.isCubeReady(level, pos));
			facts.add("decoration.published=" + generation.isCubePublishedForTicks(pos));
			facts.add("decoration.readyForDelivery=" + generation.isCubeDecorationReadyForDelivery(pos));
		} else {
			facts.add("decoration.manager=absent");
		}
		// Per-player delivery state is added only when a player ran the command; console sources
		// get the level facts alone.
		ServerPlayer player = source.getPlayer();
		if (player != null) {
			CubeSender sender = CubeTracker.sender(player);
			CubeSender.CubeDebugState state = sender.debugCubeState(pos);
			facts.add("player.tracked=" + CubeTracker.isTracking(player, level, pos));
			facts.add("player.payloadSent=" + state.sent());
			// usable comes from hasSent on the sender, separately from the raw sent flag in the
			// debug state, so the two lines can differ.
			facts.add("player.usable=" + sender.hasSent(pos));
			facts.add("player.pending=" + state.pending());
			facts.add("player.refreshPending=" + state.refreshPending());
			facts.add("player.forgetPending=" + state.forgetPending());
			facts.add("player.preparing=" + state.preparing());
			facts.add("player.staleInFlight=" + state.staleInFlight());
			facts.add("player.deferred=" + state.deferred());
			facts.add("player.failureBlocked=" + state.failureBlocked());
			facts.add("player.currentAcknowledged=" + state.currentAcknowledged());
		}
		return report(source, "MC3-DEBUG-CUBE cube=("
			+ pos.x() + "," + pos.y() + "," + pos.z() + ")", facts);
	}

	/** Prints the player's far LOD status and counters. */
	private static int farLod(CommandSourceStack source) {
		ServerPlayer player = source.getPlayer();
		// Both counters belong to the executing player's cube sender, so non-player sources are
		// refused.
		if (player == null) {
			source.sendFailure(Component.literal("/mc3 farlod requires a player"));
			return 0;
		}
		// Status and counters go out as two separate messages, visible only to the source.
		source.sendSuccess(() -> Component.literal("[MC3] " + CubeTracker.sender(player).farLodStatus()), false);
		source.sendSuccess(() -> Component.literal("[MC3] " + CubeTracker.sender(player).farLodCounters()), false);
		return 1;
	}

	/** Generates one far LOD column and reports, once it completes, the cubes the feeder would send. */
	private static int farLodProbe(CommandSourceStack source, int chunkX, int chunkZ) {
		// Far LOD generation is reached through the level's repository. A level with no repository
		// is refused the same way as a repository with no generation service.
		LevelCubeRepository repository = LevelCubeRepository.getIfPresentOrNull(source.getLevel());
		FarLodGeneration generation = repository == null ? null : repository.farLodGeneration();
		if (generation == null) {
			source.sendFailure(Component.literal("Far LOD generation is unavailable in this level"));
			return 0;
		}
		// The timer starts before the request, so the reported milliseconds cover queueing,
		// generation and the hop back to the server thread.
		long started = System.nanoTime();
		// The completion can run on another thread, so the whole report is moved onto the server
		// thread through execute before the source is used. The command itself returns 1 at once,
		// before the probe finishes.
		generation.probeColumn(chunkX, chunkZ).whenComplete((cubes, failure) -> source.getServer().execute(() -> {
			if (failure != null) {
				source.sendFailure(Component.literal("Far LOD probe failed: " + failure));
				return;
			}
			StringBuilder ys = new StringBuilder();
			long bytes = 0;
			// ys lists the cube Y coordinates, space-separated, in the order returned. bytes adds
			// up the payload size that voxyPayloadBytes computes for each cube.
			for (VoxyIngestPayload cube : cubes) {
				if (!ys.isEmpty()) {
					ys.append(' ');
				}
				ys.append(cube.cubePos().y());
				bytes += CubeSender.voxyPayloadBytes(cube.sectionData(), cube.skyLight(), cube.blockLight());
			}
			String report = String.format(Locale.ROOT,
				"[MC3] far LOD probe %d,%d: %d cubes (%d bytes) in %d ms, cube Y: %s",
				chunkX, chunkZ, cubes.size(), bytes, (System.nanoTime() - started) / 1_000_000, ys);
			Mc3.LOGGER.info(report);
			source.sendSuccess(() -> Component.literal(report), false);
		}));
		return 1;
	}

	/**
	 * Builds a square of columns through the same generation service used by
	 * per-player far LOD and reports both column and non-air-section throughput.
	 */
	private static int farLodBench(CommandSourceStack source, int columns) {
		LevelCubeRepository repository = LevelCubeRepository.getIfPresentOrNull(source.getLevel());
		FarLodGeneration generation = repository == null ? null : repository.farLodGeneration();
		if (generation == null) {
			source.sendFailure(Component.literal("Far LOD generation is unavailable in this level"));
			return 0;
		}
		// Columns are laid out row by row in a square of side ceil(sqrt(columns)) anchored at
		// chunk (1000, 1000). For 10 columns the side is 4, so i=9 maps to (1001, 1002) and the
		// last row is only partly filled.
		int side = (int) Math.ceil(Math.sqrt(columns));
		long started = System.nanoTime();
		// builtCubes is a running total, so the bench reports the difference from this snapshot.
		long builtBefore = generation.builtCubes();
		// The counters are atomic because thenAccept callbacks for different columns can run at
		// the same time on different threads.
		AtomicLong cubes = new AtomicLong();
		AtomicLong bytes = new AtomicLong();
		List<CompletableFuture<?>> futures = new ArrayList<>(columns);
		for (int i = 0; i < columns; i++) {
			futures.add(generation.probeColumn(1000 + i % side, 1000 + i / side).thenAccept(list -> {
				cubes.addAndGet(list.size());
				for (var cube : list) {
					bytes.addAndGet(CubeSender.voxyPayloadBytes(cube.sectionData(), cube.skyLight(), cube.blockLight()));
				}
			}));
		}
		// allOf completes once every column is done, and exceptionally if any column failed. The
		// report still prints in that case, with a FAILED suffix, and the cube and byte counts
		// then cover only the columns whose callbacks ran.
		CompletableFuture.allOf(futures.toArray(CompletableFuture[]::new)).whenComplete((ignored, failure) ->
				source.getServer().execute(() -> {
					// Each rate divides by the elapsed seconds, measured on the server thread
					// after all columns have finished.
					double seconds = (System.nanoTime() - started) / 1_000_000_000D;
					String report = String.format(Locale.ROOT,
						"[MC3] far LOD bench: %d columns in %.2f s = %.0f columns/s with %d workers; %.0f sent-cubes/s (%d non-air), %.0f built-cubes/s (%d incl. air), %d bytes%s",
					columns, seconds, columns / seconds, generation.workers(),
					cubes.get() / seconds, cubes.get(),
					(generation.builtCubes() - builtBefore) / seconds,
					generation.builtCubes() - builtBefore, bytes.get(),
					failure == null ? "" : " (FAILED: " + failure + ")");
					Mc3.LOGGER.info(report);
					source.sendSuccess(() -> Component.literal(report), false);
				}));
		return 1;
	}

	/** Starts a near-field performance fixture at the source's position, optionally at another height. */
	private static int nearBench(CommandContext<CommandSourceStack> command, @Nullable Double y) {
		CommandSourceStack source = command.getSource();
		Vec3 at = source.getPosition();
		String error;
		try {
			// The arguments are read inside the try, so any Throwable from reading them or from
			// NearBench.start is logged and returned to the source as failure text; nothing
			// propagates to Brigadier. A null y keeps the source's own height, while x and z
			// always come from the source position.
			error = NearBench.start(source.getLevel(),
				IntegerArgumentType.getInteger(command, "seconds"),
				DoubleArgumentType.getDouble(command, "speed"),
				IntegerArgumentType.getInteger(command, "tpEverySeconds"),
				at.x, y == null ? at.y : y, at.z);
		} catch (Throwable failure) {
			Mc3.LOGGER.error("nearbench failed to start", failure);
			error = String.valueOf(failure);
		}
		// As with pregen, a non-null string from start means the bench did not start.
		if (error != null) {
			source.sendFailure(Component.literal(error));
			return 0;
		}
		source.sendSuccess(() -> Component.literal(
			"Near-field bench started; watch MC3-NEARBENCH log lines"), true);
		return 1;
	}

	private static int sender(CommandSourceStack source) {
		ServerPlayer player = source.getPlayer();
		if (player == null) {
			source.sendFailure(Component.literal("/mc3 sender requires a player"));
			return 0;
		}
		CubeSender.SenderSnapshot snapshot = CubeTracker.sender(player).debugSnapshot();
		// The connection's chunk sender is cast to PlayerChunkSenderAccess so that its batch
		// quota, desired rate and unacknowledged-batch limits can be shown beside the cube
		// sender's counts.
		PlayerChunkSenderAccess access = (PlayerChunkSenderAccess) player.connection.chunkSender;
		// All sender counters come from the single snapshot taken above, so they describe the same
		// moment.
		List<String> facts = List.of(
			"pending=" + snapshot.pending(),
			"refreshPending=" + snapshot.refreshPending(),
			"sent=" + snapshot.sent(),
			"delivered=" + snapshot.delivered(),
			"pendingForgets=" + snapshot.pendingForgets(),
			"preparing=" + snapshot.preparing(),
			"terminalPreparationFailures=" + snapshot.terminalPreparationFailures(),
			"repeatedTerminalFailures=" + snapshot.repeatedTerminalFailures(),
			"unacknowledgedBatches=" + snapshot.unacknowledgedBatches(),
			String.format(Locale.ROOT, "quota.batch=%.1f", access.mc3$getBatchQuota()),
			String.format(Locale.ROOT, "quota.desiredPerTick=%.1f", access.mc3$getDesiredChunksPerTick()),
			"quota.memory=" + access.mc3$isMemoryConnection(),
			"quota.unacknowledged=" + access.mc3$getUnacknowledgedBatches(),
			"quota.maxUnacknowledged=" + access.mc3$getMaxUnacknowledgedBatches());
		return report(source, "MC3-DEBUG-SENDER player=" + player.getGameProfile().name(), facts);
	}

	private static int bands(CommandSourceStack source, @Nullable ChunkPos column) {
		ServerLevel level = source.getLevel();
		LayerGenerationManager generation = LayerGenerationManager.getIfPresentOrNull(level);
		// Both forms need the level's deferred generation manager; without it the command fails
		// with result 0.
		if (generation == null) {
			source.sendFailure(Component.literal(
				"No deferred generation manager in " + level.dimension().identifier()));
			return 0;
		}
		List<String> facts = new ArrayList<>();
		// With a column, this prints one line per layer from debugColumnStates, with a null phase
		// shown as none, and returns before the summary below.
		if (column != null) {
			for (LayerGenerationManager.ColumnLayerDebug state : generation.debugColumnStates(column)) {
				facts.add(String.format(Locale.ROOT,
					"layer=%d..%d phase=%s ready=%s ticksPublished=%s nextAttemptTick=%d",
					state.layer().minY(), state.layer().maxY(),
					state.phase() == null ? "none" : state.phase(), state.ready(),
					state.ticksPublished(), state.nextAttemptTick()));
			}
			return report(source, "MC3-DEBUG-BANDS chunk=("
				+ column.x() + "," + column.z() + ")", facts);
		}
		LayerGenerationManager.Snapshot snapshot = generation.snapshot();
		facts.add("players=" + snapshot.players());
		facts.add("demanded=" + snapshot.demanded());
		facts.add("waiting=" + snapshot.waiting());
		facts.add("queued=" + snapshot.queued());
		facts.add("active=" + snapshot.active());
		facts.add("ready=" + snapshot.ready());
		facts.add("blocked=" + snapshot.blocked());
		for (LayerGenerationManager.ActiveJobDebug job : generation.debugActiveJobs()) {
			// The age uses System.nanoTime, the same clock as the job's startedNanos, truncated to
			// whole milliseconds.
			long ageMillis = (System.nanoTime() - job.startedNanos()) / 1_000_000;
			facts.add(String.format(Locale.ROOT,
				"activeJob chunk=(%d,%d) layer=%d..%d ageMs=%d",
				job.key().chunkX(), job.key().chunkZ(),
				job.key().layer().minY(), job.key().layer().maxY(), ageMillis));
		}
		return report(source, "MC3-DEBUG-BANDS level=" + level.dimension().identifier(), facts);
	}

	private static int light(CommandSourceStack source, BlockPos pos) {
		ServerLevel level = source.getLevel();
		List<String> facts = new ArrayList<>();
		// getBrightness reads engine light at the position. skyRaw queries the sky layer listener
		// directly, so the two values can be compared.
		facts.add("engine.sky=" + level.getBrightness(LightLayer.SKY, pos));
		facts.add("engine.skyRaw=" + level.getChunkSource().getLightEngine()
			.getLayerListener(LightLayer.SKY).getLightValue(pos));
		facts.add("engine.block=" + level.getBrightness(LightLayer.BLOCK, pos));
		facts.add(String.format(Locale.ROOT, "directSky.exposure=%.2f",
			DirectSkyExposure.factor(level, pos)));
		// On a cubic level, also report the cubic sky brightness.
		if (Cubic.isCubic(level)) {
			facts.add("directSky.brightness=" + DirectSkyExposure.skyBrightnessForCubic(level, pos));
		}
		boolean legal = CubeBlockAddress.isLegal(pos);
		facts.add("cube.legal=" + legal);
		boolean authoritativeLight = CubicNaturalSpawning.hasAuthoritativeCubeLight(level, pos);
		facts.add("cube.authoritativeLight=" + authoritativeLight);
		// failsClosed is the negation of authoritativeLight: without authoritative cube light, the
		// spawn gate is reported as closed.
		facts.add("spawnGate.failsClosed=" + !authoritativeLight);
		return report(source, "MC3-DEBUG-LIGHT pos=("
			+ pos.getX() + "," + pos.getY() + "," + pos.getZ() + ")", facts);
	}

	private static int spawnCheck(CommandSourceStack source, BlockPos pos) {
		ServerLevel level = source.getLevel();
		boolean legal = CubeBlockAddress.isLegal(pos);
		// The envelope is checked only for legal positions, and an illegal position reports false
		// without calling the check. Light is checked in every case.
		boolean envelope = legal && CubicNaturalSpawning.hasReferencedResidentSpawnEnvelope(level, pos);
		boolean authoritativeLight = CubicNaturalSpawning.hasAuthoritativeCubeLight(level, pos);
		// gate names the first failing check in the order legal, envelope, light, so a position
		// that fails several reports only the earliest. "none" means all three passed, matching
		// admittedByMc3Gates.
		String gate = !legal
			? "illegal-position"
			: !envelope
				? "residency-envelope"
				: !authoritativeLight
					? "unknown-light-fail-closed"
					: "none";
		List<String> facts = List.of(
			"legal=" + legal,
			"residencyEnvelope=" + envelope,
			"authoritativeLight=" + authoritativeLight,
			"engine.sky=" + level.getBrightness(LightLayer.SKY, pos),
			"engine.block=" + level.getBrightness(LightLayer.BLOCK, pos),
			String.format(Locale.ROOT, "directSky.exposure=%.2f",
				DirectSkyExposure.factor(level, pos)),
			"gate=" + gate,
			"admittedByMc3Gates=" + (legal && envelope && authoritativeLight));
		return report(source, "MC3-DEBUG-SPAWNCHECK pos=("
			+ pos.getX() + "," + pos.getY() + "," + pos.getZ() + ")", facts);
	}

	private static int spawnStats(CommandSourceStack source, String label) {
		ServerLevel level = source.getLevel();
		// The last spawn state may be null; in that case the counted values, spawnable chunks and
		// caps are all zero.
		NaturalSpawner.SpawnState state = level.getChunkSource().getLastSpawnState();
		Map<MobCategory, Integer> actualCounts = new EnumMap<>(MobCategory.class);
		int actualTotal = 0;
		int invalidLegal = 0;
		int invalidEnvelope = 0;
		boolean cubic = Cubic.isCubic(level);
		// Only living Mob instances are counted, and the MISC category is skipped both here and in
		// the per-category lines.
		for (Entity entity : level.getAllEntities()) {
			if (entity instanceof Mob mob && mob.isAlive()) {
				MobCategory category = mob.getType().getCategory();
				if (category == MobCategory.MISC) {
					continue;
				}
				actualCounts.merge(category, 1, Integer::sum);
				actualTotal++;
				BlockPos pos = mob.blockPosition();
				// A mob at an illegal position adds to invalid.legal and skips the envelope check,
				// so each mob adds to at most one invalid counter. The envelope is checked only on
				// cubic levels.
				if (!CubeBlockAddress.isLegal(pos)) {
					invalidLegal++;
					continue;
				}
				if (cubic && !CubicNaturalSpawning.hasReferencedResidentSpawnEnvelope(level, pos)) {
					invalidEnvelope++;
				}
			}
		}
		int spawnableChunks = state == null ? 0 : state.getSpawnableChunkCount();
		// This diameter is squared to 289 in the cap formula below.
		int spawnDiameter = 17;
		List<String> facts = new ArrayList<>();
		facts.add("gamerule.spawnMobs=" + level.getGameRules().get(GameRules.SPAWN_MOBS));
		facts.add("cubic=" + cubic);
		facts.add("players=" + level.players().size());
		facts.add("spawnState.available=" + (state != null));
		facts.add("spawnableChunks=" + spawnableChunks);
		facts.add("actual.total=" + actualTotal);
		facts.add("invalid.legal=" + invalidLegal);
		facts.add("invalid.envelope=" + invalidEnvelope);
		for (MobCategory category : MobCategory.values()) {
			if (category == MobCategory.MISC) {
				continue;
			}
			int counted = state == null ? 0 : state.getMobCategoryCounts().getInt(category);
			// The cap uses integer arithmetic in this order: the per-chunk maximum times the
			// spawnable chunks, divided by 289. A category allowing 70 with 578 spawnable chunks
			// gives 70 × 578 / 289 = 140.
			int cap = category.getMaxInstancesPerChunk() * spawnableChunks / (spawnDiameter * spawnDiameter);
			facts.add("category." + category.getName() + ".actual="
				+ actualCounts.getOrDefault(category, 0));
			facts.add("category." + category.getName() + ".counted=" + counted);
			facts.add("category." + category.getName() + ".cap=" + cap);
		}
		return report(source, "MC3-DEBUG-SPAWNSTATS label=" + label
			+ " level=" + level.dimension().identifier(), facts);
	}

	private static int traffic(CommandSourceStack source, @Nullable Boolean enabled) {
		if (enabled != null) {
			// The flag is written into the shared config and saved at once. The reported value is
			// read back afterwards, so it shows the setting now in effect.
			Mc3Config.get().debugCubeTraffic = enabled;
			Mc3Config.save();
		}
		return report(source, "MC3-DEBUG-TRAFFIC", List.of(
			"debugCubeTraffic=" + Mc3Config.get().debugCubeTraffic));
	}

	private static int heal(CommandSourceStack source) {
		ServerPlayer player = source.getPlayer();
		if (player == null) {
			source.sendFailure(Component.literal("/mc3 heal requires a player"));
			return 0;
		}
		// The heal is requested here; the reply only states that it was queued and does not wait
		// for any result.
		CubeTracker.healCubeView(player, player.level());
		return report(source, "MC3-DEBUG-HEAL player=" + player.getGameProfile().name(),
			List.of("healCubeView=queued"));
	}

	private static int report(CommandSourceStack source, String header, List<String> facts) {
		// The header and each fact go out as separate lines with the broadcast flag false, so only
		// the source sees them. The method returns 1 even for an empty list.
		source.sendSuccess(() -> Component.literal(header), false);
		for (String fact : facts) {
			source.sendSuccess(() -> Component.literal(fact), false);
		}
		return 1;
	}

	// ---- profiler commands ----
	private static int profileStart(CommandSourceStack source, int seconds) {
		// The result comes straight from Mc3Profiler, with messages relayed as broadcast successes
		// or as failures. A bare "start" passes 60 seconds from the command tree.
		return Mc3Profiler.start(seconds, Environment.from(source.getServer()),
			component -> source.sendSuccess(() -> component, true), source::sendFailure);
	}

	private static int profileStop(CommandSourceStack source) {
		// Stop messages and failures are relayed through the same two callbacks as start.
		return Mc3Profiler.stop(component -> source.sendSuccess(() -> component, true), source::sendFailure);
	}

	private static int profileStatus(CommandSourceStack source) {
		// Status has no failure path, so only the success callback is passed.
		return Mc3Profiler.status(component -> source.sendSuccess(() -> component, true));
	}
}
