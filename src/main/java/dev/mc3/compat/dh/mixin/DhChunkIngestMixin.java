/*
 * Cancels Distant Horizons' SharedApi.applyChunkUpdate at its head whenever the wrapped Minecraft
 * level is windowed, so chunks from those levels are never handed to Distant Horizons. The target
 * is named by string under @Pseudo, so Mixin tolerates the class being absent at runtime.
 */
package dev.mc3.compat.dh.mixin;

import com.seibel.distanthorizons.core.wrapperInterfaces.chunk.IChunkWrapper;
import com.seibel.distanthorizons.core.wrapperInterfaces.world.ILevelWrapper;

import dev.mc3.compat.dh.DistantHorizonsCompat;

import net.minecraft.world.level.Level;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Pseudo;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Skips Distant Horizons' chunk update for windowed (cubic) levels.
 */
@Pseudo
@Mixin(targets = "com.seibel.distanthorizons.core.api.internal.SharedApi")
public abstract class DhChunkIngestMixin {

    /**
     * The descriptor must match the target's parameter list exactly (chunk, level, boolean) or the
     * injection finds no method.
     */
    @Inject(method = "applyChunkUpdate(Lcom/seibel/distanthorizons/core/wrapperInterfaces/chunk/IChunkWrapper;"
        + "Lcom/seibel/distanthorizons/core/wrapperInterfaces/world/ILevelWrapper;Z)V",
        at = @At("HEAD"), cancellable = true)
    private void mc3$skipCubicChunks(IChunkWrapper chunk, ILevelWrapper level, boolean updateNeighbours,
                                     CallbackInfo ci) {
        // A wrapped object that is not a Level falls through, and the update runs unchanged.
        if (level.getWrappedMcObject() instanceof Level mcLevel && DistantHorizonsCompat.windowed(mcLevel)) {
            // Cancelling at HEAD means no part of the original body runs for this chunk, whatever
            // updateNeighbours says.
            ci.cancel();
        }
    }
}
