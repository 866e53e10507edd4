// Stand-in for Minecraft's net.minecraft.nbt.ByteTag (not the real class): only what dev.mc3 calls.
package net.minecraft.nbt;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;

public record ByteTag(byte value) implements NumericTag {
    public static ByteTag valueOf(byte value) {
        return new ByteTag(value);
    }

    static ByteTag read(DataInput in, NbtAccounter accounter) throws IOException {
        accounter.accountBytes(9);
        return new ByteTag(in.readByte());
    }

    @Override
    public byte getId() {
        return 1;
    }

    @Override
    public void write(DataOutput out) throws IOException {
        out.writeByte(value);
    }

    @Override
    public ByteTag copy() {
        return this;
    }

    @Override
    public Number box() {
        return value;
    }

    @Override
    public String toString() {
        // Minecraft prints this tag as SNBT with a suffix, e.g. 1b; this stub prints 1.
        return String.valueOf(value);
    }
}
