// Stand-in for Sodium's net.caffeinemc.mods.sodium.client.render.chunk.RenderSection (not the real class): only what
// dev.mc3 calls.
package net.caffeinemc.mods.sodium.client.render.chunk;

import net.minecraft.core.SectionPos;

public class RenderSection {
    private final SectionPos position;

    public RenderSection(SectionPos position) {
        this.position = position;
    }

    public SectionPos getPosition() {
        return position;
    }
}
