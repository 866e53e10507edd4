// Stand-in for Minecraft's net.minecraft.nbt.Tag (not the real class): only what dev.mc3 calls.
package net.minecraft.nbt;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;

/**
 * Reading dispatches through readPayload here, where the game looks up a TagType for each id and
 * loads through that.
 */
public interface Tag {
    byte TAG_END = 0;
    byte TAG_BYTE = 1;
    byte TAG_SHORT = 2;
    byte TAG_INT = 3;
    byte TAG_LONG = 4;
    byte TAG_FLOAT = 5;
    byte TAG_DOUBLE = 6;
    byte TAG_BYTE_ARRAY = 7;
    byte TAG_STRING = 8;
    byte TAG_LIST = 9;
    byte TAG_COMPOUND = 10;
    byte TAG_INT_ARRAY = 11;
    byte TAG_LONG_ARRAY = 12;

    byte getId();

    void write(DataOutput out) throws IOException;

    Tag copy();

    /** Reads the payload of a tag whose type id has already been read. */
    static Tag readPayload(byte id, DataInput in, NbtAccounter accounter, int depth) throws IOException {
        return switch (id) {
            case TAG_END -> EndTag.INSTANCE;
            case TAG_BYTE -> ByteTag.read(in, accounter);
            case TAG_SHORT -> ShortTag.read(in, accounter);
            case TAG_INT -> IntTag.read(in, accounter);
            case TAG_LONG -> LongTag.read(in, accounter);
            case TAG_FLOAT -> FloatTag.read(in, accounter);
            case TAG_DOUBLE -> DoubleTag.read(in, accounter);
            case TAG_BYTE_ARRAY -> ByteArrayTag.read(in, accounter);
            case TAG_STRING -> StringTag.read(in, accounter);
            case TAG_LIST -> ListTag.read(in, accounter, depth);
            case TAG_COMPOUND -> CompoundTag.read(in, accounter, depth);
            case TAG_INT_ARRAY -> IntArrayTag.read(in, accounter);
            case TAG_LONG_ARRAY -> LongArrayTag.read(in, accounter);
            default -> throw new IOException("Invalid tag id: " + id);
        };
    }
}
