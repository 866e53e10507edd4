/*
 * Starts a game with Distant Horizons on the class path and checks that the mod detects it, that
 * the level wrapper reports 4080 as the maximum height, and that a chunk update for column (0, 0)
 * builds no chunks. It then ticks in steps of 20, up to 600 ticks, until the mod's status line
 * reports more than zero columns handed to DH, and stops the game in a finally block whatever the
 * outcome.
 */
package dev.mc3.compat;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.seibel.distanthorizons.standin.StandInChunkWrapper;
import com.seibel.distanthorizons.common.wrappers.world.ServerLevelWrapper;
import com.seibel.distanthorizons.core.api.internal.SharedApi;

import dev.mc3.compat.dh.DhLodStatus;
import dev.mc3.compat.dh.DistantHorizonsCompat;

import java.nio.file.Path;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.fabricmc.loader.api.FabricLoader;
import net.minecraft.client.main.Main;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Distant Horizons present (stubs/mods/distanthorizons on this execution's class path): the mod's DH code runs. */
class DistantHorizonsCompatTest {
    /**
     * Captures the number in front of the text: "37 columns handed to DH" gives 37.
     */
    private static final Pattern HANDED = Pattern.compile("(\\d+) columns handed to DH");

    @TempDir
    static Path dir;

    @Test
    void theModsGeneratorFeedsDistantHorizonsAndItsMixinsApply() {
        FabricLoader.getInstance().setGameDir(dir);
        Main game = Main.start(dir.resolve("world"));
        try {
            assertTrue(DistantHorizonsCompat.isSupportedInstalled());
            ServerLevelWrapper wrapper = new ServerLevelWrapper(game.level());
            assertEquals(4080, wrapper.getMaxHeight(), "level wrapper mixin");
            // Runs the update on the server side; the lambda returns null only because onServer
            // takes a callback that returns a value.
            game.onServer(() -> {
                SharedApi.INSTANCE.applyChunkUpdate(new StandInChunkWrapper(game.level().getChunk(0, 0)), wrapper, false);
                return null;
            });
            assertEquals(0, SharedApi.INSTANCE.builtChunks(wrapper), "chunk ingest mixin skips cubic chunks");
            String line = null;
            // Steps of 20 ticks, so at most 30 status reads before the final assertion.
            for (int tick = 0; tick < 600 && !handedOver(line); tick += 20) {
                game.tick(20);
                line = DhLodStatus.line(game.level());
            }
            assertTrue(handedOver(line), line);
        } finally {
            game.stop();
        }
    }

    private static boolean handedOver(String line) {
        // A null line, as before the first step, counts as not handed over; find looks anywhere in
        // the line, and a count of 0 does not count.
        Matcher handed = line == null ? null : HANDED.matcher(line);
        return handed != null && handed.find() && Long.parseLong(handed.group(1)) > 0;
    }
}
