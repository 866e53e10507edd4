// Stand-in for Minecraft's net.minecraft.world.level.levelgen.placement.HeightRangePlacement (not the real class): only what dev.mc3 calls.
package net.minecraft.world.level.levelgen.placement;

import java.util.stream.Stream;

import net.minecraft.core.BlockPos;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.levelgen.VerticalAnchor;
import net.minecraft.world.level.levelgen.heightproviders.HeightProvider;
import net.minecraft.world.level.levelgen.heightproviders.UniformHeight;

/** Sets the position's Y from a height provider. */
public class HeightRangePlacement extends PlacementModifier {
    private final HeightProvider height;

    private HeightRangePlacement(final HeightProvider height) {
        this.height = height;
    }

    public static HeightRangePlacement of(final HeightProvider height) {
        return new HeightRangePlacement(height);
    }

    public static HeightRangePlacement uniform(final VerticalAnchor minInclusive, final VerticalAnchor maxInclusive) {
        return of(UniformHeight.of(minInclusive, maxInclusive));
    }

    @Override
    public Stream<BlockPos> getPositions(final PlacementContext context, final RandomSource random,
                                         final BlockPos origin) {
        return Stream.of(origin.atY(height.sample(random, context)));
    }
}
