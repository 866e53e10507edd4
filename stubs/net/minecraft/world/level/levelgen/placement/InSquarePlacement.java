// Stand-in for Minecraft's net.minecraft.world.level.levelgen.placement.InSquarePlacement (not the real class): only what dev.mc3 calls.
package net.minecraft.world.level.levelgen.placement;

import java.util.stream.Stream;

import net.minecraft.core.BlockPos;
import net.minecraft.util.RandomSource;

/** Moves the position to a random column of its 16x16 square (X first, then Z). */
public class InSquarePlacement extends PlacementModifier {
    private static final InSquarePlacement INSTANCE = new InSquarePlacement();

    private InSquarePlacement() {
    }

    public static InSquarePlacement spread() {
        return INSTANCE;
    }

    @Override
    public Stream<BlockPos> getPositions(final PlacementContext context, final RandomSource random,
                                         final BlockPos origin) {
        int x = random.nextInt(16) + origin.getX();
        int z = random.nextInt(16) + origin.getZ();
        return Stream.of(new BlockPos(x, origin.getY(), z));
    }
}
