// Stand-in for Minecraft's net.minecraft.world.level.levelgen.NoiseChunk (not the real class): only what dev.mc3 calls.
package net.minecraft.world.level.levelgen;

import net.minecraft.world.level.chunk.ChunkAccess;
import net.minecraft.world.level.levelgen.blending.Blender;

/**
 * Per-chunk noise sampling state of a noise generator. Stand-in: the density-function terrain is not rebuilt, so a
 * noise chunk only carries the chunk's aquifer, which fills as its fluid picker says.
 */
public class NoiseChunk {
    private final Aquifer aquifer;

    private NoiseChunk(final Aquifer aquifer) {
        this.aquifer = aquifer;
    }

    public static NoiseChunk forChunk(final ChunkAccess chunk, final RandomState randomState,
                                      final Beardifier beardifier, final NoiseGeneratorSettings settings,
                                      final Aquifer.FluidPicker fluidPicker, final Blender blender) {
        return new NoiseChunk(Aquifer.createDisabled(fluidPicker));
    }

    public Aquifer aquifer() {
        return aquifer;
    }
}
