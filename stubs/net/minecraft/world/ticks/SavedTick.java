// Stand-in for Minecraft's net.minecraft.world.ticks.SavedTick (not the real class): only what dev.mc3 calls.
package net.minecraft.world.ticks;

import net.minecraft.core.BlockPos;

/** A scheduled tick as saved: its delay counts from the time it was saved. */
public record SavedTick<T>(T type, BlockPos pos, int delay, TickPriority priority) {
    public ScheduledTick<T> unpack(long gameTime, long subTickOrder) {
        return new ScheduledTick<>(type, pos, gameTime + delay, priority, subTickOrder);
    }
}
