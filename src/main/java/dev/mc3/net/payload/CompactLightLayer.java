package dev.mc3.net.payload;

import java.util.Arrays;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.world.level.chunk.DataLayer;

import org.jspecify.annotations.Nullable;

/**
 * One cube's light nibbles in compact wire form: absent (no data), uniform (one level for all 4096
 * cells, one byte on the wire) or packed (the full 2048-byte nibble array).
 */
public final class CompactLightLayer {
    /** Bytes of a full nibble layer. */
    public static final int LAYER_BYTES = 2048;
    private static final CompactLightLayer ABSENT = new CompactLightLayer(Kind.ABSENT, 0, null);

    public enum Kind {
        ABSENT,
        UNIFORM,
        PACKED
    }

    private final Kind kind;
    private final int uniformValue;
    private final byte @Nullable [] data;

    private CompactLightLayer(Kind kind, int uniformValue, byte @Nullable [] data) {
        this.kind = kind;
        this.uniformValue = uniformValue;
        this.data = data;
    }

    public static CompactLightLayer absent() {
        return ABSENT;
    }

    /** The compact form of {@code layer}: uniform when every nibble is equal, packed otherwise. */
    public static CompactLightLayer from(DataLayer layer) {
        byte[] bytes = layer.getData();
        byte first = bytes[0];
        int value = first & 15;
        if ((first >> 4 & 15) == value) {
            boolean uniform = true;
            for (int i = 1; i < bytes.length; i++) {
                if (bytes[i] != first) {
                    uniform = false;
                    break;
                }
            }
            if (uniform) {
                return new CompactLightLayer(Kind.UNIFORM, value, null);
            }
        }
        return packed(bytes);
    }

    /** A packed layer holding a copy of a full 2048-byte nibble array. */
    public static CompactLightLayer packed(byte[] nibbles) {
        if (nibbles.length != LAYER_BYTES) {
            throw new IllegalArgumentException("Light layer has " + nibbles.length + " bytes (expected " + LAYER_BYTES + ")");
        }
        return new CompactLightLayer(Kind.PACKED, 0, nibbles.clone());
    }

    public Kind kind() {
        return kind;
    }

    /** Bytes this layer takes in the compact encoding: the kind byte plus its data. */
    public int encodedSize() {
        return switch (kind) {
            case ABSENT -> 1;
            case UNIFORM -> 2;
            case PACKED -> 1 + LAYER_BYTES;
        };
    }

    /** Bytes of light data this layer takes in the legacy full-array form. */
    public int legacyDataSize() {
        return kind == Kind.ABSENT ? 0 : LAYER_BYTES;
    }

    /** The full 2048-byte nibble array (a fresh copy), or null when absent. */
    public byte @Nullable [] toLegacyBytes() {
        return switch (kind) {
            case ABSENT -> null;
            case UNIFORM -> {
                byte[] bytes = new byte[LAYER_BYTES];
                Arrays.fill(bytes, (byte) (uniformValue << 4 | uniformValue));
                yield bytes;
            }
            case PACKED -> data.clone();
        };
    }

    /** A fresh DataLayer with this light, or null when absent. */
    public @Nullable DataLayer toDataLayer() {
        return switch (kind) {
            case ABSENT -> null;
            case UNIFORM -> new DataLayer(uniformValue);
            case PACKED -> new DataLayer(data.clone());
        };
    }

    public void write(FriendlyByteBuf buf) {
        buf.writeByte(kind.ordinal());
        if (kind == Kind.UNIFORM) {
            buf.writeByte(uniformValue);
        } else if (kind == Kind.PACKED) {
            buf.writeBytes(data);
        }
    }

    public static CompactLightLayer read(FriendlyByteBuf buf) {
        int kind = buf.readByte();
        if (kind == Kind.ABSENT.ordinal()) {
            return ABSENT;
        }
        if (kind == Kind.UNIFORM.ordinal()) {
            int value = buf.readByte();
            if (value < 0 || value > 15) {
                throw new IllegalArgumentException("Uniform light level " + value + " outside 0..15");
            }
            return new CompactLightLayer(Kind.UNIFORM, value, null);
        }
        if (kind == Kind.PACKED.ordinal()) {
            byte[] bytes = new byte[LAYER_BYTES];
            buf.readBytes(bytes);
            return new CompactLightLayer(Kind.PACKED, 0, bytes);
        }
        throw new IllegalArgumentException("Unknown light layer kind " + kind);
    }
}
