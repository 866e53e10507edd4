// Stand-in for Minecraft's net.minecraft.nbt.LongTag (not the real class): only what dev.mc3 calls.
package net.minecraft.nbt;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;

public record LongTag(long value) implements NumericTag {
    public static LongTag valueOf(long value) {
        return new LongTag(value);
    }

    static LongTag read(DataInput in, NbtAccounter accounter) throws IOException {
        accounter.accountBytes(16);
        return new LongTag(in.readLong());
    }

    @Override
    public byte getId() {
        return 4;
    }

    @Override
    public void write(DataOutput out) throws IOException {
        out.writeLong(value);
    }

    @Override
    public LongTag copy() {
        return this;
    }

    @Override
    public Number box() {
        return value;
    }

    @Override
    public String toString() {
        // Prints 5 for 5L, where the game's LongTag prints the SNBT form 5L.
        return String.valueOf(value);
    }
}
