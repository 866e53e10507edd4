// Stand-in for Voxy World Gen V2's block-change hook (not the real mixin): a changed block of a server column marks
// the column dirty in its ChunkUpdateTracker.
package com.ethan.voxyworldgenv2.mixin;

import com.ethan.voxyworldgenv2.core.ChunkUpdateTracker;
import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.LevelChunk;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(LevelChunk.class)
public abstract class LevelChunkMixin {
    @Inject(method = "setBlockState", at = @At("RETURN"))
    private void voxyworldgenv2$markDirty(BlockPos pos, BlockState state, int flags, CallbackInfoReturnable<BlockState> cir) {
        LevelChunk chunk = (LevelChunk) (Object) this;
        if (cir.getReturnValue() != null && chunk.getLevel() instanceof ServerLevel) {
            ChunkUpdateTracker.INSTANCE.blockChanged(chunk, pos.getY());
        }
    }
}
