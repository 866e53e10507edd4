// Stand-in for Minecraft's net.minecraft.world.attribute.EnvironmentAttributeMap (not the real class): a biome's environment attributes, none set in the stand-in.
package net.minecraft.world.attribute;

public final class EnvironmentAttributeMap {
    public static final EnvironmentAttributeMap EMPTY = new EnvironmentAttributeMap();

    private EnvironmentAttributeMap() {
    }
}
