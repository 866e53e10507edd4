package dev.mc3.client;

import dev.mc3.Mc3;
import dev.mc3.Mc3Config;
import dev.mc3.api.cube.CubePos;
import dev.mc3.net.payload.CubicLevelConfigPayload;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.resources.Identifier;

import org.jspecify.annotations.Nullable;

/**
 * The cubic state of the current connection, as the server's {@link CubicLevelConfigPayload} gave
 * it: which dimension is cubic and its vertical view distance. Read from any thread.
 */
public final class CubicClientState {
    private static volatile @Nullable Identifier cubicDimension;
    private static volatile int verticalViewDistance;

    private CubicClientState() {
    }

    public static void onLevelConfig(Minecraft minecraft, CubicLevelConfigPayload payload) {
        cubicDimension = payload.dimension();
        verticalViewDistance = payload.verticalViewDistance();
        if (Mc3Config.get().debugCubeTraffic) {
            Mc3.LOGGER.info("MC\u00b3 S2C cubic_level dimension={} verticalViewDistance={}",
                    payload.dimension(), payload.verticalViewDistance());
        }
    }

    public static void clear() {
        cubicDimension = null;
        verticalViewDistance = 0;
    }

    public static boolean isCubic(@Nullable ClientLevel level) {
        Identifier dimension = cubicDimension;
        return level != null && dimension != null && dimension.equals(level.dimension().identifier());
    }

    /** The server's vertical view distance in cubes, or {@code renderRadius} when it gave none. */
    public static int effectiveVerticalViewDistance(@Nullable ClientLevel level, int renderRadius) {
        int vertical = verticalViewDistance;
        return isCubic(level) && vertical > 0 ? vertical : renderRadius;
    }

    /**
     * Whether {@code cube} lies in the local player's cube view: within the render distance
     * horizontally and the effective vertical view distance vertically of the player's cube.
     */
    public static boolean isWithinCubeView(@Nullable ClientLevel level, CubePos cube) {
        Minecraft minecraft = Minecraft.getInstance();
        LocalPlayer player = minecraft.player;
        if (level == null || player == null) {
            return false;
        }
        int renderRadius = minecraft.options.getEffectiveRenderDistance();
        int verticalRadius = effectiveVerticalViewDistance(level, renderRadius);
        CubePos centre = CubePos.ofBlock(player.getBlockX(), player.getBlockY(), player.getBlockZ());
        return Math.abs((long) cube.x() - centre.x()) <= renderRadius
                && Math.abs((long) cube.z() - centre.z()) <= renderRadius
                && Math.abs((long) cube.y() - centre.y()) <= verticalRadius;
    }
}
