/*
 * Mixin on an optional external chunk-update tracker, applied only when that class exists.
 * Cancelling markDirty at its head drops the tracker's bookkeeping for every chunk whose level is
 * cubic, while chunks of other levels pass through unchanged.
 */
package dev.mc3.compat.voxywg.mixin;

import dev.mc3.api.Cubic;

import net.minecraft.world.level.chunk.LevelChunk;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Pseudo;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Pseudo
@Mixin(targets = "com.ethan.voxyworldgenv2.core.ChunkUpdateTracker")
public abstract class WorldGenV2ChunkUpdateTrackerMixin {
    /**
     * Skips the column-sized dirty bookkeeping for a chunk of a cubic level.
     */
    @Inject(method = "markDirty", at = @At("HEAD"), cancellable = true)
    private void mc3$skipCubicDirtyMarks(LevelChunk chunk, int blockY, CallbackInfo ci) {
        if (Cubic.isCubic(chunk.getLevel())) {
            ci.cancel();
        }
    }
}
