// Stand-in for Minecraft's net.minecraft.world.level.storage.LevelData (not the real class): only what dev.mc3 calls.
package net.minecraft.world.level.storage;

public interface LevelData {
    long getGameTime();

    /** Where players respawn: a position in a dimension, with the facing. */
    record RespawnData(net.minecraft.core.GlobalPos globalPos, float yaw, float pitch) {
    }
}
