// Stand-in for Minecraft's net.minecraft.client.color.block.BlockTintCache (not the real class): only what dev.mc3 calls.
package net.minecraft.client.color.block;

import it.unimi.dsi.fastutil.longs.Long2ObjectOpenHashMap;
import it.unimi.dsi.fastutil.ints.Int2IntOpenHashMap;
import java.util.function.ToIntFunction;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.ChunkPos;

/** Per-column cache of one biome tint colour, computed on first read of a position. */
public class BlockTintCache {
    private final ToIntFunction<BlockPos> source;
    private final Long2ObjectOpenHashMap<Int2IntOpenHashMap> columns = new Long2ObjectOpenHashMap<>();

    public BlockTintCache(ToIntFunction<BlockPos> source) {
        this.source = source;
    }

    public synchronized int getColor(BlockPos pos) {
        Int2IntOpenHashMap column = this.columns.computeIfAbsent(
                ChunkPos.pack(pos.getX() >> 4, pos.getZ() >> 4), key -> new Int2IntOpenHashMap());
        int key = (pos.getY() << 8) | ((pos.getX() & 15) << 4) | (pos.getZ() & 15);
        if (column.containsKey(key)) {
            return column.get(key);
        }
        int colour = this.source.applyAsInt(pos);
        column.put(key, colour);
        return colour;
    }

    public synchronized void invalidateForChunk(int chunkX, int chunkZ) {
        this.columns.remove(ChunkPos.pack(chunkX, chunkZ));
    }
}
