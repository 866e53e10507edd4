// Stand-in for Minecraft's net.minecraft.world.ticks.LevelTickAccess (not the real class): only what dev.mc3 calls.
package net.minecraft.world.ticks;

import net.minecraft.core.BlockPos;

public interface LevelTickAccess<T> {
    void schedule(ScheduledTick<T> tick);

    boolean hasScheduledTick(BlockPos pos, T type);

    int count();
}
