package dev.mc3.server;

import dev.mc3.Mc3Config;
import dev.mc3.api.cube.CubePos;

import net.minecraft.core.SectionPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.LightLayer;
import net.minecraft.world.level.lighting.LevelLightEngine;

/**
 * Halo column scoping: when halo column generation is suppressed and halo columns carry only the
 * primary band, the cubes own the other bands, and the column light engine is only a secondary source
 * of their light. Not in {@code deferred_band} mode, where every band takes its decoration from the column.
 */
public final class HaloColumnScoping {
    private HaloColumnScoping() {
    }

    public static boolean isEnabled(final Mc3Config config) {
        return config.suppressHaloColumnGeneration && config.haloColumnsPrimaryBandOnly && !config.usesDeferredBands();
    }

    /**
     * Gives a generated-only resident without light the light the column engine holds for its
     * section, when the column is loaded and the engine has both layers (one layer for levels without
     * sky light).
     */
    public static void attachResidentLight(final ServerLevel level, final CubePos cube, final ResidentCube resident) {
        if (resident.hasAuthoritativeLight()
                || level.getChunkSource().getChunkNow(cube.x(), cube.z()) == null) {
            return;
        }
        final LevelLightEngine lightEngine = level.getChunkSource().getLightEngine();
        final SectionPos section = SectionPos.of(cube.x(), cube.y(), cube.z());
        final byte[] block = LevelCubeRepository.lightCopy(
                lightEngine.getLayerListener(LightLayer.BLOCK).getDataLayerData(section));
        if (block == null) {
            return;
        }
        byte[] sky = null;
        if (level.dimensionType().hasSkyLight()) {
            sky = LevelCubeRepository.lightCopy(
                    lightEngine.getLayerListener(LightLayer.SKY).getDataLayerData(section));
            if (sky == null) {
                return;
            }
        }
        resident.attachGeneratedLight(sky, block);
    }
}
