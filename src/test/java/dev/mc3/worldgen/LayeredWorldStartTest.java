/*
 * Starts the game on the preset world and checks, after teleporting the player into the upper
 * layer, that its terrain matches the ground band shifted up and that sky light there agrees on
 * server and client. Each test starts and stops its own game in the same temporary folder, setting
 * the loader's game folder first.
 */
package dev.mc3.worldgen;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dev.mc3.api.cube.CubePos;
import dev.mc3.client.ClientCubeCache;

import java.nio.file.Path;

import net.fabricmc.loader.api.FabricLoader;
import net.minecraft.client.main.Main;
import net.minecraft.core.BlockPos;
import net.minecraft.world.level.LightLayer;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The world from the mod's data file: both layers of the preset generate where the player goes. */
class LayeredWorldStartTest {
    @TempDir
    Path dir;

    @Test
    void theSkyLayerRepeatsTheGroundBandShiftedUp() {
        FabricLoader.getInstance().setGameDir(this.dir);
        Main game = Main.start(this.dir.resolve("world"));
        try {
            assertInstanceOf(LayeredChunkGenerator.class, game.level().getChunkSource().getGenerator());
            // Y 440 lies in the sky layer, native Y 440 - 384 = 56.
            game.tp(300.5, 440, 300.5);
            game.tick(80);
            // Native Y 10 lies below the stand-in terrain's surface; native Y 300 above it.
            assertFalse(game.onServer(() -> game.level().getBlockState(new BlockPos(300, 384 + 10, 300))).isAir());
            assertTrue(game.onServer(() -> game.level().getBlockState(new BlockPos(300, 384 + 300, 300))).isAir());
        } finally {
            game.stop();
        }
    }

    /** The upper layer's cubes go into columns lit before them: the server's light engine holds their own light. */
    @Test
    void theEngineHoldsTheLightOfCubesInstalledAfterTheirColumnsLightStep() {
        FabricLoader.getInstance().setGameDir(this.dir);
        Main game = Main.start(this.dir.resolve("world"));
        try {
            game.tp(8.5, 440, 8.5);
            BlockPos stone = new BlockPos(8, 384 + 10, 8);
            // Y 511 lies in cube 31, which covers Y 496..511, the top of the column read below;
            // the wait is capped at 600 ticks.
            for (int tick = 0; tick < 600 && !(game.onServer(() -> game.level().hasChunk(0, 0))
                    && game.onClient(() -> ClientCubeCache.isCubeKnown(CubePos.ofBlock(8, 511, 8))
                    && ClientCubeCache.isCubeKnown(CubePos.ofBlock(stone.getX(), stone.getY(), stone.getZ())))); tick++) {
                game.tick(1);
            }
            // Just above the highest block of the column.
            BlockPos air = game.onServer(() -> {
                BlockPos pos = new BlockPos(8, 511, 8);
                // The descent stops at the first position with a non-air block below it, or at the
                // stone's Y 394 if everything above is air.
                while (pos.getY() > stone.getY() && game.level().getBlockState(pos.below()).isAir()) {
                    pos = pos.below();
                }
                return pos;
            });
            // Open air under the sky reads 15 and solid stone reads 0.
            assertEquals(15, game.onServer(() -> game.level().getBrightness(LightLayer.SKY, air)), "open air at " + air);
            assertEquals(0, game.onServer(() -> game.level().getBrightness(LightLayer.SKY, stone)));
            assertEquals(15, clientSky(game, air), "the client's sky light is the same");
            assertEquals(0, clientSky(game, stone));
        } finally {
            game.stop();
        }
    }

    /**
     * Reads the value stored in the client light engine's SKY layer, not the level's brightness.
     */
    private static int clientSky(Main game, BlockPos pos) {
        return game.onClient(() -> game.client().level.getChunkSource().getLightEngine()
                .getLayerListener(LightLayer.SKY).getLightValue(pos));
    }
}
