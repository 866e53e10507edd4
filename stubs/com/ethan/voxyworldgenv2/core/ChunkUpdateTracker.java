// Stand-in for Voxy World Gen V2's com.ethan.voxyworldgenv2.core.ChunkUpdateTracker (not the real class): the member
// dev.mc3's mixin targets; the columns whose blocks changed since they were last broadcast.
package com.ethan.voxyworldgenv2.core;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.world.level.chunk.LevelChunk;

public final class ChunkUpdateTracker {
    public static final ChunkUpdateTracker INSTANCE = new ChunkUpdateTracker();
    private final Map<Long, LevelChunk> dirty = new LinkedHashMap<>();
    private long changes;
    private long marked;

    /** A block changed in the column: counted, then marked. */
    public void blockChanged(LevelChunk chunk, int blockY) {
        synchronized (this) {
            this.changes++;
        }
        this.markDirty(chunk, blockY);
    }

    /** A block at {@code blockY} changed in the column: it is broadcast again on the next tick. */
    public synchronized void markDirty(LevelChunk chunk, int blockY) {
        this.dirty.put(chunk.getPos().pack(), chunk);
        this.marked++;
    }

    /** The dirty columns, handed over and forgotten. */
    public synchronized Iterable<LevelChunk> drain() {
        Iterable<LevelChunk> columns = List.copyOf(this.dirty.values());
        this.dirty.clear();
        return columns;
    }

    public synchronized long changes() {
        return this.changes;
    }

    public synchronized long marked() {
        return this.marked;
    }
}
