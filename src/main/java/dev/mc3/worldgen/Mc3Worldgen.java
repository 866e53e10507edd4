package dev.mc3.worldgen;

import dev.mc3.Mc3;

import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.Identifier;

/** Registers the layered chunk generator and biome source types as {@code mc3:layered}. */
public final class Mc3Worldgen {
    private Mc3Worldgen() {
    }

    public static void init() {
        Identifier layered = Identifier.fromNamespaceAndPath(Mc3.MOD_ID, "layered");
        Registry.register(BuiltInRegistries.CHUNK_GENERATOR, layered, LayeredChunkGenerator.CODEC);
        Registry.register(BuiltInRegistries.BIOME_SOURCE, layered, LayeredBiomeSource.CODEC);
    }
}
