// Stand-in for Minecraft's net.minecraft.world.level.chunk.DataLayer (not the real class): only what dev.mc3 calls.
package net.minecraft.world.level.chunk;

import java.util.Arrays;

import org.jspecify.annotations.Nullable;

/** 16x16x16 light nibbles, index y << 8 | z << 4 | x, two per byte (low nibble first). */
public class DataLayer {
    private static final int SIZE = 2048;

    private byte @Nullable [] data;
    private final int defaultValue;

    public DataLayer() {
        this(0);
    }

    public DataLayer(int defaultValue) {
        this.defaultValue = defaultValue;
    }

    public DataLayer(byte[] data) {
        this.data = data;
        this.defaultValue = 0;
        if (data.length != SIZE) {
            throw new IllegalArgumentException("DataLayer should be 2048 bytes not: " + data.length);
        }
    }

    public int get(int x, int y, int z) {
        return get(y << 8 | z << 4 | x);
    }

    public void set(int x, int y, int z, int value) {
        int index = y << 8 | z << 4 | x;
        byte[] bytes = getData();
        int shift = (index & 1) << 2;
        int i = index >> 1;
        bytes[i] = (byte) (bytes[i] & ~(15 << shift) | (value & 15) << shift);
    }

    private int get(int index) {
        if (data == null) {
            return defaultValue;
        }
        return data[index >> 1] >> ((index & 1) << 2) & 15;
    }

    /** The backing nibbles, filled from the default value on first use. */
    public byte[] getData() {
        if (data == null) {
            data = new byte[SIZE];
            if (defaultValue != 0) {
                Arrays.fill(data, (byte) (defaultValue << 4 | defaultValue));
            }
        }
        return data;
    }

    public DataLayer copy() {
        return data == null ? new DataLayer(defaultValue) : new DataLayer(data.clone());
    }

    public boolean isEmpty() {
        return data == null;
    }
}
