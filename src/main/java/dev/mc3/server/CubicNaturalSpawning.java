package dev.mc3.server;

import dev.mc3.api.Cubic;
import dev.mc3.api.cube.CubePos;
import dev.mc3.profile.IdleClockTrace;
import dev.mc3.profile.Mc3Profiling;
import dev.mc3.worldgen.LayeredChunkGenerator;

import java.util.OptionalInt;
import java.util.function.IntPredicate;

import net.minecraft.core.BlockPos;
import net.minecraft.core.SectionPos;
import net.minecraft.core.registries.Registries;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.util.RandomSource;
import net.minecraft.world.entity.MobCategory;
import net.minecraft.world.level.StructureManager;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraft.world.level.levelgen.structure.BuiltinStructures;
import net.minecraft.world.level.levelgen.structure.Structure;

import org.jspecify.annotations.Nullable;

/** Cubic-only spawn candidate and final legality policy; vanilla owns spawn placement mechanics. */
public final class CubicNaturalSpawning {
    /**
     * Maximum vertical block distance from the player's Y that a spawn window
     * may extend in either direction.
     */
    private static final int MAX_PLAYER_DISTANCE = 128;

    private CubicNaturalSpawning() {
    }

    /**
     * Selects a random block position in the chunk. Among eligible tracking
     * players whose view contains the column, one vertical window is chosen
     * uniformly, and a Y is then sampled from resident cubes inside it. Falls
     * back to the level's minimum Y when nothing qualifies; returns null for
     * non-cubic levels.
     */
    public static @Nullable BlockPos randomPosition(ServerLevel level, LevelChunk chunk) {
        if (!Cubic.isCubic(level)) {
            return null;
        }
        long profileStarted = Mc3Profiling.begin();
        long traceStarted = IdleClockTrace.begin();
        try {
            return randomCubicPosition(level, chunk);
        } finally {
            IdleClockTrace.span("natural_spawn_pos", traceStarted);
            Mc3Profiling.record(Mc3Profiling.Metric.SERVER_NATURAL_SPAWN_POSITION,
                    profileStarted, 1L, null);
        }
    }

    private static BlockPos randomCubicPosition(ServerLevel level, LevelChunk chunk) {
        RandomSource random = level.getRandom();
        int x = chunk.getPos().getMinBlockX() + random.nextInt(16);
        int z = chunk.getPos().getMinBlockZ() + random.nextInt(16);
        LevelCubeRepository repository = LevelCubeRepository.getIfPresentOrNull(level);
        if (repository == null) {
            return new BlockPos(x, level.getMinY(), z);
        }
        VerticalWindow selected = null;
        int eligiblePlayers = 0;
        for (ServerPlayer player : level.players()) {
            if (player.isSpectator()) {
                continue;
            }
            CubeTrackedPlayer tracked = (CubeTrackedPlayer) player;
            if (tracked.mc3$getLastCubeDimension() != level.dimension()) {
                continue;
            }
            VerticalWindow candidate = verticalWindow(
                    tracked.mc3$getCubeTrackingView(),
                    chunk.getPos().x(),
                    chunk.getPos().z(),
                    player.getBlockY(),
                    level.getMinY(),
                    level.getMaxY());
            if (candidate == null) {
                continue;
            }
            eligiblePlayers++;
            if (random.nextInt(eligiblePlayers) == 0) {
                selected = candidate;
            }
        }
        if (selected == null) {
            return new BlockPos(x, level.getMinY(), z);
        }

        int cubeX = chunk.getPos().x();
        int cubeZ = chunk.getPos().z();
        OptionalInt selectedY = randomResidentY(random, selected.minBlockY(),
                selected.maxBlockY(),
                cubeY -> repository.isReferencedResident(
                        CubePos.of(cubeX, cubeY, cubeZ)));
        return new BlockPos(x, selectedY.orElse(level.getMinY()), z);
    }

    /**
     * True when the position and the blocks directly below and above it all lie
     * in referenced resident cubes.
     */
    public static boolean hasReferencedResidentSpawnEnvelope(ServerLevel level, BlockPos pos) {
        LevelCubeRepository repository = LevelCubeRepository.getIfPresentOrNull(level);
        return repository != null && isReferencedResident(repository, pos)
                && isReferencedResident(repository, pos.below())
                && isReferencedResident(repository, pos.above());
    }

    private static boolean isReferencedResident(LevelCubeRepository repository, BlockPos pos) {
        return CubeBlockAddress.isLegal(pos)
                && repository.isReferencedResident(CubeBlockAddress.of(pos).cubePos());
    }

    /**
     * True when the referenced resident cube containing the position has
     * authoritative light. Non-cubic levels always report true.
     */
    public static boolean hasAuthoritativeCubeLight(ServerLevel level, BlockPos pos) {
        if (!Cubic.isCubic(level)) {
            return true;
        }
        return hasAuthoritativeCubeLight(
                LevelCubeRepository.getIfPresentOrNull(level), pos);
    }

    static boolean hasAuthoritativeCubeLight(@Nullable LevelCubeRepository repository, BlockPos pos) {
        if (repository == null || !CubeBlockAddress.isLegal(pos)) {
            return false;
        }
        ResidentCube cube = repository.getReferencedResidentOrNull(
                CubeBlockAddress.of(pos).cubePos());
        return cube != null && cube.hasAuthoritativeLight();
    }

