// Stand-in for Minecraft's net.minecraft.world.level.levelgen.blending.Blender (not the real class): only what dev.mc3 calls.
package net.minecraft.world.level.levelgen.blending;

import net.minecraft.server.level.WorldGenRegion;

import org.jspecify.annotations.Nullable;

/** Blending of new terrain into old chunks. Stand-in: no chunk carries blending data, so nothing is blended. */
public class Blender {
    private static final Blender EMPTY = new Blender();

    private Blender() {
    }

    public static Blender empty() {
        return EMPTY;
    }

    public static Blender of(final @Nullable WorldGenRegion region) {
        return EMPTY;
    }
}
