/*
 * After runPostLoad returns inside loadFullChunk, passes the level and the now-full column to the
 * windowed-section sweep; the level is shadowed only to be handed on.
 */
package dev.mc3.mixin.server;

import com.llamalad7.mixinextras.sugar.Local;

import dev.mc3.server.WindowedColumnSections;

import net.minecraft.server.level.ChunkMap;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.chunk.LevelChunk;

import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/** Once a column has reached full status, the slots of its persisted, unloaded cubes are windowed. */
@Mixin(ChunkMap.class)
public abstract class ChunkMapWindowedSweepMixin {
    @Shadow
    @Final
    private ServerLevel level;

    /**
     * Shift AFTER places the call once runPostLoad has returned, so the sweep sees the column
     * after its post-load step rather than before it.
     */
    @Inject(method = "loadFullChunk",
        at = @At(value = "INVOKE", target = "Lnet/minecraft/world/level/chunk/LevelChunk;runPostLoad()V", shift = At.Shift.AFTER))
    private void mc3$sweepAfterFullStep(ChunkPos pos, CallbackInfoReturnable<LevelChunk> cir, @Local LevelChunk full) {
        WindowedColumnSections.sweepAfterStep(level, full);
    }
}
