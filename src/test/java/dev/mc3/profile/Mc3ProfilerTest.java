package dev.mc3.profile;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import net.minecraft.client.main.Main;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class Mc3ProfilerTest {

    @Test
    void profileStartedStoppedAndItsReportWritten(@TempDir Path dir) throws Exception {
        Main game = Main.start(dir.resolve("world"));
        Path report = null;
        try {
            assertEquals(List.of("No MC3 profile is running"), game.command("/mc3 profile stop"));
            assertEquals(List.of("Started an MC3 profile for 30 s; /mc3 profile stop ends it early"),
                    game.command("/mc3 profile start 30"));
            assertEquals(List.of("An MC3 profile is already running; /mc3 profile stop ends it"),
                    game.command("/mc3 profile start"));
            game.tick(10);
            String status = game.command("/mc3 profile status").get(0);
            assertTrue(status.matches("MC3 profile running: [\\d.]+ s of 30 s, [1-9]\\d* metrics recorded"), status);

            String stopped = game.command("/mc3 profile stop").get(0);
            assertTrue(stopped.startsWith("MC3 profile stopped after "), stopped);
            report = Path.of(stopped.substring(stopped.indexOf("report written to ") + "report written to ".length()));
            assertTrue(report.startsWith(Path.of("debug", "profiling").toAbsolutePath()), report.toString());
            JsonObject json = JsonParser.parseString(Files.readString(report)).getAsJsonObject();
            assertEquals("command", json.get("stopReason").getAsString());
            assertEquals(30, json.get("requestedSeconds").getAsInt());
            assertEquals("client", json.get("environment").getAsString());
            assertTrue(json.getAsJsonObject("profile").getAsJsonArray("metrics").size() > 0);
            assertEquals(List.of("No MC3 profile is running"), game.command("/mc3 profile status"));
        } finally {
            game.stop();
            if (report != null) {
                Files.deleteIfExists(report);
            }
        }
    }
}
