// Stand-in for Minecraft's net.minecraft.world.level.levelgen.Noises (not the real class): the noise definitions the stand-in settings use.
package net.minecraft.world.level.levelgen;

import net.minecraft.core.Holder;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.level.levelgen.synth.NormalNoise;

/** Keys of the climate noises; loading this class registers their parameters in the noise registry. */
public final class Noises {
    public static final ResourceKey<NormalNoise.NoiseParameters> TEMPERATURE = key("temperature");
    public static final ResourceKey<NormalNoise.NoiseParameters> VEGETATION = key("vegetation");
    public static final ResourceKey<NormalNoise.NoiseParameters> CONTINENTALNESS = key("continentalness");
    public static final ResourceKey<NormalNoise.NoiseParameters> EROSION = key("erosion");
    public static final ResourceKey<NormalNoise.NoiseParameters> RIDGE = key("ridge");

    /**
     * Minecraft's Noises class holds only keys; these holders let the stub's overworld settings
     * refer to the noises directly.
     */
    static final Holder<NormalNoise.NoiseParameters> TEMPERATURE_HOLDER =
            register(TEMPERATURE, new NormalNoise.NoiseParameters(-10, 1.5, 0.0, 1.0, 0.0, 0.0, 0.0));
    static final Holder<NormalNoise.NoiseParameters> VEGETATION_HOLDER =
            register(VEGETATION, new NormalNoise.NoiseParameters(-8, 1.0, 1.0, 0.0, 0.0, 0.0, 0.0));
    static final Holder<NormalNoise.NoiseParameters> CONTINENTALNESS_HOLDER =
            register(CONTINENTALNESS, new NormalNoise.NoiseParameters(-9, 1.0, 1.0, 2.0, 2.0, 2.0, 1.0, 1.0, 1.0, 1.0));
    static final Holder<NormalNoise.NoiseParameters> EROSION_HOLDER =
            register(EROSION, new NormalNoise.NoiseParameters(-9, 1.0, 1.0, 0.0, 1.0, 1.0));
    static final Holder<NormalNoise.NoiseParameters> RIDGE_HOLDER =
            register(RIDGE, new NormalNoise.NoiseParameters(-7, 1.0, 2.0, 1.0, 0.0, 0.0, 0.0));

    private Noises() {
    }

    private static ResourceKey<NormalNoise.NoiseParameters> key(final String name) {
        return ResourceKey.create(Registries.NOISE, Identifier.fromNamespaceAndPath("minecraft", name));
    }

    private static Holder<NormalNoise.NoiseParameters> register(final ResourceKey<NormalNoise.NoiseParameters> key,
                                                              final NormalNoise.NoiseParameters parameters) {
        // Registers on class load into a static registry, unlike Minecraft, which bootstraps noise
        // parameters into a data-driven worldgen registry.
        return BuiltInRegistries.NOISE.register(key, parameters);
    }
}
