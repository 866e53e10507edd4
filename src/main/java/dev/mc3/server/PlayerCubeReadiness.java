package dev.mc3.server;

import dev.mc3.api.Cubic;
import dev.mc3.api.cube.CubeReadiness;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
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
        CubeSender sender = CubeTracker.sender(player);
        return CubeReadiness.allCubesReady(level, box, player.getDeltaMovement(),
                cube -> CubeTracker.isTracking(player, level, cube) && sender.hasSent(cube));
    }
}
