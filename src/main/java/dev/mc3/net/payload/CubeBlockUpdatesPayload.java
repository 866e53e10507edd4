/*
 * Carries a batch of block changes for one cube. On the wire it is the cube position, a varint
 * count, then for each entry a short cube-local index and a varint block-state id. The compact
 * constructor copies the list into an unmodifiable one. Decoding rejects a count outside
 * 0..MAX_UPDATES before allocating, and rejects any index above 0xfff. Entries are written and
 * read in list order, and duplicate indexes are kept as they come.
 */
package dev.mc3.net.payload;

import dev.mc3.api.cube.CubePos;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.Identifier;

/**
 * S2C block changes inside one cube, kept in list order. Each entry carries the raw block-state
 * registry id, so a client can skip ids its registry lacks.
 */
public record CubeBlockUpdatesPayload(CubePos cubePos, List<BlockUpdate> updates)
        implements CustomPacketPayload {
    /** A cube has 4096 cells. */
    public static final int MAX_UPDATES = 4096;
    public static final Type<CubeBlockUpdatesPayload> TYPE = new Type<>(
            Identifier.fromNamespaceAndPath("mc3", "cube_block_updates"));
    public static final StreamCodec<FriendlyByteBuf, CubeBlockUpdatesPayload> CODEC = StreamCodec.of(
            (buf, payload) -> payload.write(buf),
            CubeBlockUpdatesPayload::new);

    /** One changed cell: its cube-local index ({@link CubePos#packLocal}) and new block-state id. */
    public record BlockUpdate(short packedLocal, int stateId) {
    }

    public CubeBlockUpdatesPayload {
        // List.copyOf throws on null elements, and later changes to the caller's list do not reach
        // the payload.
        updates = List.copyOf(updates);
    }

    public CubeBlockUpdatesPayload(FriendlyByteBuf buf) {
        this(CubePos.read(buf), readUpdates(buf));
    }

    private static List<BlockUpdate> readUpdates(FriendlyByteBuf buf) {
        int count = buf.readVarInt();
        // The count is checked before it sizes the ArrayList, so 4097 fails at once; a count of 0
        // yields an empty list.
        if (count < 0 || count > MAX_UPDATES) {
            throw new IllegalArgumentException("Cube block updates carry " + count + " entries (max " + MAX_UPDATES + ")");
        }
        List<BlockUpdate> updates = new ArrayList<>(count);
        for (int i = 0; i < count; i++) {
            short packedLocal = buf.readShort();
            // BlockUpdate itself does not validate its index, so decoding does it per entry:
            // 0x1000 (4096) is rejected.
            if (Short.toUnsignedInt(packedLocal) > 0xfff) {
                throw new IllegalArgumentException("Cube-local index " + Short.toUnsignedInt(packedLocal) + " outside the cube");
            }
            updates.add(new BlockUpdate(packedLocal, buf.readVarInt()));
        }
        return updates;
    }

    private void write(FriendlyByteBuf buf) {
        cubePos.write(buf);
        buf.writeVarInt(updates.size());
        for (BlockUpdate update : updates) {
            buf.writeShort(update.packedLocal());
            // The state id is written raw; nothing here checks it against a registry.
            buf.writeVarInt(update.stateId());
        }
    }

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }
}
