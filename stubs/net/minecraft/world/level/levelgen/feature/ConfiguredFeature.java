// Stand-in for Minecraft's net.minecraft.world.level.levelgen.feature.ConfiguredFeature (not the real class): only what dev.mc3 calls.
package net.minecraft.world.level.levelgen.feature;

import net.minecraft.core.BlockPos;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.WorldGenLevel;
import net.minecraft.world.level.chunk.ChunkGenerator;
import net.minecraft.world.level.levelgen.feature.configurations.FeatureConfiguration;

public record ConfiguredFeature<FC extends FeatureConfiguration, F extends Feature<FC>>(F feature, FC config) {

    public boolean place(final WorldGenLevel level, final ChunkGenerator generator, final RandomSource random,
                         final BlockPos origin) {
        return feature.place(config, level, generator, random, origin);
    }
}
