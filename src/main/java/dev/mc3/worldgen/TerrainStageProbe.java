/*
 * Counts what each terrain stage left behind, logging for each layer batch or column the number of
 * solid blocks, fluid blocks and the highest non-air block. Both capture methods return at once
 * unless the system property is set, and both go through one shared scan. Batch Ys are native to
 * the layer, so the layer shift is added to report world Ys, while columns are already in world Ys
 * and use a shift of zero.
 */
package dev.mc3.worldgen;

import dev.mc3.Mc3;

import net.minecraft.core.SectionPos;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.ChunkAccess;
import net.minecraft.world.level.chunk.LevelChunkSection;
import net.minecraft.world.level.chunk.ProtoChunk;

/**
 * Diagnostics for terrain generation: with {@code -Dmc3.terrainStageProbe=true} each terrain stage
 * of a column or cube batch logs how many solid and fluid blocks it holds and where its highest
 * block is. Does nothing otherwise.
 */
final class TerrainStageProbe {
    /**
     * Read once when the class loads, so the property has to be set at JVM start; setting it later
     * has no effect.
     */
    private static final boolean ENABLED = Boolean.getBoolean("mc3.terrainStageProbe");

    enum Stage {
        NOISE_AQUIFER,
        SURFACE,
        CARVERS
    }

    private TerrainStageProbe() {
    }

    /** A batch scratch after {@code stage}; its Ys are the layer's native Ys. */
    static void captureCube(final Stage stage, final int layerIndex, final Layer layer, final int batchMinCubeY,
                            final ProtoChunk scratch) {
        if (!ENABLED) {
            return;
        }
        // The layer shift turns the scratch chunk's native Ys into world Ys, so the top Y can be
        // compared with column output.
        Summary summary = summarise(scratch, layer.shift());
        Mc3.LOGGER.info("Terrain probe {} layer {} ({}) column {} batch from cube {}: {} solid, {} fluid, top y {}",
                stage, layerIndex, layer.stableKey(), scratch.getPos(), batchMinCubeY,
                summary.solid, summary.fluid, summary.topWorldY);
    }

    /** A column after {@code stage}. */
    static void captureColumn(final Stage stage, final ChunkAccess chunk) {
        if (!ENABLED) {
            return;
        }
        // A column already holds world Ys, so no shift is added.
        Summary summary = summarise(chunk, 0);
        Mc3.LOGGER.info("Terrain probe {} column {}: {} solid, {} fluid, top y {}",
                stage, chunk.getPos(), summary.solid, summary.fluid, summary.topWorldY);
    }

    /**
     * Visits every non-air block of every section and keeps running counts and the highest world Y
     * in one summary.
     */
    private static Summary summarise(final ChunkAccess chunk, final int shift) {
        Summary summary = new Summary();
        LevelChunkSection[] sections = chunk.getSections();
        for (int index = 0; index < sections.length; index++) {
            LevelChunkSection section = sections[index];
            // Sections holding only air add nothing to either count, so they are skipped without
            // reading their blocks.
            if (section.hasOnlyAir()) {
                continue;
            }
            int sectionMinY = SectionPos.sectionToBlockCoord(chunk.getSectionYFromSectionIndex(index));
            for (int y = 0; y < 16; y++) {
                for (int z = 0; z < 16; z++) {
                    for (int x = 0; x < 16; x++) {
                        BlockState state = section.getBlockState(x, y, z);
                        if (state.isAir()) {
                            continue;
                        }
                        // Any non-air block with a fluid state counts as fluid, so a waterlogged
                        // block is counted as fluid and not as solid.
                        if (state.getFluidState().isEmpty()) {
                            summary.solid++;
                        } else {
                            summary.fluid++;
                        }
                        // Worked example: a block at local y 5 in a section starting at 48, with a
                        // shift of 320, gives a world Y of 373.
                        summary.topWorldY = Math.max(summary.topWorldY, sectionMinY + y + shift);
                    }
                }
            }
        }
        return summary;
    }

    private static final class Summary {
        long solid;
        long fluid;
        /**
         * This value stays in place when the chunk holds no non-air block, and that is what gets
         * logged as the top Y.
         */
        long topWorldY = Long.MIN_VALUE;
    }
}
