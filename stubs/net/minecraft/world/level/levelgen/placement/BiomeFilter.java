// Stand-in for Minecraft's net.minecraft.world.level.levelgen.placement.BiomeFilter (not the real class): used by the stand-in features' placements.
package net.minecraft.world.level.levelgen.placement;

import net.minecraft.core.BlockPos;
import net.minecraft.util.RandomSource;

/** Keeps a position whose biome lists the feature being placed. */
public class BiomeFilter extends PlacementFilter {
    private static final BiomeFilter INSTANCE = new BiomeFilter();

    private BiomeFilter() {
    }

    public static BiomeFilter biome() {
        return INSTANCE;
    }

    @Override
    protected boolean shouldPlace(final PlacementContext context, final RandomSource random, final BlockPos origin) {
        PlacedFeature feature = context.topFeature()
                .orElseThrow(() -> new IllegalStateException("Tried to biome check an unregistered feature"));
        return context.getLevel().getBiome(origin).value().getGenerationSettings().hasFeature(feature);
    }
}
