/*
 * Drives the /mc3 profile command on a started game and checks its chat replies and the JSON
 * reports it writes. One test walks through a stop with nothing running, a start, a refused second
 * start, a status line and an explicit stop whose report it parses. It then runs a one-second
 * profile that ends by itself on a later tick, and one cut short when the server stops. Each
 * report path is collected as it appears, so the finally block can delete them and then remove the
 * profiling folders if they are left empty.
 */
package dev.mc3.profile;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.stream.Stream;

import net.minecraft.client.main.Main;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class Mc3ProfilerTest {
    /** Where the reports go: the game directory's debug/profiling. */
    private static final Path REPORTS = Path.of("debug", "profiling").toAbsolutePath();

    @Test
    void profileStartedStoppedAndItsReportWritten(@TempDir Path dir) throws Exception {
        Main game = Main.start(dir.resolve("world"));
        List<Path> written = new ArrayList<>();
        try {
            assertEquals(List.of("No MC3 profile is running"), game.command("/mc3 profile stop"));
            assertEquals(List.of("Started an MC3 profile for 30 s; /mc3 profile stop ends it early"),
                    game.command("/mc3 profile start 30"));
            assertEquals(List.of("An MC3 profile is already running; /mc3 profile stop ends it"),
                    game.command("/mc3 profile start"));
            game.tick(10);
            String status = game.command("/mc3 profile status").get(0);
            // The elapsed part accepts digits and dots, and the metric count must start with 1 to
            // 9, so a running profile with zero metrics fails.
            assertTrue(status.matches("MC3 profile running: [\\d.]+ s of 30 s, [1-9]\\d* metrics recorded"), status);

            String stopped = game.command("/mc3 profile stop").get(0);
            assertTrue(stopped.startsWith("MC3 profile stopped after "), stopped);
            // The path is everything after "report written to ", so the stop message must end with
            // the path.
            Path report = Path.of(stopped.substring(stopped.indexOf("report written to ") + "report written to ".length()));
            written.add(report);
            assertEquals(REPORTS, report.getParent());
            JsonObject json = read(report);
            assertEquals("command", json.get("stopReason").getAsString());
            assertEquals(30, json.get("requestedSeconds").getAsInt());
            assertEquals("client", json.get("environment").getAsString());
            assertTrue(json.getAsJsonObject("profile").getAsJsonArray("metrics").size() > 0);
            assertEquals(List.of("No MC3 profile is running"), game.command("/mc3 profile status"));
            // A profile that runs out reports in chat after its command returned: a later tick prints it.
            game.command("/mc3 profile start 1");
            String timedOut = "";
            // Each pass advances one tick through the tick command and keeps its first reply line;
            // 600 ticks bounds the wait if the timeout never prints.
            for (int tick = 0; tick < 600 && !timedOut.startsWith("MC3 profile stopped after "); tick++) {
                timedOut = game.run("tick 1").getFirst();
            }
            assertTrue(timedOut.startsWith("MC3 profile stopped after "), timedOut);
            written.add(Path.of(timedOut.substring(timedOut.indexOf("report written to ") + "report written to ".length())));

            // A profile still running when the server stops is written too.
            List<Path> before = reports();
            game.command("/mc3 profile start 30");
            // Stopping with a 30 s profile still running should add exactly one report, with stop
            // reason server_stopping.
            game.stop();
            List<Path> atStop = new ArrayList<>(reports());
            atStop.removeAll(before);
            written.addAll(atStop);
            assertEquals(1, atStop.size());
            assertEquals("server_stopping", read(atStop.get(0)).get("stopReason").getAsString());
        } finally {
            game.stop();
            for (Path report : written) {
                Files.deleteIfExists(report);
            }
            // Removes debug/profiling first and then debug, each only when empty; the break leaves
            // the parent alone once a folder still holds something. A path that is not a directory
            // yields a one-element stream, so it also breaks without deleting.
            for (Path folder : List.of(REPORTS, REPORTS.getParent())) {
                try (Stream<Path> left = Files.isDirectory(folder) ? Files.list(folder) : Stream.of(folder)) {
                    if (left.findAny().isPresent()) {
                        break;
                    }
                }
                Files.delete(folder);
            }
        }
    }

    /**
     * Reads the whole file and requires a JSON object at the top level.
     */
    private static JsonObject read(Path report) throws IOException {
        return JsonParser.parseString(Files.readString(report)).getAsJsonObject();
    }

    /**
     * toList collects every entry before the stream, and with it the directory handle, is closed.
     */
    private static List<Path> reports() throws IOException {
        try (Stream<Path> files = Files.list(REPORTS)) {
            return files.toList();
        }
    }
}
