package dev.mc3.net.payload;

import dev.mc3.api.cube.CubePos;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.Identifier;

import org.jspecify.annotations.Nullable;

/**
 * Legacy S2C light update of one cube: each side is a full 2048-byte nibble array, or null when
 * absent.
 */
public record CubeLightPayload(CubePos cubePos, byte @Nullable [] skyLight, byte @Nullable [] blockLight)
        implements CustomPacketPayload {
    public static final Type<CubeLightPayload> TYPE = new Type<>(
            Identifier.fromNamespaceAndPath("mc3", "cube_light"));
    public static final StreamCodec<FriendlyByteBuf, CubeLightPayload> CODEC = StreamCodec.of(
            (buf, payload) -> payload.write(buf),
            CubeLightPayload::new);

    public CubeLightPayload(FriendlyByteBuf buf) {
        this(CubePos.read(buf), readLegacyLayer(buf), readLegacyLayer(buf));
    }

    private void write(FriendlyByteBuf buf) {
        cubePos.write(buf);
        writeLegacyLayer(buf, skyLight);
        writeLegacyLayer(buf, blockLight);
    }

    /** Writes a nullable light array as a presence flag plus the array. */
    static void writeLegacyLayer(FriendlyByteBuf buf, byte @Nullable [] layer) {
        buf.writeBoolean(layer != null);
        if (layer != null) {
            buf.writeByteArray(layer);
        }
    }

    /** Reads what {@link #writeLegacyLayer} wrote; an array is empty or a full 2048-byte layer. */
    static byte @Nullable [] readLegacyLayer(FriendlyByteBuf buf) {
        if (!buf.readBoolean()) {
            return null;
        }
        byte[] layer = buf.readByteArray(CompactLightLayer.LAYER_BYTES);
        if (layer.length != 0 && layer.length != CompactLightLayer.LAYER_BYTES) {
            throw new IllegalArgumentException("Light layer has " + layer.length + " bytes (expected "
                    + CompactLightLayer.LAYER_BYTES + ")");
        }
        return layer;
    }

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }
}
