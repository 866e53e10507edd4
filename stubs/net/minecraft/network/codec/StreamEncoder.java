// Stand-in for Minecraft's net.minecraft.network.codec.StreamEncoder (not the real class): only what dev.mc3 calls.
package net.minecraft.network.codec;

@FunctionalInterface
public interface StreamEncoder<O, T> {
    void encode(O buffer, T value);
}
