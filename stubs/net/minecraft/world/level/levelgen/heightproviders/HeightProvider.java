// Stand-in for Minecraft's net.minecraft.world.level.levelgen.heightproviders.HeightProvider (not the real class): only what dev.mc3 calls.
package net.minecraft.world.level.levelgen.heightproviders;

import net.minecraft.util.RandomSource;
import net.minecraft.world.level.levelgen.WorldGenerationContext;

public abstract class HeightProvider {
    public abstract int sample(RandomSource random, WorldGenerationContext context);
}
