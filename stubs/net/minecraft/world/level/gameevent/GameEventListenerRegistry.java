// Stand-in for Minecraft's net.minecraft.world.level.gameevent.GameEventListenerRegistry (not the real class): only what dev.mc3 calls.
package net.minecraft.world.level.gameevent;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/** The game-event listeners of one section. */
public class GameEventListenerRegistry {
    private final List<GameEventListener> listeners = new CopyOnWriteArrayList<>();

    public void register(GameEventListener listener) {
        listeners.add(listener);
    }

    public void unregister(GameEventListener listener) {
        listeners.remove(listener);
    }

    public boolean isEmpty() {
        return listeners.isEmpty();
    }
}
