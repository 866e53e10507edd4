package dev.mc3.worldgen;

import com.mojang.serialization.DataResult;
import com.mojang.serialization.MapCodec;

import java.util.stream.Stream;

import net.minecraft.core.Holder;
import net.minecraft.core.QuartPos;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.biome.BiomeSource;
import net.minecraft.world.level.biome.Climate;

/**
 * The biomes of one layer in its generator's native frame: what the layer's own delegate generator
 * and its detached views see. A repeating layer's band repeats its biomes with its terrain.
 */
public class LayerBiomeSource extends BiomeSource {
    /**
     * Built in memory per layer and never registered: it writes the layer's own biome source and
     * cannot be read back without its layer.
     */
    private static final MapCodec<LayerBiomeSource> CODEC = BiomeSource.CODEC.fieldOf("biome_source").flatXmap(
            source -> DataResult.error(() -> "A layer biome source is built from its layer, not decoded"),
            source -> DataResult.success(source.layer.biomeSource()));

    private final Layer layer;

    public LayerBiomeSource(final Layer layer) {
        this.layer = layer;
    }

    /** The layer's biome at a native quart position. */
    public static Holder<Biome> sample(final Layer layer, final int quartX, final int nativeQuartY, final int quartZ,
                                       final Climate.Sampler sampler) {
        int bandQuartY = layer.repeatsNativeBand()
                ? QuartPos.fromBlock(layer.repeatBandY(QuartPos.toBlock(nativeQuartY)))
                : nativeQuartY;
        return layer.biomeSource().getNoiseBiome(quartX, bandQuartY, quartZ, sampler);
    }

    @Override
    protected MapCodec<? extends BiomeSource> codec() {
        return CODEC;
    }

    @Override
    protected Stream<Holder<Biome>> collectPossibleBiomes() {
        return layer.biomeSource().possibleBiomes().stream();
    }

    @Override
    public Holder<Biome> getNoiseBiome(final int quartX, final int quartY, final int quartZ, final Climate.Sampler sampler) {
        return sample(layer, quartX, quartY, quartZ, sampler);
    }
}
