/*
 * Wraps tickBlock and tickFluid so ScheduledTickContext reports BLOCK or FLUID while each runs.
 * enter hands back the kind active before, and each wrapper gives that value to exit afterwards,
 * keeping a save-and-restore pairing across nested calls.
 */
package dev.mc3.mixin.server;

import com.llamalad7.mixinextras.injector.wrapmethod.WrapMethod;
import com.llamalad7.mixinextras.injector.wrapoperation.Operation;

import dev.mc3.server.ScheduledTickContext;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.material.Fluid;

import org.spongepowered.asm.mixin.Mixin;

/** Block changes made while a scheduled block or fluid tick runs are attributed to that kind of tick. */
@Mixin(ServerLevel.class)
public abstract class ServerLevelScheduledTickContextMixin {
    @WrapMethod(method = "tickBlock")
    private void mc3$inBlockTick(BlockPos pos, Block block, Operation<Void> original) {
        final ScheduledTickContext.Kind previous = ScheduledTickContext.enter(ScheduledTickContext.Kind.BLOCK);
        try {
            original.call(pos, block);
        } finally {
            ScheduledTickContext.exit(previous);
        }
    }

    @WrapMethod(method = "tickFluid")
    private void mc3$inFluidTick(BlockPos pos, Fluid fluid, Operation<Void> original) {
        final ScheduledTickContext.Kind previous = ScheduledTickContext.enter(ScheduledTickContext.Kind.FLUID);
        try {
            original.call(pos, fluid);
        } finally {
            ScheduledTickContext.exit(previous);
        }
    }
}
