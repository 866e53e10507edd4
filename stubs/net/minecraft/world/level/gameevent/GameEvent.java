// Stand-in for Minecraft's net.minecraft.world.level.gameevent.GameEvent (not the real class): only what dev.mc3 calls.
package net.minecraft.world.level.gameevent;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.block.state.BlockState;

import org.jspecify.annotations.Nullable;

/** A vibration-producing event; the stand-in level dispatches none. */
public record GameEvent(int notificationRadius) {
    public record Context(@Nullable Entity sourceEntity, @Nullable BlockState affectedState) {
    }
}
