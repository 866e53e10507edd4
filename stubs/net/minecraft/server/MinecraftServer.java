// Stand-in for Minecraft's net.minecraft.server.MinecraftServer (not the real class): only what dev.mc3 calls.
package net.minecraft.server;

import java.nio.file.Path;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Queue;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.Executor;
import java.util.concurrent.locks.LockSupport;
import java.util.function.BooleanSupplier;
import java.util.function.Supplier;

import net.fabricmc.fabric.api.event.lifecycle.v1.ServerLevelEvents;
import net.fabricmc.fabric.api.event.lifecycle.v1.ServerLifecycleEvents;
import net.fabricmc.fabric.api.event.lifecycle.v1.ServerTickEvents;
import net.minecraft.core.RegistryAccess;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.players.PlayerList;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.levelgen.WorldGenSettings;
import net.minecraft.world.level.levelgen.structure.templatesystem.StructureTemplateManager;
import net.minecraft.world.level.storage.LevelData;
import net.minecraft.world.level.storage.LevelResource;
import org.jetbrains.annotations.Nullable;

/**
 * The server: its levels, players, tick count and task queue. Tasks handed to {@link #execute}
 * or {@link #schedule} run on the server thread, the thread that created the server. It fires the
 * Fabric events that belong to its own steps (level load and unload, end of tick, before save,
 * stopping and stopped); whoever starts it fires SERVER_STARTED.
 */
public class MinecraftServer implements Executor {
    private static final int TICK_TIME_SAMPLES = 100;
    /** Ticks between autosaves (five minutes). */
    private static final int AUTOSAVE_INTERVAL = 6000;

    private final Path worldPath;
    private final RegistryAccess registryAccess;
    private final WorldGenSettings worldGenSettings;
    private final StructureTemplateManager structureManager;
    private final Map<ResourceKey<Level>, ServerLevel> levels = new LinkedHashMap<>();
    private final PlayerList playerList;
    private final Queue<TickTask> pendingTasks = new ConcurrentLinkedQueue<>();
    private final long[] tickTimesNanos = new long[TICK_TIME_SAMPLES];
    private final Thread serverThread;
    private LevelData.RespawnData respawnData;
    private int tickCount;
    private int ticksUntilAutosave = AUTOSAVE_INTERVAL;
    private long averageTickTimeNanos;
    private int runningTasks;
    private volatile boolean running = true;
    private volatile boolean stopped;

    public MinecraftServer(Path worldPath, RegistryAccess registryAccess, WorldGenSettings worldGenSettings,
                           StructureTemplateManager structureManager, LevelData.RespawnData respawnData, int viewDistance) {
        this.worldPath = worldPath;
        this.registryAccess = registryAccess;
        this.worldGenSettings = worldGenSettings;
        this.structureManager = structureManager;
        this.respawnData = respawnData;
        this.serverThread = Thread.currentThread();
        this.playerList = new PlayerList(this, viewDistance);
    }

    /** The stand-in server is always the integrated one, run beside the client. */
    public boolean isDedicatedServer() {
        return false;
    }

    /** Adds a created level and announces it; the first one added is the overworld unless {@link Level#OVERWORLD} is added. */
    public void addLevel(ServerLevel level) {
        this.levels.put(level.dimension(), level);
        ServerLevelEvents.LOAD.invoker().onLevelLoad(this, level);
    }

    public Iterable<ServerLevel> getAllLevels() {
        return Collections.unmodifiableCollection(this.levels.values());
    }

    public @Nullable ServerLevel getLevel(ResourceKey<Level> dimension) {
        return this.levels.get(dimension);
    }

    public ServerLevel overworld() {
        ServerLevel overworld = this.levels.get(Level.OVERWORLD);
        return overworld != null ? overworld : this.levels.values().iterator().next();
    }

    public PlayerList getPlayerList() {
        return this.playerList;
    }

    public RegistryAccess registryAccess() {
        return this.registryAccess;
    }

    public WorldGenSettings getWorldGenSettings() {
        return this.worldGenSettings;
    }

    public StructureTemplateManager getStructureManager() {
        return this.structureManager;
    }

    public LevelData.RespawnData getRespawnData() {
        return this.respawnData;
    }

    public void setRespawnData(LevelData.RespawnData respawnData) {
        this.respawnData = respawnData;
    }

    /** A file or folder of the world's save folder. */
    public Path getWorldPath(LevelResource resource) {
        return this.worldPath.resolve(resource.getId()).normalize();
    }

    public int getTickCount() {
        return this.tickCount;
    }

