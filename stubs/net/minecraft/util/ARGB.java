// Stand-in for Minecraft's net.minecraft.util.ARGB (not the real class): only what dev.mc3 calls.
package net.minecraft.util;

public final class ARGB {
    private ARGB() {
    }

    public static int opaque(int color) {
        return color | 0xFF000000;
    }
}
