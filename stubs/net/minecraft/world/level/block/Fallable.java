// Stand-in for Minecraft's net.minecraft.world.level.block.Fallable (not the real class): only what dev.mc3 calls.
package net.minecraft.world.level.block;

public interface Fallable {
}
