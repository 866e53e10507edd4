/*
 * Overrides ServerLevelWrapper's getMinHeight and getMaxHeight for windowed levels,
 * short-circuiting Distant Horizons' own body. Both injections unwrap the Minecraft level through
 * mc3$level; other levels keep their original results.
 */
package dev.mc3.compat.dh.mixin;

import com.seibel.distanthorizons.api.interfaces.IDhApiUnsafeWrapper;

import dev.mc3.compat.dh.DistantHorizonsCompat;

import net.minecraft.world.level.Level;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Pseudo;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/**
 * Reports a windowed server level's height range to Distant Horizons, the same
 * range as {@link DhClientLevelWrapperMixin}.
 */
@Pseudo
@Mixin(targets = "com.seibel.distanthorizons.common.wrappers.world.ServerLevelWrapper")
public abstract class DhServerLevelWrapperMixin {
    /**
     * Relies on the target implementing IDhApiUnsafeWrapper; a wrapped object that is not a Level
     * becomes null and is handed to windowed as is.
     */
    private Level mc3$level() {
        return ((IDhApiUnsafeWrapper) this).getWrappedMcObject() instanceof Level level ? level : null;
    }

    @Inject(method = "getMinHeight", at = @At("HEAD"), cancellable = true)
    private void mc3$windowMin(CallbackInfoReturnable<Integer> cir) {
        if (DistantHorizonsCompat.windowed(mc3$level())) {
            // Looked up per call, not stored, so both sides take the minimum from the same source.
            cir.setReturnValue(DistantHorizonsCompat.windowMinY());
        }
    }

    @Inject(method = "getMaxHeight", at = @At("HEAD"), cancellable = true)
    private void mc3$windowHeight(CallbackInfoReturnable<Integer> cir) {
        // Same check as the minimum, so both bounds switch together for a windowed level.
        if (DistantHorizonsCompat.windowed(mc3$level())) {
            cir.setReturnValue(DistantHorizonsCompat.WINDOW_HEIGHT);
        }
    }
}
