/*
 * Mixin accessor that exposes the height provider that HeightRangePlacement keeps in its private
 * height field.
 */
package dev.mc3.mixin.worldgen;

import net.minecraft.world.level.levelgen.heightproviders.HeightProvider;
import net.minecraft.world.level.levelgen.placement.HeightRangePlacement;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Accessor;

@Mixin(HeightRangePlacement.class)
public interface HeightRangePlacementAccessor {
    @Accessor("height")
    HeightProvider mc3$getHeight();
}
