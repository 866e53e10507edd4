// Stand-in for Minecraft's net.minecraft.world.level.levelgen.carver.CarvingContext (not the real class): only what dev.mc3 calls.
package net.minecraft.world.level.levelgen.carver;

import net.minecraft.core.RegistryAccess;
import net.minecraft.world.level.LevelHeightAccessor;
import net.minecraft.world.level.levelgen.NoiseBasedChunkGenerator;
import net.minecraft.world.level.levelgen.NoiseChunk;
import net.minecraft.world.level.levelgen.RandomState;
import net.minecraft.world.level.levelgen.SurfaceRules;
import net.minecraft.world.level.levelgen.WorldGenerationContext;

/** What a carver sees while carving one chunk: the generation range and the generator's noise state. */
public class CarvingContext extends WorldGenerationContext {

    /** Stand-in: the plain cave carver reads none of the registries, noise chunk, random state or surface rule. */
    public CarvingContext(final NoiseBasedChunkGenerator generator, final RegistryAccess registryAccess,
                          final LevelHeightAccessor level, final NoiseChunk noiseChunk,
                          final RandomState randomState, final SurfaceRules.RuleSource surfaceRule) {
        super(generator, level);
    }
}
