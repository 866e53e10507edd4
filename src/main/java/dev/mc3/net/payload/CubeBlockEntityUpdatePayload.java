/*
 * Wire payload for one block-entity change: the cube position, then a short 12-bit cube-local
 * index. A flag follows, with the type id and NBT after it only when the flag is set. The compact
 * constructor rejects an index above 0xfff. It also rejects a type and tag where only one is null,
 * which is why isRemoval can test the type alone. Decoding goes through a private constructor that
 * receives the flag first, so the type and tag are read only when present.
 */
package dev.mc3.net.payload;

import dev.mc3.api.cube.CubePos;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.Identifier;

import org.jspecify.annotations.Nullable;

/**
 * S2C change of one block entity in a cube: its new type and data, or a removal when both are null.
 */
public record CubeBlockEntityUpdatePayload(
        CubePos cubePos,
        short packedLocal,
        @Nullable Identifier blockEntityType,
        @Nullable CompoundTag tag)
        implements CustomPacketPayload {
    public static final Type<CubeBlockEntityUpdatePayload> TYPE = new Type<>(
            Identifier.fromNamespaceAndPath("mc3", "cube_block_entity_update"));
    public static final StreamCodec<FriendlyByteBuf, CubeBlockEntityUpdatePayload> CODEC = StreamCodec.of(
            (buf, payload) -> payload.write(buf),
            CubeBlockEntityUpdatePayload::new);

    public CubeBlockEntityUpdatePayload {
        // Unsigned conversion makes negative shorts count as large: (short) 0x8000 becomes 32768,
        // above 4095, and is rejected.
        if (Short.toUnsignedInt(packedLocal) > 0xfff) {
            throw new IllegalArgumentException("Cube-local index " + Short.toUnsignedInt(packedLocal) + " outside the cube");
        }
        if ((blockEntityType == null) != (tag == null)) {
            throw new IllegalArgumentException("A block-entity update carries both a type and data, a removal neither");
        }
    }

    public CubeBlockEntityUpdatePayload(FriendlyByteBuf buf) {
        // Java evaluates arguments left to right, so the position, index and flag are read in wire
        // order before delegating.
        this(buf, CubePos.read(buf), buf.readShort(), buf.readBoolean());
    }

    private CubeBlockEntityUpdatePayload(FriendlyByteBuf buf, CubePos cubePos, short packedLocal, boolean present) {
        // The identifier is read before the NBT, matching write; a false flag reads nothing more
        // and yields the removal form.
        this(cubePos, packedLocal, present ? buf.readIdentifier() : null, present ? buf.readNbt() : null);
    }

    public boolean isRemoval() {
        return blockEntityType == null;
    }

    private void write(FriendlyByteBuf buf) {
        cubePos.write(buf);
        buf.writeShort(packedLocal);
        // The flag is the inverse of isRemoval; a removal writes nothing after it.
        buf.writeBoolean(!isRemoval());
        if (!isRemoval()) {
            buf.writeIdentifier(blockEntityType);
            buf.writeNbt(tag);
        }
    }

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }
}
