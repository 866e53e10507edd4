// Stand-in for Minecraft's net.minecraft.world.level.levelgen.RandomState (not the real class): only what dev.mc3 calls.
package net.minecraft.world.level.levelgen;

import net.minecraft.core.HolderGetter;
import net.minecraft.world.level.biome.Climate;
import net.minecraft.world.level.levelgen.synth.NormalNoise;

/**
 * Seed-bound state of one noise generator: the router's noises bound to noises seeded from the world seed, read
 * through the climate sampler. Stand-in: aquifers, ore veins and the surface system are not rebuilt, so the noise
 * registry they would read is not consulted.
 */
public final class RandomState {
    private final long seed;
    private final Climate.Sampler sampler;

    private RandomState(final NoiseGeneratorSettings settings, final long seed) {
        this.seed = seed;
        NoiseRouter router = settings.noiseRouter();
        this.sampler = new Climate.Sampler(
                bind(router.temperature(), seed, "temperature", settings.useLegacyRandomSource()),
                bind(router.vegetation(), seed, "vegetation", settings.useLegacyRandomSource()),
                bind(router.continents(), seed, "continentalness", settings.useLegacyRandomSource()),
                bind(router.erosion(), seed, "erosion", settings.useLegacyRandomSource()),
                bind(router.ridges(), seed, "ridge", settings.useLegacyRandomSource()));
    }

    public static RandomState create(final NoiseGeneratorSettings settings,
                                     final HolderGetter<NormalNoise.NoiseParameters> noises, final long seed) {
        return new RandomState(settings, seed);
    }

    private static DensityFunction.NoiseHolder bind(final DensityFunction.NoiseHolder holder, final long seed,
                                                    final String name, final boolean legacy) {
        String id = holder.noiseData().unwrapKey().map(key -> key.identifier().toString()).orElse(name);
        long noiseSeed = RandomSupport.mixStafford13(seed ^ id.hashCode());
        return new DensityFunction.NoiseHolder(holder.noiseData(), NormalNoise.create(
                legacy ? new LegacyRandomSource(noiseSeed) : new XoroshiroRandomSource(noiseSeed),
                holder.noiseData().value()));
    }

    public Climate.Sampler sampler() {
        return sampler;
    }
}
