// Stand-in for Minecraft's net.minecraft.world.level.levelgen.Heightmap (not the real class): only what dev.mc3 calls.
package net.minecraft.world.level.levelgen;

import java.util.Set;
import java.util.function.Predicate;

import net.minecraft.tags.BlockTags;
import net.minecraft.util.BitStorage;
import net.minecraft.util.SimpleBitStorage;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.ChunkAccess;
import net.minecraft.world.level.chunk.LevelChunkSection;

/**
 * Per-column "first free Y above the highest matching block" for one chunk, stored relative to the chunk's
 * minimum Y at index {@code x + z * 16}.
 */
public class Heightmap {
    private static final Predicate<BlockState> NOT_AIR = state -> !state.isAir();
    /**
     * Solid for movement. Stand-in: the stand-in blocks keep no collision shape, so a block counts as solid unless
     * it is air, holds a fluid, or lets light and sky through untouched (plants).
     */
    private static final Predicate<BlockState> MATERIAL_MOTION_BLOCKING = state -> !state.isAir()
            && state.getFluidState().isEmpty()
            && !(state.getLightDampening() == 0 && state.propagatesSkylightDown());

    private final BitStorage data;
    private final Predicate<BlockState> isOpaque;
    private final ChunkAccess chunk;

    public Heightmap(final ChunkAccess chunk, final Types type) {
        this.isOpaque = type.isOpaque();
        this.chunk = chunk;
        int bits = 32 - Integer.numberOfLeadingZeros(chunk.getHeight() + 1);
        this.data = new SimpleBitStorage(Math.max(1, bits), 256);
    }

    /** Primes the given heightmaps of the chunk by scanning every column downwards from the top. */
    public static void primeHeightmaps(final ChunkAccess chunk, final Set<Types> types) {
        if (types.isEmpty()) {
            return;
        }
        int count = types.size();
        Heightmap[] heightmaps = new Heightmap[count];
        int index = 0;
        for (Types type : types) {
            heightmaps[index++] = chunk.getOrCreateHeightmapUnprimed(type);
        }
        LevelChunkSection[] sections = chunk.getSections();
        for (int z = 0; z < 16; z++) {
            for (int x = 0; x < 16; x++) {
                boolean[] done = new boolean[count];
                int remaining = count;
                for (int sectionIndex = sections.length - 1; sectionIndex >= 0 && remaining > 0; sectionIndex--) {
                    LevelChunkSection section = sections[sectionIndex];
                    if (section == null || section.hasOnlyAir()) {
                        continue;
                    }
                    int sectionMinY = chunk.getSectionYFromSectionIndex(sectionIndex) << 4;
                    for (int localY = 15; localY >= 0 && remaining > 0; localY--) {
                        BlockState state = section.getBlockState(x, localY, z);
                        if (state.isAir()) {
                            continue;
                        }
                        for (int i = 0; i < count; i++) {
                            if (!done[i] && heightmaps[i].isOpaque.test(state)) {
                                heightmaps[i].setHeight(x, z, sectionMinY + localY + 1);
                                done[i] = true;
                                remaining--;
                            }
                        }
                    }
                }
                // A column with no matching block is reset to the minimum Y here; Minecraft's
                // primeHeightmaps leaves that heightmap's earlier value in place.
                for (int i = 0; i < count; i++) {
                    if (!done[i]) {
                        heightmaps[i].setHeight(x, z, chunk.getMinY());
                    }
                }
            }
        }
    }

    /** Updates the column after {@code state} was set at ({@code x}, {@code y}, {@code z}); true if the height changed. */
    public boolean update(final int x, final int y, final int z, final BlockState state) {
        int firstAvailable = getFirstAvailable(x, z);
        if (y <= firstAvailable - 2) {
            return false;
        }
        if (isOpaque.test(state)) {
            if (y >= firstAvailable) {
                setHeight(x, z, y + 1);
                return true;
            }
            return false;
        }
        if (firstAvailable - 1 != y) {
            return false;
        }
        int minY = chunk.getMinY();
        for (int candidateY = y - 1; candidateY >= minY; candidateY--) {
            LevelChunkSection section = chunk.getSection(chunk.getSectionIndex(candidateY));
            if (isOpaque.test(section.getBlockState(x, candidateY & 15, z))) {
                setHeight(x, z, candidateY + 1);
                return true;
            }
        }
        setHeight(x, z, minY);
        return true;
    }

    public int getFirstAvailable(final int x, final int z) {
        return data.get(x + z * 16) + chunk.getMinY();
    }

    public int getHighestTaken(final int x, final int z) {
        return getFirstAvailable(x, z) - 1;
    }

    private void setHeight(final int x, final int z, final int height) {
        data.set(x + z * 16, height - chunk.getMinY());
    }

    /**
     * Each type carries only its predicate here; Minecraft's enum also has a serialization key and
     * a usage that decides whether the heightmap is kept after world generation or sent to
     * clients.
     */
    public enum Types {
        WORLD_SURFACE_WG(NOT_AIR),
        WORLD_SURFACE(NOT_AIR),
        OCEAN_FLOOR_WG(MATERIAL_MOTION_BLOCKING),
        OCEAN_FLOOR(MATERIAL_MOTION_BLOCKING),
        MOTION_BLOCKING(state -> MATERIAL_MOTION_BLOCKING.test(state) || !state.getFluidState().isEmpty()),
        MOTION_BLOCKING_NO_LEAVES(state -> (MATERIAL_MOTION_BLOCKING.test(state) || !state.getFluidState().isEmpty())
                && !state.is(BlockTags.LEAVES));

        private final Predicate<BlockState> isOpaque;

        Types(final Predicate<BlockState> isOpaque) {
            this.isOpaque = isOpaque;
        }

        public Predicate<BlockState> isOpaque() {
            return isOpaque;
        }
    }
}
