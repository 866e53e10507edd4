package dev.mc3.server;

import dev.mc3.Mc3;

import java.util.List;
import java.util.Optional;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.world.level.LevelHeightAccessor;
import net.minecraft.world.level.chunk.storage.SerializableChunkData;

/**
 * Exact section Y values for saved columns of tall levels: the vanilla section tag keeps its Y in a
 * byte, which wraps outside -128..127, so each section tag also carries the exact int Y.
 */
public final class ExactSectionYs {
    /** Int tag on a saved section compound holding its exact section Y. */
    public static final String EXACT_SECTION_Y_TAG = "mc3:section_y";

    private ExactSectionYs() {
    }

    public static void writeExactMarker(final CompoundTag sectionTag, final int sectionY) {
        sectionTag.putInt(EXACT_SECTION_Y_TAG, sectionY);
    }

    /**
     * Replaces the byte-derived Y of each parsed section by the exact marker of its section tag.
     * Parsed entries correspond to the {@code sections} list entries in order; a marker outside the
     * level's section range leaves the entry as parsed.
     */
    public static void repairParsedSectionYs(final LevelHeightAccessor levelHeight, final CompoundTag chunkData,
                                             final List<SerializableChunkData.SectionData> parsed) {
        final ListTag sections = chunkData.getListOrEmpty("sections");
        if (sections.isEmpty() || parsed.isEmpty()) {
            return;
        }
        if (sections.size() != parsed.size()) {
            Mc3.LOGGER.warn("Cannot repair exact section Ys: {} section tags but {} parsed sections",
                    sections.size(), parsed.size());
            return;
        }
        for (int index = 0; index < parsed.size(); index++) {
            final Optional<CompoundTag> sectionTag = sections.getCompound(index);
            if (sectionTag.isEmpty()) {
                continue;
            }
            final Optional<Integer> exact = sectionTag.get().getInt(EXACT_SECTION_Y_TAG);
            if (exact.isEmpty()) {
                continue;
            }
            final int sectionY = exact.get();
            final SerializableChunkData.SectionData entry = parsed.get(index);
            if (entry.y() == sectionY) {
                continue;
            }
            if (sectionY < levelHeight.getMinSectionY() || sectionY > levelHeight.getMaxSectionY()) {
                continue;
            }
            parsed.set(index, new SerializableChunkData.SectionData(
                    sectionY, entry.chunkSection(), entry.blockLight(), entry.skyLight()));
        }
    }
}
