// Stand-in for Minecraft's net.minecraft.util.SimpleBitStorage (not the real class): values of {@code bits} bits each,
// packed into longs without straddling a long.
package net.minecraft.util;

public class SimpleBitStorage implements BitStorage {
    private final long[] data;
    private final int bits;
    private final long mask;
    private final int size;
    private final int valuesPerLong;

    public SimpleBitStorage(int bits, int size) {
        this(bits, size, (long[]) null);
    }

    public SimpleBitStorage(int bits, int size, long[] data) {
        if (bits < 1 || bits > 32) throw new IllegalArgumentException("bits " + bits + " outside [1, 32]");
        this.bits = bits;
        this.size = size;
        this.mask = (1L << bits) - 1L;
        this.valuesPerLong = 64 / bits;
        int required = (size + valuesPerLong - 1) / valuesPerLong;
        if (data == null) {
            this.data = new long[required];
        } else {
            if (data.length != required) {
                throw new IllegalArgumentException("Invalid length given for storage, got: " + data.length + " but expected: " + required);
            }
            this.data = data;
        }
    }

    private int cell(int index) {
        // A bad index throws IndexOutOfBoundsException here, but IllegalArgumentException in
        // Minecraft's class.
        if (index < 0 || index >= size) throw new IndexOutOfBoundsException(index);
        return index / valuesPerLong;
    }

    private int shift(int index) {
        return (index % valuesPerLong) * bits;
    }

    @Override
    public int get(int index) {
        return (int) (data[cell(index)] >>> shift(index) & mask);
    }

    @Override
    public void set(int index, int value) {
        int cell = cell(index);
        int shift = shift(index);
        // Extra high bits of value are dropped here, while Minecraft's set rejects such a value.
        data[cell] = data[cell] & ~(mask << shift) | ((long) value & mask) << shift;
    }
}
