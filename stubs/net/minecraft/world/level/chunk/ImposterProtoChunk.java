// Stand-in for Minecraft's net.minecraft.world.level.chunk.ImposterProtoChunk (not the real class): only what dev.mc3 calls.
package net.minecraft.world.level.chunk;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.status.ChunkStatus;
import net.minecraft.world.level.levelgen.Heightmap;

import org.jspecify.annotations.Nullable;

/** A full chunk passed through the generation pipeline as a proto chunk: reads go to the wrapped chunk. */
public class ImposterProtoChunk extends ProtoChunk {
    private final LevelChunk wrapped;
    private final boolean allowWrites;

    public ImposterProtoChunk(LevelChunk wrapped, boolean allowWrites) {
        super(wrapped.getPos(), UpgradeData.EMPTY, wrapped.getSections(), new net.minecraft.world.ticks.ProtoChunkTicks<>(),
                new net.minecraft.world.ticks.ProtoChunkTicks<>(), wrapped.levelHeightAccessor,
                wrapped.getLevel().palettedContainerFactory(), wrapped.getBlendingData());
        this.wrapped = wrapped;
        this.allowWrites = allowWrites;
    }

    public LevelChunk getWrapped() {
        return wrapped;
    }

    @Override
    public LevelChunkSection[] getSections() {
        return wrapped.getSections();
    }

    @Override
    public LevelChunkSection getSection(int index) {
        return wrapped.getSection(index);
    }

    @Override
    public BlockState getBlockState(BlockPos pos) {
        return wrapped.getBlockState(pos);
    }

    @Override
    public @Nullable BlockState setBlockState(BlockPos pos, BlockState state, @Block.UpdateFlags int flags) {
        return allowWrites ? wrapped.setBlockState(pos, state, flags) : null;
    }

    @Override
    public @Nullable BlockEntity getBlockEntity(BlockPos pos) {
        return wrapped.getBlockEntity(pos);
    }

    @Override
    public void setBlockEntity(BlockEntity blockEntity) {
        if (allowWrites) {
            wrapped.setBlockEntity(blockEntity);
        }
    }

    @Override
    public void removeBlockEntity(BlockPos pos) {
        if (allowWrites) {
            wrapped.removeBlockEntity(pos);
        }
    }

    @Override
    public ChunkStatus getPersistedStatus() {
        return wrapped.getPersistedStatus();
    }

    @Override
    public boolean hasPrimedHeightmap(Heightmap.Types type) {
        return wrapped.hasPrimedHeightmap(type);
    }

    @Override
    public Heightmap getOrCreateHeightmapUnprimed(Heightmap.Types type) {
        return wrapped.getOrCreateHeightmapUnprimed(type);
    }

    /**
     * Passes the heightmap type to the wrapped chunk unchanged, unlike Minecraft's imposter, which
     * first maps WORLD_SURFACE_WG to WORLD_SURFACE and OCEAN_FLOOR_WG to OCEAN_FLOOR.
     */
    @Override
    public int getHeight(Heightmap.Types type, int x, int z) {
        return wrapped.getHeight(type, x, z);
    }

    @Override
    public void markUnsaved() {
        wrapped.markUnsaved();
    }
}
