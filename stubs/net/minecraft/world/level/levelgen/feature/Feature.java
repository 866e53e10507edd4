// Stand-in for Minecraft's net.minecraft.world.level.levelgen.feature.Feature (not the real class): only what dev.mc3 calls.
package net.minecraft.world.level.levelgen.feature;

import net.minecraft.core.BlockPos;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.WorldGenLevel;
import net.minecraft.world.level.chunk.ChunkGenerator;
import net.minecraft.world.level.levelgen.feature.configurations.FeatureConfiguration;
import net.minecraft.world.level.levelgen.feature.configurations.NoneFeatureConfiguration;

/** Something placed into a level at one position. The stand-ins carry a plain tree and a plain flower. */
public abstract class Feature<FC extends FeatureConfiguration> {
    public static final Feature<NoneFeatureConfiguration> TREE = new TreeFeature();
    public static final Feature<NoneFeatureConfiguration> FLOWER = new FlowerFeature();

    public abstract boolean place(FeaturePlaceContext<FC> context);

    public boolean place(final FC config, final WorldGenLevel level, final ChunkGenerator generator,
                         final RandomSource random, final BlockPos origin) {
        return level.ensureCanWrite(origin)
                && place(new FeaturePlaceContext<>(level, generator, random, origin, config));
    }
}
