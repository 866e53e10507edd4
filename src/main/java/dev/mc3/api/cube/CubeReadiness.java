package dev.mc3.api.cube;

import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

/**
 * Bounds a moving entity covers, for checking that the cubes around it are ready.
 */
public final class CubeReadiness {
    private CubeReadiness() {
    }

    /** The box stretched along {@code movement}: the union of where it is and where it moves to this tick. */
    public static AABB sweptBounds(AABB box, Vec3 movement) {
        return new AABB(
                movement.x < 0.0 ? box.minX + movement.x : box.minX,
                movement.y < 0.0 ? box.minY + movement.y : box.minY,
                movement.z < 0.0 ? box.minZ + movement.z : box.minZ,
                movement.x > 0.0 ? box.maxX + movement.x : box.maxX,
                movement.y > 0.0 ? box.maxY + movement.y : box.maxY,
                movement.z > 0.0 ? box.maxZ + movement.z : box.maxZ);
    }
}
