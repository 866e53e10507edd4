// Stand-in for Minecraft's net.minecraft.core.QuartPos (not the real class): only what dev.mc3 calls.
package net.minecraft.core;

public final class QuartPos {
    private static final int BITS = 2;

    private QuartPos() {
    }

    public static int fromBlock(int block) {
        return block >> BITS;
    }

    public static int toBlock(int quart) {
        return quart << BITS;
    }

    public static int fromSection(int section) {
        return section << BITS;
    }

    public static int toSection(int quart) {
        return quart >> BITS;
    }
}
