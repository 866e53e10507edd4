/*
 * Runs /mc3 subcommands as the player on one world that all tests share. Before any test, the
 * static setup points Fabric's game folder at the temporary folder, starts the world and runs 60
 * ticks; after all tests the world is stopped once. Each test checks either the first reply line
 * against a header or the presence of exact key=value lines.
 */
package dev.mc3.server;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;
import java.util.List;
import java.util.Map;

import net.fabricmc.loader.api.FabricLoader;
import net.minecraft.client.main.Main;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** {@code /mc3} typed as the player, through the command tree, on a started world. */
class CommandsTest {
    @TempDir
    static Path dir;
    static Main game;

    @BeforeAll
    static void start() {
        // Set before the start, so the game started on the next line runs with the temporary
        // folder as its game folder.
        FabricLoader.getInstance().setGameDir(dir);
        game = Main.start(dir.resolve("world"));
        game.tick(60);
    }

    @AfterAll
    static void stop() {
        game.stop();
    }

    @Test
    void eachSubcommandPrintsItsReport() {
        // The player's block position is read on each call, so the commands aim at wherever the
        // player stands after setup.
        int x = game.player().getBlockX();
        int z = game.player().getBlockZ();
        // Shifting by 4 turns block coordinates into cube and column coordinates; a player at y 70
        // is in cube y 4.
        int cubeY = game.player().getBlockY() >> 4;
        // Map.of throws on duplicate keys and has no set order, so each command is checked on its
        // own.
        Map<String, String> headers = Map.of(
                "/mc3 status", "MC3-DEBUG-STATUS",
                "/mc3 sender", "MC3-DEBUG-SENDER",
                "/mc3 cube " + (x >> 4) + " " + cubeY + " " + (z >> 4), "MC3-DEBUG-CUBE",
                "/mc3 worldgen", "MC3-DEBUG-BANDS",
                "/mc3 spawncheck " + x + " 200 " + z, "MC3-DEBUG-SPAWNCHECK",
                "/mc3 traffic", "MC3-DEBUG-TRAFFIC",
                "/mc3 heal", "MC3-DEBUG-HEAL",
                "/mc3 pregen status", "MC3-PREGEN-STATUS",
                "/mc3 profile status", "No MC3 profile is running");
        headers.forEach((command, header) -> {
            List<String> lines = game.command(command);
            // The failure message shows the command and all its reply lines.
            assertTrue(!lines.isEmpty() && lines.getFirst().startsWith(header), command + " -> " + lines);
        });
    }

    @Test
    void lightAboveTheGroundIsOpenSkyAndAuthoritative() {
        // The position is 20 blocks above the player's feet, where the test expects open sky.
        List<String> lines = game.command("/mc3 light " + game.player().getBlockX() + " " + (game.player().getBlockY() + 20)
                + " " + game.player().getBlockZ());
        assertTrue(lines.contains("directSky.brightness=15") && lines.contains("cube.authoritativeLight=true"), lines.toString());
    }

    @Test
    void spawnStatsSeeTheCubicSpawnState() {
        List<String> lines = game.command("/mc3 spawnstats");
        assertTrue(lines.contains("cubic=true") && lines.contains("spawnState.available=true"), lines.toString());
    }

    @Test
    void theFarLodFeedStaysInertWithoutVoxy() {
        assertEquals("[MC3] no voxy client", game.command("/mc3 farlod").getFirst());
    }
}
