package dev.mc3.server;

import dev.mc3.lighting.LightMapCopyTelemetry;
import dev.mc3.net.payload.CompactLightLayer;

import java.util.function.Supplier;

import net.minecraft.core.SectionPos;
import net.minecraft.world.level.LightLayer;
import net.minecraft.world.level.chunk.DataLayer;
import net.minecraft.world.level.lighting.LevelLightEngine;

/** Light data of cube sections for delivery. */
public final class CubeData {
    private CubeData() {
    }

    /** The light engine's layer for {@code section} in compact form; absent when the engine holds none. */
    public static CompactLightLayer layerData(final LevelLightEngine lightEngine, final LightLayer layer,
                                              final SectionPos section) {
        final DataLayer data = lightEngine.getLayerListener(layer).getDataLayerData(section);
        if (data == null) {
            return CompactLightLayer.absent();
        }
        final CompactLightLayer compact = CompactLightLayer.from(data);
        if (compact.kind() == CompactLightLayer.Kind.PACKED) {
            LightMapCopyTelemetry.recordCopy(CompactLightLayer.LAYER_BYTES);
        }
        return compact;
    }

    /**
     * The sky light to deliver with a cube. Without a fully loaded column the stored layer is kept;
     * otherwise the engine's layer, else a derived layer, else the stored one. Returns one of its
     * inputs (the stored layer by identity) and counts the choice in {@link DeliverySkyGauges}.
     */
    public static CompactLightLayer deliverySkyLight(final boolean haloColumnFull, final CompactLightLayer engineSky,
                                                     final CompactLightLayer storedSky,
                                                     final Supplier<CompactLightLayer> derivedSky) {
        if (!haloColumnFull) {
            DeliverySkyGauges.recordKeptStoredNoHalo();
            return storedSky;
        }
        if (engineSky.kind() != CompactLightLayer.Kind.ABSENT) {
            DeliverySkyGauges.recordEngine();
            return engineSky;
        }
        final CompactLightLayer derived = derivedSky.get();
        if (derived != null && derived.kind() != CompactLightLayer.Kind.ABSENT) {
            DeliverySkyGauges.recordDerived();
            return derived;
        }
        DeliverySkyGauges.recordKeptStoredAbsent();
        return storedSky;
    }
}
