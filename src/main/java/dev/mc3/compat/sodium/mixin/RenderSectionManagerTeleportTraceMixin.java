/*
 * Observes Sodium's chunk build results at the head of
 * RenderSectionManager.processChunkBuildResults, before Sodium consumes them, and forwards each
 * built section's coordinates and whether it produced any mesh to TeleportCatchupTrace. It never
 * cancels, nor alters the results or return value.
 */
package dev.mc3.compat.sodium.mixin;

import dev.mc3.profile.TeleportCatchupTrace;

import java.util.ArrayList;

import net.caffeinemc.mods.sodium.client.render.chunk.RenderSectionManager;
import net.caffeinemc.mods.sodium.client.render.chunk.UniformBufferManager;
import net.caffeinemc.mods.sodium.client.render.chunk.compile.BuilderTaskOutput;
import net.caffeinemc.mods.sodium.client.render.chunk.compile.ChunkBuildOutput;
import net.caffeinemc.mods.sodium.client.render.viewport.Viewport;
import net.minecraft.core.SectionPos;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/**
 * Reports each meshed section from Sodium's build results to the teleport
 * catch-up trace.
 */
@Mixin(RenderSectionManager.class)
public abstract class RenderSectionManagerTeleportTraceMixin {

    /**
     * require = 0 lets loading continue without this hook if the method or its parameters differ
     * in the installed Sodium.
     */
    @Inject(method = "processChunkBuildResults", at = @At("HEAD"), require = 0)
    private void mc3$traceMeshed(ArrayList<BuilderTaskOutput> results, Viewport viewport,
                                 UniformBufferManager uniformBufferManager,
                                 CallbackInfoReturnable<Integer> cir) {
        // Returning before the loop keeps the per-call cost near zero while tracing is off.
        if (!TeleportCatchupTrace.enabled() || results.isEmpty()) return;
        for (BuilderTaskOutput result : results) {
            // Only ChunkBuildOutput carries a section and meshes; other output kinds, and outputs
            // with a null section, are skipped.
            if (result instanceof ChunkBuildOutput build && build.section != null) {
                SectionPos position = build.section.getPosition();
                // The last argument is false when the meshes collection is empty, so the trace can
                // tell an empty rebuild from one with geometry.
                TeleportCatchupTrace.onMeshed(position.x(), position.y(), position.z(),
                    !build.meshes.isEmpty());
            }
        }
    }
}
