// Stand-in for Minecraft's net.minecraft.world.level.levelgen.VerticalAnchor (not the real class): used by the stand-in features' placements.
package net.minecraft.world.level.levelgen;

/** A Y within the generation range. */
public interface VerticalAnchor {
    int resolveY(WorldGenerationContext context);

    static VerticalAnchor absolute(final int y) {
        return context -> y;
    }
}
