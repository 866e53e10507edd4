// Stand-in for Minecraft's net.minecraft.client.renderer.LevelRenderer (not the real class): only what dev.mc3 calls.
package net.minecraft.client.renderer;

import it.unimi.dsi.fastutil.longs.LongOpenHashSet;
import it.unimi.dsi.fastutil.longs.LongSet;
import net.minecraft.client.renderer.culling.Frustum;
import net.minecraft.core.SectionPos;
import org.jetbrains.annotations.Nullable;

/** The level renderer: remembers which sections need rebuilding and the last frame's frustum; draws nothing. */
public class LevelRenderer {
    private final LongSet dirtySections = new LongOpenHashSet();
    private @Nullable Frustum cullingFrustum;

    public void setSectionDirty(int sectionX, int sectionY, int sectionZ) {
        this.dirtySections.add(SectionPos.asLong(sectionX, sectionY, sectionZ));
    }

    public boolean isSectionDirty(int sectionX, int sectionY, int sectionZ) {
        return this.dirtySections.contains(SectionPos.asLong(sectionX, sectionY, sectionZ));
    }

    /** One frame of the level: the dirty sections count as rebuilt. */
    public void renderLevel(Frustum frustum) {
        this.cullingFrustum = frustum;
        this.dirtySections.clear();
    }

    public @Nullable Frustum getFrustum() {
        return this.cullingFrustum;
    }
}
