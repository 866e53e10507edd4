package dev.mc3.mixin.server;

import it.unimi.dsi.fastutil.longs.Long2ObjectMap;
import it.unimi.dsi.fastutil.longs.LongSet;

import net.minecraft.world.level.chunk.storage.SectionStorage;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Accessor;

/** Sizes of a section storage's maps (the POI manager's), for {@code /mc3 status}. */
@Mixin(SectionStorage.class)
public interface SectionStorageAccessor {
    @Accessor("storage")
    Long2ObjectMap<?> mc3$getStorage();

    @Accessor("loadedChunks")
    LongSet mc3$getLoadedChunks();
}
