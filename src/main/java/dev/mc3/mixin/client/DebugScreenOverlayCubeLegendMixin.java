/*
 * Appends the cube load-state legend to the F3 screen's game information lines once vanilla has
 * built the list, and only while the cube overlay is switched on.
 */
package dev.mc3.mixin.client;

import dev.mc3.client.CubeLoadState;
import dev.mc3.client.Mc3CubeStateOverlay;

import java.util.List;

import net.minecraft.client.gui.components.DebugScreenOverlay;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/** The F3 "[MC3] cube overlay" legend line, shown while the overlay is on. */
@Mixin(DebugScreenOverlay.class)
public abstract class DebugScreenOverlayCubeLegendMixin {
    @Inject(method = "getGameInformation", at = @At("RETURN"))
    private void mc3$addCubeLegend(CallbackInfoReturnable<List<String>> cir) {
        if (!Mc3CubeStateOverlay.isEnabled()) {
            return;
        }
        String legend = CubeLoadState.legendLine();
        // When no legend is available, no line is added; otherwise the returned list is extended
        // in place.
        if (legend != null) {
            cir.getReturnValue().add(legend);
        }
    }
}
