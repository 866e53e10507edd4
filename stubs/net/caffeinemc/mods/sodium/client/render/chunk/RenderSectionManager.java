// Stand-in for Sodium's net.caffeinemc.mods.sodium.client.render.chunk.RenderSectionManager (not the real class): only
// the member dev.mc3's mixin targets.
package net.caffeinemc.mods.sodium.client.render.chunk;

import java.util.ArrayList;

import net.caffeinemc.mods.sodium.client.render.chunk.compile.BuilderTaskOutput;
import net.caffeinemc.mods.sodium.client.render.viewport.Viewport;

public class RenderSectionManager {
    /** Takes the finished builds in; returns how many were applied. */
    public int processChunkBuildResults(ArrayList<BuilderTaskOutput> results, Viewport viewport,
                                        UniformBufferManager uniformBufferManager) {
        return results.size();
    }
}
