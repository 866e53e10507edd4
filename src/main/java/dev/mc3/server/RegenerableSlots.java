/*
 * Records, per x/z column, which cube sections have been marked regenerable, with one bitset per
 * column indexed by the section's y offset from minSectionY. Columns are created on first mark,
 * lookups never create them, and each bitset is read and written only while holding its own
 * monitor.
 */
package dev.mc3.server;

import dev.mc3.api.cube.CubePos;

import java.util.BitSet;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;

/** Per-column bitsets of the cube sections marked as regenerable. */
final class RegenerableSlots {
    // Section offsets outside [0, MAX_SECTIONS) are ignored.
    private static final int MAX_SECTIONS = 65_536;

    private final int minSectionY;
    private final ConcurrentMap<Long, BitSet> columns = new ConcurrentHashMap<>();

    RegenerableSlots(final int minSectionY) {
        this.minSectionY = minSectionY;
    }

    void mark(final CubePos cube) {
        final int index = index(cube);
        if (index < 0) {
            return;
        }
        final BitSet column = this.columns.computeIfAbsent(key(cube), k -> new BitSet());
        // BitSet has no internal synchronisation, so every access locks the column's bitset.
        synchronized (column) {
            column.set(index);
        }
    }

    boolean contains(final CubePos cube) {
        final int index = index(cube);
        if (index < 0) {
            return false;
        }
        final BitSet column = this.columns.get(key(cube));
        if (column == null) {
            return false;
        }
        synchronized (column) {
            return column.get(index);
        }
    }

    private int index(final CubePos cube) {
        // Subtracting in long avoids int overflow; with minSectionY -4, y -4 maps to bit 0 and y
        // -5 is ignored.
        final long index = (long) cube.y() - this.minSectionY;
        return index >= 0 && index < MAX_SECTIONS ? (int) index : -1;
    }

    private static long key(final CubePos cube) {
        // Keeps x in the high 32 bits; masking z stops its sign extension from overwriting them.
        return ((long) cube.x() << 32) ^ (cube.z() & 0xFFFF_FFFFL);
    }
}
