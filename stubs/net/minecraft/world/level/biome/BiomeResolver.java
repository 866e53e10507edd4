// Stand-in for Minecraft's net.minecraft.world.level.biome.BiomeResolver (not the real class): only what dev.mc3 calls.
package net.minecraft.world.level.biome;

import net.minecraft.core.Holder;

public interface BiomeResolver {
    Holder<Biome> getNoiseBiome(int quartX, int quartY, int quartZ, Climate.Sampler sampler);
}
