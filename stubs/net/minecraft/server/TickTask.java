// Stand-in for Minecraft's net.minecraft.server.TickTask (not the real class): only what dev.mc3 calls.
package net.minecraft.server;

/** A task queued on the server thread, tagged with the tick it was scheduled in. */
public class TickTask implements Runnable {
    private final int tick;
    private final Runnable runnable;

    public TickTask(int tick, Runnable runnable) {
        this.tick = tick;
        this.runnable = runnable;
    }

    public int getTick() {
        return this.tick;
    }

    @Override
    public void run() {
        this.runnable.run();
    }
}
