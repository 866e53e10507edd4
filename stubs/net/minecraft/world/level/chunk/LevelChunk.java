// Stand-in for Minecraft's net.minecraft.world.level.chunk.LevelChunk (not the real class): only what dev.mc3 calls.
package net.minecraft.world.level.chunk;

import it.unimi.dsi.fastutil.ints.Int2ObjectMap;
import it.unimi.dsi.fastutil.ints.Int2ObjectOpenHashMap;
import java.util.Map;
import java.util.function.Consumer;

import net.minecraft.core.BlockPos;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.EntityBlock;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.status.ChunkStatus;
import net.minecraft.world.level.gameevent.GameEventListenerRegistry;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.level.lighting.LightEngine;
import net.minecraft.world.level.material.Fluid;
import net.minecraft.world.ticks.LevelChunkTicks;
import net.minecraft.world.ticks.SavedTick;

import org.jspecify.annotations.Nullable;

/** A loaded column of a level: its block entities live in the level, its ticks are kept here. */
public class LevelChunk extends ChunkAccess {
    public enum EntityCreationType {
        IMMEDIATE,
        QUEUED,
        CHECK
    }

    @FunctionalInterface
    public interface PostLoadProcessor {
        void run(LevelChunk chunk);
    }

    private final Level level;
    private final LevelChunkTicks<Block> blockTicks = new LevelChunkTicks<>();
    private final LevelChunkTicks<Fluid> fluidTicks = new LevelChunkTicks<>();
    private final Int2ObjectMap<GameEventListenerRegistry> gameEventListenerRegistrySections = new Int2ObjectOpenHashMap<>();
    private @Nullable PostLoadProcessor postLoad;

    public LevelChunk(Level level, ChunkPos pos) {
        this(level, pos, UpgradeData.EMPTY, null, null);
    }

    public LevelChunk(Level level, ChunkPos pos, UpgradeData upgradeData, LevelChunkSection @Nullable [] sections,
                      @Nullable PostLoadProcessor postLoad) {
        super(pos, upgradeData, level, level.palettedContainerFactory(), sections, null);
        this.level = level;
        this.postLoad = postLoad;
    }

    /** The client's read of a column packet: each section in turn is read from the buffer. */
    public void replaceWithPacketData(FriendlyByteBuf buf, Map<Heightmap.Types, long[]> heightmaps, Consumer<?> blockEntities) {
        // Both the heightmaps and the block-entity consumer are ignored here. The game also clears
        // the column's existing block entities, applies the given heightmaps and passes the
        // packet's block entities to the consumer.
        for (LevelChunkSection section : this.sections) {
            section.read(buf);
        }
    }

    /**
     * Promotes a generated proto chunk: shares its sections, post-processing and block entities;
     * heightmaps are primed again from the sections when first read. The new column is unsaved.
     */
    public LevelChunk(Level level, ProtoChunk proto, @Nullable PostLoadProcessor postLoad) {
        this(level, proto.getPos(), proto.getUpgradeData(), proto.getSections(), postLoad);
        for (BlockEntity blockEntity : proto.getBlockEntities().values()) {
            setBlockEntity(blockEntity);
        }
        pendingBlockEntities.putAll(proto.getBlockEntityNbts());
        for (int i = 0; i < proto.getPostProcessing().length; i++) {
            postProcessing[i] = proto.getPostProcessing()[i];
        }
        long gameTime = level.getGameTime();
        for (SavedTick<Block> tick : proto.getBlockTicks().scheduledTicks()) {
            blockTicks.schedule(tick.unpack(gameTime, 0));
        }
        for (SavedTick<Fluid> tick : proto.getFluidTicks().scheduledTicks()) {
            fluidTicks.schedule(tick.unpack(gameTime, 0));
        }
        markUnsaved();
    }

    public Level getLevel() {
        return level;
    }

    @Override
    public ChunkStatus getPersistedStatus() {
        return ChunkStatus.FULL;
    }

    public LevelChunkTicks<Block> getBlockTicks() {
        return blockTicks;
    }

    public LevelChunkTicks<Fluid> getFluidTicks() {
        return fluidTicks;
    }

    public PackedTicks getTicksForSerialization(long gameTime) {
        return new PackedTicks(blockTicks.pack(gameTime), fluidTicks.pack(gameTime));
    }

