// Stand-in for Minecraft's net.minecraft.world.level.block.entity.BlockEntity (not the real class): only what dev.mc3 calls.
package net.minecraft.world.level.block.entity;

import net.minecraft.core.BlockPos;
import net.minecraft.core.HolderLookup;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.Identifier;
import net.minecraft.util.ProblemReporter;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.storage.ValueInput;

import org.jspecify.annotations.Nullable;

/** A block entity keeps its saved data as a plain tag; "id", "x", "y" and "z" are the metadata around it. */
public class BlockEntity {
    /**
     * Unlike Minecraft, where each block entity class reads its own fields, this stub keeps the
     * whole loaded tag, minus id and coordinates, as its data.
     */
    private final BlockEntityType<?> type;
    protected final BlockPos worldPosition;
    private BlockState blockState;
    protected @Nullable Level level;
    protected boolean remove;
    private CompoundTag data = new CompoundTag();

    public BlockEntity(BlockEntityType<?> type, BlockPos pos, BlockState state) {
        this.type = type;
        this.worldPosition = pos.immutable();
        this.blockState = state;
    }

    public static BlockPos getPosFromTag(ChunkPos chunkPos, CompoundTag tag) {
        int x = tag.getIntOr("x", 0);
        int y = tag.getIntOr("y", 0);
        int z = tag.getIntOr("z", 0);
        return new BlockPos(chunkPos.getMinBlockX() + (x & 15), y, chunkPos.getMinBlockZ() + (z & 15));
    }

    /** The block entity a full-metadata tag describes, or null when its type is unknown or does not fit the block. */
    public static @Nullable BlockEntity loadStatic(BlockPos pos, BlockState state, CompoundTag tag, HolderLookup.Provider registries) {
        Identifier id = Identifier.tryParse(tag.getStringOr("id", ""));
        BlockEntityType<?> type = id == null ? null : BuiltInRegistries.BLOCK_ENTITY_TYPE.getValue(id);
        if (type == null || !type.isValid(state)) {
            return null;
        }
        BlockEntity blockEntity = type.create(pos, state);
        if (blockEntity != null) {
            blockEntity.load(tag);
        }
        return blockEntity;
    }

    private void load(CompoundTag tag) {
        CompoundTag copy = tag.copy();
        copy.remove("id");
        copy.remove("x");
        copy.remove("y");
        copy.remove("z");
        this.data = copy;
    }

    public void loadWithComponents(ValueInput input) {
        load(input.tag());
    }

    /** What clients are sent of this block entity: its saved data. */
    public CompoundTag getUpdateTag(HolderLookup.Provider registries) {
        // Minecraft's base class sends an empty tag here, while this stub sends a copy of all
        // saved data.
        return data.copy();
    }

    public CompoundTag saveWithFullMetadata(HolderLookup.Provider registries) {
        CompoundTag tag = data.copy();
        tag.putString("id", String.valueOf(BuiltInRegistries.BLOCK_ENTITY_TYPE.getKey(type)));
        tag.putInt("x", worldPosition.getX());
        tag.putInt("y", worldPosition.getY());
        tag.putInt("z", worldPosition.getZ());
        return tag;
    }

    public BlockEntityType<?> getType() {
        return type;
    }

    public BlockPos getBlockPos() {
        return worldPosition;
    }

    public BlockState getBlockState() {
        return blockState;
    }

    public void setBlockState(BlockState state) {
        this.blockState = state;
    }

    public boolean isValidBlockState(BlockState state) {
        return type.isValid(state);
    }

    public @Nullable Level getLevel() {
        return level;
    }

    public void setLevel(Level level) {
        this.level = level;
    }

    /** Its data changed: the loaded column holding it is marked unsaved. */
    public void setChanged() {
        // Only the chunk is marked unsaved here; Minecraft's version also updates comparators next
        // to a non-air block.
        if (level != null && level.hasChunk(worldPosition.getX() >> 4, worldPosition.getZ() >> 4)) {
            level.getChunkAt(worldPosition).markUnsaved();
        }
    }

    public boolean isRemoved() {
        return remove;
    }

    public void setRemoved() {
        remove = true;
    }

    public void clearRemoved() {
        remove = false;
    }

    public ProblemReporter.PathElement problemPath() {
        return () -> "block entity at " + worldPosition;
    }
}
