// Stand-in for Minecraft's net.minecraft.server.level.ChunkHolder (not the real class): only what dev.mc3 calls.
package net.minecraft.server.level;

import it.unimi.dsi.fastutil.shorts.ShortOpenHashSet;
import it.unimi.dsi.fastutil.shorts.ShortSet;
import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.core.SectionPos;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.LevelHeightAccessor;
import net.minecraft.world.level.chunk.LevelChunk;
import org.jetbrains.annotations.Nullable;

/**
 * One loaded column of a server level: its full chunk once loaded, its ticket level, and the
 * blocks changed since the last broadcast, per section.
 */
public class ChunkHolder {
    private final ChunkPos pos;
    private final LevelHeightAccessor levelHeightAccessor;
    private final ChunkMap chunkMap;
    private final ShortSet[] changedBlocksPerSection;
    private boolean hasChangedSections;
    private @Nullable LevelChunk chunk;
    private int ticketLevel;

    public ChunkHolder(ChunkPos pos, int ticketLevel, LevelHeightAccessor levelHeightAccessor, ChunkMap chunkMap) {
        this.pos = pos;
        this.ticketLevel = ticketLevel;
        this.levelHeightAccessor = levelHeightAccessor;
        this.chunkMap = chunkMap;
        this.changedBlocksPerSection = new ShortSet[levelHeightAccessor.getSectionsCount()];
    }

    public ChunkPos getPos() {
        return this.pos;
    }

    public int getTicketLevel() {
        return this.ticketLevel;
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
        int index = this.levelHeightAccessor.getSectionIndex(pos.getY());
        if (index < 0 || index >= this.changedBlocksPerSection.length) {
            return;
        }
        if (this.changedBlocksPerSection[index] == null) {
            this.hasChangedSections = true;
            this.changedBlocksPerSection[index] = new ShortOpenHashSet();
        }
        this.changedBlocksPerSection[index].add(packLocal(pos));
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
            SectionPos sectionPos = SectionPos.of(this.pos, this.levelHeightAccessor.getSectionYFromSectionIndex(index));
            this.broadcastBlockChanges(players, sectionPos, changed);
        }
        this.hasChangedSections = false;
    }

    /**
     * The column's block data travels with the level in this process: there is no section packet,
     * so the changes only reach players through what listens here.
     */
    private void broadcastBlockChanges(List<ServerPlayer> players, SectionPos sectionPos, ShortSet changed) {
    }

    /** x | z << 4 | y << 8 inside the section. */
    private static short packLocal(BlockPos pos) {
        return (short) ((pos.getX() & 15) | ((pos.getZ() & 15) << 4) | ((pos.getY() & 15) << 8));
    }
}
