// Stand-in for Minecraft's net.minecraft.world.level.levelgen.blending.BlendingData (not the real class): only what dev.mc3 calls.
package net.minecraft.world.level.levelgen.blending;

/** Per-chunk data for blending with old terrain; the stand-in chunks never carry any. */
public class BlendingData {
    private BlendingData() {
    }
}
