// Stand-in for Minecraft's net.minecraft.world.phys.shapes.Shapes (not the real class): only what dev.mc3 calls.
package net.minecraft.world.phys.shapes;

public final class Shapes {
    private static final VoxelShape BLOCK = new VoxelShape(true);
    private static final VoxelShape EMPTY = new VoxelShape(false);

    private Shapes() {
    }

    public static VoxelShape block() {
        return BLOCK;
    }

    public static VoxelShape empty() {
        return EMPTY;
    }

    /** Two touching faces block light between them when either is a full face. */
    public static boolean faceShapeOccludes(VoxelShape a, VoxelShape b) {
        return !a.isEmpty() || !b.isEmpty();
    }
}
