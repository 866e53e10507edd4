/*
 * Mixin accessor that exposes RandomOffsetPlacement's private horizontal and vertical spread
 * providers.
 */
package dev.mc3.mixin.worldgen;

import net.minecraft.util.valueproviders.IntProvider;
import net.minecraft.world.level.levelgen.placement.RandomOffsetPlacement;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Accessor;

@Mixin(RandomOffsetPlacement.class)
public interface RandomOffsetPlacementAccessor {
    @Accessor("xzSpread")
    IntProvider mc3$getXzSpread();

    @Accessor("ySpread")
    IntProvider mc3$getYSpread();
}
