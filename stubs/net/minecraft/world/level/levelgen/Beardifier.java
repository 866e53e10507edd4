// Stand-in for Minecraft's net.minecraft.world.level.levelgen.Beardifier (not the real class): only what dev.mc3 calls.
package net.minecraft.world.level.levelgen;

import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.StructureManager;
import net.minecraft.world.level.levelgen.structure.BoundingBox;

import org.jspecify.annotations.Nullable;

/**
 * Terrain adaptation around structures near a chunk; {@code affectedBox} bounds the adapted region (null: none).
 * Stand-in: the stand-in structures carry no terrain adaptation, so every chunk gets {@link #EMPTY}.
 */
public class Beardifier {
    public static final Beardifier EMPTY = new Beardifier(null);

    private final @Nullable BoundingBox affectedBox;

    private Beardifier(final @Nullable BoundingBox affectedBox) {
        this.affectedBox = affectedBox;
    }

    public static Beardifier forStructuresInChunk(final StructureManager structureManager, final ChunkPos pos) {
        return EMPTY;
    }
}