    /**
     * Writes the state into its section (as the game does, here rather than in ChunkAccess), keeps primed heightmaps in
     * step, and replaces the block entity when the block changes: removed when the new block has none, created when it has one.
     */
    @Override
    public @Nullable BlockState setBlockState(BlockPos pos, BlockState state, @Block.UpdateFlags int flags) {
        // The flags are ignored here and no block hooks run. The game reads the piston-move flag
        // from the flags and, on the server, calls the new state's placement hook after the write.
        int y = pos.getY();
        if (isOutsideBuildHeight(y)) {
            return Blocks.VOID_AIR.defaultBlockState();
        }
        BlockState previous = getSection(getSectionIndex(y)).setBlockState(pos.getX() & 15, y & 15, pos.getZ() & 15, state);
        if (previous == state) {
            return null;
        }
        for (Heightmap heightmap : heightmaps.values()) {
            heightmap.update(pos.getX() & 15, y, pos.getZ() & 15, state);
        }
        if (LightEngine.hasDifferentLightProperties(previous, state)) {
            level.getChunkSource().getLightEngine().checkBlock(pos);
        }
        markUnsaved();
        if (previous.getBlock() != state.getBlock() && previous.hasBlockEntity()) {
            removeBlockEntity(pos);
        }
        if (state.hasBlockEntity()) {
            BlockEntity existing = getBlockEntity(pos, EntityCreationType.CHECK);
            if (existing == null) {
                BlockEntity created = ((EntityBlock) state.getBlock()).newBlockEntity(pos.immutable(), state);
                if (created != null) {
                    setBlockEntity(created);
                }
            } else {
                existing.setBlockState(state);
                updateBlockEntityTicker(existing);
            }
        }
        return previous;
    }

    /** The game re-picks the block entity's ticker for its new state; the stand-in's block entities tick through the level's list. */
    private void updateBlockEntityTicker(BlockEntity blockEntity) {
    }

    @Override
    public @Nullable BlockEntity getBlockEntity(BlockPos pos) {
        return getBlockEntity(pos, EntityCreationType.CHECK);
    }

    /** Loads a pending block-entity tag, or with IMMEDIATE creates the block entity the block calls for. */
    public @Nullable BlockEntity getBlockEntity(BlockPos pos, EntityCreationType creationType) {
        BlockEntity blockEntity = blockEntities.get(pos);
        if (blockEntity == null) {
            var tag = pendingBlockEntities.remove(pos);
            if (tag != null) {
                blockEntity = BlockEntity.loadStatic(pos, getBlockState(pos), tag, level.registryAccess());
                if (blockEntity != null) {
                    setBlockEntity(blockEntity);
                }
            }
        }
        if (blockEntity == null && creationType == EntityCreationType.IMMEDIATE) {
            BlockState state = getBlockState(pos);
            if (state.getBlock() instanceof EntityBlock entityBlock) {
                blockEntity = entityBlock.newBlockEntity(pos.immutable(), state);
                if (blockEntity != null) {
                    setBlockEntity(blockEntity);
                }
            }
        }
        return blockEntity;
    }

    @Override
    public void setBlockEntity(BlockEntity blockEntity) {
        // There is no check that the block at this position has a block entity. The game logs a
        // warning and does not add the block entity when the block there has none.
        BlockPos pos = blockEntity.getBlockPos();
        blockEntity.setLevel(level);
        blockEntity.clearRemoved();
        BlockEntity previous = blockEntities.put(pos.immutable(), blockEntity);
        if (previous != null && previous != blockEntity) {
            previous.setRemoved();
        }
    }

    @Override
    public void removeBlockEntity(BlockPos pos) {
        pendingBlockEntities.remove(pos);
        BlockEntity removed = blockEntities.remove(pos);
        if (removed != null) {
            removed.setRemoved();
        }
    }

    public synchronized GameEventListenerRegistry getListenerRegistry(int sectionY) {
        return gameEventListenerRegistrySections.computeIfAbsent(sectionY, y -> new GameEventListenerRegistry());
    }

    public void runPostLoad() {
        if (postLoad != null) {
            postLoad.run(this);
            postLoad = null;
        }
    }

}
