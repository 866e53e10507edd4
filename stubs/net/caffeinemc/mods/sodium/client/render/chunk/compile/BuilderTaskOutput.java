// Stand-in for Sodium's net.caffeinemc.mods.sodium.client.render.chunk.compile.BuilderTaskOutput (not the real class):
// only what dev.mc3 calls.
package net.caffeinemc.mods.sodium.client.render.chunk.compile;

import net.caffeinemc.mods.sodium.client.render.chunk.RenderSection;

public abstract class BuilderTaskOutput {
    public final RenderSection section;

    protected BuilderTaskOutput(RenderSection section) {
        this.section = section;
    }
}
