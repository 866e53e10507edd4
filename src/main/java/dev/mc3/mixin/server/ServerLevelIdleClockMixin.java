package dev.mc3.mixin.server;

import dev.mc3.profile.IdleClockTrace;

import java.util.function.BooleanSupplier;

import net.minecraft.server.level.ServerLevel;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * The idle-clock trace's level tick window, nested in the server tick. It closes before the
 * end-of-level-tick event, whose listeners' spans belong to the server tick.
 */
@Mixin(ServerLevel.class)
public abstract class ServerLevelIdleClockMixin {
    @Inject(method = "tick(Ljava/util/function/BooleanSupplier;)V", at = @At("HEAD"))
    private void mc3$levelTickBegin(BooleanSupplier haveTime, CallbackInfo ci) {
        IdleClockTrace.serverTickBegin();
    }

    @Inject(method = "tick(Ljava/util/function/BooleanSupplier;)V", at = @At(value = "INVOKE",
            target = "Lnet/fabricmc/fabric/api/event/lifecycle/v1/ServerTickEvents$EndLevelTick;onEndTick(Lnet/minecraft/server/level/ServerLevel;)V"))
    private void mc3$levelTickEnd(BooleanSupplier haveTime, CallbackInfo ci) {
        IdleClockTrace.serverLevelTickEnd();
    }
}
