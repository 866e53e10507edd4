package dev.mc3.worldgen;

import static org.junit.jupiter.api.Assertions.assertTrue;

import dev.mc3.Mc3Config;
import dev.mc3.api.cube.CubePos;
import dev.mc3.server.LevelCubeRepository;
import dev.mc3.server.ResidentCube;

import java.nio.file.Path;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

import net.minecraft.core.SectionPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.chunk.LevelChunkSection;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.level.levelgen.RandomState;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class CubeDecorationStrategyTest {
    @TempDir
    Path dir;

    /** In each strategy, the generated surface cubes of a patch of land (both layers) carry the biome's trees or plants. */
    @Test
    void surfaceCubesAreDecoratedInEachStrategy() throws Exception {
        String configured = Mc3Config.get().decorationStrategy;
        try {
            for (DecorationStrategy strategy : DecorationStrategy.values()) {
                Mc3Config.get().decorationStrategy = strategy.key();
                ServerLevel level = LayeredTestWorld.level(dir.resolve(strategy.key()));
                try {
                    LevelCubeRepository repository = LevelCubeRepository.get(level);
                    for (int shift : new int[] {0, 384}) {
                        assertTrue(decorated(level, repository, shift), strategy + " shift " + shift);
                    }
                } finally {
                    LevelCubeRepository.unload(level);
                }
            }
        } finally {
            Mc3Config.get().decorationStrategy = configured;
        }
    }

    /** Whether the cubes just above the land surface of a 3x3 patch of columns hold a placed feature. */
    private static boolean decorated(final ServerLevel level, final LevelCubeRepository repository, final int shift)
            throws Exception {
        LayeredChunkGenerator generator = (LayeredChunkGenerator) level.getChunkSource().getGenerator();
        RandomState randomState = level.getChunkSource().randomState();
        for (int chunkX = 0; chunkX < 3; chunkX++) {
            for (int chunkZ = 0; chunkZ < 3; chunkZ++) {
                int floor = generator.getBaseHeight(chunkX * 16 + 8, chunkZ * 16 + 8, Heightmap.Types.OCEAN_FLOOR_WG,
                        level, randomState);
                if (floor <= generator.getSeaLevel() - shift) {
                    continue;
                }
                int cubeY = SectionPos.blockToSectionCoord(floor + shift);
                for (int dy = 0; dy <= 1; dy++) {
                    LevelChunkSection section = generated(repository, CubePos.of(chunkX, cubeY + dy, chunkZ));
                    if (section.maybeHas(state -> isFeature(state.getBlock()))) {
                        return true;
                    }
                }
            }
        }
        return false;
    }

    /** Waits for the cube, running the repository's server-thread completions as the server tick would. */
    private static LevelChunkSection generated(final LevelCubeRepository repository, final CubePos cube) throws Exception {
        CompletableFuture<ResidentCube> future = repository.getOrGenerate(cube);
        long deadline = System.nanoTime() + TimeUnit.SECONDS.toNanos(120);
        while (!future.isDone() && System.nanoTime() < deadline) {
            repository.drainMainThreadCompletions();
            Thread.sleep(2);
        }
        return future.get(1, TimeUnit.SECONDS).sectionSnapshot();
    }

    private static boolean isFeature(final Block block) {
        return block == Blocks.OAK_LOG || block == Blocks.OAK_LEAVES || block == Blocks.DANDELION;
    }
}
