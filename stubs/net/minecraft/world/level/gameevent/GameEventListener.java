// Stand-in for Minecraft's net.minecraft.world.level.gameevent.GameEventListener (not the real class): only what dev.mc3 calls.
package net.minecraft.world.level.gameevent;

public interface GameEventListener {
    interface Provider<T extends GameEventListener> {
        T getListener();
    }
}
