// Stand-in for Minecraft's net.minecraft.nbt.ShortTag (not the real class): only what dev.mc3 calls.
package net.minecraft.nbt;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;

public record ShortTag(short value) implements NumericTag {
    public static ShortTag valueOf(short value) {
        return new ShortTag(value);
    }

    static ShortTag read(DataInput in, NbtAccounter accounter) throws IOException {
        accounter.accountBytes(10);
        return new ShortTag(in.readShort());
    }

    @Override
    public byte getId() {
        return 2;
    }

    @Override
    public void write(DataOutput out) throws IOException {
        out.writeShort(value);
    }

    @Override
    public ShortTag copy() {
        return this;
    }

    @Override
    public Number box() {
        return value;
    }

    @Override
    public String toString() {
        // Prints 5 for a short 5, where the game's ShortTag prints the SNBT form 5s.
        return String.valueOf(value);
    }
}
