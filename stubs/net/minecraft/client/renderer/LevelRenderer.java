// Stand-in for Minecraft's net.minecraft.client.renderer.LevelRenderer (not the real class): only what dev.mc3 calls.
package net.minecraft.client.renderer;

import net.minecraft.client.renderer.culling.Frustum;

/** The level renderer: takes the sections to rebuild and the frames; draws nothing. */
public class LevelRenderer {
    public void setSectionDirty(int sectionX, int sectionY, int sectionZ) {
    }

    /** One frame of the level. */
    public void renderLevel(Frustum frustum) {
    }
}
