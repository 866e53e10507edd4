// Stand-in for Minecraft's net.minecraft.world.level.lighting.LayerLightEventListener (not the real class): only what dev.mc3 calls.
package net.minecraft.world.level.lighting;

import net.minecraft.core.BlockPos;
import net.minecraft.core.SectionPos;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.chunk.DataLayer;

import org.jspecify.annotations.Nullable;

public interface LayerLightEventListener {
    @Nullable DataLayer getDataLayerData(SectionPos pos);

    int getLightValue(BlockPos pos);

    /** Relights around a changed block; one layer alone computes nothing (the level engine does), so this does nothing. */
    default void checkBlock(BlockPos pos) {
    }

    /** Spreads light from the column's sources; one layer alone computes nothing (the level engine does), so this does nothing. */
    default void propagateLightSources(ChunkPos pos) {
    }
}
