// Stand-in for Minecraft's net.minecraft.world.ticks.ProtoChunkTicks (not the real class): only what dev.mc3 calls.
package net.minecraft.world.ticks;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.core.BlockPos;

/** Ticks scheduled on a chunk being generated, kept as saved ticks with delays counted from scheduling. */
public class ProtoChunkTicks<T> implements LevelTickAccess<T> {
    private final List<SavedTick<T>> ticks = new ArrayList<>();

    @Override
    public void schedule(ScheduledTick<T> tick) {
        ticks.add(new SavedTick<>(tick.type(), tick.pos(), 0, tick.priority()));
    }

    @Override
    public boolean hasScheduledTick(BlockPos pos, T type) {
        for (SavedTick<T> tick : ticks) {
            if (tick.pos().equals(pos) && tick.type() == type) {
                return true;
            }
        }
        return false;
    }

    @Override
    public int count() {
        return ticks.size();
    }

    public List<SavedTick<T>> scheduledTicks() {
        return ticks;
    }
}