    /**
     * Nether-fortress spawn exception using only already-resident cubes. A
     * monster request qualifies when the generator allows fortress spawns at
     * the position's Y, the block below is nether bricks in a referenced
     * resident cube, and the position lies within a fortress structure.
     */
    public static boolean isInNetherFortressBoundsIfLoaded(
            BlockPos pos,
            ServerLevel level,
            MobCategory category,
            StructureManager structureManager,
            LayeredChunkGenerator generator) {
        if (category != MobCategory.MONSTER) {
            return false;
        }
        Structure fortress = structureManager.registryAccess()
                .lookupOrThrow(Registries.STRUCTURE)
                .getValue(BuiltinStructures.FORTRESS);
        if (fortress == null || !generator.allowsNetherFortressSpawnsAt(pos.getY(), fortress)) {
            return false;
        }
        BlockPos below = pos.below();
        if (!CubeBlockAddress.isLegal(below)) {
            return false;
        }
        CubeBlockAddress address = CubeBlockAddress.of(below);
        LevelCubeRepository repository = LevelCubeRepository.getIfPresentOrNull(level);
        ResidentCube cube = repository == null
                ? null
                : repository.getReferencedResidentOrNull(address.cubePos());
        boolean netherBricks = cube != null && cube.getBlockState(
                address.localX(), address.localY(), address.localZ()).is(Blocks.NETHER_BRICKS);
        return netherBricks && structureManager.getStructureAt(pos, fortress).isValid();
    }

    /**
     * Reservoir-samples a block Y in [minBlockY, maxBlockY] from cubes that pass
     * the predicate, weighting each cube by its eligible block count. A cube's
     * bottom or top block is excluded when the neighboring cube below or above
     * does not pass. Returns empty when no block is eligible.
     */
    static OptionalInt randomResidentY(
            RandomSource random, int minBlockY, int maxBlockY, IntPredicate retainedResidentCube) {
        long profileStarted = Mc3Profiling.begin();
        long traceStarted = IdleClockTrace.begin();
        int inspectedCubes = 0;
        try {
        if (minBlockY > maxBlockY) {
            return OptionalInt.empty();
        }
        int selectedY = 0;
        int eligibleBlocks = 0;
        int minCubeY = SectionPos.blockToSectionCoord(minBlockY);
        int maxCubeY = SectionPos.blockToSectionCoord(maxBlockY);
        for (int cubeY = minCubeY; cubeY <= maxCubeY; cubeY++) {
            inspectedCubes++;
            if (!isRetainedResidentCube(retainedResidentCube, cubeY)) {
                continue;
            }
            int cubeMinY = SectionPos.sectionToBlockCoord(cubeY);
            int cubeMaxY = SectionPos.sectionToBlockCoord(cubeY, 15);
            int rangeMinY = Math.max(minBlockY, cubeMinY);
            int rangeMaxY = Math.min(maxBlockY, cubeMaxY);
            if (rangeMinY == cubeMinY && !isRetainedResidentCube(retainedResidentCube, (long) cubeY - 1L)) {
                rangeMinY++;
            }
            if (rangeMaxY == cubeMaxY && !isRetainedResidentCube(retainedResidentCube, (long) cubeY + 1L)) {
                rangeMaxY--;
            }
            if (rangeMinY > rangeMaxY) {
                continue;
            }
            int rangeSize = rangeMaxY - rangeMinY + 1;
            int newEligibleBlocks = eligibleBlocks + rangeSize;
            if (random.nextInt(newEligibleBlocks) < rangeSize) {
                selectedY = rangeMinY + random.nextInt(rangeSize);
            }
            eligibleBlocks = newEligibleBlocks;
        }
        return eligibleBlocks == 0 ? OptionalInt.empty() : OptionalInt.of(selectedY);
        } finally {
            IdleClockTrace.span("natural_spawn_resident_y", traceStarted, inspectedCubes);
            Mc3Profiling.record(Mc3Profiling.Metric.SERVER_NATURAL_SPAWN_RESIDENT_Y,
                    profileStarted, inspectedCubes, null);
        }
    }

    private static boolean isRetainedResidentCube(IntPredicate retainedResidentCube, long cubeY) {
        return cubeY >= CubePos.MIN_COORDINATE
                && cubeY <= CubePos.MAX_COORDINATE
                && retainedResidentCube.test((int) cubeY);
    }

    /** Active eligible tracking view's inclusive integer-Y legal support for one candidate column. */
    public record VerticalWindow(int minBlockY, int maxBlockY) {
    }

    /**
     * Projects one remembered cube-tracking view onto a candidate column and
     * combines it with the player's symmetric vertical block reach and the
     * current usable block-Y interval.
     */
    public static @Nullable VerticalWindow verticalWindow(
            @Nullable CubeTrackingView view, int chunkX, int chunkZ,
            int playerBlockY, int levelMinY, int levelMaxY) {
        if (view == null || view.horizontalRadius() < 0 || view.verticalRadius() < 0) {
            return null;
        }
        long dx = (long) chunkX - view.center().x();
        long dz = (long) chunkZ - view.center().z();
        if (Math.max(Math.abs(dx), Math.abs(dz)) > view.horizontalRadius()) {
            return null;
        }
        int cubeDeltaY = view.verticalRadius();
        int cubeMinY = SectionPos.sectionToBlockCoord(view.center().y() - cubeDeltaY);
        int cubeMaxY = SectionPos.sectionToBlockCoord(view.center().y() + cubeDeltaY, 15);
        int minY = Math.max(levelMinY + 1, Math.max(cubeMinY, playerBlockY - MAX_PLAYER_DISTANCE));
        int maxY = Math.min(levelMaxY,
                Math.min(cubeMaxY, playerBlockY + MAX_PLAYER_DISTANCE));
        return minY <= maxY ? new VerticalWindow(minY, maxY) : null;
    }

}
