/*
 * Mixin on an optional external player tracker that filters the result of getPlayers after the
 * method returns. A player counts as hidden when the level they are in is cubic. The filtering
 * itself is handed to VoxyWorldGenV2Compat.withoutHidden, and the tracker's own result is only
 * swapped when that helper produced something different.
 */
package dev.mc3.compat.voxywg.mixin;

import dev.mc3.api.Cubic;
import dev.mc3.compat.voxywg.VoxyWorldGenV2Compat;

import java.util.Collection;

import net.minecraft.server.level.ServerPlayer;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Pseudo;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Pseudo
@Mixin(targets = "com.ethan.voxyworldgenv2.core.PlayerTracker")
public abstract class WorldGenV2PlayerTrackerMixin {
    /**
     * Removes players standing in cubic levels from the tracker's player snapshot; the original
     * collection is kept when nobody is hidden.
     */
    @Inject(method = "getPlayers", at = @At("RETURN"), cancellable = true)
    private void mc3$hideCubicPlayers(CallbackInfoReturnable<Collection<ServerPlayer>> cir) {
        Collection<ServerPlayer> all = cir.getReturnValue();
        Collection<ServerPlayer> visible = VoxyWorldGenV2Compat.withoutHidden(
                all, player -> Cubic.isCubic(player.level()));
        // Compared by reference, not by contents, so setReturnValue runs only when the helper
        // returned a new instance.
        if (visible != all) {
            cir.setReturnValue(visible);
        }
    }
}
