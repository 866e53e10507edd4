// Stand-in for Minecraft's net.minecraft.world.level.border.WorldBorder (not the real class): only what dev.mc3 calls.
package net.minecraft.world.level.border;

import net.minecraft.core.BlockPos;

/** A square border around a centre; the default one spans the whole world. */
public class WorldBorder {
    private double centerX;
    private double centerZ;
    private double size = 5.9999968E7;

    public boolean isWithinBounds(BlockPos pos) {
        double half = size / 2.0;
        return pos.getX() + 1 > centerX - half && pos.getX() < centerX + half
                && pos.getZ() + 1 > centerZ - half && pos.getZ() < centerZ + half;
    }

    public void setCenter(double x, double z) {
        centerX = x;
        centerZ = z;
    }

    public void setSize(double size) {
        this.size = size;
    }

    public double getSize() {
        return size;
    }
}
