/*
 * Overrides the client level's block and fluid reads so that positions in held cubes without a
 * live mirror are answered from the client cube cache. Both reads take the same path: ask the
 * cache whether the position lies outside a mirror, use its stored state if it has one, and
 * otherwise fall back to the normal level lookup through the column.
 */
package dev.mc3.mixin.client;

import dev.mc3.client.ClientCubeCache;

import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.core.BlockPos;
import net.minecraft.core.RegistryAccess;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.dimension.DimensionType;
import net.minecraft.world.level.material.FluidState;

import org.spongepowered.asm.mixin.Mixin;

/**
 * Block reads of held cubes whose live column carries no mirror (outside the level's Y window, or
 * not installed yet) are served from the client's cube storage; all others read the column.
 */
@Mixin(ClientLevel.class)
public abstract class ClientLevelStoredBlocksMixin extends Level {
    protected ClientLevelStoredBlocksMixin(ResourceKey<Level> dimension, RegistryAccess registryAccess,
                                           DimensionType dimensionType, boolean isClientSide, long biomeZoomSeed) {
        super(dimension, registryAccess, dimensionType, isClientSide, biomeZoomSeed);
    }

    @Override
    public BlockState getBlockState(BlockPos pos) {
        ClientLevel level = (ClientLevel) (Object) this;
        // A null stored state means the cache has nothing for this position, so the read falls
        // through to the column instead of returning null.
        if (ClientCubeCache.isStoredBlockOutsideMirror(level, pos)) {
            BlockState stored = ClientCubeCache.storedBlockState(level, pos);
            if (stored != null) {
                return stored;
            }
        }
        return super.getBlockState(pos);
    }

    @Override
    public FluidState getFluidState(BlockPos pos) {
        ClientLevel level = (ClientLevel) (Object) this;
        // Uses the same outside-mirror check as the block read, so the fluid read chooses between
        // the cache and the column by the same rule.
        if (ClientCubeCache.isStoredBlockOutsideMirror(level, pos)) {
            FluidState stored = ClientCubeCache.storedFluidState(level, pos);
            if (stored != null) {
                return stored;
            }
        }
        return super.getFluidState(pos);
    }
}
