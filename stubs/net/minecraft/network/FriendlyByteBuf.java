// Stand-in for Minecraft's net.minecraft.network.FriendlyByteBuf (not the real class): only what dev.mc3 calls, over
// a netty ByteBuf.
package net.minecraft.network;

import java.io.IOException;

import io.netty.buffer.ByteBuf;
import io.netty.buffer.ByteBufInputStream;
import io.netty.buffer.ByteBufOutputStream;

import org.jetbrains.annotations.Nullable;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.nio.charset.StandardCharsets;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.NbtAccounter;
import net.minecraft.nbt.Tag;
import net.minecraft.resources.Identifier;

/**
 * Wraps a netty ByteBuf and forwards calls to it, where the game's FriendlyByteBuf extends ByteBuf
 * itself; failures here raise IllegalArgumentException or IllegalStateException, where the game
 * throws netty's DecoderException or EncoderException.
 */
public class FriendlyByteBuf {
    private static final int MAX_STRING_LENGTH = 32767;
    private static final long NBT_QUOTA = 2097152L;

    private final ByteBuf source;

    public FriendlyByteBuf(ByteBuf source) {
        this.source = source;
    }

    public boolean isReadable() {
        return source.isReadable();
    }

    public int readableBytes() {
        return source.readableBytes();
    }

    public boolean release() {
        return source.release();
    }

    public FriendlyByteBuf writeBoolean(boolean value) {
        source.writeBoolean(value);
        return this;
    }

    public boolean readBoolean() {
        return source.readBoolean();
    }

    public FriendlyByteBuf writeByte(int value) {
        source.writeByte(value);
        return this;
    }

    public byte readByte() {
        return source.readByte();
    }

    public FriendlyByteBuf writeShort(int value) {
        source.writeShort(value);
        return this;
    }

    public short readShort() {
        return source.readShort();
    }

    public FriendlyByteBuf writeBytes(byte[] bytes) {
        source.writeBytes(bytes);
        return this;
    }

    public FriendlyByteBuf readBytes(byte[] into) {
        source.readBytes(into);
        return this;
    }

    public FriendlyByteBuf writeVarInt(int value) {
        while ((value & -128) != 0) {
            source.writeByte(value & 127 | 128);
            value >>>= 7;
        }
        source.writeByte(value);
        return this;
    }

    public int readVarInt() {
        int value = 0;
        int shift = 0;
        byte current;
        do {
            current = source.readByte();
            value |= (current & 127) << shift;
            shift += 7;
            if (shift > 35) throw new RuntimeException("VarInt too big");
        } while ((current & 128) != 0);
        return value;
    }

    public FriendlyByteBuf writeByteArray(byte[] bytes) {
        writeVarInt(bytes.length);
        source.writeBytes(bytes);
        return this;
    }

    public byte[] readByteArray(int maxLength) {
        int length = readVarInt();
        if (length < 0 || length > maxLength) {
            throw new IllegalArgumentException("ByteArray with size " + length + " is bigger than allowed " + maxLength);
        }
        byte[] bytes = new byte[length];
        source.readBytes(bytes);
        return bytes;
    }

    public FriendlyByteBuf writeUtf(String value) {
        byte[] bytes = value.getBytes(StandardCharsets.UTF_8);
        // Checks only the encoded byte count, up to 32767 * 3 = 98301; the game's writeUtf also
        // rejects strings over 32767 characters, so a 32768-character ASCII string passes here but
        // fails there.
        if (bytes.length > MAX_STRING_LENGTH * 3) throw new IllegalArgumentException("String too big (" + bytes.length + " bytes)");
        writeVarInt(bytes.length);
        source.writeBytes(bytes);
        return this;
    }

    public String readUtf() {
        return readUtf(MAX_STRING_LENGTH);
    }

    public String readUtf(int maxLength) {
        int length = readVarInt();
        if (length < 0 || length > maxLength * 3 || length > source.readableBytes()) {
            throw new IllegalArgumentException("String of " + length + " bytes exceeds the limit or the buffer");
        }
        byte[] bytes = new byte[length];
        source.readBytes(bytes);
        String value = new String(bytes, StandardCharsets.UTF_8);
        if (value.length() > maxLength) throw new IllegalArgumentException("String too long: " + value.length() + " > " + maxLength);
        return value;
    }

    public FriendlyByteBuf writeIdentifier(Identifier id) {
        return writeUtf(id.toString());
    }

    public Identifier readIdentifier() {
        return Identifier.parse(readUtf());
    }

    /** Writes the tag as an unnamed network tag; null is written as an end tag. */
    public FriendlyByteBuf writeNbt(@Nullable Tag tag) {
        try (DataOutputStream out = new DataOutputStream(new ByteBufOutputStream(source))) {
            if (tag == null) {
                out.writeByte(Tag.TAG_END);
            } else {
                out.writeByte(tag.getId());
                tag.write(out);
            }
        } catch (IOException failure) {
            throw new IllegalStateException("Failed to write NBT", failure);
        }
        return this;
    }

    public @Nullable CompoundTag readNbt() {
        try {
            DataInputStream in = new DataInputStream(new ByteBufInputStream(source));
            byte id = in.readByte();
            if (id == Tag.TAG_END) return null;
            Tag tag = Tag.readPayload(id, in, NbtAccounter.create(NBT_QUOTA), 0);
            if (!(tag instanceof CompoundTag compound)) throw new IllegalStateException("Expected a compound tag, got " + tag);
            return compound;
        } catch (IOException failure) {
            throw new IllegalStateException("Failed to read NBT", failure);
        }
    }
}
