// Stand-in for Minecraft's net.minecraft.world.level.levelgen.placement.PlacementContext (not the real class): only what dev.mc3 calls.
package net.minecraft.world.level.levelgen.placement;

import java.util.Optional;

import net.minecraft.world.level.WorldGenLevel;
import net.minecraft.world.level.chunk.ChunkGenerator;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.level.levelgen.WorldGenerationContext;

public class PlacementContext extends WorldGenerationContext {
    private final WorldGenLevel level;
    private final ChunkGenerator generator;
    private final Optional<PlacedFeature> topFeature;

    public PlacementContext(final WorldGenLevel level, final ChunkGenerator generator,
                            final Optional<PlacedFeature> topFeature) {
        super(generator, level);
        this.level = level;
        this.generator = generator;
        this.topFeature = topFeature;
    }

    public int getHeight(final Heightmap.Types type, final int x, final int z) {
        return level.getHeight(type, x, z);
    }

    public int getMinY() {
        return level.getMinY();
    }

    public WorldGenLevel getLevel() {
        return level;
    }

    public Optional<PlacedFeature> topFeature() {
        return topFeature;
    }

    public ChunkGenerator generator() {
        return generator;
    }
}
