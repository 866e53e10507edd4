// Stand-in for Minecraft's net.minecraft.nbt.LongArrayTag (not the real class): only what dev.mc3 calls.
package net.minecraft.nbt;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;
import java.util.Arrays;

public final class LongArrayTag implements Tag {
    private final long[] value;

    public LongArrayTag(long[] value) {
        this.value = value;
    }

    static LongArrayTag read(DataInput in, NbtAccounter accounter) throws IOException {
        accounter.accountBytes(24);
        int length = in.readInt();
        accounter.accountBytes(8L * length);
        long[] value = new long[length];
        for (int i = 0; i < length; i++) value[i] = in.readLong();
        return new LongArrayTag(value);
    }

    public long[] getAsArray() {
        return value;
    }

    public int size() {
        return value.length;
    }

    @Override
    public byte getId() {
        return 12;
    }

    @Override
    public void write(DataOutput out) throws IOException {
        out.writeInt(value.length);
        for (long v : value) out.writeLong(v);
    }

    @Override
    public LongArrayTag copy() {
        return new LongArrayTag(value.clone());
    }

    @Override
    public boolean equals(Object other) {
        return this == other || other instanceof LongArrayTag tag && Arrays.equals(value, tag.value);
    }

    @Override
    public int hashCode() {
        return Arrays.hashCode(value);
    }

    @Override
    public String toString() {
        // Prints [1, 2], where the game's LongArrayTag prints the SNBT form [L;1L,2L].
        return Arrays.toString(value);
    }
}
