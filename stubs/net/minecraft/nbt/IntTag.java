// Stand-in for Minecraft's net.minecraft.nbt.IntTag (not the real class): only what dev.mc3 calls.
package net.minecraft.nbt;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;

public record IntTag(int value) implements NumericTag {
    public static IntTag valueOf(int value) {
        return new IntTag(value);
    }

    static IntTag read(DataInput in, NbtAccounter accounter) throws IOException {
        accounter.accountBytes(12);
        return new IntTag(in.readInt());
    }

    @Override
    public byte getId() {
        return 3;
    }

    @Override
    public void write(DataOutput out) throws IOException {
        out.writeInt(value);
    }

    @Override
    public IntTag copy() {
        return this;
    }

    @Override
    public Number box() {
        return value;
    }

    @Override
    public String toString() {
        return String.valueOf(value);
    }
}
