// Stand-in for Minecraft's net.minecraft.world.level.levelgen.placement.HeightmapPlacement (not the real class): only what dev.mc3 calls.
package net.minecraft.world.level.levelgen.placement;

import java.util.stream.Stream;

import net.minecraft.core.BlockPos;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.levelgen.Heightmap;

/** Moves the position onto the given heightmap; dropped where the column is empty. */
public class HeightmapPlacement extends PlacementModifier {
    private final Heightmap.Types heightmap;

    private HeightmapPlacement(final Heightmap.Types heightmap) {
        this.heightmap = heightmap;
    }

    public static HeightmapPlacement onHeightmap(final Heightmap.Types heightmap) {
        return new HeightmapPlacement(heightmap);
    }

    @Override
    public Stream<BlockPos> getPositions(final PlacementContext context, final RandomSource random,
                                         final BlockPos origin) {
        int x = origin.getX();
        int z = origin.getZ();
        int y = context.getHeight(heightmap, x, z);
        return y > context.getMinY() ? Stream.of(new BlockPos(x, y, z)) : Stream.empty();
    }
}
