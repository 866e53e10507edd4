package dev.mc3.server;

import dev.mc3.Mc3;
import dev.mc3.api.cube.CubePos;
import dev.mc3.server.storage.StoredBlockEntity;

import java.util.Objects;

import net.minecraft.core.BlockPos;
import net.minecraft.core.HolderLookup;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.Identifier;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockState;

import org.jetbrains.annotations.Nullable;

/** Conversions between live block entities and their cube-storage form. */
public final class CubeBlockEntities {
    private CubeBlockEntities() {
    }

    /** The registry id of the block entity's type. */
    public static Identifier typeId(final BlockEntity blockEntity) {
        final Identifier id = BuiltInRegistries.BLOCK_ENTITY_TYPE.getKey(blockEntity.getType());
        return Objects.requireNonNull(id, () -> "Unregistered block entity type " + blockEntity.getType());
    }

    /** The data the client needs to show the block entity. */
    public static CompoundTag updateTag(final BlockEntity blockEntity, final HolderLookup.Provider registries) {
        return blockEntity.getUpdateTag(registries);
    }

    /** The block entity's full save data without the id and position entries. */
    public static StoredBlockEntity save(final short packedLocal, final BlockEntity blockEntity,
                                         final HolderLookup.Provider registries) {
        final CompoundTag data = blockEntity.saveWithFullMetadata(registries);
        data.remove("id");
        data.remove("x");
        data.remove("y");
        data.remove("z");
        data.remove("keepPacked");
        return new StoredBlockEntity(packedLocal, typeId(blockEntity), data);
    }

    /**
     * A live block entity rebuilt from storage at its world position, or {@code null} when its type is
     * unknown, does not fit {@code state}, or its data cannot be loaded.
     */
    @Nullable
    public static BlockEntity load(final CubePos cube, final StoredBlockEntity stored, final BlockState state,
                                   final HolderLookup.Provider registries) {
        final BlockPos position = blockPosition(cube, stored.localPosition());
        final BlockEntityType<?> type = BuiltInRegistries.BLOCK_ENTITY_TYPE.getValue(stored.type());
        if (type == null || !type.isValid(state)) {
            Mc3.LOGGER.warn("Dropping stored block entity {} at {}: it does not fit block {}",
                    stored.type(), position, state);
            return null;
        }
        final CompoundTag tag = stored.data().copy();
        tag.putString("id", stored.type().toString());
        try {
            return BlockEntity.loadStatic(position, state, tag, registries);
        } catch (RuntimeException failure) {
            Mc3.LOGGER.warn("Dropping stored block entity {} at {}: its data cannot be loaded",
                    stored.type(), position, failure);
            return null;
        }
    }

    /** The world position of a cube-local block. */
    public static BlockPos blockPosition(final CubePos cube, final short packedLocal) {
        return new BlockPos(
                cube.minBlockX() + CubePos.localX(packedLocal),
                cube.minBlockY() + CubePos.localY(packedLocal),
                cube.minBlockZ() + CubePos.localZ(packedLocal));
    }
}
