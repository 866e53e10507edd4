// Stand-in for Minecraft's net.minecraft.util.Mth (not the real class): only what dev.mc3 calls.
package net.minecraft.util;

import java.util.stream.IntStream;

public final class Mth {
    private Mth() {
    }

    public static int floor(double value) {
        int truncated = (int) value;
        return value < truncated ? truncated - 1 : truncated;
    }

    public static int clamp(int value, int min, int max) {
        return Math.min(Math.max(value, min), max);
    }

    public static long clamp(long value, long min, long max) {
        return Math.min(Math.max(value, min), max);
    }

    public static float clamp(float value, float min, float max) {
        return value < min ? min : Math.min(value, max);
    }

    public static double clamp(double value, double min, double max) {
        return value < min ? min : Math.min(value, max);
    }

    /**
     * The values of [{@code lowerBound}, {@code upperBound}) on the {@code stepSize} grid through {@code origin},
     * nearest first: origin, origin + step, origin - step, origin + 2 step, ... An origin outside the range is
     * first clamped into it.
     */
    public static IntStream outFromOrigin(int origin, int lowerBound, int upperBound, int stepSize) {
        if (lowerBound > upperBound) throw new IllegalArgumentException("upperBound " + upperBound + " < lowerBound " + lowerBound);
        if (stepSize < 1) throw new IllegalArgumentException("stepSize " + stepSize + " < 1");
        if (lowerBound == upperBound) return IntStream.empty();
        int start = clamp(origin, lowerBound, upperBound - 1);
        IntStream.Builder out = IntStream.builder();
        out.add(start);
        for (int distance = stepSize; ; distance += stepSize) {
            boolean above = start + distance < upperBound;
            boolean below = start - distance >= lowerBound;
            if (!above && !below) break;
            if (above) out.add(start + distance);
            if (below) out.add(start - distance);
        }
        return out.build();
    }
}
