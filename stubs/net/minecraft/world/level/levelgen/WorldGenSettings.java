// Stand-in for Minecraft's net.minecraft.world.level.levelgen.WorldGenSettings (not the real class): only what dev.mc3 calls.
package net.minecraft.world.level.levelgen;

/** A world's generation settings; the stand-in keeps its options. */
public record WorldGenSettings(WorldOptions options) {
}
