// Stand-in for Minecraft's net.minecraft.server.level.ChunkHolder (not the real class): only what dev.mc3 calls.
package net.minecraft.server.level;

import it.unimi.dsi.fastutil.shorts.ShortOpenHashSet;
import it.unimi.dsi.fastutil.shorts.ShortSet;
import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.core.SectionPos;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.LightLayer;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.LevelChunk;
import org.jetbrains.annotations.Nullable;

/**
 * One loaded column of a server level: its full chunk once loaded, its ticket level, and the
 * blocks changed since the last broadcast, per section.
 */
public class ChunkHolder {
    private final ChunkPos pos;
    private final ServerLevel level;
    private final ChunkMap chunkMap;
    private final ShortSet[] changedBlocksPerSection;
    private boolean hasChangedSections;
    private @Nullable LevelChunk chunk;
    private int ticketLevel;

    public ChunkHolder(ChunkPos pos, int ticketLevel, ServerLevel level, ChunkMap chunkMap) {
        this.pos = pos;
        this.ticketLevel = ticketLevel;
        this.level = level;
        this.chunkMap = chunkMap;
        this.changedBlocksPerSection = new ShortSet[level.getSectionsCount()];
    }

    public ChunkPos getPos() {
        return this.pos;
    }

    void setTicketLevel(int ticketLevel) {
        this.ticketLevel = ticketLevel;
    }

    public FullChunkStatus getFullStatus() {
        return this.chunk == null ? FullChunkStatus.INACCESSIBLE : ChunkLevel.fullStatus(this.ticketLevel);
    }

    void setChunk(@Nullable LevelChunk chunk) {
        this.chunk = chunk;
    }

    public @Nullable LevelChunk getFullChunk() {
        return this.chunk;
    }

    public @Nullable LevelChunk getTickingChunk() {
        return this.getFullStatus().isOrAfter(FullChunkStatus.BLOCK_TICKING) ? this.chunk : null;
    }

    public @Nullable LevelChunk getChunkToSend() {
        return this.chunk;
    }

    /** Notes a changed block for the next broadcast. */
    public void blockChanged(BlockPos pos) {
        if (this.getTickingChunk() == null) {
            return;
        }
        int index = this.level.getSectionIndex(pos.getY());
        if (index < 0 || index >= this.changedBlocksPerSection.length) {
            return;
        }
        if (this.changedBlocksPerSection[index] == null) {
            this.hasChangedSections = true;
            this.changedBlocksPerSection[index] = new ShortOpenHashSet();
        }
        this.changedBlocksPerSection[index].add(packLocal(pos));
    }

    /** Notes a section whose light changed: the column is saved again; as for blocks, its light has no packet here. */
    public void sectionLightChanged(LightLayer layer, int sectionY) {
        if (this.chunk != null) {
            this.chunk.markUnsaved();
        }
    }

    /** Once per tick: hands each section's changed blocks to the players watching the column. */
    public void broadcastChanges(LevelChunk chunk) {
        if (!this.hasChangedSections) {
            return;
        }
        List<ServerPlayer> players = this.chunkMap.getPlayers(this.pos, false);
        for (int index = 0; index < this.changedBlocksPerSection.length; index++) {
            ShortSet changed = this.changedBlocksPerSection[index];
            if (changed == null) {
                continue;
            }
            this.changedBlocksPerSection[index] = null;
            SectionPos sectionPos = SectionPos.of(this.pos, this.level.getSectionYFromSectionIndex(index));
            this.broadcastBlockChanges(players, sectionPos, changed);
        }
        this.hasChangedSections = false;
    }

    /**
     * The column's block data travels with the level in this process: there is no section packet,
     * so the changes only reach players through what listens here; changed blocks that hold a
     * block entity pass on to {@link #broadcastBlockEntity}.
     */
    private void broadcastBlockChanges(List<ServerPlayer> players, SectionPos sectionPos, ShortSet changed) {
        for (short packed : changed) {
            BlockPos pos = new BlockPos(sectionPos.minBlockX() + (packed & 15), sectionPos.minBlockY() + ((packed >> 8) & 15),
                    sectionPos.minBlockZ() + ((packed >> 4) & 15));
            BlockState state = this.level.getBlockState(pos);
            if (state.hasBlockEntity()) {
                this.broadcastBlockEntity(players, this.level, pos);
            }
        }
    }

    /** As for blocks, a block entity's data has no packet of its own here. */
    private void broadcastBlockEntity(List<ServerPlayer> players, ServerLevel level, BlockPos pos) {
    }

    /** x | z << 4 | y << 8 inside the section. */
    private static short packLocal(BlockPos pos) {
        return (short) ((pos.getX() & 15) | ((pos.getZ() & 15) << 4) | ((pos.getY() & 15) << 8));
    }
}
