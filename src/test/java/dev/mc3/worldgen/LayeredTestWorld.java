package dev.mc3.worldgen;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.mojang.serialization.JsonOps;

import dev.mc3.Mc3;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import net.fabricmc.loader.api.FabricLoader;
import net.minecraft.core.BlockPos;
import net.minecraft.core.GlobalPos;
import net.minecraft.core.RegistryAccess;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.dimension.DimensionType;
import net.minecraft.world.level.gamerules.GameRules;
import net.minecraft.world.level.levelgen.WorldGenSettings;
import net.minecraft.world.level.levelgen.WorldOptions;
import net.minecraft.world.level.levelgen.structure.templatesystem.StructureTemplateManager;
import net.minecraft.world.level.storage.LevelData;

/** The overworld of the mod's layered world preset, started as the game would: mod initialised, level built. */
final class LayeredTestWorld {
    static final String PRESET = "data/mc3/worldgen/world_preset/layered.json";
    static final long SEED = 1L;
    private static boolean initialised;

    private LayeredTestWorld() {
    }

    /** The generator object of the preset's overworld, as written in the data file. */
    static JsonObject generatorJson() {
        try (InputStream in = LayeredTestWorld.class.getClassLoader().getResourceAsStream(PRESET)) {
            if (in == null) {
                throw new IllegalStateException("missing " + PRESET);
            }
            JsonElement preset = JsonParser.parseReader(new InputStreamReader(in, StandardCharsets.UTF_8));
            return preset.getAsJsonObject().getAsJsonObject("dimensions")
                    .getAsJsonObject("minecraft:overworld").getAsJsonObject("generator");
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    static synchronized void initMod(final Path dir) {
        if (!initialised) {
            FabricLoader.getInstance().setGameDir(dir);
            new Mc3().onInitialize();
            initialised = true;
        }
    }

    /** A fresh server level in {@code dir} whose generator is decoded from the data file through the mod's codec. */
    static ServerLevel level(final Path dir) {
        return level(dir, generatorJson());
    }

    static ServerLevel level(final Path dir, final JsonObject generatorJson) {
        initMod(dir);
        LayeredChunkGenerator generator = LayeredChunkGenerator.CODEC.codec()
                .parse(JsonOps.INSTANCE, generatorJson).getOrThrow();
        try {
            Files.createDirectories(dir);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        MinecraftServer server = new MinecraftServer(dir.resolve("world"), new RegistryAccess.ImmutableRegistryAccess(List.of()),
                new WorldGenSettings(new WorldOptions(SEED, false, false)), new StructureTemplateManager(),
                new LevelData.RespawnData(GlobalPos.of(Level.OVERWORLD, new BlockPos(0, 80, 0)), 0f, 0f), 4);
        ServerLevel level = new ServerLevel(server, Level.OVERWORLD, new DimensionType(true, false, -64, 768, 768),
                generator, SEED, new GameRules());
        server.addLevel(level);
        return level;
    }
}
