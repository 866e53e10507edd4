/*
 * Full-cube payload with compact light. Its section and block-entity encoding comes from
 * CubeWithLightPayload's shared helpers, followed by two CompactLightLayer values. The compact
 * constructor copies the block-entity list. toLegacyPayload converts to the legacy form by
 * expanding only the light.
 */
package dev.mc3.net.payload;

import dev.mc3.api.cube.CubePos;

import java.util.List;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.Identifier;

/**
 * S2C full cube: the encoded section, its block entities and compact light layers.
 */
public record CubeWithLightV2Payload(
        CubePos cubePos,
        byte[] sectionData,
        List<CubeBlockEntityData> blockEntities,
        CompactLightLayer skyLight,
        CompactLightLayer blockLight)
        implements CustomPacketPayload {
    public static final Type<CubeWithLightV2Payload> TYPE = new Type<>(
            Identifier.fromNamespaceAndPath("mc3", "cube_with_light_v2"));
    public static final StreamCodec<FriendlyByteBuf, CubeWithLightV2Payload> CODEC = StreamCodec.of(
            (buf, payload) -> payload.write(buf),
            CubeWithLightV2Payload::new);

    public CubeWithLightV2Payload {
        blockEntities = List.copyOf(blockEntities);
    }

    public CubeWithLightV2Payload(FriendlyByteBuf buf) {
        // Reads in wire order: position, section, block entities, sky light, then block light.
        this(CubePos.read(buf), CubeWithLightPayload.readSectionData(buf), CubeWithLightPayload.readBlockEntities(buf),
                CompactLightLayer.read(buf), CompactLightLayer.read(buf));
    }

    private void write(FriendlyByteBuf buf) {
        cubePos.write(buf);
        // Same section and block-entity encoding as the legacy payload, so only the light that
        // follows differs between the two formats.
        buf.writeByteArray(sectionData);
        CubeWithLightPayload.writeBlockEntities(buf, blockEntities);
        skyLight.write(buf);
        blockLight.write(buf);
    }

    /** The same cube with full light arrays, for clients without the compact channel. */
    public CubeWithLightPayload toLegacyPayload() {
        // The section array is passed on, not copied, so both payloads share it. Absent light
        // becomes a null array.
        return new CubeWithLightPayload(cubePos, sectionData, blockEntities,
                skyLight.toLegacyBytes(), blockLight.toLegacyBytes());
    }

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }
}
