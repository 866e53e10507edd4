// Stand-in for Minecraft's net.minecraft.world.level.biome.BiomeGenerationSettings (not the real class): only what dev.mc3 calls.
package net.minecraft.world.level.biome;

import java.util.ArrayList;
import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Set;

import net.minecraft.core.Holder;
import net.minecraft.core.HolderSet;
import net.minecraft.world.level.levelgen.GenerationStep;
import net.minecraft.world.level.levelgen.carver.ConfiguredWorldCarver;
import net.minecraft.world.level.levelgen.placement.PlacedFeature;

/** The carvers of a biome and its placed features, one list per decoration step. */
public class BiomeGenerationSettings {
    private final List<Holder<ConfiguredWorldCarver<?>>> carvers;
    private final List<HolderSet<PlacedFeature>> features;
    private final Set<PlacedFeature> featureSet;

    private BiomeGenerationSettings(final List<Holder<ConfiguredWorldCarver<?>>> carvers, final List<HolderSet<PlacedFeature>> features) {
        this.carvers = List.copyOf(carvers);
        this.features = List.copyOf(features);
        // The set built here compares features by identity and is filled when the settings are
        // built, so hasFeature matches only the same object; Minecraft collects an equality-based
        // set lazily on first use.
        Set<PlacedFeature> set = Collections.newSetFromMap(new IdentityHashMap<>());
        for (HolderSet<PlacedFeature> step : this.features) {
            step.stream().map(Holder::value).forEach(set::add);
        }
        this.featureSet = Collections.unmodifiableSet(set);
    }

    public Iterable<Holder<ConfiguredWorldCarver<?>>> getCarvers() {
        return carvers;
    }

    public List<HolderSet<PlacedFeature>> features() {
        return features;
    }

    public boolean hasFeature(final PlacedFeature feature) {
        return featureSet.contains(feature);
    }

    public static class PlainBuilder {
        private final List<Holder<ConfiguredWorldCarver<?>>> carvers = new ArrayList<>();
        private final List<List<Holder<PlacedFeature>>> features = new ArrayList<>();

        public PlainBuilder addCarver(final Holder<ConfiguredWorldCarver<?>> carver) {
            carvers.add(carver);
            return this;
        }

        public PlainBuilder addFeature(final GenerationStep.Decoration step, final Holder<PlacedFeature> feature) {
            int index = step.ordinal();
            while (features.size() <= index) {
                features.add(new ArrayList<>());
            }
            features.get(index).add(feature);
            return this;
        }

        public BiomeGenerationSettings build() {
            List<HolderSet<PlacedFeature>> steps = new ArrayList<>(features.size());
            for (List<Holder<PlacedFeature>> step : features) {
                steps.add(HolderSet.direct(step));
            }
            return new BiomeGenerationSettings(carvers, steps);
        }
    }
}
