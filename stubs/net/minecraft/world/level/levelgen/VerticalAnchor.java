// Stand-in for Minecraft's net.minecraft.world.level.levelgen.VerticalAnchor (not the real class): used by the stand-in features' placements.
package net.minecraft.world.level.levelgen;

/** A Y given absolutely or relative to the bottom or top of the generation range. */
public interface VerticalAnchor {
    int resolveY(WorldGenerationContext context);

    static VerticalAnchor absolute(final int y) {
        return context -> y;
    }

    static VerticalAnchor aboveBottom(final int offset) {
        return context -> context.getMinGenY() + offset;
    }

    static VerticalAnchor belowTop(final int offset) {
        return context -> context.getMinGenY() + context.getGenDepth() - 1 - offset;
    }
}
