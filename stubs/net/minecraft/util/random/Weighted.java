// Stand-in for Minecraft's net.minecraft.util.random.Weighted (not the real class): only what dev.mc3 calls.
package net.minecraft.util.random;

public record Weighted<T>(T value, int weight) {
    public Weighted {
        if (weight < 0) throw new IllegalArgumentException("Weight should be >= 0");
    }
}
