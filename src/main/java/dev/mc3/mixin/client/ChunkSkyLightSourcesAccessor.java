/*
 * Exposes two private fields of the vanilla sky-light source tracker for reading: the lowest Y its
 * storage covers and its packed heightmap storage.
 */
package dev.mc3.mixin.client;

import net.minecraft.util.BitStorage;
import net.minecraft.world.level.lighting.ChunkSkyLightSources;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Accessor;

@Mixin(ChunkSkyLightSources.class)
public interface ChunkSkyLightSourcesAccessor {
    @Accessor("minY")
    int mc3$getStorageMinY();

    @Accessor("heightmap")
    BitStorage mc3$getHeightmap();
}
