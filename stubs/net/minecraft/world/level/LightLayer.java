// Stand-in for Minecraft's net.minecraft.world.level.LightLayer (not the real class): only what dev.mc3 calls.
package net.minecraft.world.level;

public enum LightLayer {
    SKY,
    BLOCK
}
