// Stand-in for Minecraft's net.minecraft.world.level.levelgen.NoiseRouter (not the real class): only what dev.mc3 calls.
package net.minecraft.world.level.levelgen;

/**
 * The climate noises of a generator. Stand-in: the real router's density functions are reduced to the noise
 * holders the climate sampler reads; {@link RandomState#create} binds them to seeded noises.
 */
public record NoiseRouter(
        DensityFunction.NoiseHolder temperature,
        DensityFunction.NoiseHolder vegetation,
        DensityFunction.NoiseHolder continents,
        DensityFunction.NoiseHolder erosion,
        DensityFunction.NoiseHolder ridges) {
}
