// Stand-in for Minecraft's net.minecraft.SharedConstants (not the real class): only what dev.mc3 calls. Every debug
// switch is off, as in a release build.
package net.minecraft;

import net.minecraft.world.level.ChunkPos;

public final class SharedConstants {
    public static final boolean DEBUG_DISABLE_SURFACE = false;
    public static final boolean DEBUG_DISABLE_CARVERS = false;
    public static final boolean DEBUG_DISABLE_STRUCTURES = false;
    public static final boolean DEBUG_FEATURE_COUNT = false;

    private SharedConstants() {
    }

    public static boolean debugVoidTerrain(ChunkPos pos) {
        return false;
    }
}
