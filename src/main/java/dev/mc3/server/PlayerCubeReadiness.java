package dev.mc3.server;

import dev.mc3.api.Cubic;
import dev.mc3.api.cube.CubePos;
import dev.mc3.api.cube.CubeReadiness;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.util.Mth;
import net.minecraft.world.phys.AABB;

/** Whether a player may move: the cubes around its movement have reached its client. */
public final class PlayerCubeReadiness {
    private PlayerCubeReadiness() {
    }

    /**
     * True when every cube of the level's section range that the box, swept along the player's
     * movement and inflated by one block, touches is tracked by the player and delivered and
     * acknowledged by its client. Levels that are not cubic are always ready.
     */
    public static boolean isMovementReady(ServerPlayer player, AABB box) {
        ServerLevel level = player.level();
        if (!Cubic.isCubic(level)) {
            return true;
        }
        AABB envelope = CubeReadiness.sweptBounds(box, player.getDeltaMovement()).inflate(1.0);
        int minCubeX = Mth.floor(envelope.minX) >> 4;
        int maxCubeX = Mth.floor(envelope.maxX) >> 4;
        int minCubeY = Math.max(level.getMinSectionY(), Mth.floor(envelope.minY) >> 4);
        int maxCubeY = Math.min(level.getMaxSectionY(), Mth.floor(envelope.maxY) >> 4);
        int minCubeZ = Mth.floor(envelope.minZ) >> 4;
        int maxCubeZ = Mth.floor(envelope.maxZ) >> 4;
        CubeSender sender = CubeTracker.sender(player);
        for (int x = minCubeX; x <= maxCubeX; x++) {
            for (int z = minCubeZ; z <= maxCubeZ; z++) {
                for (int y = minCubeY; y <= maxCubeY; y++) {
                    if (!CubePos.isCubeCoordinate(x) || !CubePos.isCubeCoordinate(y)
                            || !CubePos.isCubeCoordinate(z)) {
                        continue;
                    }
                    CubePos cube = CubePos.of(x, y, z);
                    if (!CubeTracker.isTracking(player, level, cube) || !sender.hasSent(cube)) {
                        return false;
                    }
                }
            }
        }
        return true;
    }
}
