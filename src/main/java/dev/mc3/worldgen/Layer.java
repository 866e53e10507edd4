package dev.mc3.worldgen;

import com.mojang.serialization.Codec;
import com.mojang.serialization.DataResult;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

import net.minecraft.core.Holder;
import net.minecraft.core.QuartPos;
import net.minecraft.core.SectionPos;
import net.minecraft.world.level.biome.BiomeSource;
import net.minecraft.world.level.levelgen.NoiseGeneratorSettings;
import net.minecraft.world.level.levelgen.NoiseSettings;

/**
 * One vertical band of a layered world: the world blocks {@code minY..maxY} (inclusive) are generated
 * by the noise preset {@code settings} with the biomes of {@code biomeSource}, moved up by
 * {@code shift} (world Y = native Y + shift). A repeating layer generates its native band once and
 * repeats it upward to the top of the layer.
 *
 * <p>Values that depend on the preset are derived on each call, because the settings holder may
 * still be unbound while the stack is decoded.
 */
public record Layer(
        String stableKey,
        int minY,
        int maxY,
        int shift,
        Holder<NoiseGeneratorSettings> settings,
        BiomeSource biomeSource,
        boolean primary,
        LayerVerticalMode verticalMode,
        boolean repeatsNativeBand,
        LayerRules rules) {

    public static final Codec<Layer> CODEC = RecordCodecBuilder.<Layer>create(instance -> instance.group(
            Codec.STRING.fieldOf("key").forGetter(Layer::stableKey),
            Codec.INT.fieldOf("min_y").forGetter(Layer::minY),
            Codec.INT.fieldOf("max_y").forGetter(Layer::maxY),
            Codec.INT.optionalFieldOf("shift", 0).forGetter(Layer::shift),
            NoiseGeneratorSettings.CODEC.fieldOf("settings").forGetter(Layer::settings),
            BiomeSource.CODEC.fieldOf("biome_source").forGetter(Layer::biomeSource),
            Codec.BOOL.optionalFieldOf("primary", false).forGetter(Layer::primary),
            LayerVerticalMode.CODEC.optionalFieldOf("vertical_mode", LayerVerticalMode.PADDED).forGetter(Layer::verticalMode),
            Codec.BOOL.optionalFieldOf("repeat", false).forGetter(Layer::repeatsNativeBand),
            LayerRules.CODEC.optionalFieldOf("rules", LayerRules.DEFAULT).forGetter(Layer::rules)
    ).apply(instance, Layer::new)).validate(Layer::validate);

    /** The layers of one world, ordered bottom to top, without overlaps and with distinct keys. */
    public static final Codec<List<Layer>> STACK_CODEC = CODEC.listOf().validate(Layer::validateStack);

    private static DataResult<Layer> validate(final Layer layer) {
        if (layer.stableKey().isEmpty()) {
            return DataResult.error(() -> "Layer key must not be empty");
        }
        if (layer.minY() > layer.maxY()) {
            return DataResult.error(() -> "Layer " + layer.stableKey() + " has min_y " + layer.minY()
                    + " above max_y " + layer.maxY());
        }
        return DataResult.success(layer);
    }

    private static DataResult<List<Layer>> validateStack(final List<Layer> layers) {
        if (layers.isEmpty()) {
            return DataResult.error(() -> "A layered world needs at least one layer");
        }
        Set<String> keys = new HashSet<>();
        for (int i = 0; i < layers.size(); i++) {
            Layer layer = layers.get(i);
            if (!keys.add(layer.stableKey())) {
                return DataResult.error(() -> "Duplicate layer key " + layer.stableKey());
            }
            if (i > 0) {
                Layer below = layers.get(i - 1);
                if (layer.minY() <= below.maxY()) {
                    return DataResult.error(() -> "Layer " + layer.stableKey() + " (" + layer.minY() + ".." + layer.maxY()
                            + ") must lie above layer " + below.stableKey() + " (" + below.minY() + ".." + below.maxY()
                            + "): layers are listed bottom to top without overlap");
                }
            }
        }
        return DataResult.success(List.copyOf(layers));
    }

    public boolean contains(final int blockY) {
        return blockY >= minY && blockY <= maxY;
    }

    public boolean intersects(final int minBlockY, final int maxBlockY) {
        return minBlockY <= maxY && maxBlockY >= minY;
    }

    /** Lowest world Y of cube {@code cubeY} that belongs to this layer. */
    public int minWritableY(final int cubeY) {
        return Math.max(SectionPos.sectionToBlockCoord(cubeY), minY);
    }

    /** Highest world Y of cube {@code cubeY} that belongs to this layer. */
    public int maxWritableY(final int cubeY) {
        return Math.min(SectionPos.sectionToBlockCoord(cubeY) + 15, maxY);
    }

    /** Native Y of the layer's bottom block. */
    public int generationMinY() {
        return minY - shift;
    }

    /** Height of the preset's native noise band. */
    public int nativeHeight() {
        return noiseSettings().height();
    }

    /**
     * Number of blocks generated upward from {@link #minY()}. A clipped layer stops at the top of its
     * preset's range; above that it stays air.
     */
    public int generationHeight() {
        int layerHeight = maxY - minY + 1;
        if (repeatsNativeBand || verticalMode != LayerVerticalMode.LEGACY_CLIPPED) {
            return layerHeight;
        }
        NoiseSettings noise = noiseSettings();
        long nativeTopExclusive = (long) noise.minY() + noise.height();
        return (int) Math.max(0L, Math.min(layerHeight, nativeTopExclusive - generationMinY()));
    }

    /** Bottom of the padded generation range: the layer bottom widened to its section. */
    public int paddedMinY() {
        return SectionPos.sectionToBlockCoord(SectionPos.blockToSectionCoord(minY));
    }

    /** Top of the padded generation range: the generated top widened to its section. */
    public int paddedMaxY() {
        int generationMaxY = minY + generationHeight() - 1;
        return SectionPos.sectionToBlockCoord(SectionPos.blockToSectionCoord(generationMaxY)) + 15;
    }

    public int generatorY(final int worldY) {
        return worldY - shift;
    }

    /** World quart Y to the layer's native quart Y. */
    public int generatorQuartY(final int worldQuartY) {
        return QuartPos.fromBlock(QuartPos.toBlock(worldQuartY) - shift);
    }

    /** Native quart Y to world quart Y. */
    public int worldQuartY(final int nativeQuartY) {
        return QuartPos.fromBlock(QuartPos.toBlock(nativeQuartY) + shift);
    }

    /** Native section Y from which a repeating layer's sections are copies of its band. */
    public int repeatBandEndSectionY() {
        return SectionPos.blockToSectionCoord(generationMinY() + nativeHeight());
    }

    /** Folds a native Y above the band back into the band; identity below the band's end. */
    public int repeatBandY(final int nativeY) {
        if (!repeatsNativeBand) {
            return nativeY;
        }
        int bandMin = generationMinY();
        int bandHeight = nativeHeight();
        if (nativeY < (long) bandMin + bandHeight) {
            return nativeY;
        }
        return (int) (bandMin + Math.floorMod((long) nativeY - bandMin, (long) bandHeight));
    }

    /** Fails if this layer repeats a band that cannot be stamped section by section. */
    public void requireRepeatableBand() {
        if (!repeatsNativeBand) {
            return;
        }
        if (verticalMode == LayerVerticalMode.LEGACY_CLIPPED) {
            throw new IllegalStateException("Layer " + stableKey + " cannot repeat its band in legacy_clipped mode");
        }
        int bandHeight = nativeHeight();
        if ((generationMinY() & 15) != 0 || bandHeight <= 0 || (bandHeight & 15) != 0) {
            throw new IllegalStateException("Layer " + stableKey + " repeats a band that is not section aligned: native "
                    + generationMinY() + " + " + bandHeight);
        }
        if (bandHeight >= generationHeight()) {
            throw new IllegalStateException("Layer " + stableKey + " is not taller than the band it repeats ("
                    + bandHeight + " blocks)");
        }
    }

    private NoiseSettings noiseSettings() {
        return settings.value().noiseSettings();
    }
}
