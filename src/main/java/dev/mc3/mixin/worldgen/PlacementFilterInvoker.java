/*
 * Mixin invoker that lets outside code call PlacementFilter's shouldPlace with a placement
 * context, a random source and a position.
 */
package dev.mc3.mixin.worldgen;

import net.minecraft.core.BlockPos;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.levelgen.placement.PlacementContext;
import net.minecraft.world.level.levelgen.placement.PlacementFilter;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Invoker;

@Mixin(PlacementFilter.class)
public interface PlacementFilterInvoker {
    @Invoker("shouldPlace")
    boolean mc3$shouldPlace(PlacementContext context, RandomSource random, BlockPos pos);
}
