// Stand-in for Minecraft's net.minecraft.world.attribute.EnvironmentAttributeReader (not the real class): only what dev.mc3 calls.
package net.minecraft.world.attribute;

/** Reads environment attributes (sky colour, fog, …) at a position; the stand-in level has none set. */
public interface EnvironmentAttributeReader {
    EnvironmentAttributeReader EMPTY = new EnvironmentAttributeReader() {
    };
}
