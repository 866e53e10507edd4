/*
 * Tests that the layered generator's codec decodes the preset's layer stack with the expected
 * derived heights, and refuses malformed stacks. Each case reads a fresh generator object from the
 * data file through LayeredTestWorld.generatorJson, changes its layers array and parses it again.
 * A repeating layer is the one fault that gets past decoding and shows up only in initLayerStates.
 */
package dev.mc3.worldgen;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.mojang.serialization.JsonOps;

import java.util.List;
import java.util.Map;
import java.util.OptionalInt;
import java.util.function.Consumer;

import net.minecraft.core.RegistryAccess;
import net.minecraft.core.registries.Registries;
import net.minecraft.world.level.chunk.PalettedContainerFactory;

import org.junit.jupiter.api.Test;

class LayerStackTest {
    private static LayeredChunkGenerator decode(final JsonObject generator) {
        // getOrThrow turns a decoding error into an exception, so a bad stack fails the test here.
        return LayeredChunkGenerator.CODEC.codec().parse(JsonOps.INSTANCE, generator).getOrThrow();
    }

    @Test
    void dataFileStackDecodes() {
        LayeredChunkGenerator generator = decode(LayeredTestWorld.generatorJson());
        List<Layer> layers = generator.layers();
        assertEquals(List.of("ground", "sky"), layers.stream().map(Layer::stableKey).toList());
        Layer sky = layers.get(1);
        assertEquals(384, sky.shift());
        // With shift 384, world Y 320 maps to generator Y 320 - 384 = -64.
        assertEquals(-64, sky.generatorY(320));
        assertEquals(0, generator.primaryLayerIndex());
        // The ground layer ends at Y 319 and the sky layer starts at Y 320; Y 704 lies above every
        // layer.
        assertEquals(OptionalInt.of(0), generator.layerIndexAt(319));
        assertEquals(OptionalInt.of(1), generator.layerIndexAt(320));
        assertEquals(OptionalInt.empty(), generator.layerIndexAt(704));
        assertEquals(-64, generator.getMinY());
        // The stack spans Y -64..703, so the depth is 703 - (-64) + 1 = 768.
        assertEquals(768, generator.getGenDepth());
    }

    @Test
    void badStacksAreRefused() {
        // Each fault changes its own fresh copy, so the faults do not add up, and the order of
        // Map.of does not matter.
        Map<String, Consumer<JsonArray>> faults = Map.of(
                "overlap", layers -> layers.get(1).getAsJsonObject().addProperty("min_y", 300),
                "descending", layers -> layers.add(layers.remove(0)),
                "duplicate key", layers -> layers.get(1).getAsJsonObject().addProperty("key", "ground"),
                "empty", layers -> {
                    while (!layers.isEmpty()) {
                        layers.remove(0);
                    }
                },
                "inverted range", layers -> layers.get(0).getAsJsonObject().addProperty("max_y", -65),
                "empty key", layers -> layers.get(0).getAsJsonObject().addProperty("key", ""));
        faults.forEach((name, fault) -> {
            JsonObject generator = LayeredTestWorld.generatorJson();
            fault.accept(generator.getAsJsonArray("layers"));
            // The fault's name is the failure message.
            assertTrue(LayeredChunkGenerator.CODEC.codec().parse(JsonOps.INSTANCE, generator).isError(), name);
        });
        // A layer repeating a band as tall as itself decodes, but is refused when the level's noise state is made.
        JsonObject repeating = LayeredTestWorld.generatorJson();
        repeating.getAsJsonArray("layers").get(1).getAsJsonObject().addProperty("repeat", true);
        // An empty registry access is enough here.
        RegistryAccess registries = new RegistryAccess.ImmutableRegistryAccess(List.of());
        assertThrows(IllegalStateException.class, () -> decode(repeating).initLayerStates(
                registries.lookupOrThrow(Registries.NOISE), 1L, PalettedContainerFactory.create(registries)));
    }
}
