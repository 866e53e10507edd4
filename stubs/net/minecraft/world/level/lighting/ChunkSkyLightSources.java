// Stand-in for Minecraft's net.minecraft.world.level.lighting.ChunkSkyLightSources (not the real class): only what dev.mc3 calls.
package net.minecraft.world.level.lighting;

import net.minecraft.util.BitStorage;
import net.minecraft.util.SimpleBitStorage;
import net.minecraft.world.level.LevelHeightAccessor;

/** Per column of a chunk, the lowest Y that sky light reaches unchanged, stored relative to minY (0 = none). */
public class ChunkSkyLightSources {
    private final int minY;
    private final BitStorage heightmap;

    public ChunkSkyLightSources(LevelHeightAccessor level) {
        this.minY = level.getMinY() - 1;
        this.heightmap = new SimpleBitStorage(32 - Integer.numberOfLeadingZeros(level.getHeight() + 1), 256);
    }

    public int getLowestSourceY(int x, int z) {
        int stored = heightmap.get(x & 15 | (z & 15) << 4);
        return stored == 0 ? Integer.MIN_VALUE : stored + minY;
    }
}
