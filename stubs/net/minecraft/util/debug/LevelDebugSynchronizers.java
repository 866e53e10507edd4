// Stand-in for Minecraft's net.minecraft.util.debug.LevelDebugSynchronizers (not the real class): only what dev.mc3 calls.
package net.minecraft.util.debug;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.entity.BlockEntity;

/** The block entities of a level that debug views may follow, by position. */
public class LevelDebugSynchronizers {
    private final Map<BlockPos, BlockEntity> blockEntities = new ConcurrentHashMap<>();

    public void registerBlockEntity(BlockEntity blockEntity) {
        this.blockEntities.put(blockEntity.getBlockPos(), blockEntity);
    }

    public void dropBlockEntity(BlockPos pos) {
        this.blockEntities.remove(pos);
    }
}
