// Stand-in for Sodium's takeover of Minecraft's level renderer (not the real mixin): rebuild requests go to its
// render section manager, made with the client level, which builds and processes them each frame.
package net.caffeinemc.mods.sodium.mixin;

import net.caffeinemc.mods.sodium.client.render.chunk.RenderSectionManager;
import net.caffeinemc.mods.sodium.client.render.viewport.Viewport;
import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.renderer.LevelRenderer;
import net.minecraft.client.renderer.culling.Frustum;

import org.jspecify.annotations.Nullable;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(LevelRenderer.class)
public abstract class LevelRendererMixin {
    @Unique
    private @Nullable RenderSectionManager sodium$sections;

    @Inject(method = "setSectionDirty", at = @At("HEAD"))
    private void sodium$scheduleRebuild(int sectionX, int sectionY, int sectionZ, CallbackInfo ci) {
        RenderSectionManager sections = this.sodium$sections();
        if (sections != null) {
            sections.scheduleRebuild(sectionX, sectionY, sectionZ);
        }
    }

    @Inject(method = "renderLevel", at = @At("HEAD"))
    private void sodium$renderSections(Frustum frustum, CallbackInfo ci) {
        RenderSectionManager sections = this.sodium$sections();
        if (sections != null) {
            sections.updateChunks(new Viewport());
        }
    }

    /** The manager of the client's current level, made anew when the level changes. */
    @Unique
    private @Nullable RenderSectionManager sodium$sections() {
        ClientLevel level = Minecraft.getInstance().level;
        if (level == null) {
            this.sodium$sections = null;
        } else if (this.sodium$sections == null || this.sodium$sections.level() != level) {
            this.sodium$sections = new RenderSectionManager(level);
        }
        return this.sodium$sections;
    }
}
