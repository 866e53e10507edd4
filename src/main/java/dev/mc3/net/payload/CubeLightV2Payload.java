/*
 * Sends one cube's sky and block light as CompactLightLayer values after the cube position. The
 * decoding constructor reads the position, then sky light, then block light, in the order write
 * emits them. toLegacyPayload expands each layer into a full nibble array, or null when absent, to
 * build the older CubeLightPayload.
 */
package dev.mc3.net.payload;

import dev.mc3.api.cube.CubePos;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.Identifier;

/**
 * S2C light update of one cube with compact light layers.
 */
public record CubeLightV2Payload(CubePos cubePos, CompactLightLayer skyLight, CompactLightLayer blockLight)
        implements CustomPacketPayload {
    public static final Type<CubeLightV2Payload> TYPE = new Type<>(
            Identifier.fromNamespaceAndPath("mc3", "cube_light_v2"));
    public static final StreamCodec<FriendlyByteBuf, CubeLightV2Payload> CODEC = StreamCodec.of(
            (buf, payload) -> payload.write(buf),
            CubeLightV2Payload::new);

    public CubeLightV2Payload(FriendlyByteBuf buf) {
        // Argument order is wire order: the sky layer is read before the block layer.
        this(CubePos.read(buf), CompactLightLayer.read(buf), CompactLightLayer.read(buf));
    }

    private void write(FriendlyByteBuf buf) {
        cubePos.write(buf);
        skyLight.write(buf);
        blockLight.write(buf);
    }

    /** The same update with full light arrays, for clients without the compact channel. */
    public CubeLightPayload toLegacyPayload() {
        // Each call allocates new arrays. A uniform layer fills both nibbles of every byte, so
        // level 7 gives 2048 bytes of 0x77.
        return new CubeLightPayload(cubePos, skyLight.toLegacyBytes(), blockLight.toLegacyBytes());
    }

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }
}
