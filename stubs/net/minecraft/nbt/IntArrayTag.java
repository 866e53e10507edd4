// Stand-in for Minecraft's net.minecraft.nbt.IntArrayTag (not the real class): only what dev.mc3 calls.
package net.minecraft.nbt;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;
import java.util.Arrays;

public final class IntArrayTag implements Tag {
    private final int[] value;

    public IntArrayTag(int[] value) {
        this.value = value;
    }

    static IntArrayTag read(DataInput in, NbtAccounter accounter) throws IOException {
        accounter.accountBytes(24);
        int length = in.readInt();
        accounter.accountBytes(4L * length);
        int[] value = new int[length];
        for (int i = 0; i < length; i++) value[i] = in.readInt();
        return new IntArrayTag(value);
    }

    public int[] getAsArray() {
        return value;
    }

    public int size() {
        return value.length;
    }

    @Override
    public byte getId() {
        return 11;
    }

    @Override
    public void write(DataOutput out) throws IOException {
        out.writeInt(value.length);
        for (int v : value) out.writeInt(v);
    }

    @Override
    public IntArrayTag copy() {
        return new IntArrayTag(value.clone());
    }

    @Override
    public boolean equals(Object other) {
        return this == other || other instanceof IntArrayTag tag && Arrays.equals(value, tag.value);
    }

    @Override
    public int hashCode() {
        return Arrays.hashCode(value);
    }

    @Override
    public String toString() {
        // Prints [1, 2, 3], where the game's IntArrayTag prints the SNBT form [I;1,2,3].
        return Arrays.toString(value);
    }
}
