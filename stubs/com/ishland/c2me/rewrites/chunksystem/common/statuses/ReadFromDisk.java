// Stand-in for C2ME's com.ishland.c2me.rewrites.chunksystem.common.statuses.ReadFromDisk (not the real class): the
// member dev.mc3's mixin targets; C2ME's chunk system reads each column from disk here, else starts an empty one.
package com.ishland.c2me.rewrites.chunksystem.common.statuses;

import java.util.Optional;
import java.util.concurrent.atomic.AtomicLong;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ChunkMap;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.chunk.ChunkAccess;
import net.minecraft.world.level.chunk.ProtoChunk;
import net.minecraft.world.level.chunk.UpgradeData;
import net.minecraft.world.level.chunk.storage.RegionStorageInfo;
import net.minecraft.world.level.chunk.storage.SerializableChunkData;

public final class ReadFromDisk {
    public static final AtomicLong FOUND = new AtomicLong();
    public static final AtomicLong CREATED = new AtomicLong();

    private final ServerLevel level;
    private final ChunkMap chunkMap;
    private final RegionStorageInfo storageInfo;

    public ReadFromDisk(ServerLevel level, ChunkMap chunkMap, RegionStorageInfo storageInfo) {
        this.level = level;
        this.chunkMap = chunkMap;
        this.storageInfo = storageInfo;
    }

    /** The column as stored in the level's chunk storage, else a new empty proto chunk. */
    public ChunkAccess load(ChunkPos pos) {
        Optional<CompoundTag> tag = this.chunkMap.read(pos);
        SerializableChunkData data = tag.isEmpty() ? null
                : SerializableChunkData.parse(this.level, this.level.palettedContainerFactory(), tag.get());
        if (data == null) {
            CREATED.incrementAndGet();
            return this.createEmptyProtoChunk(pos);
        }
        FOUND.incrementAndGet();
        return data.read(this.level, this.chunkMap.getPoiManager(), this.storageInfo, pos);
    }

    public ProtoChunk createEmptyProtoChunk(ChunkPos pos) {
        return new ProtoChunk(pos, UpgradeData.EMPTY, this.level, this.level.palettedContainerFactory(), null);
    }
}
