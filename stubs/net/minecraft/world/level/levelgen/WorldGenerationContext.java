// Stand-in for Minecraft's net.minecraft.world.level.levelgen.WorldGenerationContext (not the real class): only what dev.mc3 calls.
package net.minecraft.world.level.levelgen;

import net.minecraft.world.level.LevelHeightAccessor;
import net.minecraft.world.level.chunk.ChunkGenerator;

/** The vertical range generation may use: the overlap of the generator's range and the height accessor's. */
public class WorldGenerationContext {
    private final int minY;
    private final int height;

    public WorldGenerationContext(final ChunkGenerator generator, final LevelHeightAccessor level) {
        this.minY = Math.max(level.getMinY(), generator.getMinY());
        this.height = Math.min(level.getHeight(), generator.getGenDepth());
    }

    public int getMinGenY() {
        return minY;
    }

    public int getGenDepth() {
        return height;
    }
}
