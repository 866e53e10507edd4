package dev.mc3.worldgen;

import static org.junit.jupiter.api.Assertions.assertTrue;

import dev.mc3.Mc3Config;
import dev.mc3.api.cube.CubePos;
import dev.mc3.server.LevelCubeRepository;
import dev.mc3.server.ResidentCube;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.concurrent.CompletableFuture;
import java.util.function.Function;

import net.fabricmc.loader.api.FabricLoader;
import net.minecraft.client.main.Main;
import net.minecraft.core.SectionPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.NbtIo;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.chunk.LevelChunkSection;
import net.minecraft.world.level.levelgen.Heightmap;

import org.jetbrains.annotations.Nullable;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class CubeDecorationStrategyTest {
    /** A seed on which every column of the patch the tests look at is land. */
    private static final long SEED = 2;

    @TempDir
    Path dir;

    /** In each strategy, the generated cubes just above a patch of land in both layers carry the biome's trees or plants. */
    @Test
    void surfaceCubesAreDecoratedInEachStrategy() throws IOException {
        String configured = Mc3Config.get().decorationStrategy;
        try {
            for (DecorationStrategy strategy : DecorationStrategy.values()) {
                Mc3Config.get().decorationStrategy = strategy.key();
                Main game = start(dir.resolve(strategy.key()));
                try {
                    LevelCubeRepository repository = game.onServer(() -> LevelCubeRepository.get(game.level()));
                    assertTrue(repository.decorationStrategy() == strategy);
                    for (int shift : new int[] {0, 384}) {
                        assertTrue(decorated(game, cube -> generated(game, repository, cube), shift), strategy + " shift " + shift);
                    }
                } finally {
                    game.stop();
                }
            }
        } finally {
            Mc3Config.get().decorationStrategy = configured;
        }
    }

    /** In deferred_band mode the cubes of both layers take their trees or plants from the column the player's view loads. */
    @Test
    void deferredBandCubesAreDecoratedInBothLayers() throws IOException {
        // A game folder without a config file: the mod, if it loads now, keeps the mode set here.
        FabricLoader.getInstance().setGameDir(dir);
        String mode = Mc3Config.get().generationMode;
        Mc3Config.get().generationMode = Mc3Config.MODE_DEFERRED_BAND;
        Main game = start(dir.resolve("deferred"));
        try {
            LevelCubeRepository repository = game.onServer(() -> LevelCubeRepository.get(game.level()));
            for (int shift : new int[] {0, 384}) {
                game.tp(31 * 16 + 8, 80 + shift, 31 * 16 + 8);
                boolean decorated = false;
                for (int wait = 0; wait < 30 && !decorated; wait++) {
                    game.tick(20);
                    decorated = decorated(game, cube -> repository.getIfLoaded(cube).map(ResidentCube::sectionSnapshot).orElse(null), shift);
                }
                assertTrue(decorated, "shift " + shift);
            }
        } finally {
            game.stop();
            Mc3Config.get().generationMode = mode;
        }
    }

    /** Starts the game on a new world folder whose level.dat names {@link #SEED}. */
    private static Main start(final Path world) throws IOException {
        CompoundTag settings = new CompoundTag();
        settings.putLong("seed", SEED);
        CompoundTag data = new CompoundTag();
        data.put("WorldGenSettings", settings);
        CompoundTag root = new CompoundTag();
        root.put("Data", data);
        Files.createDirectories(world);
        try (OutputStream out = Files.newOutputStream(world.resolve("level.dat"))) {
            NbtIo.writeCompressed(root, out);
        }
        return Main.start(world);
    }

    /** Whether the cubes just above the land surface of a 3x3 patch of columns hold a placed feature. */
    private static boolean decorated(final Main game, final Function<CubePos, @Nullable LevelChunkSection> cubes, final int shift) {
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
                    LevelChunkSection section = cubes.apply(CubePos.of(chunkX, cubeY + dy, chunkZ));
                    if (section != null && section.maybeHas(state -> isFeature(state.getBlock()))) {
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
