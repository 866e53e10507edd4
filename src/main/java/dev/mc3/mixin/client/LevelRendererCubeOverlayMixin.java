/*
 * Hooks the end of level rendering so the cube load-state overlay is emitted after the world has
 * been drawn, using the same frustum the level pass culled with.
 */
package dev.mc3.mixin.client;

import dev.mc3.client.Mc3CubeStateOverlay;

import net.minecraft.client.renderer.LevelRenderer;
import net.minecraft.client.renderer.culling.Frustum;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/** Emits the cube load-state overlay with the frustum the level was rendered with. */
@Mixin(LevelRenderer.class)
public abstract class LevelRendererCubeOverlayMixin {
    /**
     * Injected at the tail, so the overlay's gizmos are queued after all of renderLevel's own work
     * has run.
     */
    @Inject(method = "renderLevel", at = @At("TAIL"))
    private void mc3$emitCubeOverlay(Frustum frustum, CallbackInfo ci) {
        Mc3CubeStateOverlay.emitGizmos(frustum);
    }
}
