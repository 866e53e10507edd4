/*
 * Checks two config behaviours: a version-one file is migrated into the new fields, with the
 * original saved as a backup and the file rewritten at the current version, and every preset is
 * recognised after it is applied. The first test works on the real config file and puts back its
 * bytes and the in-memory config afterwards.
 */
package dev.mc3;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.nio.file.Files;
import java.nio.file.Path;

import net.fabricmc.loader.api.FabricLoader;

import org.junit.jupiter.api.Test;

class Mc3ConfigTest {
    @Test
    void aVersionOneFileIsMigratedRewrittenAndBackedUp() throws Exception {
        Path path = FabricLoader.getInstance().getConfigDir().resolve("mc3.json");
        Path backup = path.resolveSibling("mc3.json.v1.bak");
        // The existing file's bytes, kept so the finally block can restore them; null means there
        // was no file, and the block deletes it instead.
        byte[] kept = Files.exists(path) ? Files.readAllBytes(path) : null;
        Mc3Config before = Mc3Config.get();
        String legacy = "{\"unifiedGeneration\": false, \"maxActiveLayerGenerations\": 3, \"farLodEnabled\": false}";
        try {
            // Removes any earlier backup so the check below reads the one this load writes.
            Files.deleteIfExists(backup);
            Files.writeString(path, legacy);
            Mc3Config.load();

            Mc3Config loaded = Mc3Config.get();
            // The three old keys are expected to map to the new mode, concurrency and far-terrain
            // fields.
            assertEquals(Mc3Config.MODE_DEFERRED_BAND, loaded.generationMode);
            assertEquals(3, loaded.generationConcurrency);
            assertEquals(Mc3Config.FAR_TERRAIN_OFF, loaded.farTerrainDistance);
            assertEquals(legacy, Files.readString(backup));
            JsonObject rewritten = JsonParser.parseString(Files.readString(path)).getAsJsonObject();
            assertEquals(Mc3Config.CONFIG_VERSION, rewritten.get("configVersion").getAsInt());
        } finally {
            Files.deleteIfExists(backup);
            if (kept != null) {
                Files.write(path, kept);
            } else {
                Files.deleteIfExists(path);
            }
            // Loading replaced the in-memory config, so the earlier one is put back for later
            // tests.
            Mc3Config.set(before);
        }
    }

    @Test
    void eachPresetIsDetectedAfterItIsAppliedAndAnEditMakesItCustom() {
        Mc3Config config = new Mc3Config();
        for (Mc3Presets.Preset preset : Mc3Presets.Preset.values()) {
            // CUSTOM is skipped because it is what detection reports when no preset matches, as
            // the last check shows.
            if (preset == Mc3Presets.Preset.CUSTOM) continue;
            preset.apply(config);
            assertEquals(preset, Mc3Presets.Preset.detect(config));
        }
        // Changing one field from the last preset's value has to stop that preset from matching.
        config.maxCubeUpdatesPerTick += 1;
        assertEquals(Mc3Presets.Preset.CUSTOM, Mc3Presets.Preset.detect(config));
    }
}
