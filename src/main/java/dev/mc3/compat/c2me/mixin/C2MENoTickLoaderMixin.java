package dev.mc3.compat.c2me.mixin;

import dev.mc3.server.PlayerTicketSuppression;

import net.minecraft.server.level.ChunkMap;

import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Pseudo;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/**
 * C2ME no-tick-vd loads a neighbor area around every player one ticket at a time through
 * {@code addOneTicket}. While player tickets are suppressed, each of those loads is skipped,
 * unless the system property {@code mc3.c2meNoTickLoader} is set. {@code tacs} is read per call,
 * so suppression clearing mid-burst simply stops the skipping.
 */
@Pseudo
@Mixin(targets = "com.ishland.c2me.notickvd.common.PlayerNoTickLoader", remap = false)
public abstract class C2MENoTickLoaderMixin {

    @Shadow @Final
    private ChunkMap tacs;

    @Inject(method = "addOneTicket", at = @At("HEAD"), cancellable = true, require = 0)
    private void mc3$skipHaloLoading(CallbackInfoReturnable<Boolean> cir) {
        if (Boolean.getBoolean("mc3.c2meNoTickLoader")) return;
        if (PlayerTicketSuppression.isSuppressed(this.tacs.getDistanceManager())) {
            cir.setReturnValue(false);
        }
    }
}
