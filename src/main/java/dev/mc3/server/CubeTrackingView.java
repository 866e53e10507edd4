package dev.mc3.server;

import dev.mc3.api.cube.CubePos;

import java.util.function.Consumer;

/**
 * The box of cubes a player tracks: every cube within {@code horizontalRadius} of the centre on
 * X and Z (Chebyshev) and within {@code verticalRadius} on Y, clipped to the cube coordinate range.
 * {@link #EMPTY} (both radii -1) contains nothing; its centre is the origin cube, never null.
 */
public record CubeTrackingView(CubePos center, int horizontalRadius, int verticalRadius) {

    /** No view: contains no cube; callers compare against it by identity. */
    public static final CubeTrackingView EMPTY = new CubeTrackingView(CubePos.of(0, 0, 0), -1, -1);

    public static CubeTrackingView of(CubePos center, int horizontalRadius, int verticalRadius) {
        return new CubeTrackingView(center, horizontalRadius, verticalRadius);
    }

    /** A view with the same radius on every axis; radius 0 holds only the centre cube. */
    public static CubeTrackingView of(CubePos center, int radius) {
        return new CubeTrackingView(center, radius, radius);
    }

    public boolean contains(CubePos cube) {
        return contains(cube.x(), cube.y(), cube.z());
    }

    public boolean contains(int x, int y, int z) {
        if (horizontalRadius < 0 || verticalRadius < 0) {
            return false;
        }
        if (!CubePos.isCubeCoordinate(x) || !CubePos.isCubeCoordinate(y) || !CubePos.isCubeCoordinate(z)) {
            return false;
        }
        return Math.abs((long) x - center.x()) <= horizontalRadius
                && Math.abs((long) z - center.z()) <= horizontalRadius
                && Math.abs((long) y - center.y()) <= verticalRadius;
    }

    /** Visits every contained cube, X outermost, then Z, then Y. */
    public void forEach(Consumer<CubePos> action) {
        if (horizontalRadius < 0 || verticalRadius < 0) {
            return;
        }
        int minX = clampedMin(center.x(), horizontalRadius);
        int maxX = clampedMax(center.x(), horizontalRadius);
        int minY = clampedMin(center.y(), verticalRadius);
        int maxY = clampedMax(center.y(), verticalRadius);
        int minZ = clampedMin(center.z(), horizontalRadius);
        int maxZ = clampedMax(center.z(), horizontalRadius);
        for (int x = minX; x <= maxX; x++) {
            for (int z = minZ; z <= maxZ; z++) {
                for (int y = minY; y <= maxY; y++) {
                    action.accept(CubePos.of(x, y, z));
                }
            }
        }
    }

    /**
     * Reports the cubes that leave the view ({@code removed}, first) and the cubes that enter it
     * ({@code added}); cubes in both views are not reported.
     */
    public static void difference(
            CubeTrackingView previous,
            CubeTrackingView next,
            Consumer<CubePos> added,
            Consumer<CubePos> removed) {
        if (previous.equals(next)) {
            return;
        }
        previous.forEach(cube -> {
            if (!next.contains(cube)) {
                removed.accept(cube);
            }
        });
        next.forEach(cube -> {
            if (!previous.contains(cube)) {
                added.accept(cube);
            }
        });
    }

    /** Number of cubes a view with these bounds contains, clipped to the cube coordinate range. */
    public static int countContained(CubePos center, int horizontalRadius, int verticalRadius) {
        if (horizontalRadius < 0 || verticalRadius < 0) {
            return 0;
        }
        long width = (long) clampedMax(center.x(), horizontalRadius) - clampedMin(center.x(), horizontalRadius) + 1L;
        long depth = (long) clampedMax(center.z(), horizontalRadius) - clampedMin(center.z(), horizontalRadius) + 1L;
        long height = (long) clampedMax(center.y(), verticalRadius) - clampedMin(center.y(), verticalRadius) + 1L;
        long count = width * depth * height;
        return (int) Math.min(Integer.MAX_VALUE, count);
    }

    private static int clampedMin(int centre, int radius) {
        return (int) Math.max(CubePos.MIN_COORDINATE, (long) centre - radius);
    }

    private static int clampedMax(int centre, int radius) {
        return (int) Math.min(CubePos.MAX_COORDINATE, (long) centre + radius);
    }
}
