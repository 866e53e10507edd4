/*
 * Only PLAYER_LOADING tickets are dropped, and only while the suppression check answers true for
 * this distance manager.
 */
package dev.mc3.mixin.server;

import dev.mc3.server.PlayerTicketSuppression;

import net.minecraft.server.level.DistanceManager;
import net.minecraft.server.level.TicketType;
import net.minecraft.world.level.ChunkPos;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/** Players' column-loading tickets are not added while {@link PlayerTicketSuppression} suppresses them. */
@Mixin(DistanceManager.class)
public abstract class DistanceManagerPlayerTicketMixin {
    @Inject(method = "addTicket(Lnet/minecraft/server/level/TicketType;Lnet/minecraft/world/level/ChunkPos;I)V",
            at = @At("HEAD"), cancellable = true)
    private void mc3$suppressPlayerTicket(TicketType type, ChunkPos pos, int ticketLevel, CallbackInfo ci) {
        // The identity test on the ticket type comes first, so other ticket types never reach the
        // suppression lookup.
        if (type == TicketType.PLAYER_LOADING && PlayerTicketSuppression.isSuppressed((DistanceManager) (Object) this)) {
            // Cancelling at HEAD returns before addTicket records anything for this call.
            ci.cancel();
        }
    }
}
