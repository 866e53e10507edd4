// Stand-in for Minecraft's net.minecraft.world.level.chunk.CarvingMask (not the real class): only what dev.mc3 calls.
package net.minecraft.world.level.chunk;

import java.util.BitSet;

/** The blocks of a chunk that carvers have already carved. */
public class CarvingMask {
    private final int minY;
    private final BitSet mask;

    public CarvingMask(int height, int minY) {
        this.minY = minY;
        this.mask = new BitSet(256 * height);
    }

    private int index(int x, int y, int z) {
        return x & 15 | (z & 15) << 4 | y - minY << 8;
    }

    public void set(int x, int y, int z) {
        mask.set(index(x, y, z));
    }

    public boolean get(int x, int y, int z) {
        return mask.get(index(x, y, z));
    }
}
