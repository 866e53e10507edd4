// Stand-in for Minecraft's net.minecraft.world.level.levelgen.structure.StructureSet (not the real class): only what dev.mc3 calls.
package net.minecraft.world.level.levelgen.structure;

import java.util.List;

import net.minecraft.core.Holder;
import net.minecraft.world.level.levelgen.structure.placement.StructurePlacement;

/** Structures sharing one placement, chosen among by weight. */
public record StructureSet(List<StructureSelectionEntry> structures, StructurePlacement placement) {

    public record StructureSelectionEntry(Holder<Structure> structure, int weight) {
    }
}
