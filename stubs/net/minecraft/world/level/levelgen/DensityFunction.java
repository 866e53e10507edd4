// Stand-in for Minecraft's net.minecraft.world.level.levelgen.DensityFunction (not the real class): only what dev.mc3 calls.
package net.minecraft.world.level.levelgen;

import net.minecraft.core.Holder;
import net.minecraft.world.level.levelgen.synth.NormalNoise;

import org.jspecify.annotations.Nullable;

public interface DensityFunction {

    /** A noise definition and, once bound to a seed, its noise; unbound holders read 0. */
    record NoiseHolder(Holder<NormalNoise.NoiseParameters> noiseData, @Nullable NormalNoise noise) {

        public NoiseHolder(final Holder<NormalNoise.NoiseParameters> noiseData) {
            this(noiseData, null);
        }

        public double getValue(final double x, final double y, final double z) {
            return this.noise == null ? 0.0 : this.noise.getValue(x, y, z);
        }
    }
}
