// Stand-in for Minecraft's net.minecraft.world.level.levelgen.placement.RandomOffsetPlacement (not the real class): only what dev.mc3 calls.
package net.minecraft.world.level.levelgen.placement;

import java.util.stream.Stream;

import net.minecraft.core.BlockPos;
import net.minecraft.util.RandomSource;
import net.minecraft.util.valueproviders.IntProvider;

/** Offsets the position by random amounts: X and Z from {@code xzSpread}, Y from {@code ySpread}. */
public class RandomOffsetPlacement extends PlacementModifier {
    private final IntProvider xzSpread;
    private final IntProvider ySpread;

    private RandomOffsetPlacement(final IntProvider xzSpread, final IntProvider ySpread) {
        this.xzSpread = xzSpread;
        this.ySpread = ySpread;
    }

    public static RandomOffsetPlacement of(final IntProvider xzSpread, final IntProvider ySpread) {
        return new RandomOffsetPlacement(xzSpread, ySpread);
    }

    @Override
    public Stream<BlockPos> getPositions(final PlacementContext context, final RandomSource random,
                                         final BlockPos origin) {
        int x = origin.getX() + xzSpread.sample(random);
        int y = origin.getY() + ySpread.sample(random);
        int z = origin.getZ() + xzSpread.sample(random);
        return Stream.of(new BlockPos(x, y, z));
    }
}
