/*
 * Runs /mc3 pregen tasks around block (640, 64, 640), far from the player at the origin, and polls
 * the status command until each task leaves the running state. The ball test, in the default
 * generation mode, checks that a band is refused, that a second start is refused, the completion
 * counts, that cube references are released and how radii are parsed. The band test switches the
 * shared config to deferred band mode, restarting the game when the started game still reports
 * another mode, and restores the old mode in finally.
 */
package dev.mc3.server;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dev.mc3.Mc3Config;
import dev.mc3.api.cube.CubePos;

import java.nio.file.Path;
import java.util.List;

import net.minecraft.client.main.Main;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** {@code /mc3 pregen} far from the player, who stands at the origin. */
class CubePregeneratorTest {

    @Test
    void ballRunsToCompletionAndReleasesItsCubes(@TempDir Path dir) {
        Main game = Main.start(dir.resolve("world"));
        try {
            assertEquals(List.of("Band pregeneration needs generationMode deferred_band"),
                    game.command("/mc3 pregen band 640 64 640 1 2 5"));
            // Radius 1 chunk = 16 blocks around block 640 64 640: the cubes of columns 39..41 whose block
            // box comes within 16 blocks, 11 in all.
            assertEquals(List.of("Pregenerating a 1-chunk ball around 640 64 640"),
                    game.command("/mc3 pregen start 1 640 64 640"));
            assertTrue(game.command("/mc3 pregen start").get(0).startsWith("A pregeneration task is already running"));
            String status = awaitCompletion(game);
            assertTrue(status.startsWith("complete: ball around 640 64 640 radius 16 blocks: 11/11 cubes generated, "
                    + "0 failed, 0 in flight"), status);
            LevelCubeRepository repository = game.onServer(() -> LevelCubeRepository.get(game.level()));
            // Cube (40, 4, 40) holds the centre block (640 >> 4 = 40, 64 >> 4 = 4); its count of
            // zero shows that the finished task released its references.
            assertEquals(0, repository.referenceCount(CubePos.of(40, 4, 40)));
            assertEquals(List.of("No pregeneration task is running in this level"), game.command("/mc3 pregen stop"));
            // A radius alone, or one after the centre, is in chunks too.
            assertTrue(game.command("/mc3 pregen start 2").get(0).startsWith("Pregenerating a 2-chunk ball around "));
            game.command("/mc3 pregen stop");
            assertEquals(List.of("Pregenerating a 3-chunk ball around 640 64 640"),
                    game.command("/mc3 pregen start 1 640 64 640 3"));
            game.command("/mc3 pregen stop");
        } finally {
            game.stop();
        }
    }

    @Test
    void bandRunsToCompletionInDeferredBandMode(@TempDir Path dir) {
        String mode = Mc3Config.get().generationMode;
        Main game = startDeferredBand(dir.resolve("world"));
        try {
            // A cube range that meets no layer is refused before any task starts.
            assertEquals(List.of("No layer meets cubes 1000..1001"), game.command("/mc3 pregen band 640 64 640 1 1000 1001"));
            assertEquals(List.of("Pregenerating band columns within 1 chunks of (40, 40), cubes 2..5"),
                    game.command("/mc3 pregen band 640 64 640 1 2 5"));
            String status = awaitCompletion(game);
            // The backreference requires the ready count to equal the total, and the total must
            // start with 1 to 9, so a band of zero columns fails.
            assertTrue(status.matches("complete: band within 1 chunks of \\(40, 40\\), cubes 2\\.\\.5: "
                    + "([1-9]\\d*)/\\1 layer columns ready, .*"), status);
            // The band's columns 39..41 were generated; its neighbours were not.
            assertEquals(List.of(true, true, false), game.onServer(() -> List.of(game.level().hasChunk(39, 39),
                    game.level().hasChunk(41, 41), game.level().hasChunk(42, 41))));
        } finally {
            game.stop();
            Mc3Config.get().generationMode = mode;
        }
    }

    /**
     * Sets the mode, then starts the game; if the started game does not report deferred bands, it
     * stops and retries with the same settings.
     */
    private static Main startDeferredBand(Path world) {
        Mc3Config.get().generationMode = Mc3Config.MODE_DEFERRED_BAND;
        Main game = Main.start(world);
        if (Mc3Config.get().usesDeferredBands()) {
            return game;
        }
        // This start loaded the mods, whose config file replaced the settings: start again.
        game.stop();
        return startDeferredBand(world);
    }

    /** The status line once the task left the running state. */
    private static String awaitCompletion(Main game) {
        List<String> status = List.of();
        // The counter rises by 5 per poll to match the 5 ticks run, so there are at most 480 polls
        // over 2400 ticks.
        for (int tick = 0; tick < 2400; tick += 5) {
            status = game.command("/mc3 pregen status");
            // The first line is always the header; the state is on the second line.
            assertEquals("MC3-PREGEN-STATUS", status.get(0));
            if (!status.get(1).startsWith("running")) {
                break;
            }
            game.tick(5);
        }
        // After the limit this returns a line that may still say running, which then fails the
        // caller's prefix check.
        return status.get(1);
    }
}
