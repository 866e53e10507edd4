// Stand-in for Minecraft's net.minecraft.world.level.biome.BiomeSources (not the real class): the built-in biome source types.
package net.minecraft.world.level.biome;

import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.Identifier;

/** Loading this class registers the built-in biome source types: {@code minecraft:fixed}. */
public final class BiomeSources {
    static {
        Registry.register(BuiltInRegistries.BIOME_SOURCE, Identifier.fromNamespaceAndPath("minecraft", "fixed"),
                FixedBiomeSource.CODEC);
    }

    private BiomeSources() {
    }
}
