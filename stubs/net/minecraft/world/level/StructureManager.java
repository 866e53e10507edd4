// Stand-in for Minecraft's net.minecraft.world.level.StructureManager (not the real class): only what dev.mc3 calls.
package net.minecraft.world.level;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.core.RegistryAccess;
import net.minecraft.core.SectionPos;
import net.minecraft.world.level.chunk.ChunkAccess;
import net.minecraft.world.level.chunk.status.ChunkStatus;
import net.minecraft.world.level.levelgen.WorldOptions;
import net.minecraft.world.level.levelgen.structure.BoundingBox;
import net.minecraft.world.level.levelgen.structure.Structure;
import net.minecraft.world.level.levelgen.structure.StructureCheck;
import net.minecraft.world.level.levelgen.structure.StructureStart;

import org.jspecify.annotations.Nullable;

/** Structure starts of a level, read from and written to the chunks that hold them. */
public class StructureManager {
    private final LevelAccessor level;
    private final WorldOptions worldOptions;
    private final @Nullable StructureCheck structureCheck;

    public StructureManager(LevelAccessor level, WorldOptions worldOptions, @Nullable StructureCheck structureCheck) {
        this.level = level;
        this.worldOptions = worldOptions;
        this.structureCheck = structureCheck;
    }

    public RegistryAccess registryAccess() {
        return level.registryAccess();
    }

    public boolean shouldGenerateStructures() {
        return worldOptions.generateStructures();
    }

    public @Nullable StructureStart getStartForStructure(SectionPos sectionPos, Structure structure, ChunkAccess chunk) {
        return chunk.getStartForStructure(structure);
    }

    public void setStartForStructure(SectionPos sectionPos, Structure structure, StructureStart start, ChunkAccess chunk) {
        chunk.setStartForStructure(structure, start);
    }

    /** The valid starts of the structure held by the column of the section. */
    public List<StructureStart> startsForStructure(SectionPos sectionPos, Structure structure) {
        // Only the start stored in this section's own chunk is read, unlike Minecraft, which
        // follows the chunk's structure references and gathers the starts from the chunks they
        // point to, so a structure started in a neighbouring chunk is never found here.
        ChunkAccess chunk = level.getChunk(sectionPos.x(), sectionPos.z(), ChunkStatus.STRUCTURE_REFERENCES, false);
        List<StructureStart> starts = new ArrayList<>();
        if (chunk != null) {
            StructureStart start = chunk.getStartForStructure(structure);
            if (start != null && start.isValid()) {
                starts.add(start);
            }
        }
        return starts;
    }

    /** The start whose bounds hold the position, or the invalid start. */
    public StructureStart getStructureAt(BlockPos pos, Structure structure) {
        for (StructureStart start : startsForStructure(SectionPos.of(pos), structure)) {
            BoundingBox box = start.getBoundingBox();
            if (pos.getX() >= box.minX() && pos.getX() <= box.maxX() && pos.getY() >= box.minY() && pos.getY() <= box.maxY()
                    && pos.getZ() >= box.minZ() && pos.getZ() <= box.maxZ()) {
                return start;
            }
        }
        return StructureStart.INVALID_START;
    }
}
