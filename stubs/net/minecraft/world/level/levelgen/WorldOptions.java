// Stand-in for Minecraft's net.minecraft.world.level.levelgen.WorldOptions (not the real class): only what dev.mc3 calls.
package net.minecraft.world.level.levelgen;

/** The seed of a world and whether it generates structures and a bonus chest. */
public record WorldOptions(long seed, boolean generateStructures, boolean generateBonusChest) {
}
