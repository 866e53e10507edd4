// Stand-in for Minecraft's net.minecraft.world.level.levelgen.heightproviders.UniformHeight (not the real class): used by the stand-in features' placements.
package net.minecraft.world.level.levelgen.heightproviders;

import net.minecraft.util.RandomSource;
import net.minecraft.world.level.levelgen.VerticalAnchor;
import net.minecraft.world.level.levelgen.WorldGenerationContext;

/** A uniformly random Y between two anchors (inclusive). */
public final class UniformHeight extends HeightProvider {
    private final VerticalAnchor minInclusive;
    private final VerticalAnchor maxInclusive;

    private UniformHeight(final VerticalAnchor minInclusive, final VerticalAnchor maxInclusive) {
        this.minInclusive = minInclusive;
        this.maxInclusive = maxInclusive;
    }

    public static UniformHeight of(final VerticalAnchor minInclusive, final VerticalAnchor maxInclusive) {
        return new UniformHeight(minInclusive, maxInclusive);
    }

    @Override
    public int sample(final RandomSource random, final WorldGenerationContext context) {
        int min = minInclusive.resolveY(context);
        int max = maxInclusive.resolveY(context);
        // When min resolves above max, this stub returns min and logs nothing, whereas Minecraft's
        // UniformHeight also logs an empty-range warning before returning min.
        return min > max ? min : min + random.nextInt(max - min + 1);
    }
}
