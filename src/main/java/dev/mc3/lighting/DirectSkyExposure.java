package dev.mc3.lighting;

import dev.mc3.lighting.cube.CubeGenerationLight;
import dev.mc3.profile.Mc3Profiling;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.util.Mth;
import net.minecraft.world.level.block.state.BlockState;

/**
 * The cubic sky model: a block's sky light depends only on how far it lies below the nearest
 * opaque block above it in its column. Without such a block within the generation band it sees
 * the sky fully; the opaque block itself gets none; below it the exposure falls by one level per
 * block, as light creeping in under an overhang does.
 */
public final class DirectSkyExposure {
    private DirectSkyExposure() {
    }

    /** Whether the state stops direct sky light. */
    public static boolean isOpaque(BlockState state) {
        return state.getLightDampening() >= 15;
    }

    /**
     * Exposure in [0, 1] of a block {@code depth} blocks below the nearest opaque block above it
     * (0 is the opaque block itself); a negative depth means no cover and full exposure.
     */
    public static float factorForDepth(int depth) {
        if (depth < 0) {
            return 1.0F;
        }
        if (depth == 0) {
            return 0.0F;
        }
        return Math.max(0.0F, (15 - depth) / 15.0F);
    }

    /**
     * Exposure of a live position: the nearest opaque block at or above it is searched within the
     * generation band (the position's block and the 255 blocks above it), up to the level's top.
     */
    public static float factor(ServerLevel level, BlockPos pos) {
        long started = Mc3Profiling.begin();
        int top = Math.min(level.getMaxY(), pos.getY() + CubeGenerationLight.BAND_BLOCKS - 1);
        int depth = -1;
        for (int y = pos.getY(); y <= top; y++) {
            if (isOpaque(level.getBlockState(new BlockPos(pos.getX(), y, pos.getZ())))) {
                depth = y - pos.getY();
                break;
            }
        }
        Mc3Profiling.record(Mc3Profiling.Metric.LIGHT_DIRECT_SKY_QUERY, started, 1L, pos);
        return factorForDepth(depth);
    }

    /** The sky brightness 0..15 the cubic model gives a live position; 0 where the level has no sky. */
    public static int skyBrightnessForCubic(ServerLevel level, BlockPos pos) {
        if (!level.dimensionType().hasSkyLight()) {
            return 0;
        }
        return Mth.clamp(Math.round(15.0F * factor(level, pos)), 0, 15);
    }
}
