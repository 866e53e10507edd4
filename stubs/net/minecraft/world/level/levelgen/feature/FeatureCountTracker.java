// Stand-in for Minecraft's net.minecraft.world.level.levelgen.feature.FeatureCountTracker (not the real class): only what dev.mc3 calls.
package net.minecraft.world.level.levelgen.feature;

import java.util.Optional;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.levelgen.placement.PlacedFeature;

/** Debug counts of decorated chunks and placed features; called only under {@code SharedConstants.DEBUG_FEATURE_COUNT}, so it keeps none. */
public final class FeatureCountTracker {
    private FeatureCountTracker() {
    }

    public static void chunkDecorated(final ServerLevel level) {
    }

    public static void featurePlaced(final ServerLevel level, final ConfiguredFeature<?, ?> feature,
                                     final Optional<PlacedFeature> topFeature) {
    }
}
