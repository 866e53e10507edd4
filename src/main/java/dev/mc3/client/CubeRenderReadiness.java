package dev.mc3.client;

import dev.mc3.api.cube.CubePos;

import java.util.function.Predicate;

/**
 * Tests over a cube's six face-adjacent neighbours; neighbours outside the cube range are skipped.
 */
public final class CubeRenderReadiness {
    private static final int[][] FACE_OFFSETS = {
            {1, 0, 0}, {-1, 0, 0}, {0, 1, 0}, {0, -1, 0}, {0, 0, 1}, {0, 0, -1}
    };

    private CubeRenderReadiness() {
    }

    /** True when every face neighbour satisfies {@code satisfied}. */
    public static boolean allFaceAdjacentKnown(CubePos cube, Predicate<CubePos> satisfied) {
        return allFaceAdjacentKnownOrUnknown(cube, satisfied, neighbour -> false);
    }

    /** True when every face neighbour satisfies {@code satisfied} or is {@code unknown}. */
    public static boolean allFaceAdjacentKnownOrUnknown(
            CubePos cube, Predicate<CubePos> satisfied, Predicate<CubePos> unknown) {
        for (int[] offset : FACE_OFFSETS) {
            if (!CubePos.isOffsetInBounds(cube.x(), cube.y(), cube.z(), offset[0], offset[1], offset[2])) {
                continue;
            }
            CubePos neighbour = cube.offset(offset[0], offset[1], offset[2]);
            if (!satisfied.test(neighbour) && !unknown.test(neighbour)) {
                return false;
            }
        }
        return true;
    }
}
