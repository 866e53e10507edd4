// Stand-in for Minecraft's net.minecraft.nbt.StringTag (not the real class): only what dev.mc3 calls.
package net.minecraft.nbt;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;

public record StringTag(String value) implements Tag {
    public static StringTag valueOf(String value) {
        return new StringTag(value);
    }

    static StringTag read(DataInput in, NbtAccounter accounter) throws IOException {
        accounter.accountBytes(36);
        String value = in.readUTF();
        accounter.accountBytes(2L * value.length());
        return new StringTag(value);
    }

    @Override
    public byte getId() {
        return TAG_STRING;
    }

    @Override
    public void write(DataOutput out) throws IOException {
        out.writeUTF(value);
    }

    @Override
    public StringTag copy() {
        return this;
    }

    @Override
    public String toString() {
        // Escapes nothing, where the game's StringTag escapes quotes and backslashes in its SNBT
        // output.
        return '"' + value + '"';
    }
}
