/*
 * Starts one in-process game in a temporary folder before any test, ticks it five times and stops
 * it after the last test, so every test shares the same running game and folder. The in-process
 * tests check the start from the level and player the game exposes, from the names and priorities
 * of live threads, and from the config file a console command writes. The console helper runs a
 * second JVM on its own world folder under the same directory, writes console lines to its input
 * and returns everything it printed. The two tests that use it judge the run by that output and by
 * the files it leaves.
 */
package dev.mc3;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dev.mc3.api.Cubic;
import dev.mc3.server.CubeTrackedPlayer;
import dev.mc3.server.LevelCubeRepository;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import net.fabricmc.loader.api.FabricLoader;
import net.fabricmc.loader.impl.launch.Knot;
import net.fabricmc.loader.impl.launch.KnotClassLoader;
import net.minecraft.client.main.Main;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The start as the host plays it: entrypoints, mixins, events, the client's join, the config, the console. */
class StartTest {
    @TempDir
    static Path dir;
    static Main game;

    @BeforeAll
    static void start() {
        // Set before Main.start, so the game that starts below already sees this folder as its
        // game directory.
        FabricLoader.getInstance().setGameDir(dir);
        game = Main.start(dir.resolve("world"));
        // Each test then starts on a game that has already run ticks, not one that has only just
        // been built.
        game.tick(5);
    }

    @AfterAll
    static void stop() {
        game.stop();
    }

    @Test
    void startLoadsTheModWithItsMixinsAndTheClientJoinsACubicLevel() {
        assertTrue(Cubic.isCubic(game.level()));
        assertNotNull(LevelCubeRepository.getIfPresentOrNull(game.level()), "level LOAD made the cube repository");
        assertInstanceOf(CubeTrackedPlayer.class, game.player(), "ServerPlayer mixin applied");
        // onClient runs the check on the client side and hands back its boolean, so the client's
        // own level is read there and not from the test thread.
        assertTrue(game.onClient(() -> Cubic.isCubic(game.client().level)), "cubic level config reached the client");
    }

    @Test
    void cubeGenerationRunsOnTheWorkerPoolsAtTheirPriorities() {
        // matches() needs the whole name to fit: "mc3-cube-3" and "mc3-cube-urgent-3" pass,
        // "mc3-cube-x1" and "mc3-cube-urgent" do not.
        List<Thread> workers = Thread.getAllStackTraces().keySet().stream()
                .filter(thread -> thread.getName().matches("mc3-cube-(urgent-)?\\d+")).toList();
        // The message lists every live thread, so a failure shows which names were actually there.
        assertFalse(workers.isEmpty(), Thread.getAllStackTraces().keySet().toString());
        // Threads with "urgent" in their name must run at URGENT_PRIORITY and every other matched
        // worker at BACKGROUND_PRIORITY.
        workers.forEach(thread -> assertEquals(thread.getName().contains("urgent") ? WorldgenExecutors.URGENT_PRIORITY
                : WorldgenExecutors.BACKGROUND_PRIORITY, thread.getPriority(), thread.getName()));
    }

    @Test
    void aConfigChangeFromACommandIsSavedToTheConfigFile() throws IOException {
        game.command("/mc3 traffic true");
        try {
            String json = Files.readString(FabricLoader.getInstance().getConfigDir().resolve("mc3.json"));
            // Removing spaces lets both "debugCubeTraffic": true and the compact form match.
            assertTrue(json.replace(" ", "").contains("\"debugCubeTraffic\":true"), json);
        } finally {
            // Runs even when the assertion fails, so the flag does not stay on in the shared game
            // and its saved config for the tests after this one.
            game.command("/mc3 traffic false");
        }
    }

    @Test
    void smokeCommandsRunFromTheConsoleWithTheirProperty() throws Exception {
        // The child ticks 40 times, runs the smoke fingerprint command and stops; the smoke
        // commands exist only with the property set, so the "MC3-FP" marker proves both the
        // property and the command.
        String output = console("smoke", "tick 40\n/mc3_smoke_fingerprint 0 0 0 0 3 4\nstop\n",
                "-Dmc3.trueCubicSmokeCommands=true");
        assertTrue(output.contains("MC3-FP"), output);
    }

    @Test
    void tracePropertiesWriteTheirTraces() throws Exception {
        Path prefix = dir.resolve("trace");
        // The idle and pipeline properties take a path prefix, and the asserts expect
        // "-server.csv" and "-client.csv" to be added to it; the teleport after 20 ticks gives the
        // tp trace something to report.
        String output = console("traced", "tick 20\ntp 900 100 0\ntick 40\nstop\n",
                "-Dmc3.idleClockTrace=" + prefix.resolve("idle"), "-Dmc3.pipelineTrace=" + prefix.resolve("pipeline"),
                "-Dmc3.tpTrace=true");
        assertTrue(Files.size(prefix.resolve("idle-server.csv")) > 0 && Files.size(prefix.resolve("idle-client.csv")) > 0, output);
        assertTrue(Files.size(prefix.resolve("pipeline-server.csv")) > 0, output);
        assertTrue(output.contains("[MC3-TPTRACE]"), output);
    }

    /** The README's start: a separate JVM on a world folder, console lines on its input; returns what it printed. */
    private static String console(String world, String input, String... properties) throws Exception {
        // Java from the running JVM's own home, with Knot's class loader as the system class
        // loader; the properties are added next, because JVM options placed after the main class
        // would reach the program as arguments.
        List<String> command = new ArrayList<>(List.of(Path.of(System.getProperty("java.home"), "bin", "java").toString(),
                "-Djava.system.class.loader=" + KnotClassLoader.class.getName()));
        command.addAll(List.of(properties));
        command.addAll(List.of("-cp", System.getProperty("java.class.path"), Knot.class.getName(), dir.resolve(world).toString()));
        // Made on every call; createDirectories does not fail when the folder already exists.
        Files.createDirectories(dir.resolve("trace"));
        // Merging stderr into stdout lets one read collect everything, and the child's relative
        // paths resolve against the temporary folder.
        Process process = new ProcessBuilder(command).directory(dir.toFile()).redirectErrorStream(true).start();
        // Closing the stream after the write gives the child end of input once it has read its
        // last console line.
        try (OutputStream in = process.getOutputStream()) {
            in.write(input.getBytes(StandardCharsets.UTF_8));
        }
        // readAllBytes returns only when the child closes its output, and reading before waitFor
        // keeps a full pipe from stalling the child.
        String output = new String(process.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
        // waitFor returns false after 120 seconds without an exit, which fails the test with what
        // was printed so far.
        assertTrue(process.waitFor(120, TimeUnit.SECONDS), output);
        return output;
    }
}
