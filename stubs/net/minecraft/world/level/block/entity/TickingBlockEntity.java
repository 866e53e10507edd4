// Stand-in for Minecraft's net.minecraft.world.level.block.entity.TickingBlockEntity (not the real class): only what dev.mc3 calls.
package net.minecraft.world.level.block.entity;

import net.minecraft.core.BlockPos;

public interface TickingBlockEntity {
    void tick();

    boolean isRemoved();

    BlockPos getPos();

    String getType();
}
