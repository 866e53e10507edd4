package dev.mc3.server;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.util.Arrays;
import java.util.OptionalInt;

/// Stateless policy for the far-LOD stream: which columns to plan, in what order, and which cube-Y bands inside a
/// column to generate. The caller supplies the heightmap probes.
final class FarLodPlanner {
    /// Largest far-LOD radius the planner accepts, in columns.
    static final int MAX_RADIUS = 256;

    /// Default far-LOD radius, in columns.
    static final int DEFAULT_RADIUS = 128;

    /// Default forward bias; [#orderedColumns] clamps the bias to `[0, 0.9]`, where `0` is plain distance order.
    static final double DEFAULT_FORWARD_BIAS = 0.4;

    /// Cap on how many cubes a single terrain surface band may span.
    static final int MAX_SURFACE_BAND_CUBES = 16;

    private FarLodPlanner() {}

    /// An inclusive cube-Y range `[minY, maxY]`; empty when `minY > maxY` ([#EMPTY]), in which case [#size]
    /// is `0`.
    record CubeRange(int minY, int maxY) {
        static final CubeRange EMPTY = new CubeRange(1, 0);

        boolean isEmpty() { return minY > maxY; }

        int size() { return isEmpty() ? 0 : maxY - minY + 1; }

        /// Smallest range covering both; an empty side is ignored.
        CubeRange hull(CubeRange other) {
            if (isEmpty()) return other;
            if (other.isEmpty()) return this;
            return new CubeRange(Math.min(minY, other.minY), Math.max(maxY, other.maxY));
        }
    }

    /// Packs a column address into one long `(z << 32) | (x & 0xFFFFFFFF)`.
    static long pack(int columnX, int columnZ) {
        return (columnX & 0xFFFFFFFFL) | ((long) columnZ << 32);
    }

    static int unpackX(long packed) { return (int) packed; }

    static int unpackZ(long packed) { return (int) (packed >> 32); }

    /// The effective far-LOD radius: `configured` when positive, else the WorldGenV2 radius when present and
    /// positive, else [#DEFAULT_RADIUS]; clamped to `[1, MAX_RADIUS]`.
    static int effectiveRadius(int configured, OptionalInt worldGenV2Radius) {
        int requested = configured > 0 ? configured
                : worldGenV2Radius.isPresent() && worldGenV2Radius.getAsInt() > 0
                        ? worldGenV2Radius.getAsInt()
                        : DEFAULT_RADIUS;
        return Math.clamp(requested, 1, MAX_RADIUS);
    }

    /// Reads the top-level `generationRadius` number out of a JSON payload. Empty on anything unparseable,
    /// absent, non-numeric or non-positive.
    static OptionalInt parseWorldGenV2Radius(String json) {
        try {
            JsonElement root = JsonParser.parseString(json);
            if (!root.isJsonObject()) return OptionalInt.empty();
            JsonObject object = root.getAsJsonObject();
            JsonElement value = object.get("generationRadius");
            if (value == null || !value.isJsonPrimitive() || !value.getAsJsonPrimitive().isNumber()) {
                return OptionalInt.empty();
            }
            int radius = value.getAsInt();
            return radius > 0 ? OptionalInt.of(radius) : OptionalInt.empty();
        } catch (RuntimeException parseFailure) {
            return OptionalInt.empty();
        }
    }

    /// Columns within `radius` (Euclidean) of the origin, ordered by
    /// `distance × (1 − bias × cos)`, where `cos` is the cosine between the offset and the forward direction;
    /// ties are broken by grid position.
    static long[] orderedColumns(
            int originX, int originZ, int radius, double forwardX, double forwardZ, double forwardBias) {
        if (radius < 0 || radius > MAX_RADIUS) {
            throw new IllegalArgumentException("radius out of range: " + radius);
        }
        double length = Math.sqrt(forwardX * forwardX + forwardZ * forwardZ);
        double facingX = length < 1.0e-6 ? 0.0 : forwardX / length;
        double facingZ = length < 1.0e-6 ? 0.0 : forwardZ / length;
        double bias = Math.clamp(forwardBias, 0.0, 0.9);
        int side = 2 * radius + 1;
        long limit = (long) radius * radius;
        // Sort key: the score in 1/256 units in the high 32 bits, the grid index in the low 32 bits.
        long[] encoded = new long[side * side];
        int count = 0;
        for (int dx = -radius; dx <= radius; dx++) {
            for (int dz = -radius; dz <= radius; dz++) {
                long distanceSquared = (long) dx * dx + (long) dz * dz;
                if (distanceSquared > limit) continue;
                double distance = Math.sqrt(distanceSquared);
                double alignment = distance == 0.0 ? 0.0 : (dx * facingX + dz * facingZ) / distance;
                double weight = distance * (1.0 - bias * alignment);
                long key = (long) (weight * 256.0);
                encoded[count++] = (key << 32) | (long) ((dx + radius) * side + (dz + radius));
            }
        }
        encoded = Arrays.copyOf(encoded, count);
        Arrays.sort(encoded);
        long[] columns = new long[count];
        for (int i = 0; i < count; i++) {
            int offset = (int) (encoded[i] & 0xFFFFFFFFL);
            int dx = offset / side - radius;
            int dz = offset % side - radius;
            columns[i] = pack(originX + dx, originZ + dz);
        }
        return columns;
    }

