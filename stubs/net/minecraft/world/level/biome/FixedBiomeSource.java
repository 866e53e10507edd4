// Stand-in for Minecraft's net.minecraft.world.level.biome.FixedBiomeSource (not the real class): the biome source type the world data names.
package net.minecraft.world.level.biome;

import com.mojang.serialization.MapCodec;

import java.util.stream.Stream;

import net.minecraft.core.Holder;

/** One biome everywhere. */
public class FixedBiomeSource extends BiomeSource {
    public static final MapCodec<FixedBiomeSource> CODEC =
            Biome.CODEC.fieldOf("biome").xmap(FixedBiomeSource::new, source -> source.biome);

    private final Holder<Biome> biome;

    public FixedBiomeSource(final Holder<Biome> biome) {
        this.biome = biome;
    }

    @Override
    protected MapCodec<? extends BiomeSource> codec() {
        return CODEC;
    }

    @Override
    protected Stream<Holder<Biome>> collectPossibleBiomes() {
        return Stream.of(biome);
    }

    /**
     * No findClosestBiome3d override, so searches run the base spiral; Minecraft's fixed source
     * answers at once, at the origin, when its biome matches.
     */
    @Override
    public Holder<Biome> getNoiseBiome(final int quartX, final int quartY, final int quartZ,
                                       final Climate.Sampler sampler) {
        return biome;
    }
}
