package dev.mc3.server;

import dev.mc3.api.cube.CubePos;

import net.minecraft.resources.ResourceKey;
import net.minecraft.world.level.Level;

import org.jetbrains.annotations.Nullable;

/** Per-player cube tracking state, added to {@code ServerPlayer} by a mixin. */
public interface CubeTrackedPlayer {
    /** The current tracking view; null before the player's first view. */
    @Nullable CubeTrackingView mc3$getCubeTrackingView();

    void mc3$setCubeTrackingView(CubeTrackingView view);

    /** The dimension the tracking view belongs to; null before the first view. */
    @Nullable ResourceKey<Level> mc3$getLastCubeDimension();

    void mc3$setLastCubeDimension(ResourceKey<Level> dimension);

    void mc3$setLastCubeCenter(CubePos center);
}
