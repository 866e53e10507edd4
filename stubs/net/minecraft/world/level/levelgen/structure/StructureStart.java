// Stand-in for Minecraft's net.minecraft.world.level.levelgen.structure.StructureStart (not the real class): only what dev.mc3 calls.
package net.minecraft.world.level.levelgen.structure;

import java.util.List;

import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.levelgen.structure.pieces.PiecesContainer;

import org.jspecify.annotations.Nullable;

/** A generated structure: its pieces, the chunk it starts in and how many chunks reference it. */
public final class StructureStart {
    public static final StructureStart INVALID_START =
            new StructureStart(null, new ChunkPos(0, 0), 0, new PiecesContainer(List.of()));

    private final @Nullable Structure structure;
    private final PiecesContainer pieceContainer;
    private final ChunkPos chunkPos;
    private int references;
    private volatile @Nullable BoundingBox cachedBoundingBox;

    public StructureStart(final @Nullable Structure structure, final ChunkPos chunkPos, final int references,
                          final PiecesContainer pieceContainer) {
        this.structure = structure;
        this.chunkPos = chunkPos;
        this.references = references;
        this.pieceContainer = pieceContainer;
    }

    public boolean isValid() {
        return !pieceContainer.isEmpty();
    }

    public List<StructurePiece> getPieces() {
        return pieceContainer.pieces();
    }

    /** The box over all pieces, computed on first use (after any piece moves made right after generation). */
    public BoundingBox getBoundingBox() {
        BoundingBox box = cachedBoundingBox;
        if (box == null) {
            box = pieceContainer.calculateBoundingBox();
            cachedBoundingBox = box;
        }
        return box;
    }

    public int getReferences() {
        return references;
    }

    public Structure getStructure() {
        return structure;
    }

    public ChunkPos getChunkPos() {
        return chunkPos;
    }
}
