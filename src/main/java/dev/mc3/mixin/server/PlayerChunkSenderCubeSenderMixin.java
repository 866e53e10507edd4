package dev.mc3.mixin.server;

import dev.mc3.api.Cubic;
import dev.mc3.server.CubeSender;
import dev.mc3.server.CubeTracker;
import dev.mc3.server.MovementGateWedgeLog;
import dev.mc3.server.PlayerChunkSenderAccess;
import dev.mc3.server.PlayerCubeReadiness;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.network.PlayerChunkSender;

import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Gives each chunk sender its cube sender: in cubic levels, cubes go out each send tick after the
 * columns, under the same flow control, and every batch the client acknowledges is passed on.
 */
@Mixin(PlayerChunkSender.class)
public abstract class PlayerChunkSenderCubeSenderMixin implements PlayerChunkSenderAccess {
    @Shadow @Final private boolean memoryConnection;
    @Shadow private float desiredChunksPerTick;
    @Shadow private float batchQuota;
    @Shadow private int unacknowledgedBatches;
    @Shadow private int maxUnacknowledgedBatches;

    @Unique
    private final CubeSender mc3$cubeSender = new CubeSender();

    @Override
    public CubeSender mc3$getCubeSender() {
        return this.mc3$cubeSender;
    }

    @Override
    public boolean mc3$isMemoryConnection() {
        return this.memoryConnection;
    }

    @Override
    public float mc3$getBatchQuota() {
        return this.batchQuota;
    }

    @Override
    public void mc3$setBatchQuota(float batchQuota) {
        this.batchQuota = batchQuota;
    }

    @Override
    public int mc3$getUnacknowledgedBatches() {
        return this.unacknowledgedBatches;
    }

    @Override
    public void mc3$setUnacknowledgedBatches(int unacknowledgedBatches) {
        this.unacknowledgedBatches = unacknowledgedBatches;
    }

    @Override
    public int mc3$getMaxUnacknowledgedBatches() {
        return this.maxUnacknowledgedBatches;
    }

    @Override
    public float mc3$getDesiredChunksPerTick() {
        return this.desiredChunksPerTick;
    }

    /**
     * After the column batch (and the quota refill) of this tick: heal the view, send pending cubes, then log the
     * movement gate's decision for the player.
     */
    @Inject(method = "sendNextChunks(Lnet/minecraft/server/level/ServerPlayer;)V", at = @At("RETURN"))
    private void mc3$sendPendingCubes(ServerPlayer player, CallbackInfo ci) {
        ServerLevel level = player.level();
        if (!Cubic.isCubic(level)) {
            return;
        }
        CubeTracker.healCubeView(player, level);
        this.mc3$cubeSender.sendPendingCubes(player, this);
        MovementGateWedgeLog.onGateDecision(player, !PlayerCubeReadiness.isMovementReady(player, player.getBoundingBox()),
                level.getGameTime());
    }

    @Inject(method = "onChunkBatchReceivedByClient(F)V", at = @At("TAIL"))
    private void mc3$acknowledgeCubeBatch(float desiredChunksPerTick, CallbackInfo ci) {
        this.mc3$cubeSender.acknowledgeNextBatch();
    }
}
