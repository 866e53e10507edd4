/*
 * Legacy full-cube payload: the cube position, the section bytes as a length-prefixed array and a
 * varint-counted list of block entities. Sky and block light follow, each as a presence flag plus
 * an array. The static helpers for section data and block entities are package-visible and reused
 * by CubeWithLightV2Payload, so both formats share that encoding and differ only in the light that
 * follows. The compact constructor copies the block-entity list. The section and light arrays are
 * stored as passed.
 */
package dev.mc3.net.payload;

import dev.mc3.api.cube.CubePos;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.Identifier;

import org.jspecify.annotations.Nullable;

/**
 * Legacy S2C full cube: the encoded section, its block entities and full light arrays (null when
 * absent).
 */
public record CubeWithLightPayload(
        CubePos cubePos,
        byte[] sectionData,
        List<CubeBlockEntityData> blockEntities,
        byte @Nullable [] skyLight,
        byte @Nullable [] blockLight)
        implements CustomPacketPayload {
    /** Upper bound of an encoded section, far above what one 16x16x16 section takes. */
    public static final int MAX_SECTION_BYTES = 1 << 20;
    /** A cube has 4096 cells, so it holds at most that many block entities. */
    public static final int MAX_BLOCK_ENTITIES = 4096;
    public static final Type<CubeWithLightPayload> TYPE = new Type<>(
            Identifier.fromNamespaceAndPath("mc3", "cube_with_light"));
    public static final StreamCodec<FriendlyByteBuf, CubeWithLightPayload> CODEC = StreamCodec.of(
            (buf, payload) -> payload.write(buf),
            CubeWithLightPayload::new);

    /**
     * List.copyOf makes the list unmodifiable and rejects null entries.
     */
    public CubeWithLightPayload {
        blockEntities = List.copyOf(blockEntities);
    }

    public CubeWithLightPayload(FriendlyByteBuf buf) {
        // Arguments are evaluated left to right, so the reads run in exactly the order write emits
        // the fields.
        this(CubePos.read(buf), readSectionData(buf), readBlockEntities(buf),
                CubeLightPayload.readLegacyLayer(buf), CubeLightPayload.readLegacyLayer(buf));
    }

    private void write(FriendlyByteBuf buf) {
        cubePos.write(buf);
        // writeByteArray emits a varint length and then the bytes, which readByteArray in
        // readSectionData reads back.
        buf.writeByteArray(sectionData);
        writeBlockEntities(buf, blockEntities);
        CubeLightPayload.writeLegacyLayer(buf, skyLight);
        CubeLightPayload.writeLegacyLayer(buf, blockLight);
    }

    static byte[] readSectionData(FriendlyByteBuf buf) {
        // A length prefix above 1 << 20 (1,048,576 bytes) is rejected by readByteArray before the
        // array is allocated.
        return buf.readByteArray(MAX_SECTION_BYTES);
    }

    static List<CubeBlockEntityData> readBlockEntities(FriendlyByteBuf buf) {
        int count = buf.readVarInt();
        // The same bound check as other lists, applied before allocation; 0 yields an empty list.
        if (count < 0 || count > MAX_BLOCK_ENTITIES) {
            throw new IllegalArgumentException("Cube carries " + count + " block entities (max " + MAX_BLOCK_ENTITIES + ")");
        }
        List<CubeBlockEntityData> blockEntities = new ArrayList<>(count);
        for (int i = 0; i < count; i++) {
            blockEntities.add(CubeBlockEntityData.read(buf));
        }
        return blockEntities;
    }

    static void writeBlockEntities(FriendlyByteBuf buf, List<CubeBlockEntityData> blockEntities) {
        // Writes the count, then each entry in list order, matching readBlockEntities.
        buf.writeVarInt(blockEntities.size());
        for (CubeBlockEntityData blockEntity : blockEntities) {
            blockEntity.write(buf);
        }
    }

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }
}
