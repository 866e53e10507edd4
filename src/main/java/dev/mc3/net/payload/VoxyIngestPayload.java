/*
 * Sends one cube's encoded section bytes together with its sky and block light from server to
 * client. The codec's write method and the buffer constructor handle the four parts in one fixed
 * order: position, length-prefixed section bytes, sky light, then block light.
 */
package dev.mc3.net.payload;

import dev.mc3.api.cube.CubePos;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.Identifier;

/**
 * S2C far cube for Voxy's LOD world: the encoded section and its compact light, without block
 * entities.
 */
public record VoxyIngestPayload(
        CubePos cubePos,
        byte[] sectionData,
        CompactLightLayer skyLight,
        CompactLightLayer blockLight)
        implements CustomPacketPayload {
    public static final Type<VoxyIngestPayload> TYPE = new Type<>(
            Identifier.fromNamespaceAndPath("mc3", "voxy_ingest"));
    public static final StreamCodec<FriendlyByteBuf, VoxyIngestPayload> CODEC = StreamCodec.of(
            (buf, payload) -> payload.write(buf),
            VoxyIngestPayload::new);

    public VoxyIngestPayload(FriendlyByteBuf buf) {
        // The section bytes are read with CubeWithLightPayload's reader but written with
        // writeByteArray, so the two must stay compatible. Sky light is read before block light to
        // match the order write uses.
        this(CubePos.read(buf), CubeWithLightPayload.readSectionData(buf),
                CompactLightLayer.read(buf), CompactLightLayer.read(buf));
    }

    private void write(FriendlyByteBuf buf) {
        cubePos.write(buf);
        buf.writeByteArray(sectionData);
        skyLight.write(buf);
        blockLight.write(buf);
    }

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }
}
