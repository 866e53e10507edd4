package dev.mc3.api.cube;

import java.util.function.Predicate;

import net.minecraft.util.Mth;
import net.minecraft.world.level.Level;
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

    /**
     * True when every cube of the level's section range that {@code box}, swept along {@code movement} and inflated by
     * one block, touches is {@code ready}.
     */
    public static boolean allCubesReady(Level level, AABB box, Vec3 movement, Predicate<CubePos> ready) {
        AABB envelope = sweptBounds(box, movement).inflate(1.0);
        int minCubeX = Mth.floor(envelope.minX) >> 4;
        int maxCubeX = Mth.floor(envelope.maxX) >> 4;
        int minCubeY = Math.max(level.getMinSectionY(), Mth.floor(envelope.minY) >> 4);
        int maxCubeY = Math.min(level.getMaxSectionY(), Mth.floor(envelope.maxY) >> 4);
        int minCubeZ = Mth.floor(envelope.minZ) >> 4;
        int maxCubeZ = Mth.floor(envelope.maxZ) >> 4;
        for (int x = minCubeX; x <= maxCubeX; x++) {
            for (int z = minCubeZ; z <= maxCubeZ; z++) {
                for (int y = minCubeY; y <= maxCubeY; y++) {
                    if (CubePos.isInBounds(x, y, z) && !ready.test(CubePos.of(x, y, z))) {
                        return false;
                    }
                }
            }
        }
        return true;
    }
}
