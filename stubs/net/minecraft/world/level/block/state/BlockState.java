// Stand-in for Minecraft's net.minecraft.world.level.block.state.BlockState (not the real class): only what dev.mc3 calls.
package net.minecraft.world.level.block.state;

import net.minecraft.core.BlockPos;
import net.minecraft.tags.TagKey;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.EntityBlock;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityTicker;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.material.FluidState;

import org.jspecify.annotations.Nullable;

/** One state per block: the stand-in blocks carry no properties. */
public final class BlockState {
    private final Block block;

    public BlockState(Block block) {
        this.block = block;
    }

    public Block getBlock() {
        return block;
    }

    public boolean is(Block other) {
        return block == other;
    }

    public boolean is(TagKey<Block> tag) {
        return block.properties().tags().contains(tag);
    }

    public boolean isAir() {
        return block.properties().air();
    }

    public boolean canBeReplaced() {
        return block.properties().replaceable();
    }

    public FluidState getFluidState() {
        return block.properties().fluid();
    }

    public int getLightEmission() {
        return block.properties().lightEmission();
    }

    public int getLightDampening() {
        return block.properties().lightDampening();
    }

    public boolean propagatesSkylightDown() {
        return block.properties().propagatesSkylightDown();
    }

    public boolean useShapeForLightOcclusion() {
        // This is always false in this stub, whereas Minecraft takes it from the block's
        // properties.
        return false;
    }

    /** Full opaque cube: blocks all light. */
    public boolean canOcclude() {
        // This stub derives it from a light dampening of 15 or more, whereas Minecraft reads the
        // block's own occlusion setting.
        return block.properties().lightDampening() >= 15;
    }

    public boolean hasBlockEntity() {
        return block instanceof EntityBlock;
    }

    public <T extends BlockEntity> @Nullable BlockEntityTicker<T> getTicker(Level level, BlockEntityType<T> type) {
        return block instanceof EntityBlock entityBlock ? entityBlock.getTicker(level, this, type) : null;
    }

    /** Plain blocks never reshape after generation. */
    public @Nullable BlockPos getPostProcessPos(BlockGetter level, BlockPos pos) {
        return null;
    }

    @Override
    public String toString() {
        return block.toString();
    }
}
