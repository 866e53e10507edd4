// Stand-in for Minecraft's net.minecraft.world.level.biome.Climate (not the real class): only what dev.mc3 calls.
package net.minecraft.world.level.biome;

import net.minecraft.core.QuartPos;
import net.minecraft.world.level.levelgen.DensityFunction;

public final class Climate {
    private static final float QUANTIZATION_FACTOR = 10000.0F;

    private Climate() {
    }

    public static TargetPoint target(final float temperature, final float humidity, final float continentalness,
                                     final float erosion, final float depth, final float weirdness) {
        return new TargetPoint(quantizeCoord(temperature), quantizeCoord(humidity), quantizeCoord(continentalness),
                quantizeCoord(erosion), quantizeCoord(depth), quantizeCoord(weirdness));
    }

    public static long quantizeCoord(final float value) {
        return (long) (value * QUANTIZATION_FACTOR);
    }

    public static float unquantizeCoord(final long value) {
        return value / QUANTIZATION_FACTOR;
    }

    /** The climate at one quart position, each value quantized by 10000. */
    public record TargetPoint(long temperature, long humidity, long continentalness, long erosion, long depth,
                              long weirdness) {
    }

    /** An inclusive quantized range of one climate parameter. */
    public record Parameter(long min, long max) {
    }

    /** The climate ranges a spawn or biome is meant for. */
    public record ParameterPoint(Parameter temperature, Parameter humidity, Parameter continentalness,
                                 Parameter erosion, Parameter depth, Parameter weirdness, long offset) {
    }

    /**
     * Samples the climate noises at a quart position. Depth is a vertical gradient, 1.5 at block Y -64 falling to
     * -1.5 at block Y 320.
     */
    public record Sampler(DensityFunction.NoiseHolder temperature, DensityFunction.NoiseHolder humidity,
                          DensityFunction.NoiseHolder continentalness, DensityFunction.NoiseHolder erosion,
                          DensityFunction.NoiseHolder weirdness) {

        public TargetPoint sample(final int quartX, final int quartY, final int quartZ) {
            double x = QuartPos.toBlock(quartX);
            double y = QuartPos.toBlock(quartY);
            double z = QuartPos.toBlock(quartZ);
            float depth = (float) (1.5 - 3.0 * (y + 64.0) / 384.0);
            return target(
                    (float) temperature.getValue(x, 0.0, z),
                    (float) humidity.getValue(x, 0.0, z),
                    (float) continentalness.getValue(x, 0.0, z),
                    (float) erosion.getValue(x, 0.0, z),
                    depth,
                    (float) weirdness.getValue(x, 0.0, z));
        }
    }
}
