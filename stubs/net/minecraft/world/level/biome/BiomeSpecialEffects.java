// Stand-in for Minecraft's net.minecraft.world.level.biome.BiomeSpecialEffects (not the real class): only what dev.mc3 calls.
package net.minecraft.world.level.biome;

/** Colours of a biome; nothing is drawn by the stand-ins, so only the water colour is kept. */
public record BiomeSpecialEffects(int waterColor) {
}
