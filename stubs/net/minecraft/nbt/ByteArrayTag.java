// Stand-in for Minecraft's net.minecraft.nbt.ByteArrayTag (not the real class): only what dev.mc3 calls.
package net.minecraft.nbt;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;
import java.util.Arrays;

public final class ByteArrayTag implements Tag {
    private final byte[] value;

    public ByteArrayTag(byte[] value) {
        this.value = value;
    }

    static ByteArrayTag read(DataInput in, NbtAccounter accounter) throws IOException {
        accounter.accountBytes(24);
        int length = in.readInt();
        accounter.accountBytes(1L * length);
        byte[] value = new byte[length];
        in.readFully(value);
        return new ByteArrayTag(value);
    }

    public byte[] getAsArray() {
        return value;
    }

    public int size() {
        return value.length;
    }

    @Override
    public byte getId() {
        return 7;
    }

    @Override
    public void write(DataOutput out) throws IOException {
        out.writeInt(value.length);
        out.write(value);
    }

    @Override
    public ByteArrayTag copy() {
        return new ByteArrayTag(value.clone());
    }

    @Override
    public boolean equals(Object other) {
        return this == other || other instanceof ByteArrayTag tag && Arrays.equals(value, tag.value);
    }

    @Override
    public int hashCode() {
        return Arrays.hashCode(value);
    }

    @Override
    public String toString() {
        // Minecraft prints this tag as SNBT, e.g. [B;1B,2B]; this stub prints [1, 2].
        return Arrays.toString(value);
    }
}