    /// Flooring cube-Y for a block-Y.
    static int cubeOf(int blockY) {
        return Math.floorDiv(blockY, 16);
    }

    /// The contiguous cube-Y band to emit for one primary-layer column.
    ///
    /// The top is the cube holding the surface top, raised by `marginAboveCubes`. The bottom is the cube holding
    /// the lower of this column's floor and the lowest neighbour floor (neither below `emptyTopY`), extended
    /// `depthCubes - 1` further down. The band spans at most [#MAX_SURFACE_BAND_CUBES] cubes and is clamped to
    /// `[minCubeY, maxCubeY]`. Empty when the surface top is at or below `emptyTopY`.
    static CubeRange surfaceBand(
            int surfaceTopY, int floorTopY, int neighbourFloorTopY, int emptyTopY, int depthCubes, int marginAboveCubes,
            int minCubeY, int maxCubeY) {
        if (surfaceTopY <= emptyTopY) return CubeRange.EMPTY;
        int topCubeY = cubeOf(surfaceTopY - 1) + Math.max(marginAboveCubes, 0);
        int lowestFloorY = Math.min(Math.max(floorTopY, emptyTopY), Math.max(neighbourFloorTopY, emptyTopY));
        int bottomCubeY = cubeOf(Math.max(lowestFloorY - 1, emptyTopY)) - Math.max(depthCubes - 1, 0);
        bottomCubeY = Math.max(bottomCubeY, topCubeY - MAX_SURFACE_BAND_CUBES + 1);
        return clamp(bottomCubeY, topCubeY, minCubeY, maxCubeY);
    }

    /// The contiguous cube-Y band to emit for one sky layer whose probed top is `probeTopY`.
    ///
    /// The top cube holds the probed top, capped at the layer's top; the band reaches down `nativeHeight / 16`
    /// cubes (at least one) but not below the layer's bottom, and is clamped to `[minCubeY, maxCubeY]`.
    /// A column whose top is at or below the layer's bottom yields [CubeRange#EMPTY].
    static CubeRange skyBand(int probeTopY, int layerMinY, int layerMaxY, int nativeHeight, int minCubeY, int maxCubeY) {
        if (probeTopY <= layerMinY) return CubeRange.EMPTY;
        int topCubeY = cubeOf(Math.min(probeTopY - 1, layerMaxY));
        int bottomCubeY = Math.max(cubeOf(layerMinY), topCubeY - Math.max(nativeHeight / 16, 1) + 1);
        return clamp(bottomCubeY, topCubeY, minCubeY, maxCubeY);
    }

    private static CubeRange clamp(int minY, int maxY, int minCubeY, int maxCubeY) {
        int clampedMin = Math.max(minY, minCubeY);
        int clampedMax = Math.min(maxY, maxCubeY);
        return clampedMin > clampedMax ? CubeRange.EMPTY : new CubeRange(clampedMin, clampedMax);
    }

    /// Whether a cube lies inside the near view: within `horizontalRadius` on both horizontal axes
    /// (Chebyshev) and within `verticalRadius` vertically of the centre cube.
    static boolean insideNearView(
            int cubeX, int cubeY, int cubeZ, int centreX, int centreY, int centreZ,
            int horizontalRadius, int verticalRadius) {
        return Math.abs((long) cubeX - centreX) <= horizontalRadius
                && Math.abs((long) cubeZ - centreZ) <= horizontalRadius
                && Math.abs((long) cubeY - centreY) <= verticalRadius;
    }
}
