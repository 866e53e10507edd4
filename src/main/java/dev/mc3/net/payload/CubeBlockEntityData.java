/*
 * Holds one block entity of a cube payload and reads and writes it field by field: the packed XZ
 * byte, the local Y byte and the type identifier. The saved data follows as a presence flag, plus
 * the NBT tag when the flag is set. The package-private read and write must keep this same field
 * order; CubeWithLightPayload uses them for each list entry.
 */
package dev.mc3.net.payload;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.resources.Identifier;

import org.jspecify.annotations.Nullable;

/**
 * One block entity inside a cube payload: its cube-local position ({@code packedXZ = x<<4 | z}),
 * its type id and its saved data.
 */
public record CubeBlockEntityData(byte packedXZ, byte localY, Identifier type, @Nullable CompoundTag tag) {
    /**
     * Only localY needs a range check: both nibbles of any packedXZ byte already lie in 0..15.
     */
    public CubeBlockEntityData {
        if (localY < 0 || localY > 15) {
            throw new IllegalArgumentException("Block entity local Y " + localY + " outside 0..15");
        }
    }

    /**
     * Packed is signed, so for x of 8 or more it is negative. For example, (byte) 0xA3 is -93;
     * shifting right by 4 gives -6, and masking with 15 restores x = 10.
     */
    public int localX() {
        return (packedXZ >> 4) & 15;
    }

    public int localZ() {
        return packedXZ & 15;
    }

    /**
     * A false flag yields a null tag and nothing more is read for it.
     */
    static CubeBlockEntityData read(FriendlyByteBuf buf) {
        byte packedXZ = buf.readByte();
        byte localY = buf.readByte();
        Identifier type = buf.readIdentifier();
        CompoundTag tag = buf.readBoolean() ? buf.readNbt() : null;
        return new CubeBlockEntityData(packedXZ, localY, type, tag);
    }

    void write(FriendlyByteBuf buf) {
        buf.writeByte(packedXZ);
        buf.writeByte(localY);
        buf.writeIdentifier(type);
        buf.writeBoolean(tag != null);
        if (tag != null) {
            buf.writeNbt(tag);
        }
    }
}
