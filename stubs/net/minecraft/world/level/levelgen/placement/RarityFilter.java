// Stand-in for Minecraft's net.minecraft.world.level.levelgen.placement.RarityFilter (not the real class): used by the stand-in features' placements.
package net.minecraft.world.level.levelgen.placement;

import net.minecraft.core.BlockPos;
import net.minecraft.util.RandomSource;

/** Keeps a position with probability 1 / chance. */
public class RarityFilter extends PlacementFilter {
    private final int chance;

    private RarityFilter(final int chance) {
        this.chance = chance;
    }

    public static RarityFilter onAverageOnceEvery(final int chance) {
        return new RarityFilter(chance);
    }

    @Override
    protected boolean shouldPlace(final PlacementContext context, final RandomSource random, final BlockPos origin) {
        return random.nextInt(chance) == 0;
    }
}
