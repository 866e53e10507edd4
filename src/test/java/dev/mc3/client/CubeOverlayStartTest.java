package dev.mc3.client;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dev.mc3.Mc3Config;

import java.nio.file.Path;
import java.util.List;

import net.fabricmc.loader.api.FabricLoader;
import net.minecraft.client.main.Main;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The debug cube-state overlay adds its legend to the F3 lines of a running client while it is switched on. */
class CubeOverlayStartTest {
    @TempDir
    Path dir;

    @Test
    void theLegendLineFollowsTheOverlaySetting() {
        FabricLoader.getInstance().setGameDir(this.dir);
        Main game = Main.start(this.dir.resolve("world"));
        boolean enabled = Mc3Config.get().debugCubeStateOverlay;
        try {
            game.tick(20);
            Mc3Config.get().debugCubeStateOverlay = true;
            game.tick(1);
            List<String> on = game.onClient(() -> game.client().gui.getDebugOverlay().getGameInformation());
            Mc3Config.get().debugCubeStateOverlay = false;
            List<String> off = game.onClient(() -> game.client().gui.getDebugOverlay().getGameInformation());
            assertTrue(on.stream().anyMatch(line -> line.startsWith("[MC3] cube overlay: ")), on.toString());
            assertFalse(off.stream().anyMatch(line -> line.startsWith("[MC3]")), off.toString());
        } finally {
            Mc3Config.get().debugCubeStateOverlay = enabled;
            game.stop();
        }
    }
}
