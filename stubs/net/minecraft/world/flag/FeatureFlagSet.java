// Stand-in for Minecraft's net.minecraft.world.flag.FeatureFlagSet (not the real class): only what dev.mc3 calls.
package net.minecraft.world.flag;

/** Enabled experimental features: the stand-in world enables none. */
public final class FeatureFlagSet {
    private static final FeatureFlagSet EMPTY = new FeatureFlagSet();

    private FeatureFlagSet() {
    }

    public static FeatureFlagSet of() {
        return EMPTY;
    }
}
