// Stand-in for Minecraft's net.minecraft.client.Minecraft (not the real class): only what dev.mc3 calls.
package net.minecraft.client;

import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.Executor;

import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientTickEvents;
import net.fabricmc.fabric.api.client.networking.v1.ClientPlayConnectionEvents;
import net.minecraft.client.gui.Gui;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.multiplayer.ClientPacketListener;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.client.renderer.LevelRenderer;
import net.minecraft.client.renderer.culling.Frustum;
import net.minecraft.server.MinecraftServer;
import net.minecraft.world.phys.Vec3;
import org.jetbrains.annotations.Nullable;

/**
 * The client: one instance per process, holding the level, the local player, the options, the
 * interface and the level renderer. Tasks handed to {@link #execute} run on the client thread.
 */
public class Minecraft implements Executor {
    private static @Nullable Minecraft instance;

    public @Nullable ClientLevel level;
    public @Nullable LocalPlayer player;
    public final Options options;
    public final Gui gui;
    public final LevelRenderer levelExtractor;
    private @Nullable ClientPacketListener connection;
    private @Nullable MinecraftServer singleplayerServer;
    private final Thread gameThread;
    private final Queue<Runnable> pendingRunnables = new ConcurrentLinkedQueue<>();
    private int blockingCount;

    /** Creates the client on the calling thread, which becomes the client thread. */
    public Minecraft() {
        instance = this;
        this.gameThread = Thread.currentThread();
        this.options = new Options();
        this.gui = new Gui(this);
        this.levelExtractor = new LevelRenderer();
    }

    public static Minecraft getInstance() {
        return instance;
    }

    public @Nullable MinecraftServer getSingleplayerServer() {
        return this.singleplayerServer;
    }

    public void setSingleplayerServer(@Nullable MinecraftServer server) {
        this.singleplayerServer = server;
    }

    public @Nullable ClientPacketListener getConnection() {
        return this.connection;
    }

    /** Joins a level through the given connection, as the login does. */
    public void setLevel(ClientLevel level, ClientPacketListener connection, LocalPlayer player) {
        this.level = level;
        this.connection = connection;
        this.player = player;
    }

    /** Leaves the level: the connection closes. */
    public void clearClientLevel() {
        if (this.connection != null) {
            ClientPlayConnectionEvents.DISCONNECT.invoker().onPlayDisconnect(this.connection, this);
        }
        this.level = null;
        this.player = null;
        this.connection = null;
    }

    public boolean isSameThread() {
        return Thread.currentThread() == this.gameThread;
    }

    /** Runs now when called on the client thread outside another task, else queues for the client thread. */
    @Override
    public void execute(Runnable task) {
        if (this.isSameThread() && this.blockingCount == 0) {
            task.run();
        } else {
            this.pendingRunnables.add(task);
        }
    }

    /** Runs every queued task, including those queued while running. */
    public void runAllTasks() {
        Runnable task;
        while ((task = this.pendingRunnables.poll()) != null) {
            this.blockingCount++;
            try {
                task.run();
            } finally {
                this.blockingCount--;
            }
        }
    }

    /** One game tick: the open screen and the level. */
    public void tick() {
        ClientTickEvents.START_CLIENT_TICK.invoker().onStartTick(this);
        if (this.gui.screen() != null) {
            this.gui.screen().tick();
        }
        if (this.level != null) {
            this.level.tick();
        }
    }

    /** One frame: queued tasks, then the given number of game ticks, then light updates and the level render. */
    public void runTick(int ticks) {
        this.runAllTasks();
        for (int i = 0; i < ticks; i++) {
            this.tick();
        }
        if (this.level != null) {
            this.level.pollLightUpdates();
            if (this.player != null) {
                Vec3 eye = this.player.getEyePosition();
                this.levelExtractor.renderLevel(new Frustum(eye.x, eye.y, eye.z,
                        this.player.getYRot(), this.player.getXRot(), 70.0F,
                        this.options.getEffectiveRenderDistance() * 16.0));
            }
        }
    }
}
