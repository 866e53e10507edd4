package dev.mc3.mixin.server;

import dev.mc3.api.Cubic;
import dev.mc3.server.CubeTracker;

import net.minecraft.server.level.ChunkHolder;
import net.minecraft.server.level.ChunkMap;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.util.Mth;
import net.minecraft.world.level.chunk.LevelChunk;

import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/** In cubic levels, players' cube views follow them, and a column that becomes ready queues its tracked cubes. */
@Mixin(ChunkMap.class)
public abstract class ChunkMapCubeTrackingMixin {
    @Shadow @Final private ServerLevel level;

    /** Every player move (each player tick and each teleport), also when the player stays in its section. */
    @Inject(method = "move(Lnet/minecraft/server/level/ServerPlayer;)V", at = @At("HEAD"))
    private void mc3$updateCubeTracking(ServerPlayer player, CallbackInfo ci) {
        if (Cubic.isCubic(this.level)) {
            // The same clamp as Mc3Server's view distance, so the view and the client's config agree.
            CubeTracker.updateCubeTracking(player, this.level, Mth.clamp(player.requestedViewDistance(), 2,
                    this.level.getServer().getPlayerList().getViewDistance()));
        }
    }

    @Inject(method = "onChunkReadyToSend(Lnet/minecraft/server/level/ChunkHolder;Lnet/minecraft/world/level/chunk/LevelChunk;)V", at = @At("TAIL"))
    private void mc3$queueReadyColumnCubes(ChunkHolder holder, LevelChunk chunk, CallbackInfo ci) {
        if (Cubic.isCubic(this.level)) {
            CubeTracker.onChunkReadyToSend(this.level, this.level.players(), holder.getPos());
        }
    }
}
