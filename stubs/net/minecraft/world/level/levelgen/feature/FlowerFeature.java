// Stand-in for Minecraft's net.minecraft.world.level.levelgen.feature.FlowerFeature (not the real class): the stand-in biomes' plain plant.
package net.minecraft.world.level.levelgen.feature;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.WorldGenLevel;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.levelgen.feature.configurations.NoneFeatureConfiguration;

/**
 * A dandelion on the first dry solid block found by falling through air from the position, at most
 * {@value #MAX_FALL} blocks; fails if the position is not air or no ground is found.
 */
public class FlowerFeature extends Feature<NoneFeatureConfiguration> {
    private static final int MAX_FALL = 32;
    private static final int UPDATE_FLAGS = 2;

    @Override
    public boolean place(final FeaturePlaceContext<NoneFeatureConfiguration> context) {
        WorldGenLevel level = context.level();
        BlockPos origin = context.origin();
        if (!level.getBlockState(origin).isAir()) {
            return false;
        }
        int minY = Math.max(level.getMinY(), origin.getY() - MAX_FALL);
        for (int y = origin.getY(); y > minY; y--) {
            BlockState below = level.getBlockState(new BlockPos(origin.getX(), y - 1, origin.getZ()));
            if (!below.isAir()) {
                if (!below.getFluidState().isEmpty()) {
                    return false;
                }
                level.setBlock(new BlockPos(origin.getX(), y, origin.getZ()), Blocks.DANDELION.defaultBlockState(),
                        UPDATE_FLAGS);
                return true;
            }
        }
        return false;
    }
}
