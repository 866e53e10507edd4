// Stand-in for Minecraft's net.minecraft.world.level.levelgen.structure.pieces.PiecesContainer (not the real class): only what dev.mc3 calls.
package net.minecraft.world.level.levelgen.structure.pieces;

import java.util.List;

import net.minecraft.world.level.levelgen.structure.BoundingBox;
import net.minecraft.world.level.levelgen.structure.StructurePiece;

public record PiecesContainer(List<StructurePiece> pieces) {

    public PiecesContainer {
        pieces = List.copyOf(pieces);
    }

    public boolean isEmpty() {
        return pieces.isEmpty();
    }

    /** The box covering every piece; must not be called on an empty container. */
    public BoundingBox calculateBoundingBox() {
        BoundingBox first = pieces.getFirst().getBoundingBox();
        BoundingBox box = new BoundingBox(first.minX(), first.minY(), first.minZ(),
                first.maxX(), first.maxY(), first.maxZ());
        for (StructurePiece piece : pieces) {
            box.encapsulate(piece.getBoundingBox());
        }
        return box;
    }
}
