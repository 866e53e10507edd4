// Stand-in for Distant Horizons' LOD state of one server level (not the real class): hands the chunks loaded around the
// players to SharedApi, asks the level's registered API world generator for the LOD sections around the players, keeps
// what it gets and forgets the sections no player is near any more.
package com.seibel.distanthorizons.standin;

import com.seibel.distanthorizons.api.enums.worldGeneration.EDhApiDistantGeneratorMode;
import com.seibel.distanthorizons.api.enums.worldGeneration.EDhApiWorldGeneratorReturnType;
import com.seibel.distanthorizons.api.interfaces.override.worldGenerator.IDhApiWorldGenerator;
import com.seibel.distanthorizons.api.objects.DhApiResult;
import com.seibel.distanthorizons.api.objects.data.DhApiTerrainDataPoint;
import com.seibel.distanthorizons.common.wrappers.world.ServerLevelWrapper;
import com.seibel.distanthorizons.core.api.internal.SharedApi;

import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CancellationException;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.block.state.BlockState;

import org.jetbrains.annotations.Nullable;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class LodStore {
    private static final Logger LOGGER = LoggerFactory.getLogger("DistantHorizons");
    /** Chunks along one side of a section. */
    private static final int SECTION_CHUNKS = LodSection.WIDTH / 16;

    public final ServerLevelWrapper wrapper;
    private final ServerLevel level;
    private final int radiusChunks;
    private final ExecutorService workers;
    private volatile @Nullable IDhApiWorldGenerator generator;
    /** Sections asked for, by packed section position; kept until no player is near them. */
    private final Map<Long, CompletableFuture<Void>> requested = new ConcurrentHashMap<>();
    private final Map<Long, LodSection> kept = new ConcurrentHashMap<>();
    /** Loaded chunks already handed to SharedApi. */
    private final Set<Long> handedChunks = new HashSet<>();
    private volatile long centreChunk;

    public LodStore(ServerLevel level, int radiusChunks, ExecutorService workers) {
        this.level = level;
        this.wrapper = new ServerLevelWrapper(level);
        this.radiusChunks = radiusChunks;
        this.workers = workers;
    }

    /** Through DhApi.worldGenOverrides: the generator that makes this level's LODs from now on. */
    public DhApiResult<Void> setGenerator(IDhApiWorldGenerator generator) {
        EDhApiWorldGeneratorReturnType type = generator.getReturnType();
        // Only API_DATA_SOURCES generators are taken here, where Distant Horizons also serves
        // generators that return VANILLA_CHUNKS or API_CHUNKS.
        if (type != EDhApiWorldGeneratorReturnType.API_DATA_SOURCES) {
            return DhApiResult.createFail("only API_DATA_SOURCES generators are served, not " + type);
        }
        this.generator = generator;
        return DhApiResult.createSuccess();
    }

    /** One server tick. */
    public void tick() {
        Set<Long> wanted = new HashSet<>();
        Set<Long> loaded = new HashSet<>();
        int view = this.level.getServer().getPlayerList().getViewDistance();
        for (ServerPlayer player : this.level.players()) {
            int cx = player.blockPosition().getX() >> 4;
            int cz = player.blockPosition().getZ() >> 4;
            this.centreChunk = ChunkPos.pack(cx, cz);
            for (int sx = Math.floorDiv(cx - this.radiusChunks, SECTION_CHUNKS); sx <= Math.floorDiv(cx + this.radiusChunks, SECTION_CHUNKS); sx++) {
                for (int sz = Math.floorDiv(cz - this.radiusChunks, SECTION_CHUNKS); sz <= Math.floorDiv(cz + this.radiusChunks, SECTION_CHUNKS); sz++) {
                    wanted.add(ChunkPos.pack(sx, sz));
                }
            }
            for (int x = cx - view; x <= cx + view; x++) {
                for (int z = cz - view; z <= cz + view; z++) {
                    if (this.level.hasChunk(x, z)) {
                        loaded.add(ChunkPos.pack(x, z));
                    }
                }
            }
        }
        // A chunk that unloaded is handed over again when it loads again.
        this.handedChunks.retainAll(loaded);
        for (long chunk : loaded) {
            if (this.handedChunks.add(chunk)) {
                SharedApi.INSTANCE.applyChunkUpdate(new StandInChunkWrapper(this.level.getChunk(ChunkPos.getX(chunk), ChunkPos.getZ(chunk))),
                        this.wrapper, true);
            }
        }
        this.requested.entrySet().removeIf(entry -> {
            if (wanted.contains(entry.getKey())) {
                return false;
            }
            entry.getValue().cancel(false);
            return true;
        });
        // Sections live only in memory and are dropped once no player is near them, where Distant
        // Horizons saves its LODs to disk and keeps them.
        this.kept.keySet().retainAll(wanted);
        IDhApiWorldGenerator generator = this.generator;
        if (generator == null) {
            return;
        }
        boolean started = false;
        for (long section : wanted) {
            if (this.requested.containsKey(section)) {
                continue;
            }
            if (!started) {
                generator.preGeneratorTaskStart();
                started = true;
            }
            this.request(generator, section);
        }
    }

    private void request(IDhApiWorldGenerator generator, long section) {
        int sx = ChunkPos.getX(section);
        int sz = ChunkPos.getZ(section);
        // The FEATURES mode is fixed here, where Distant Horizons passes the distant generator
        // mode set in its config.
        CompletableFuture<Void> future = generator.generateLod(sx * SECTION_CHUNKS, sz * SECTION_CHUNKS, sx, sz, (byte) 0,
                new LodSection(), EDhApiDistantGeneratorMode.FEATURES, this.workers, filled -> {
                    if (this.requested.containsKey(section)) {
                        this.kept.put(section, (LodSection) filled);
                    }
                });
        this.requested.put(section, future);
        future.whenComplete((ignored, failure) -> {
            if (failure != null && !(failure instanceof CancellationException)) {
                LOGGER.warn("LOD section {}, {} of {} failed: {}", sx, sz, this.level.dimension().identifier(), failure.toString());
            }
        });
    }

    /** The level unloaded: nothing more is asked for. */
    public void close() {
        this.requested.values().forEach(future -> future.cancel(false));
        this.requested.clear();
        this.kept.clear();
    }

    /** What the level's LODs hold, for a client that shows them from block Y {@code minHeight} up. */
    public String describe(int minHeight) {
        long columns = 0;
        long points = 0;
        int surface = Integer.MIN_VALUE;
        for (LodSection data : this.kept.values()) {
            for (int rz = 0; rz < LodSection.WIDTH; rz++) {
                for (int rx = 0; rx < LodSection.WIDTH; rx++) {
                    List<DhApiTerrainDataPoint> column = data.column(rx, rz);
                    if (column == null) {
                        continue;
                    }
                    columns++;
                    points += column.size();
                    for (DhApiTerrainDataPoint point : column) { // top-down: the first solid point is the surface
                        if (!(point.blockStateWrapper().getWrappedMcObject() instanceof BlockState state && state.isAir())) {
                            surface = Math.max(surface, minHeight + point.topYBlockPos() - 1);
                            break;
                        }
                    }
                }
            }
        }
        return String.format(Locale.ROOT, "%s: %d of %d LOD sections around chunk %d, %d kept (%d columns, %d data points,"
                        + " highest surface Y %s); %d loaded chunks built into LODs", this.level.dimension().identifier(),
                this.kept.size(), this.requested.size(), ChunkPos.getX(this.centreChunk), ChunkPos.getZ(this.centreChunk),
                columns, points, surface == Integer.MIN_VALUE ? "-" : surface, SharedApi.INSTANCE.builtChunks(this.wrapper));
    }
}
