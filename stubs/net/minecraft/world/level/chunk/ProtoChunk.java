// Stand-in for Minecraft's net.minecraft.world.level.chunk.ProtoChunk (not the real class): only what dev.mc3 calls.
package net.minecraft.world.level.chunk;

import net.minecraft.core.BlockPos;
import net.minecraft.core.SectionPos;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.LevelHeightAccessor;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.chunk.status.ChunkStatus;
import net.minecraft.world.level.levelgen.blending.BlendingData;
import net.minecraft.world.level.material.Fluid;
import net.minecraft.world.ticks.ProtoChunkTicks;

import org.jspecify.annotations.Nullable;

/** A column being generated: keeps its status and the ticks scheduled on it. */
public class ProtoChunk extends ChunkAccess {
    private volatile ChunkStatus status = ChunkStatus.EMPTY;
    private final ProtoChunkTicks<Block> blockTicks;
    private final ProtoChunkTicks<Fluid> fluidTicks;

    public ProtoChunk(ChunkPos pos, UpgradeData upgradeData, LevelHeightAccessor levelHeightAccessor,
                      PalettedContainerFactory containerFactory, @Nullable BlendingData blendingData) {
        this(pos, upgradeData, null, new ProtoChunkTicks<>(), new ProtoChunkTicks<>(), levelHeightAccessor,
                containerFactory, blendingData);
    }

    public ProtoChunk(ChunkPos pos, UpgradeData upgradeData, LevelChunkSection @Nullable [] sections,
                      ProtoChunkTicks<Block> blockTicks, ProtoChunkTicks<Fluid> fluidTicks,
                      LevelHeightAccessor levelHeightAccessor, PalettedContainerFactory containerFactory,
                      @Nullable BlendingData blendingData) {
        super(pos, upgradeData, levelHeightAccessor, containerFactory, sections, blendingData);
        this.blockTicks = blockTicks;
        this.fluidTicks = fluidTicks;
    }

    @Override
    public ChunkStatus getPersistedStatus() {
        return status;
    }

    public void setPersistedStatus(ChunkStatus status) {
        this.status = status;
        markUnsaved();
    }

    public ProtoChunkTicks<Block> getBlockTicks() {
        return blockTicks;
    }

    public ProtoChunkTicks<Fluid> getFluidTicks() {
        return fluidTicks;
    }

    @Override
    public @Nullable BlockEntity getBlockEntity(BlockPos pos) {
        return blockEntities.get(pos);
    }

    @Override
    public void setBlockEntity(BlockEntity blockEntity) {
        blockEntities.put(blockEntity.getBlockPos(), blockEntity);
    }

    @Override
    public void removeBlockEntity(BlockPos pos) {
        blockEntities.remove(pos);
        pendingBlockEntities.remove(pos);
    }

    /** Section-relative position packed as x | y << 4 | z << 8. */
    public static short packOffsetCoordinates(BlockPos pos) {
        return (short) (pos.getX() & 15 | (pos.getY() & 15) << 4 | (pos.getZ() & 15) << 8);
    }

    public static BlockPos unpackOffsetCoordinates(short packed, int sectionY, ChunkPos chunkPos) {
        return new BlockPos(
                SectionPos.sectionToBlockCoord(chunkPos.x(), packed & 15),
                SectionPos.sectionToBlockCoord(sectionY, packed >>> 4 & 15),
                SectionPos.sectionToBlockCoord(chunkPos.z(), packed >>> 8 & 15));
    }
}
