// Stand-in for Minecraft's net.minecraft.world.level.biome.FeatureSorter (not the real class): only what dev.mc3 calls.
package net.minecraft.world.level.biome;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Function;
import java.util.function.ToIntFunction;

import net.minecraft.core.Holder;
import net.minecraft.core.HolderSet;
import net.minecraft.world.level.levelgen.placement.PlacedFeature;

/**
 * Orders the placed features of a set of biomes per decoration step. Stand-in: features keep the order in which
 * the sources first list them (the real sorter's cross-biome topological ordering is not rebuilt).
 */
public final class FeatureSorter {
    private FeatureSorter() {
    }

    public static <T> List<StepFeatureData> buildFeaturesPerStep(final List<T> featureSources,
                                                                 final Function<T, List<HolderSet<PlacedFeature>>> toFeatures,
                                                                 final boolean repeatOnCycle) {
        List<Set<PlacedFeature>> perStep = new ArrayList<>();
        for (T source : featureSources) {
            List<HolderSet<PlacedFeature>> steps = toFeatures.apply(source);
            for (int step = 0; step < steps.size(); step++) {
                while (perStep.size() <= step) {
                    perStep.add(new LinkedHashSet<>());
                }
                Set<PlacedFeature> ordered = perStep.get(step);
                steps.get(step).stream().map(Holder::value).forEach(ordered::add);
            }
        }
        List<StepFeatureData> result = new ArrayList<>(perStep.size());
        for (Set<PlacedFeature> step : perStep) {
            List<PlacedFeature> features = List.copyOf(step);
            Map<PlacedFeature, Integer> indices = new HashMap<>();
            for (int i = 0; i < features.size(); i++) {
                indices.put(features.get(i), i);
            }
            result.add(new StepFeatureData(features, feature -> indices.getOrDefault(feature, -1)));
        }
        return List.copyOf(result);
    }

    public record StepFeatureData(List<PlacedFeature> features, ToIntFunction<PlacedFeature> indexMapping) {
    }
}
