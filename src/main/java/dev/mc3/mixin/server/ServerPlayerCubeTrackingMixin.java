/*
 * Adds per-player cube tracking state to ServerPlayer and exposes it through the CubeTrackedPlayer
 * getters and setters: a tracking view, the last dimension and the last cube center. All three
 * fields start null and change only through their setters. Both teleportTo overloads are hooked at
 * their return so CubeTracker.onPlayerTeleported runs once the vanilla teleport work is done.
 */
package dev.mc3.mixin.server;

import dev.mc3.api.cube.CubePos;
import dev.mc3.server.CubeTrackedPlayer;
import dev.mc3.server.CubeTracker;
import dev.mc3.server.CubeTrackingView;

import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.Level;

import org.jetbrains.annotations.Nullable;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/** The player's cube tracking state, and cube delivery for teleport destinations. */
@Mixin(ServerPlayer.class)
public abstract class ServerPlayerCubeTrackingMixin implements CubeTrackedPlayer {
    /**
     * Null until mc3$setCubeTrackingView is first called, so callers of the getter must handle
     * null.
     */
    @Unique
    private @Nullable CubeTrackingView mc3$cubeTrackingView;
    @Unique
    private @Nullable ResourceKey<Level> mc3$lastCubeDimension;
    /**
     * Written only by mc3$setLastCubeCenter.
     */
    @Unique
    private @Nullable CubePos mc3$lastCubeCenter;

    @Override
    public @Nullable CubeTrackingView mc3$getCubeTrackingView() {
        return this.mc3$cubeTrackingView;
    }

    @Override
    public void mc3$setCubeTrackingView(CubeTrackingView view) {
        this.mc3$cubeTrackingView = view;
    }

    @Override
    public @Nullable ResourceKey<Level> mc3$getLastCubeDimension() {
        return this.mc3$lastCubeDimension;
    }

    @Override
    public void mc3$setLastCubeDimension(ResourceKey<Level> dimension) {
        this.mc3$lastCubeDimension = dimension;
    }

    @Override
    public void mc3$setLastCubeCenter(CubePos center) {
        this.mc3$lastCubeCenter = center;
    }

    /**
     * The RETURN injection runs after the vanilla body, so the tracker is called when the teleport
     * has already been applied.
     */
    @Inject(method = "teleportTo(DDD)V", at = @At("RETURN"))
    private void mc3$onTeleported(double x, double y, double z, CallbackInfo ci) {
        CubeTracker.onPlayerTeleported((ServerPlayer) (Object) this);
    }

    /**
     * The cross-level overload is a separate method and needs its own hook. The (Object) cast is
     * needed because the mixin class is not a ServerPlayer subtype at compile time.
     */
    @Inject(method = "teleportTo(Lnet/minecraft/server/level/ServerLevel;DDDFF)V", at = @At("RETURN"))
    private void mc3$onTeleportedToLevel(ServerLevel destination, double x, double y, double z, float yRot, float xRot,
                                         CallbackInfo ci) {
        CubeTracker.onPlayerTeleported((ServerPlayer) (Object) this);
    }
}
