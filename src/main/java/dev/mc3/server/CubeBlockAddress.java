package dev.mc3.server;

import dev.mc3.api.cube.CubePos;

import java.util.Objects;

import net.minecraft.core.BlockPos;

/** A block position split into its cube and the cube-local coordinates 0..15. */
public record CubeBlockAddress(CubePos cubePos, int localX, int localY, int localZ) {
    public CubeBlockAddress {
        Objects.requireNonNull(cubePos, "cubePos");
        if ((localX | localY | localZ) < 0 || localX > 15 || localY > 15 || localZ > 15) {
            throw new IllegalArgumentException("Cube-local coordinate must be in 0..15, got "
                    + localX + ", " + localY + ", " + localZ);
        }
    }

    /** Whether every coordinate of {@code pos} lies inside the cubic block range. */
    public static boolean isLegal(final BlockPos pos) {
        return CubePos.isBlockCoordinate(pos.getX())
                && CubePos.isBlockCoordinate(pos.getY())
                && CubePos.isBlockCoordinate(pos.getZ());
    }

    /** The address of a legal block position. */
    public static CubeBlockAddress of(final BlockPos pos) {
        if (!isLegal(pos)) {
            throw new IllegalArgumentException("Block position outside the cubic range: " + pos);
        }
        return new CubeBlockAddress(
                CubePos.ofBlock(pos.getX(), pos.getY(), pos.getZ()),
                pos.getX() & 15,
                pos.getY() & 15,
                pos.getZ() & 15);
    }
}
