package dev.mc3.worldgen;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.mojang.serialization.JsonOps;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;

import net.minecraft.client.main.Main;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.chunk.ChunkGenerator;
import net.minecraft.world.level.dimension.DimensionType;
import net.minecraft.world.level.gamerules.GameRules;

/** The world of the mod's layered world preset (its data file). */
final class LayeredTestWorld {
    private LayeredTestWorld() {
    }

    /** The generator object of the preset's overworld, as written in the data file. */
    static JsonObject generatorJson() {
        try (InputStream in = LayeredTestWorld.class.getClassLoader().getResourceAsStream(Main.WORLD_PRESET)) {
            if (in == null) {
                throw new IllegalStateException("missing " + Main.WORLD_PRESET);
            }
            JsonElement preset = JsonParser.parseReader(new InputStreamReader(in, StandardCharsets.UTF_8));
            return preset.getAsJsonObject().getAsJsonObject("dimensions")
                    .getAsJsonObject("minecraft:overworld").getAsJsonObject("generator");
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    /**
     * A level of the started game's server whose columns reach the top of every layer (Y -64..703), with the
     * generator decoded from the data file by its registered type, on a seed of its own; it is not ticked.
     */
    static ServerLevel tallLevel(final Main game, final long seed) {
        return tallLevel(game, seed, generatorJson());
    }

    /** As {@link #tallLevel(Main, long)}, with the generator decoded from {@code json} instead. */
    static ServerLevel tallLevel(final Main game, final long seed, final JsonObject json) {
        ChunkGenerator generator = BuiltInRegistries.CHUNK_GENERATOR.getValue(Identifier.parse(json.get("type").getAsString()))
                .codec().parse(JsonOps.INSTANCE, json).getOrThrow();
        return new ServerLevel(game.server(), Level.OVERWORLD, new DimensionType(true, false, -64, 768, 768),
                generator, seed, new GameRules());
    }
}
