/*
 * Brackets tickServer and autoSave with idle-clock trace calls at head and tail. The tick opens
 * with serverTickBegin and closes with serverTickEnd; autoSave opens with that same begin call and
 * closes with its own end call.
 */
package dev.mc3.mixin.server;

import dev.mc3.profile.IdleClockTrace;

import java.util.function.BooleanSupplier;

import net.minecraft.server.MinecraftServer;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/** The idle-clock trace's server tick window, and the autosave window nested in it. */
@Mixin(MinecraftServer.class)
public abstract class MinecraftServerIdleClockMixin {
    @Inject(method = "tickServer(Ljava/util/function/BooleanSupplier;)V", at = @At("HEAD"))
    private void mc3$tickBegin(BooleanSupplier haveTime, CallbackInfo ci) {
        IdleClockTrace.serverTickBegin();
    }

    @Inject(method = "tickServer(Ljava/util/function/BooleanSupplier;)V", at = @At("TAIL"))
    private void mc3$tickEnd(BooleanSupplier haveTime, CallbackInfo ci) {
        IdleClockTrace.serverTickEnd();
    }

    @Inject(method = "autoSave()V", at = @At("HEAD"))
    private void mc3$autosaveBegin(CallbackInfo ci) {
        IdleClockTrace.serverTickBegin();
    }

    /**
     * Pairs with the serverTickBegin at autoSave's head but closes through serverAutosaveEnd, the
     * one call in this class that marks an autosave.
     */
    @Inject(method = "autoSave()V", at = @At("TAIL"))
    private void mc3$autosaveEnd(CallbackInfo ci) {
        IdleClockTrace.serverAutosaveEnd();
    }
}
