// Stand-in for Minecraft's net.minecraft.world.level.chunk.storage.SectionStorage (not the real class): the maps dev.mc3's accessor reads.
package net.minecraft.world.level.chunk.storage;

import it.unimi.dsi.fastutil.longs.Long2ObjectMap;
import it.unimi.dsi.fastutil.longs.Long2ObjectOpenHashMap;
import it.unimi.dsi.fastutil.longs.LongOpenHashSet;
import it.unimi.dsi.fastutil.longs.LongSet;

import java.util.Optional;

/** Per-section data by packed section position (empty when known to hold nothing), and the columns it tracks. */
public class SectionStorage<R> implements AutoCloseable {
    private final Long2ObjectMap<Optional<R>> storage = new Long2ObjectOpenHashMap<>();
    private final LongSet loadedChunks = new LongOpenHashSet();

    @Override
    public void close() {
    }
}
