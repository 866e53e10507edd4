// Stand-in for Minecraft's net.minecraft.world.level.border.WorldBorder (not the real class): only what dev.mc3 calls.
package net.minecraft.world.level.border;

/** The world's border; dev.mc3 only passes it on, and the stand-in world is unbounded. */
public class WorldBorder {
}
