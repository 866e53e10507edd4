// Stand-in for Minecraft's net.minecraft.world.DifficultyInstance (not the real class): only what dev.mc3 calls.
package net.minecraft.world;

/** The local difficulty at a position; dev.mc3 only passes it on, and the stand-in features read nothing of it. */
public class DifficultyInstance {
}
