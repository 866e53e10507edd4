// Stand-in for Minecraft's net.minecraft.world.level.levelgen.placement.PlacementFilter (not the real class): only what dev.mc3 calls.
package net.minecraft.world.level.levelgen.placement;

import java.util.stream.Stream;

import net.minecraft.core.BlockPos;
import net.minecraft.util.RandomSource;

/** A placement step that keeps or drops the position. */
public abstract class PlacementFilter extends PlacementModifier {

    @Override
    public final Stream<BlockPos> getPositions(final PlacementContext context, final RandomSource random,
                                               final BlockPos origin) {
        return shouldPlace(context, random, origin) ? Stream.of(origin) : Stream.empty();
    }

    protected abstract boolean shouldPlace(PlacementContext context, RandomSource random, BlockPos origin);
}
