package dev.mc3.server;

import dev.mc3.lighting.cube.CubeGenerationLight;
import dev.mc3.net.payload.CompactLightLayer;

import java.util.Arrays;

import net.minecraft.core.SectionPos;
import net.minecraft.world.level.LightLayer;
import net.minecraft.world.level.chunk.DataLayer;
import net.minecraft.world.level.lighting.LevelLightEngine;

/**
 * Sky light for a section of a loaded, skylit column that the light engine holds no layer for.
 * The engine keeps no sky layer for a section that nothing changes: light there comes straight
 * down, so every block of the section carries the value of the bottom row of the nearest section
 * above that has a layer, and full sky when no section of the band above has one.
 */
public final class EngineSkyDerivation {
    /** Bytes of one 16×16 row of nibbles (one block-Y slice of a layer). */
    private static final int ROW_BYTES = 128;

    private EngineSkyDerivation() {
    }

    public static CompactLightLayer deriveAbsentSectionSky(LevelLightEngine lightEngine, SectionPos section) {
        // The same band height as generation-time sky derivation: the section plus 15 above it.
        for (int offset = 1; offset < CubeGenerationLight.BAND_CUBES; offset++) {
            long y = (long) section.y() + offset;
            if (y > Integer.MAX_VALUE) {
                break;
            }
            DataLayer above = lightEngine.getLayerListener(LightLayer.SKY)
                    .getDataLayerData(SectionPos.of(section.x(), (int) y, section.z()));
            if (above != null) {
                byte[] source = above.getData();
                byte[] derived = new byte[CompactLightLayer.LAYER_BYTES];
                for (int row = 0; row < 16; row++) {
                    System.arraycopy(source, 0, derived, row * ROW_BYTES, ROW_BYTES);
                }
                return CompactLightLayer.packed(derived);
            }
        }
        byte[] fullSky = new byte[CompactLightLayer.LAYER_BYTES];
        Arrays.fill(fullSky, (byte) 0xFF);
        return CompactLightLayer.packed(fullSky);
    }
}
