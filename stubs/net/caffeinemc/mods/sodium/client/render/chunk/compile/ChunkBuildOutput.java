// Stand-in for Sodium's net.caffeinemc.mods.sodium.client.render.chunk.compile.ChunkBuildOutput (not the real class):
// only what dev.mc3 calls.
package net.caffeinemc.mods.sodium.client.render.chunk.compile;

import java.util.Map;

import net.caffeinemc.mods.sodium.client.render.chunk.RenderSection;

public class ChunkBuildOutput extends BuilderTaskOutput {
    /** The built meshes by render pass; empty when the section holds nothing to draw. */
    public final Map<Object, Object> meshes;

    public ChunkBuildOutput(RenderSection section, Map<Object, Object> meshes) {
        super(section);
        this.meshes = meshes;
    }
}
