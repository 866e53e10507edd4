// Stand-in for Minecraft's net.minecraft.world.level.ColorResolver (not the real class): only what dev.mc3 calls.
package net.minecraft.world.level;

import net.minecraft.world.level.biome.Biome;

@FunctionalInterface
public interface ColorResolver {
    int getColor(Biome biome, double x, double z);
}
