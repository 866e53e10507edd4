/*
 * Mixin accessor that reads which heightmap type a HeightmapPlacement samples from its private
 * heightmap field.
 */
package dev.mc3.mixin.worldgen;

import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.level.levelgen.placement.HeightmapPlacement;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Accessor;

@Mixin(HeightmapPlacement.class)
public interface HeightmapPlacementAccessor {
    @Accessor("heightmap")
    Heightmap.Types mc3$heightmap();
}
