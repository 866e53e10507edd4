// Stand-in for Minecraft's net.minecraft.world.ticks.LevelChunkTicks (not the real class): the ticks a loaded chunk keeps.
package net.minecraft.world.ticks;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.core.BlockPos;

public class LevelChunkTicks<T> implements LevelTickAccess<T> {
    private final List<ScheduledTick<T>> ticks = new ArrayList<>();

    @Override
    public synchronized void schedule(ScheduledTick<T> tick) {
        ticks.add(tick);
    }

    @Override
    public synchronized boolean hasScheduledTick(BlockPos pos, T type) {
        for (ScheduledTick<T> tick : ticks) {
            if (tick.pos().equals(pos) && tick.type() == type) {
                return true;
            }
        }
        return false;
    }

    @Override
    public synchronized int count() {
        return ticks.size();
    }

    /** Removes and returns the ticks due by gameTime, in trigger, priority and scheduling order. */
    public synchronized List<ScheduledTick<T>> drainDue(long gameTime) {
        List<ScheduledTick<T>> due = new ArrayList<>();
        ticks.removeIf(tick -> tick.triggerTick() <= gameTime && due.add(tick));
        due.sort(java.util.Comparator.<ScheduledTick<T>>comparingLong(ScheduledTick::triggerTick)
                .thenComparing(ScheduledTick::priority)
                .thenComparingLong(ScheduledTick::subTickOrder));
        return due;
    }

    /** The pending ticks, each with its delay counted from gameTime. */
    public synchronized List<SavedTick<T>> pack(long gameTime) {
        List<SavedTick<T>> saved = new ArrayList<>(ticks.size());
        for (ScheduledTick<T> tick : ticks) {
            saved.add(new SavedTick<>(tick.type(), tick.pos(), (int) (tick.triggerTick() - gameTime), tick.priority()));
        }
        return saved;
    }
}
