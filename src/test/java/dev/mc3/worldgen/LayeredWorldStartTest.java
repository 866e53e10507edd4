package dev.mc3.worldgen;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;

import net.fabricmc.loader.api.FabricLoader;
import net.minecraft.client.main.Main;
import net.minecraft.core.BlockPos;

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
            game.tp(300.5, 440, 300.5);
            game.tick(80);
            // Native Y 10 lies below the stand-in terrain's surface; native Y 300 above it.
            assertFalse(game.onServer(() -> game.level().getBlockState(new BlockPos(300, 384 + 10, 300))).isAir());
            assertTrue(game.onServer(() -> game.level().getBlockState(new BlockPos(300, 384 + 300, 300))).isAir());
        } finally {
            game.stop();
        }
    }
}
