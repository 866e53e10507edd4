package dev.mc3.worldgen;

import dev.mc3.server.CanonicalChunkSections;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.function.Predicate;

import net.minecraft.core.SectionPos;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.ChunkAccess;
import net.minecraft.world.level.chunk.LevelChunkSection;
import net.minecraft.world.level.levelgen.Heightmap;

/**
 * Primes heightmaps of tall chunks by scanning each column downward section by section, skipping
 * every section that cannot hold a block the heightmap counts.
 */
public final class SparseHeightmapPrimer {
    private SparseHeightmapPrimer() {
    }

    /** Tall chunks, whose mostly empty sections a plain top-down scan would walk block by block. */
    public static boolean shouldUse(final ChunkAccess chunk) {
        return CanonicalChunkSections.isTallLevel(chunk);
    }

    /**
     * Primes {@code types} on {@code chunk}: each column's height becomes one above its highest
     * matching block, or the chunk bottom when it has none.
     *
     * @return the number of block states inspected
     */
    public static int prime(final ChunkAccess chunk, final Set<Heightmap.Types> types) {
        if (types.isEmpty()) {
            return 0;
        }
        List<Heightmap> heightmaps = new ArrayList<>(types.size());
        List<Predicate<BlockState>> opaque = new ArrayList<>(types.size());
        for (Heightmap.Types type : types) {
            heightmaps.add(chunk.getOrCreateHeightmapUnprimed(type));
            opaque.add(type.isOpaque());
        }
        int inspected = 0;
        for (int t = 0; t < heightmaps.size(); t++) {
            Heightmap heightmap = heightmaps.get(t);
            Predicate<BlockState> matches = opaque.get(t);
            // Bit (x | z << 4) set once the column's top matching block was found.
            long[] found = new long[4];
            int remaining = 256;
            LevelChunkSection[] sections = chunk.getSections();
            for (int sectionIndex = sections.length - 1; sectionIndex >= 0 && remaining > 0; sectionIndex--) {
                LevelChunkSection section = sections[sectionIndex];
                if (section == null || section.hasOnlyAir() || !section.maybeHas(matches)) {
                    continue;
                }
                int sectionMinY = SectionPos.sectionToBlockCoord(chunk.getSectionYFromSectionIndex(sectionIndex));
                for (int localY = 15; localY >= 0 && remaining > 0; localY--) {
                    for (int z = 0; z < 16; z++) {
                        for (int x = 0; x < 16; x++) {
                            int column = x | (z << 4);
                            if ((found[column >>> 6] & (1L << column)) != 0) {
                                continue;
                            }
                            BlockState state = section.getBlockState(x, localY, z);
                            inspected++;
                            if (matches.test(state)) {
                                heightmap.update(x, sectionMinY + localY, z, state);
                                found[column >>> 6] |= 1L << column;
                                remaining--;
                            }
                        }
                    }
                }
            }
        }
        return inspected;
    }
}
