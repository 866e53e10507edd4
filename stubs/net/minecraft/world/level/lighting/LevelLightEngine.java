// Stand-in for Minecraft's net.minecraft.world.level.lighting.LevelLightEngine (not the real class): only what dev.mc3 calls.
package net.minecraft.world.level.lighting;

import it.unimi.dsi.fastutil.longs.LongOpenHashSet;
import it.unimi.dsi.fastutil.longs.LongSet;
import it.unimi.dsi.fastutil.longs.LongSets;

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
    private final LongSet lightEnabled = LongSets.synchronize(new LongOpenHashSet());

    public LayerLightEventListener getLayerListener(LightLayer layer) {
        return layer == LightLayer.BLOCK ? blockEngine : skyEngine;
    }

    public void queueSectionData(LightLayer layer, SectionPos pos, @Nullable DataLayer data) {
        (layer == LightLayer.BLOCK ? blockEngine : skyEngine).queueSectionData(pos.asLong(), data);
    }

    /** Section emptiness drives propagation, which the stand-in does not run. */
    public void updateSectionStatus(SectionPos pos, boolean sectionEmpty) {
    }

    public void setLightEnabled(ChunkPos pos, boolean enabled) {
        if (enabled) {
            lightEnabled.add(pos.pack());
        } else {
            lightEnabled.remove(pos.pack());
        }
    }

    public boolean lightOnInColumn(long packedChunkPos) {
        return lightEnabled.contains(packedChunkPos);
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

    public int getRawBrightness(BlockPos pos, int skyDarken) {
        return Math.max(skyEngine.getLightValue(pos) - skyDarken, blockEngine.getLightValue(pos));
    }
}
