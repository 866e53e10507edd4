// Stand-in for Minecraft's net.minecraft.world.level.levelgen.NoiseSettings (not the real class): only what dev.mc3 calls.
package net.minecraft.world.level.levelgen;

/** Vertical range of a noise generator and the size of its noise cells (in quarts, i.e. 4 blocks). */
public record NoiseSettings(int minY, int height, int noiseSizeHorizontal, int noiseSizeVertical) {

    public int getCellHeight() {
        return noiseSizeVertical * 4;
    }

    public int getCellWidth() {
        return noiseSizeHorizontal * 4;
    }
}
