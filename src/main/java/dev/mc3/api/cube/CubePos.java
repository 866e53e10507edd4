/*
 * Holds a cube coordinate triple that is always inside the cube range: the compact constructor
 * throws IllegalArgumentException otherwise, and every factory, offset and read goes through it.
 * tryOffset checks with long arithmetic first and returns empty instead of throwing. A cube-local
 * index from packLocal is decoded by localX, localY and localZ, then added to the cube's minimum
 * block corner to give world block coordinates. On the network a position is three VarInts in x,
 * y, z order, and read checks the range before building.
 */
package dev.mc3.api.cube;

import java.util.Optional;

import net.minecraft.network.FriendlyByteBuf;

/**
 * A cube position in cube units: one cube is the 16x16x16 block section at ({@code x<<4}, {@code y<<4},
 * {@code z<<4}). Each coordinate lies in {@link #MIN_COORDINATE}..{@link #MAX_COORDINATE}, which covers
 * blocks -30 000 000..29 999 999.
 */
public record CubePos(int x, int y, int z) implements Comparable<CubePos> {
    /**
     * The cube and block limits match: -1 875 000 × 16 = -30 000 000, and 1 874 999 × 16 + 15 = 29
     * 999 999.
     */
    public static final int MIN_COORDINATE = -1_875_000;
    public static final int MAX_COORDINATE = 1_874_999;
    public static final int MIN_BLOCK_COORDINATE = -30_000_000;
    public static final int MAX_BLOCK_COORDINATE = 29_999_999;

    public CubePos {
        if (!isInBounds(x, y, z)) {
            throw new IllegalArgumentException("Cube position " + x + "," + y + "," + z + " lies outside the cube range "
                    + MIN_COORDINATE + ".." + MAX_COORDINATE);
        }
    }

    public static CubePos of(int x, int y, int z) {
        return new CubePos(x, y, z);
    }

    public static CubePos ofBlock(int blockX, int blockY, int blockZ) {
        // Arithmetic shift floors toward negative infinity, so block -1 maps to cube -1 and block
        // 15 to cube 0; block 30 000 000 gives cube 1 875 000, which the constructor rejects.
        return new CubePos(blockX >> 4, blockY >> 4, blockZ >> 4);
    }

    public static boolean isCubeCoordinate(int value) {
        return value >= MIN_COORDINATE && value <= MAX_COORDINATE;
    }

    public static boolean isBlockCoordinate(int value) {
        return value >= MIN_BLOCK_COORDINATE && value <= MAX_BLOCK_COORDINATE;
    }

    public static boolean isInBounds(int x, int y, int z) {
        return isCubeCoordinate(x) && isCubeCoordinate(y) && isCubeCoordinate(z);
    }

    /** Whether ({@code x+dx}, {@code y+dy}, {@code z+dz}) is a valid cube position; overflow-safe. */
    public static boolean isOffsetInBounds(int x, int y, int z, int dx, int dy, int dz) {
        return isCubeCoordinate((long) x + dx) && isCubeCoordinate((long) y + dy) && isCubeCoordinate((long) z + dz);
    }

    private static boolean isCubeCoordinate(long value) {
        return value >= MIN_COORDINATE && value <= MAX_COORDINATE;
    }

    /** Packs cube-local block coordinates (0..15 each) into a cube-local index {@code y<<8 | z<<4 | x}. */
    public static short packLocal(int localX, int localY, int localZ) {
        // Example: local (3, 5, 7) gives 5<<8 | 7<<4 | 3 = 1395; the mask keeps four bits, so 16
        // wraps to 0, and the largest index, 4095, still fits a positive short.
        return (short) ((localY & 15) << 8 | (localZ & 15) << 4 | (localX & 15));
    }

    public static int localX(short packedLocal) {
        return packedLocal & 15;
    }

    public static int localY(short packedLocal) {
        // Decoding 1395 gives y = 1395>>8 & 15 = 5, z = 1395>>4 & 15 = 7 and x = 1395 & 15 = 3.
        return (packedLocal >> 8) & 15;
    }

    public static int localZ(short packedLocal) {
        return (packedLocal >> 4) & 15;
    }

    public static CubePos read(FriendlyByteBuf buf) {
        int x = buf.readVarInt();
        int y = buf.readVarInt();
        int z = buf.readVarInt();
        if (!isInBounds(x, y, z)) {
            throw new IllegalArgumentException("Cube position " + x + "," + y + "," + z + " lies outside the cube range");
        }
        return new CubePos(x, y, z);
    }

    public void write(FriendlyByteBuf buf) {
        buf.writeVarInt(x);
        buf.writeVarInt(y);
        buf.writeVarInt(z);
    }

    public CubePos offset(int dx, int dy, int dz) {
        // Throws IllegalArgumentException through the constructor when the result leaves the
        // range; tryOffset returns empty instead.
        return new CubePos(x + dx, y + dy, z + dz);
    }

    public Optional<CubePos> tryOffset(int dx, int dy, int dz) {
        return isOffsetInBounds(x, y, z, dx, dy, dz) ? Optional.of(new CubePos(x + dx, y + dy, z + dz)) : Optional.empty();
    }

    public int minBlockX() {
        return x << 4;
    }

    public int minBlockY() {
        return y << 4;
    }

    public int minBlockZ() {
        return z << 4;
    }

    public int maxBlockY() {
        return (y << 4) + 15;
    }

    public int blockX(short packedLocal) {
        return minBlockX() + localX(packedLocal);
    }

    public int blockY(short packedLocal) {
        return minBlockY() + localY(packedLocal);
    }

    public int blockZ(short packedLocal) {
        return minBlockZ() + localZ(packedLocal);
    }

    /** Squared euclidean distance in cube units. */
    public long distSqr(CubePos other) {
        // Differences are taken in long: they reach 3 749 999, whose square overflows int.
        long dx = (long) x - other.x;
        long dy = (long) y - other.y;
        long dz = (long) z - other.z;
        return dx * dx + dy * dy + dz * dz;
    }

    @Override
    public int compareTo(CubePos other) {
        // Orders by x, then y, then z.
        int result = Integer.compare(x, other.x);
        if (result == 0) {
            result = Integer.compare(y, other.y);
        }
        if (result == 0) {
            result = Integer.compare(z, other.z);
        }
        return result;
    }

    @Override
    public String toString() {
        // Comma-free, so the pipeline trace CSV rows keep one column per cube.
        return x + ":" + y + ":" + z;
    }
}
