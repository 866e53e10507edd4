// Stand-in for Minecraft's net.minecraft.nbt.DoubleTag (not the real class): only what dev.mc3 calls.
package net.minecraft.nbt;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;

public record DoubleTag(double value) implements NumericTag {
    public static DoubleTag valueOf(double value) {
        return new DoubleTag(value);
    }

    static DoubleTag read(DataInput in, NbtAccounter accounter) throws IOException {
        accounter.accountBytes(16);
        return new DoubleTag(in.readDouble());
    }

    @Override
    public byte getId() {
        return 6;
    }

    @Override
    public void write(DataOutput out) throws IOException {
        out.writeDouble(value);
    }

    @Override
    public DoubleTag copy() {
        return this;
    }

    @Override
    public Number box() {
        return value;
    }

    @Override
    public String toString() {
        // Minecraft prints this tag as SNBT with a suffix, e.g. 1.5d; this stub prints 1.5.
        return String.valueOf(value);
    }
}
