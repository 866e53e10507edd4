/*
 * Mixin on an optional external server event handler; the Pseudo annotation lets it apply only
 * when that class is present. Before the handler's chunk-load callback runs, it cancels the whole
 * call for chunks in cubic levels, so levels that are not cubic keep their normal behaviour.
 */
package dev.mc3.compat.voxywg.mixin;

import dev.mc3.api.Cubic;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.chunk.LevelChunk;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Pseudo;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Pseudo
@Mixin(targets = "com.ethan.voxyworldgenv2.event.ServerEventHandler")
public abstract class WorldGenV2ChunkLoadMixin {
    /**
     * Skips the column-load broadcast for a cubic level.
     */
    @Inject(method = "onChunkLoad", at = @At("HEAD"), cancellable = true)
    private static void mc3$skipCubicLodBroadcast(ServerLevel level, LevelChunk chunk, CallbackInfo ci) {
        if (Cubic.isCubic(level)) {
            ci.cancel();
        }
    }
}