    public long getAverageTickTimeNanos() {
        return this.averageTickTimeNanos;
    }

    public boolean isRunning() {
        return this.running;
    }

    public boolean isStopped() {
        return this.stopped;
    }

    public boolean isSameThread() {
        return Thread.currentThread() == this.serverThread;
    }

    // ---- tasks ----

    /** Runs now when called on the server thread outside another task, else queues for the server thread. */
    @Override
    public void execute(Runnable task) {
        if (this.isSameThread() && this.runningTasks == 0 && !this.stopped) {
            task.run();
        } else {
            this.schedule(new TickTask(this.tickCount, task));
        }
    }

    public void schedule(TickTask task) {
        this.pendingTasks.add(task);
    }

    public CompletableFuture<Void> submit(Runnable task) {
        return this.submit(() -> {
            task.run();
            return null;
        });
    }

    public <V> CompletableFuture<V> submit(Supplier<V> task) {
        if (this.isSameThread() && this.runningTasks == 0) {
            return CompletableFuture.completedFuture(task.get());
        }
        return CompletableFuture.supplyAsync(task, this);
    }

    /** Runs every queued task, including those queued while running. */
    public void runAllTasks() {
        TickTask task;
        while ((task = this.pendingTasks.poll()) != null) {
            this.runningTasks++;
            try {
                task.run();
            } finally {
                this.runningTasks--;
            }
        }
    }

    /** Waits until done, running queued tasks meanwhile when on the server thread (what is waited for may need them). */
    public void managedBlock(BooleanSupplier done) {
        while (!done.getAsBoolean()) {
            TickTask task = this.isSameThread() ? this.pendingTasks.poll() : null;
            if (task == null) {
                LockSupport.parkNanos(100_000L);
                continue;
            }
            this.runningTasks++;
            try {
                task.run();
            } finally {
                this.runningTasks--;
            }
        }
    }

    // ---- ticking, saving, stopping ----

    /**
     * One server tick: the tick count advances, queued tasks run, then levels and connections tick;
     * every {@link #AUTOSAVE_INTERVAL} ticks the world is saved.
     */
    public void tickServer(BooleanSupplier haveTime) {
        long started = System.nanoTime();
        this.tickCount++;
        this.runAllTasks();
        this.tickChildren(haveTime);
        if (--this.ticksUntilAutosave <= 0) {
            this.autoSave();
        }
        ServerTickEvents.END_SERVER_TICK.invoker().onEndTick(this);
        long spent = System.nanoTime() - started;
        this.tickTimesNanos[this.tickCount % TICK_TIME_SAMPLES] = spent;
        long total = 0L;
        int samples = Math.min(this.tickCount, TICK_TIME_SAMPLES);
        for (int i = 0; i < samples; i++) {
            total += this.tickTimesNanos[i];
        }
        this.averageTickTimeNanos = total / samples;
    }

    public void tickChildren(BooleanSupplier haveTime) {
        for (ServerLevel level : this.levels.values()) {
            level.tick(haveTime);
        }
        for (ServerPlayer player : this.playerList.getPlayers()) {
            player.connection.tick();
        }
    }

    /** Saves every level's chunks; true when all saved. */
    public boolean saveAllChunks(boolean suppressLogs, boolean flush, boolean force) {
        for (ServerLevel level : this.levels.values()) {
            level.save(flush, force);
        }
        return true;
    }

    /** Saves the world (the save command, autosave and stop all come here). */
    public boolean saveEverything(boolean suppressLogs, boolean flush, boolean force) {
        ServerLifecycleEvents.BEFORE_SAVE.invoker().onBeforeSave(this, flush, force);
        return this.saveAllChunks(suppressLogs, flush, force);
    }

    private void autoSave() {
        this.ticksUntilAutosave = AUTOSAVE_INTERVAL;
        this.saveEverything(true, false, false);
    }

    /** Stops the server: players leave, every level is saved with a flush, unloaded and closed. */
    public void stopServer() {
        ServerLifecycleEvents.SERVER_STOPPING.invoker().onServerStopping(this);
        this.running = false;
        for (ServerPlayer player : this.playerList.getPlayers()) {
            player.connection.disconnect(Component.literal("Server closed"));
        }
        this.saveEverything(false, true, true);
        for (ServerLevel level : this.levels.values()) {
            ServerLevelEvents.UNLOAD.invoker().onLevelUnload(this, level);
            level.close();
        }
        this.stopped = true;
        ServerLifecycleEvents.SERVER_STOPPED.invoker().onServerStopped(this);
    }
}
