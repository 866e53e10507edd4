package dev.mc3.worldgen;

import dev.mc3.worldgen.structure.CubicStructureStartProvider;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.core.SectionPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.StructureManager;
import net.minecraft.world.level.levelgen.WorldOptions;
import net.minecraft.world.level.levelgen.structure.BoundingBox;
import net.minecraft.world.level.levelgen.structure.Structure;
import net.minecraft.world.level.levelgen.structure.StructureStart;
import net.minecraft.world.level.levelgen.structure.StructureCheck;

import org.jspecify.annotations.Nullable;

/**
 * Structure lookup for decorating one target column (or the tile around a group anchor) in a cube
 * window, where no chunk carries structure references: the target column's lookup returns every
 * start, from source columns within reach, whose bounds meet the target area and window; other
 * columns' lookups return none, so each start is placed once per pass.
 */
public final class CubeStructureManager extends StructureManager {
    /** Furthest source column, in chunks, from which a structure can reach another column. */
    private static final int REFERENCE_RANGE = 8;
    /** Columns around the target that a group pass also writes into. */
    private static final int TARGET_MARGIN = 1;

    private final CubicStructureStartProvider starts;
    private final ChunkPos targetColumn;
    private final BoundingBox targetArea;

    public CubeStructureManager(final ServerLevel level, final WorldOptions worldOptions,
                                final @Nullable StructureCheck structureCheck, final CubicStructureStartProvider starts,
                                final ChunkPos targetColumn, final int minCubeY, final int maxCubeY) {
        super(level, worldOptions, structureCheck);
        this.starts = starts;
        this.targetColumn = targetColumn;
        this.targetArea = new BoundingBox(
                SectionPos.sectionToBlockCoord(targetColumn.x() - TARGET_MARGIN),
                SectionPos.sectionToBlockCoord(minCubeY),
                SectionPos.sectionToBlockCoord(targetColumn.z() - TARGET_MARGIN),
                SectionPos.sectionToBlockCoord(targetColumn.x() + TARGET_MARGIN) + 15,
                SectionPos.sectionToBlockCoord(maxCubeY) + 15,
                SectionPos.sectionToBlockCoord(targetColumn.z() + TARGET_MARGIN) + 15);
    }

    @Override
    public List<StructureStart> startsForStructure(final SectionPos sectionPos, final Structure structure) {
        if (sectionPos.x() != targetColumn.x() || sectionPos.z() != targetColumn.z()) {
            return List.of();
        }
        List<StructureStart> result = new ArrayList<>();
        int range = REFERENCE_RANGE + TARGET_MARGIN;
        for (int dx = -range; dx <= range; dx++) {
            for (int dz = -range; dz <= range; dz++) {
                for (StructureStart start : starts.startsAt(new ChunkPos(targetColumn.x() + dx, targetColumn.z() + dz))) {
                    if (start.getStructure() == structure && start.getBoundingBox().intersects(targetArea)) {
                        result.add(start);
                    }
                }
            }
        }
        return result;
    }
}
