// Stand-in for Minecraft's net.minecraft.world.phys.shapes.VoxelShape (not the real class): a shape that is either a full cube or empty.
package net.minecraft.world.phys.shapes;

public final class VoxelShape {
    private final boolean full;

    VoxelShape(boolean full) {
        this.full = full;
    }

    public boolean isEmpty() {
        return !full;
    }
}
