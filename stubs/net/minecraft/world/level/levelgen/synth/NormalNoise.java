// Stand-in for Minecraft's net.minecraft.world.level.levelgen.synth.NormalNoise (not the real class): only what dev.mc3 calls.
package net.minecraft.world.level.levelgen.synth;

import it.unimi.dsi.fastutil.doubles.DoubleArrayList;
import it.unimi.dsi.fastutil.doubles.DoubleList;

import net.minecraft.util.RandomSource;

/**
 * Octaved gradient (Perlin) noise: octave {@code i} runs at frequency {@code 2^(firstOctave + i)} with the given
 * amplitude; the sum is divided by the total amplitude, so values stay within about [-1, 1].
 */
public final class NormalNoise {
    private final Octave[] octaves;
    private final double[] frequencies;
    private final double[] amplitudes;
    private final double scale;

    /**
     * Builds a single octave stack from the random; Minecraft's NormalNoise builds two, so the
     * same random yields different noise here.
     */
    private NormalNoise(final RandomSource random, final NoiseParameters parameters) {
        DoubleList amplitudeList = parameters.amplitudes();
        this.octaves = new Octave[amplitudeList.size()];
        this.frequencies = new double[amplitudeList.size()];
        this.amplitudes = new double[amplitudeList.size()];
        double total = 0.0;
        for (int i = 0; i < octaves.length; i++) {
            octaves[i] = new Octave(random);
            frequencies[i] = Math.pow(2.0, parameters.firstOctave() + i);
            amplitudes[i] = amplitudeList.getDouble(i);
            total += Math.abs(amplitudes[i]);
        }
        // Scaling by the inverse total absolute amplitude is this stub's own; Minecraft scales by
        // a factor set from the span between the first and last non-zero octaves.
        this.scale = total == 0.0 ? 0.0 : 1.0 / total;
    }

    public static NormalNoise create(final RandomSource random, final NoiseParameters parameters) {
        return new NormalNoise(random, parameters);
    }

    /**
     * Returns one stack's weighted sum; Minecraft adds a second stack sampled at slightly
     * stretched coordinates.
     */
    public double getValue(final double x, final double y, final double z) {
        double value = 0.0;
        for (int i = 0; i < octaves.length; i++) {
            if (amplitudes[i] != 0.0) {
                double frequency = frequencies[i];
                // Coordinates are not wrapped before sampling, unlike Minecraft's octave noise, so
                // precision drops far from the origin.
                value += amplitudes[i] * octaves[i].noise(x * frequency, y * frequency, z * frequency);
            }
        }
        return value * scale;
    }

    public record NoiseParameters(int firstOctave, DoubleList amplitudes) {

        public NoiseParameters(final int firstOctave, final double firstAmplitude, final double... amplitudes) {
            this(firstOctave, list(firstAmplitude, amplitudes));
        }

        private static DoubleList list(final double first, final double[] rest) {
            DoubleArrayList list = new DoubleArrayList(rest.length + 1);
            list.add(first);
            list.addElements(1, rest);
            return list;
        }
    }

    /** One octave of improved Perlin noise with a shuffled permutation table and a random origin. */
    private static final class Octave {
        private final int[] permutation = new int[512];
        private final double xOffset;
        private final double yOffset;
        private final double zOffset;

        private Octave(final RandomSource random) {
            this.xOffset = random.nextDouble() * 256.0;
            this.yOffset = random.nextDouble() * 256.0;
            this.zOffset = random.nextDouble() * 256.0;
            int[] base = new int[256];
            for (int i = 0; i < 256; i++) {
                base[i] = i;
            }
            for (int i = 0; i < 256; i++) {
                int j = random.nextInt(256 - i) + i;
                int swap = base[i];
                base[i] = base[j];
                base[j] = swap;
            }
            for (int i = 0; i < 512; i++) {
                permutation[i] = base[i & 255];
            }
        }

        private double noise(final double x, final double y, final double z) {
            double px = x + xOffset;
            double py = y + yOffset;
            double pz = z + zOffset;
            int cellX = (int) Math.floor(px);
            int cellY = (int) Math.floor(py);
            int cellZ = (int) Math.floor(pz);
            double fx = px - cellX;
            double fy = py - cellY;
            double fz = pz - cellZ;
            int ix = cellX & 255;
            int iy = cellY & 255;
            int iz = cellZ & 255;
            double u = fade(fx);
            double v = fade(fy);
            double w = fade(fz);
            int a = permutation[ix] + iy;
            int aa = permutation[a] + iz;
            int ab = permutation[a + 1] + iz;
            int b = permutation[ix + 1] + iy;
            int ba = permutation[b] + iz;
            int bb = permutation[b + 1] + iz;
            return lerp(w,
                    lerp(v,
                            lerp(u, grad(permutation[aa], fx, fy, fz), grad(permutation[ba], fx - 1, fy, fz)),
                            lerp(u, grad(permutation[ab], fx, fy - 1, fz), grad(permutation[bb], fx - 1, fy - 1, fz))),
                    lerp(v,
                            lerp(u, grad(permutation[aa + 1], fx, fy, fz - 1), grad(permutation[ba + 1], fx - 1, fy, fz - 1)),
                            lerp(u, grad(permutation[ab + 1], fx, fy - 1, fz - 1),
                                    grad(permutation[bb + 1], fx - 1, fy - 1, fz - 1))));
        }

        private static double fade(final double t) {
            return t * t * t * (t * (t * 6.0 - 15.0) + 10.0);
        }

        private static double lerp(final double t, final double a, final double b) {
            return a + t * (b - a);
        }

        private static double grad(final int hash, final double x, final double y, final double z) {
            int h = hash & 15;
            double u = h < 8 ? x : y;
            double v = h < 4 ? y : h == 12 || h == 14 ? x : z;
            return ((h & 1) == 0 ? u : -u) + ((h & 2) == 0 ? v : -v);
        }
    }
}
