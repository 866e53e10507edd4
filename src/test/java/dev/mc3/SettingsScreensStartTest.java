/*
 * Drives the options screens through text commands and checks each screen title and widget line,
 * that an out-of-range slider value is refused, and that the saved JSON and the F3 legend follow
 * the choices made.
 */
package dev.mc3;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import net.fabricmc.loader.api.FabricLoader;
import net.minecraft.client.main.Main;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The user's way through the options screen into the MC³ screens, as the host's console clicks; F3 shows the legend. */
class SettingsScreensStartTest {
    /**
     * Serves as the game directory, so the screens save to config/mc3.json beneath it.
     */
    @TempDir
    Path dir;

    @Test
    void theScreensWriteTheConfigAndF3ShowsTheLegendWhileTheOverlayIsOn() throws Exception {
        FabricLoader.getInstance().setGameDir(this.dir);
        Mc3Config kept = Mc3Config.get();
        // Starts from default settings so that one click on the preset button lands on Quality.
        Mc3Config.set(new Mc3Config());
        Main game = Main.start(this.dir.resolve("world"));
        try {
            game.run("options");
            assertEquals("Screen: MC³ Settings", game.run("click MC³ Settings...").getFirst());
            assertTrue(game.run("click Performance preset").contains("  button: Performance preset: Quality"));
            assertTrue(game.run("slide Vertical view distance 6").contains("  slider 1..16: Vertical view distance: 6 cubes"));
            // The slider allows only 1..16, so 40 is refused and the value stays at 6.
            assertEquals(List.of("Refused: Vertical view distance takes 1..16, not 40"), game.run("slide Vertical view distance 40"));
            game.run("click Advanced…");
            game.run("click Cube overlay states and colours…");
            game.run("click MC³ Cube State Overlay");
            game.run("click MC³ Mirrored shown");
            String legend = game.run("f3").stream().filter(line -> line.startsWith("[MC3] cube overlay: ")).findFirst().orElseThrow();
            // Hiding mirrored cubes takes that state out of the legend while the overlay is on.
            assertFalse(legend.contains("mirrored"), legend);
            // Each escape goes back one screen until none is open, which proves the path out of
            // the screens.
            for (String back : List.of("Screen: MC³ Technical Settings", "Screen: MC³ Settings", "Screen: Options", "No screen open")) {
                assertEquals(back, game.run("esc").getFirst());
            }

            JsonObject saved = JsonParser.parseString(Files.readString(this.dir.resolve("config/mc3.json"))).getAsJsonObject();
            assertEquals(6, saved.get("verticalViewDistance").getAsInt());
            // The saved concurrency is expected to match the FAST generation speed's active value
            // once the preset has been chosen.
            assertEquals(Mc3Presets.GenerationSpeed.FAST.active, saved.get("generationConcurrency").getAsInt());
            assertTrue(saved.get("debugCubeStateOverlay").getAsBoolean());
            assertFalse(saved.getAsJsonObject("debugCubeStateOverlayStates").get("showMirrored").getAsBoolean());
            // Turning the overlay off in memory has to remove every MC3 line from F3.
            Mc3Config.get().debugCubeStateOverlay = false;
            assertFalse(game.run("f3").stream().anyMatch(line -> line.startsWith("[MC3]")));
        } finally {
            game.stop();
            Mc3Config.set(kept);
        }
    }
}
