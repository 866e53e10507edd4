package dev.mc3.client;

import dev.mc3.Mc3;
import dev.mc3.Mc3Config;
import dev.mc3.api.cube.CubeReadiness;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.world.phys.Vec3;

import org.jspecify.annotations.Nullable;

/**
 * The client side of the movement gate: in a cubic level the local player is held in place while
 * a cube its movement touches has not arrived, so it cannot fall into cubes the client lacks.
 */
public final class ClientPlayerReadiness {
    /** Whether the player is being held; only for the hold/release log lines. */
    private static boolean holding;

    private ClientPlayerReadiness() {
    }

    /** Runs at the start of each client tick, before the player moves. */
    public static void tick() {
        Minecraft minecraft = Minecraft.getInstance();
        ClientLevel level = minecraft.level;
        LocalPlayer player = minecraft.player;
        if (level == null || player == null || !CubicClientState.isCubic(level)) {
            holding = false;
            return;
        }
        if (isMovementReady(level, player)) {
            if (holding && Mc3Config.get().debugCubeTraffic) {
                Mc3.LOGGER.info("MC\u00b3 released the local player: the cubes around it arrived");
            }
            holding = false;
            return;
        }
        if (!holding && Mc3Config.get().debugCubeTraffic) {
            Mc3.LOGGER.info("MC\u00b3 holding the local player until the cubes around it arrive");
        }
        holding = true;
        player.setDeltaMovement(Vec3.ZERO);
    }

    public static void clear() {
        holding = false;
    }

    public static void onLevelChanged(@Nullable ClientLevel level) {
        holding = false;
    }

    /**
     * True when every cube of the level's section range that the player's box, swept along its
     * movement and inflated by one block, touches is held by the client cube cache.
     */
    private static boolean isMovementReady(ClientLevel level, LocalPlayer player) {
        return CubeReadiness.allCubesReady(level, player.getBoundingBox(), player.getDeltaMovement(), ClientCubeCache::isCubeKnown);
    }
}
