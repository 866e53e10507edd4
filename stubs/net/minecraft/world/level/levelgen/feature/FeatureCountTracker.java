// Stand-in for Minecraft's net.minecraft.world.level.levelgen.feature.FeatureCountTracker (not the real class): only what dev.mc3 calls.
package net.minecraft.world.level.levelgen.feature;

import java.util.Map;
import java.util.Optional;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.LongAdder;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.levelgen.placement.PlacedFeature;

/** Debug counts of decorated chunks and placed features per level. */
public final class FeatureCountTracker {
    private static final Map<ServerLevel, LevelData> DATA = new ConcurrentHashMap<>();

    private FeatureCountTracker() {
    }

    public static void chunkDecorated(final ServerLevel level) {
        DATA.computeIfAbsent(level, ignored -> new LevelData()).chunksDecorated.increment();
    }

    public static void featurePlaced(final ServerLevel level, final ConfiguredFeature<?, ?> feature,
                                     final Optional<PlacedFeature> topFeature) {
        DATA.computeIfAbsent(level, ignored -> new LevelData()).featuresPlaced
                .computeIfAbsent(new FeatureData(feature, topFeature), ignored -> new LongAdder())
                .increment();
    }

    private record FeatureData(ConfiguredFeature<?, ?> feature, Optional<PlacedFeature> topFeature) {
    }

    private static final class LevelData {
        private final LongAdder chunksDecorated = new LongAdder();
        private final Map<FeatureData, LongAdder> featuresPlaced = new ConcurrentHashMap<>();
    }
}
