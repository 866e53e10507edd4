// Stand-in for Minecraft's net.minecraft.util.valueproviders.IntProvider (not the real class): only what dev.mc3 and
// the stand-ins call.
package net.minecraft.util.valueproviders;

import net.minecraft.util.RandomSource;

public abstract class IntProvider {
    public abstract int sample(RandomSource random);
}
