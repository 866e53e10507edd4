// Stand-in for Minecraft's net.minecraft.world.level.levelgen.feature.TreeFeature (not the real class): the stand-in biomes' plain tree.
package net.minecraft.world.level.levelgen.feature;

import net.minecraft.core.BlockPos;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.WorldGenLevel;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.levelgen.feature.configurations.NoneFeatureConfiguration;

/**
 * A plain oak: a 4 to 6 block log trunk standing on dry solid ground, with a leaf crown of radius 2 over the two
 * layers below the top and radius 1 over the top two. Fails where the trunk space is not clear.
 */
public class TreeFeature extends Feature<NoneFeatureConfiguration> {
    private static final int UPDATE_FLAGS = 3;

    @Override
    public boolean place(final FeaturePlaceContext<NoneFeatureConfiguration> context) {
        WorldGenLevel level = context.level();
        RandomSource random = context.random();
        BlockPos origin = context.origin();
        BlockState ground = level.getBlockState(new BlockPos(origin.getX(), origin.getY() - 1, origin.getZ()));
        if (ground.isAir() || !ground.getFluidState().isEmpty()) {
            return false;
        }
        int height = 4 + random.nextInt(3);
        if (origin.getY() + height + 1 > level.getMaxY()) {
            return false;
        }
        for (int dy = 0; dy <= height; dy++) {
            if (!level.getBlockState(new BlockPos(origin.getX(), origin.getY() + dy, origin.getZ())).isAir()) {
                return false;
            }
        }
        BlockState leaves = Blocks.OAK_LEAVES.defaultBlockState();
        BlockState log = Blocks.OAK_LOG.defaultBlockState();
        int top = origin.getY() + height;
        for (int y = top - 3; y <= top; y++) {
            int radius = y >= top - 1 ? 1 : 2;
            for (int dx = -radius; dx <= radius; dx++) {
                for (int dz = -radius; dz <= radius; dz++) {
                    if (Math.abs(dx) == radius && Math.abs(dz) == radius && (y == top || random.nextInt(2) == 0)) {
                        continue;
                    }
                    BlockPos pos = new BlockPos(origin.getX() + dx, y, origin.getZ() + dz);
                    if (level.getBlockState(pos).isAir()) {
                        level.setBlock(pos, leaves, UPDATE_FLAGS);
                    }
                }
            }
        }
        for (int dy = 0; dy < height; dy++) {
            level.setBlock(new BlockPos(origin.getX(), origin.getY() + dy, origin.getZ()), log, UPDATE_FLAGS);
        }
        return true;
    }
}
