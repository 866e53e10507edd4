package dev.mc3.worldgen;

import java.util.Locale;

import com.mojang.serialization.Codec;
import com.mojang.serialization.DataResult;

/**
 * How a layer's noise settings relate to its world range.
 */
public enum LayerVerticalMode {
    /** Noise settings cover the layer's padded range, translated into the generator's native frame. */
    PADDED,
    /** The preset's own noise settings are used unchanged, so generation is clipped to the preset's range. */
    LEGACY_CLIPPED;

    public static final Codec<LayerVerticalMode> CODEC = Codec.STRING.comapFlatMap(
            LayerVerticalMode::byName,
            mode -> mode.name().toLowerCase(Locale.ROOT));

    private static DataResult<LayerVerticalMode> byName(final String name) {
        for (LayerVerticalMode mode : values()) {
            if (mode.name().equalsIgnoreCase(name)) {
                return DataResult.success(mode);
            }
        }
        return DataResult.error(() -> "Unknown layer vertical mode: " + name);
    }
}
