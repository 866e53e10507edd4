// Stand-in for Minecraft's net.minecraft.util.BitStorage (not the real class): only what dev.mc3 and the stand-ins
// call. Fixed-width unsigned values packed into longs.
package net.minecraft.util;

public interface BitStorage {
    int get(int index);

    void set(int index, int value);
}
