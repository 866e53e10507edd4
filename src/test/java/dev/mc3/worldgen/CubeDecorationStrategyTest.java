package dev.mc3.worldgen;

import static org.junit.jupiter.api.Assertions.assertTrue;

import dev.mc3.Mc3Config;
import dev.mc3.api.cube.CubePos;
import dev.mc3.server.LevelCubeRepository;
import dev.mc3.server.ResidentCube;

import java.nio.file.Path;
import java.util.concurrent.CompletableFuture;

import net.minecraft.client.main.Main;
import net.minecraft.core.SectionPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.chunk.LevelChunkSection;
import net.minecraft.world.level.levelgen.Heightmap;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class CubeDecorationStrategyTest {
    @TempDir
    Path dir;

    /** In each strategy, the generated cubes just above a patch of land in both layers carry the biome's trees or plants. */
    @Test
    void surfaceCubesAreDecoratedInEachStrategy() {
        String configured = Mc3Config.get().decorationStrategy;
        try {
            for (DecorationStrategy strategy : DecorationStrategy.values()) {
                Mc3Config.get().decorationStrategy = strategy.key();
                Main game = Main.start(dir.resolve(strategy.key()));
                try {
                    LevelCubeRepository repository = game.onServer(() -> LevelCubeRepository.get(game.level()));
                    assertTrue(repository.decorationStrategy() == strategy);
                    for (int shift : new int[] {0, 384}) {
                        assertTrue(decorated(game, repository, shift), strategy + " shift " + shift);
                    }
                } finally {
                    game.stop();
                }
            }
        } finally {
            Mc3Config.get().decorationStrategy = configured;
        }
    }

    /** Whether the cubes just above the land surface of a 3x3 patch of columns hold a placed feature. */
    private static boolean decorated(final Main game, final LevelCubeRepository repository, final int shift) {
        ServerLevel level = game.level();
        LayeredChunkGenerator generator = (LayeredChunkGenerator) level.getChunkSource().getGenerator();
        for (int chunkX = 30; chunkX < 33; chunkX++) {
            for (int chunkZ = 30; chunkZ < 33; chunkZ++) {
                int floor = generator.getBaseHeight(chunkX * 16 + 8, chunkZ * 16 + 8, Heightmap.Types.OCEAN_FLOOR_WG,
                        level, level.getChunkSource().randomState());
                if (floor <= generator.getSeaLevel()) {
                    continue;
                }
                int cubeY = SectionPos.blockToSectionCoord(floor + shift);
                for (int dy = 0; dy <= 1; dy++) {
                    if (generated(game, repository, CubePos.of(chunkX, cubeY + dy, chunkZ))
                            .maybeHas(state -> isFeature(state.getBlock()))) {
                        return true;
                    }
                }
            }
        }
        return false;
    }

    /** Generates the cube, ticking the game until the repository hands it over. */
    private static LevelChunkSection generated(final Main game, final LevelCubeRepository repository, final CubePos cube) {
        CompletableFuture<ResidentCube> loading = game.onServer(() -> repository.getOrGenerate(cube));
        for (int tick = 0; tick < 1200 && !loading.isDone(); tick++) {
            game.tick(1);
        }
        return loading.join().sectionSnapshot();
    }

    private static boolean isFeature(final Block block) {
        return block == Blocks.OAK_LOG || block == Blocks.OAK_LEAVES || block == Blocks.DANDELION;
    }
}
