// Stand-in for Minecraft's net.minecraft.world.level.lighting.LevelLightEngine (not the real class): only what dev.mc3 calls.
package net.minecraft.world.level.lighting;

import net.minecraft.core.BlockPos;
import net.minecraft.core.SectionPos;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.LightLayer;
import net.minecraft.world.level.chunk.DataLayer;

import org.jspecify.annotations.Nullable;

/** Holds the block and sky light nibbles a level was given; lighting is solved by whoever queues them. */
public class LevelLightEngine {
    private final LightEngine blockEngine = new LightEngine() {
    };
    private final LightEngine skyEngine = new LightEngine() {
    };

    public LayerLightEventListener getLayerListener(LightLayer layer) {
        return layer == LightLayer.BLOCK ? blockEngine : skyEngine;
    }

    public void queueSectionData(LightLayer layer, SectionPos pos, @Nullable DataLayer data) {
        (layer == LightLayer.BLOCK ? blockEngine : skyEngine).queueSectionData(pos.asLong(), data);
    }

    /** Section emptiness drives propagation, which the stand-in does not run. */
    public void updateSectionStatus(SectionPos pos, boolean sectionEmpty) {
    }

    /** Light is kept for every column in the stand-in, so there is nothing to switch. */
    public void setLightEnabled(ChunkPos pos, boolean enabled) {
    }

    /** A block change would be relit here; the stand-in keeps the queued light as it is. */
    public void checkBlock(BlockPos pos) {
        blockEngine.checkBlock(pos);
        skyEngine.checkBlock(pos);
    }

    public void propagateLightSources(ChunkPos pos) {
        blockEngine.propagateLightSources(pos);
        skyEngine.propagateLightSources(pos);
    }
}
