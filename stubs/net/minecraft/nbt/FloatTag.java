// Stand-in for Minecraft's net.minecraft.nbt.FloatTag (not the real class): only what dev.mc3 calls.
package net.minecraft.nbt;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;

public record FloatTag(float value) implements NumericTag {
    public static FloatTag valueOf(float value) {
        return new FloatTag(value);
    }

    static FloatTag read(DataInput in, NbtAccounter accounter) throws IOException {
        accounter.accountBytes(12);
        return new FloatTag(in.readFloat());
    }

    @Override
    public byte getId() {
        return 5;
    }

    @Override
    public void write(DataOutput out) throws IOException {
        out.writeFloat(value);
    }

    @Override
    public FloatTag copy() {
        return this;
    }

    @Override
    public Number box() {
        return value;
    }

    @Override
    public String toString() {
        // Prints 1.5 for 1.5f, where the game's FloatTag prints the SNBT form 1.5f.
        return String.valueOf(value);
    }
}
