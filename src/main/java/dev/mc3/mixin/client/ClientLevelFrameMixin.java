package dev.mc3.mixin.client;

import dev.mc3.client.ClientCubeCache;
import dev.mc3.client.LightFrameBudget;

import net.minecraft.client.multiplayer.ClientLevel;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * The client's per-frame cube work, run where the frame polls the level's queued light updates:
 * the deferred mirror install slice and the topology relights scheduled by earlier drains first,
 * then the queued light drain, bracketed for the light frame budget.
 */
@Mixin(ClientLevel.class)
public abstract class ClientLevelFrameMixin {
    @Inject(method = "pollLightUpdates", at = @At("HEAD"))
    private void mc3$frameStarted(CallbackInfo ci) {
        ClientLevel level = (ClientLevel) (Object) this;
        ClientCubeCache.installFrameSlice(level);
        ClientCubeCache.runTopologyRelightFrame(level);
        LightFrameBudget.frameStarted();
    }

    @Inject(method = "pollLightUpdates", at = @At("RETURN"))
    private void mc3$frameFinished(CallbackInfo ci) {
        LightFrameBudget.frameFinished();
    }
}
