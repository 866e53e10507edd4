/*
 * Keeps one cube repository per level in a static map and manages each cube's in-memory lifetime.
 * Callers add and drop references with retain and release, and ask for cubes through
 * getOrGenerate, which returns a shared future. Worker threads read the cube from the disk store
 * or generate it, then queue an install or fail step that runs only when the server thread calls
 * drainMainThreadCompletions. When the last reference goes, a queued task is cancelled or the
 * resident is evicted: saved first when it must be kept, otherwise marked regenerable.
 * flushAndWait is the save barrier, and close runs a final flush before it stops the executors and
 * drops every entry.
 */
package dev.mc3.server;

import dev.mc3.Mc3;
import dev.mc3.Mc3Config;
import dev.mc3.WorldgenExecutors;
import dev.mc3.api.cube.CubePos;
import dev.mc3.lighting.LightMapCopyTelemetry;
import dev.mc3.lighting.cube.SkyCoverProfiles;
import dev.mc3.net.payload.CubeWithLightV2Payload;
import dev.mc3.profile.TeleportCatchupTrace;
import dev.mc3.server.storage.CubeDiskStore;
import dev.mc3.server.storage.CubeTerrainProvenance;
import dev.mc3.server.storage.StoredBlockEntity;
import dev.mc3.server.storage.StoredCube;
import dev.mc3.server.storage.StoredTick;
import dev.mc3.worldgen.CubeStructureManager;
import dev.mc3.worldgen.DecorationStrategy;
import dev.mc3.worldgen.LayeredChunkGenerator;
import dev.mc3.worldgen.structure.CubicStructureStartProvider;

import it.unimi.dsi.fastutil.shorts.ShortArrayList;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.CancellationException;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionException;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Future;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;
import java.util.function.BooleanSupplier;

import net.minecraft.core.SectionPos;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.LightLayer;
import net.minecraft.world.level.biome.BiomeManager;
import net.minecraft.world.level.chunk.DataLayer;
import net.minecraft.world.level.chunk.LevelChunkSection;
import net.minecraft.world.level.chunk.PalettedContainerFactory;
import net.minecraft.world.level.dimension.DimensionType;
import net.minecraft.world.level.levelgen.blending.Blender;
import net.minecraft.world.level.lighting.LevelLightEngine;
import net.minecraft.world.level.storage.LevelResource;

import org.jetbrains.annotations.Nullable;

/**
 * The cubes of one cubic level: residents in memory with reference counts, loaded from
 * {@link CubeDiskStore} or generated on worker threads, installed and published on the server thread,
 * saved when they must be kept, and evicted once nothing references them.
 *
 * <p>Reference counts, residency of columns and installation run on the server thread; lookups of
 * residents are safe from any thread.
 */
public final class LevelCubeRepository {
    /**
     * Filled by computeIfAbsent in get, so concurrent first calls for one level share a single
     * repository; entries leave only through shutdown and unload.
     */
    private static final Map<ServerLevel, LevelCubeRepository> REPOSITORIES = new ConcurrentHashMap<>();
    /** Attempts of one load-or-generate before its failure is terminal. */
    private static final int MAX_GENERATION_ATTEMPTS = 3;

    /**
     * Keeps the columns of referenced cubes loaded; implemented by {@link CubeColumnResidency}. All
     * calls come from the server thread.
     */
    public interface ColumnResidencyHook {
        /**
         * Called each tick from tickColumnResidency with whether players are present, just before
         * drainPending.
         */
        void setActive(boolean active);

        void drainPending();

        /**
         * Given the column of a teleport destination cube by onTeleportDestination;
         * holdCatchupForShell and endTeleportCatchup are reached through holdColumnCatchupForShell
         * and endColumnCatchup.
         */
        void beginTeleportCatchup(int columnX, int columnZ);

        void holdCatchupForShell();

        void endTeleportCatchup();

        /**
         * Reached from onCubeSent with the sent cube's column coordinates.
         */
        void noteCubeSent(int columnX, int columnZ);

        /**
         * Called under the repository lock when a cube's reference count goes from 0 to 1, with
         * the packed column of that cube. A column holding three referenced cubes therefore gets
         * three acquire calls, and release is the matching call when a count drops from 1 to 0.
         */
        void acquire(long packedColumn);

        void release(long packedColumn);

        /**
         * Called by close after the worker pools are shut down, before player ticket suppression
         * is lifted.
         */
        void releaseAll();

        /** The hook of levels whose columns are not kept by cube residency: does nothing. */
        ColumnResidencyHook NONE = new ColumnResidencyHook() {
            @Override
            public void setActive(final boolean active) {
            }

            @Override
            public void drainPending() {
            }

            @Override
            public void beginTeleportCatchup(final int columnX, final int columnZ) {
            }

            @Override
            public void holdCatchupForShell() {
            }

            @Override
            public void endTeleportCatchup() {
            }

            @Override
            public void noteCubeSent(final int columnX, final int columnZ) {
            }

            @Override
            public void acquire(final long packedColumn) {
            }

            @Override
            public void release(final long packedColumn) {
            }

            @Override
            public void releaseAll() {
            }
        };
    }

    /** One cube's state; mutated under the repository lock. */
    private static final class Entry {
        private final CubePos position;
        /**
         * Raised by retain and lowered by release; release warns and returns at zero, so the count
         * is never taken below zero.
         */
        private int references;
        /**
         * Volatile so getIfLoaded and allocatedCubeCount can read it without the lock; it is
         * assigned only in install, under the lock.
         */
        @Nullable
        private volatile ResidentCube resident;
        /** The load-or-generate future handed to callers while the cube is in flight. */
        @Nullable
        private CompletableFuture<ResidentCube> loading;
        /**
         * The executor's future for the submitted worker; cancel(false) on it is how cancelQueued
         * and the urgent upgrade pull a waiting cube. Cleared together with loading when install
         * or fail finishes that same loading future.
         */
        @Nullable
        private Future<?> task;
        /**
         * The lane of the latest submission; getOrGenerate moves a cube to the urgent lane only
         * while this is false.
         */
        private boolean urgent;
        /** Set while a submitted task waits; its worker's start or its cancellation clears it, lowering the count once. */
        private final AtomicBoolean queued = new AtomicBoolean();
        /** Whether the cube's content exists on disk (read from it, or saved). */
        private volatile boolean onDisk;

        private Entry(final CubePos position) {
            this.position = position;
        }
    }

    private final ServerLevel level;
    private final CubeDiskStore diskStore;
    private final PalettedContainerFactory containerFactory;
    private final DecorationStrategy decorationStrategy;
    /**
     * Read once from the configuration when the repository is built, so produce and prewarmTerrain
     * keep the same mode for this repository's whole life.
     */
    private final boolean deferredBands;
    @Nullable
    private final LayeredChunkGenerator generator;
    @Nullable
    private final PerCubeFullAssembly.Inputs inputs;
    /**
     * Marked when a generated-only cube is evicted without reaching disk, and by
     * adoptStubbedRegenerable; read by isRegenerableWithoutStoreCopy.
     */
    private final RegenerableSlots regenerable;
    private final ColumnResidencyHook columnResidency;
    @Nullable
    private final FarLodGeneration farLodGeneration;

    private final ExecutorService backgroundExecutor;
    private final ExecutorService urgentExecutor;
    /**
     * Created with one thread; saveOwned hands every cube write to it.
     */
    private final ExecutorService ioExecutor;
    @Nullable
    private final ExecutorService prefetchExecutor;

    /**
     * Guards references, loading, task, urgent and pendingListenerBinds. The entries map is
     * concurrent, so lookups without the lock are possible, but reading references needs this
     * lock.
     */
    private final Object lock = new Object();
    private final Map<CubePos, Entry> entries = new ConcurrentHashMap<>();
    /** The latest save of each cube still being written. */
    private final Map<CubePos, CompletableFuture<Void>> pendingSaves = new ConcurrentHashMap<>();
    /**
     * Workers and save callbacks add steps here; nothing in it runs until
     * drainMainThreadCompletions is called, so install and fail always happen on the thread that
     * drains.
     */
    private final ConcurrentLinkedQueue<Runnable> mainThreadCompletions = new ConcurrentLinkedQueue<>();
    /** Referenced residents whose game-event listeners wait for their column. */
    private final Set<CubePos> pendingListenerBinds = new HashSet<>();
    /**
     * A position is added after every attempt failed and removed by a later successful install of
     * that cube.
     */
    private final Set<CubePos> terminalFailures = ConcurrentHashMap.newKeySet();

    /**
     * Raised in submit and lowered exactly once per submission through dequeue, either when the
     * worker starts or when the task is cancelled or rejected.
     */
    private final AtomicInteger queuedGenerations = new AtomicInteger();
    private final AtomicInteger activeGenerations = new AtomicInteger();
    private final AtomicInteger pendingSaveOperations = new AtomicInteger();
    private final AtomicLong engineLightRefreshes = new AtomicLong();
    private final AtomicLong engineLightSkyRewrites = new AtomicLong();
    private final AtomicLong engineLightBlockRewrites = new AtomicLong();

    /**
     * Set for the duration of flushAndWait; after a final flush it stays set.
     */
    private volatile boolean quiescing;
    /**
     * Set only by a final flush: getOrGenerate then fails new requests and the retry loop in
     * loadOrGenerate stops.
     */
    private volatile boolean closing;
    /**
     * Set by close after its flush; install then refuses to place residents.
     */
    private volatile boolean closed;

    private LevelCubeRepository(final ServerLevel level) {
        this.level = Objects.requireNonNull(level, "level");
        // The per-dimension storage folder under the world root, where the disk store keeps its
        // files.
        final Path levelRoot = DimensionType.getStorageFolder(
                level.dimension(), level.getServer().getWorldPath(LevelResource.ROOT));
        // Passed as a supplier rather than a value, so the store can read the current setting each
        // time it asks for it.
        this.diskStore = new CubeDiskStore(levelRoot, (BooleanSupplier) LevelCubeRepository::fastSavesEnabled);
        this.containerFactory = level.palettedContainerFactory();
        final Mc3Config config = Mc3Config.get();
        this.decorationStrategy = config.decorationStrategy();
        this.deferredBands = config.usesDeferredBands();
        this.regenerable = new RegenerableSlots(level.getMinSectionY());
        // The processor count sizes both the background pool and the terrain prefetch pool.
        final int processors = Runtime.getRuntime().availableProcessors();
        this.backgroundExecutor = WorldgenExecutors.fixedExecutor("mc3-cube-", WorldgenExecutors.BACKGROUND_PRIORITY,
                WorldgenExecutors.backgroundPoolSize(processors), true);
        this.urgentExecutor = WorldgenExecutors.fixedExecutor("mc3-cube-urgent-", WorldgenExecutors.URGENT_PRIORITY,
                WorldgenExecutors.urgentPoolSize());
        this.ioExecutor = WorldgenExecutors.fixedExecutor("mc3-cube-io-", Thread.NORM_PRIORITY, 1);
        final int prefetchThreads = WorldgenExecutors.terrainPrefetchPoolSize(processors);
        this.prefetchExecutor = prefetchThreads > 0
                ? WorldgenExecutors.priorityFixedExecutor("mc3-terrain-prefetch-",
                        WorldgenExecutors.BACKGROUND_PRIORITY, prefetchThreads)
                : null;
        if (level.getChunkSource().getGenerator() instanceof LayeredChunkGenerator layered) {
            this.generator = layered;
            // this::getIfLoaded is the resident source, so assembly can look at neighbouring cubes
            // already in memory without loading them.
            this.inputs = inputs(level, layered, this.decorationStrategy, this.prefetchExecutor, this::getIfLoaded);
        } else {
            this.generator = null;
            this.inputs = null;
        }
        this.columnResidency = CubeColumnResidency.forLevel(level);
        // Compared by identity with NONE: only levels with a real residency hook suppress player
        // tickets here, and close lifts the suppression under the same test.
        if (this.columnResidency != ColumnResidencyHook.NONE) {
            PlayerTicketSuppression.setSuppressed(level.getChunkSource().chunkMap.getDistanceManager(), true);
        }
        this.farLodGeneration = FarLodGeneration.create(level).orElse(null);
    }

    private static boolean fastSavesEnabled() {
        final String property = System.getProperty("mc3.fastSaves");
        // The system property wins when set; any value other than "true", ignoring case, parses as
        // false, so -Dmc3.fastSaves=yes disables fast saves even when the configuration enables
        // them.
        return property != null ? Boolean.parseBoolean(property) : Mc3Config.get().fastSaves;
    }

    private static PerCubeFullAssembly.Inputs inputs(final ServerLevel level, final LayeredChunkGenerator generator,
                                                     final DecorationStrategy strategy,
                                                     @Nullable final ExecutorService prefetchExecutor,
                                                     final PerCubeFullAssembly.ResidentSource residents) {
        // One structure start provider per repository, shared by every CubeStructureManager the
        // factory below creates.
        final CubicStructureStartProvider structures = new CubicStructureStartProvider(
                generator, level.registryAccess(), level.getChunkSource().getGeneratorState(),
                level.getServer().getStructureManager(), level.dimension());
        final var worldOptions = level.getServer().getWorldGenSettings().options();
        return new PerCubeFullAssembly.Inputs(level, generator,
                level.getChunkSource().randomState(), level.structureManager(),
                BiomeManager.obfuscateSeed(level.getSeed()), level.getSeed(),
                level.palettedContainerFactory(), level.registryAccess(),
                (targetColumn, minCubeY, maxCubeY) -> new CubeStructureManager(level, worldOptions, null,
                        structures, targetColumn, minCubeY, maxCubeY),
                residents, level.dimensionType().hasSkyLight(),
                level::getGameTime,
                new PristineTerrainCache(PristineTerrainCache.DEFAULT_MAX_ENTRIES, prefetchExecutor),
                new PerCubeFullAssembly.DecorationGroupStash(),
                strategy,
                new SkyCoverProfiles(1024));
    }

    // ---- per-level registry ----

    /** The level's repository, created on first use. */
    public static LevelCubeRepository get(final ServerLevel level) {
        // The constructor runs inside computeIfAbsent and creates the thread pools, so the first
        // call for a level pays for that setup and later calls only look the repository up.
        return REPOSITORIES.computeIfAbsent(level, LevelCubeRepository::new);
    }

    public static Optional<LevelCubeRepository> getIfPresent(final ServerLevel level) {
        return Optional.ofNullable(REPOSITORIES.get(level));
    }

    @Nullable
    public static LevelCubeRepository getIfPresentOrNull(final ServerLevel level) {
        return REPOSITORIES.get(level);
    }

    /** Saves every resident that must be kept and waits for all cube writes (a save barrier). */
    public static void flushAndWaitIfPresent(final ServerLevel level) {
        flushAndWaitIfPresent(level, false);
    }

    /**
     * @param closing whether this is the final flush before the level stops: the repository stays
     *        quiescent afterwards and starts no further loads or generations
     */
    public static void flushAndWaitIfPresent(final ServerLevel level, final boolean closing) {
        final LevelCubeRepository repository = REPOSITORIES.get(level);
        if (repository != null) {
            // A level without a repository has no cubes to flush, so nothing happens.
            repository.flushAndWait(closing);
        }
    }

    /** Promotes the fast-save sidecars of the level's cubes onto their authoritative files. */
    public static void promoteDeferredFastSavesIfPresent(final ServerLevel level) {
        final LevelCubeRepository repository = REPOSITORIES.get(level);
        if (repository == null) {
            return;
        }
        try {
            repository.diskStore.promoteDeferredFastSaves();
        } catch (IOException failure) {
            Mc3.LOGGER.error("Failed to promote deferred fast cube saves for {}",
                    level.dimension().identifier(), failure);
        }
    }

    /** Closes every repository of {@code server}'s levels. */
    public static void shutdown(final MinecraftServer server) {
        // The first failure is kept and later ones are added as suppressed, so every repository of
        // the server is closed before anything is thrown.
        RuntimeException failure = null;
        // Iterates a copy because entries are removed from the map inside the loop.
        for (final LevelCubeRepository repository : List.copyOf(REPOSITORIES.values())) {
            if (repository.level.getServer() != server) {
                continue;
            }
            // Two-argument remove: the mapping is dropped only if it still points at this
            // repository.
            REPOSITORIES.remove(repository.level, repository);
            try {
                repository.close();
            } catch (RuntimeException closeFailure) {
                if (failure == null) {
                    failure = closeFailure;
                } else {
                    failure.addSuppressed(closeFailure);
                }
            }
        }
        if (failure != null) {
            throw failure;
        }
    }

    /** Removes and closes the level's repository. */
    public static void unload(final ServerLevel level) {
        // Removed before close, so get builds a fresh repository if the level is used again; a
        // close failure still propagates.
        final LevelCubeRepository repository = REPOSITORIES.remove(level);
        if (repository != null) {
            repository.close();
        }
    }

    // ---- references and residency ----

    /** Adds a reference to {@code cube}; the first one holds its column and publishes a loaded resident. */
    public void retain(final CubePos cube) {
        final ResidentCube promoted;
        synchronized (this.lock) {
            final Entry entry = this.entries.computeIfAbsent(cube, Entry::new);
            // Retaining twice gives references 2, but only the first call passes the check below
            // and acquires the column.
            entry.references++;
            if (entry.references != 1) {
                return;
            }
            this.columnResidency.acquire(ChunkPos.pack(cube.x(), cube.z()));
            // A resident can already be present at count zero while evictIfUnreferenced is saving
            // it; it is promoted again, reactivating its block entities, outside the lock.
            promoted = entry.resident;
        }
        if (promoted != null) {
            promote(cube, promoted);
        }
    }

    /** Drops a reference to {@code cube}; without references the cube is evicted. */
    public void release(final CubePos cube) {
        synchronized (this.lock) {
            final Entry entry = this.entries.get(cube);
            // An unknown cube or a count already at zero is a caller imbalance: it is logged and
            // ignored rather than thrown.
            if (entry == null || entry.references <= 0) {
                Mc3.LOGGER.warn("Released cube {} in {} that holds no reference", cube, this.level.dimension().identifier());
                return;
            }
            entry.references--;
            if (entry.references > 0) {
                return;
            }
            this.columnResidency.release(ChunkPos.pack(cube.x(), cube.z()));
            this.pendingListenerBinds.remove(cube);
            // Not resident yet: the queued task is cancelled if it has not started. When cancel
            // fails the loading future stays set and the entry remains, so install later finds no
            // references and evicts the cube.
            if (entry.resident == null) {
                cancelQueued(entry);
                if (entry.loading == null) {
                    this.entries.remove(cube, entry);
                }
                return;
            }
        }
        // Run outside the lock because eviction deactivates block entities and may start a save.
        evictIfUnreferenced(cube);
    }

    public boolean isResident(final CubePos cube) {
        return getIfLoaded(cube).isPresent();
    }

    public boolean isReferencedResident(final CubePos cube) {
        return getReferencedResidentOrNull(cube) != null;
    }

    public int referenceCount(final CubePos cube) {
        synchronized (this.lock) {
            final Entry entry = this.entries.get(cube);
            return entry == null ? 0 : entry.references;
        }
    }

    public boolean isRuntimePublishedResident(final CubePos cube) {
        final ResidentCube resident = getReferencedResidentOrNull(cube);
        return resident != null && resident.isRuntimePublished();
    }

    /** The cube if it is in memory, referenced or not. */
    public Optional<ResidentCube> getIfLoaded(final CubePos cube) {
        final Entry entry = this.entries.get(cube);
        // Reads without the lock, relying on the concurrent map and the volatile resident field.
        return entry == null ? Optional.empty() : Optional.ofNullable(entry.resident);
    }

    /** The cube if it is in memory and referenced. */
    @Nullable
    public ResidentCube getReferencedResidentOrNull(final CubePos cube) {
        // Locks because references is a plain field written under the lock.
        synchronized (this.lock) {
            final Entry entry = this.entries.get(cube);
            return entry == null || entry.references <= 0 ? null : entry.resident;
        }
    }

    /** The cube's network payload if it is in memory. */
    public Optional<CubeWithLightV2Payload> loadedPayloadSnapshot(final CubePos cube) {
        return getIfLoaded(cube).map(resident -> resident.payloadSnapshot(this.level.registryAccess()));
    }

    // ---- load or generate ----

    /** The resident cube, loaded from disk or generated on a background worker when not in memory. */
    public CompletableFuture<ResidentCube> getOrGenerate(final CubePos cube) {
        return getOrGenerate(cube, false);
    }

    /** As {@link #getOrGenerate}, on the urgent lane. */
    public CompletableFuture<ResidentCube> getOrGenerateUrgently(final CubePos cube) {
        return getOrGenerate(cube, true);
    }

    private CompletableFuture<ResidentCube> getOrGenerate(final CubePos cube, final boolean urgent) {
        Objects.requireNonNull(cube, "cube");
        synchronized (this.lock) {
            final Entry existing = this.entries.get(cube);
            final ResidentCube resident = existing == null ? null : existing.resident;
            // Returns the resident whether or not it is referenced; this call adds no reference.
            if (resident != null) {
                return CompletableFuture.completedFuture(resident);
            }
            // Checked after the resident test, so cubes already in memory are still handed out
            // while the repository closes.
            if (this.closing) {
                return CompletableFuture.failedFuture(new CancellationException(
                        "The cube repository of " + this.level.dimension().identifier() + " is closing"));
            }
            final Entry entry = existing != null ? existing : this.entries.computeIfAbsent(cube, Entry::new);
            if (entry.loading != null) {
                // cancel(false) also succeeds on a worker that has started, so the background run
                // may continue beside the urgent one. Both complete the same loading future; the
                // second install finds the resident already set and completes with it.
                if (urgent && !entry.urgent && entry.task != null && entry.task.cancel(false)) {
                    // Cancelled on the background lane (its worker may already run): move it to the urgent lane.
                    dequeue(entry);
                    submit(entry, entry.loading, true);
                }
                return entry.loading;
            }
            // Registered before submission, so concurrent callers for the same cube receive this
            // one future instead of queuing a second worker.
            final CompletableFuture<ResidentCube> loading = new CompletableFuture<>();
            entry.loading = loading;
            submit(entry, loading, urgent);
            return loading;
        }
    }

    // Called under the lock.
    private void submit(final Entry entry, final CompletableFuture<ResidentCube> loading, final boolean urgent) {
        entry.urgent = urgent;
        // Submission time, so the worker can report how long the cube waited in the queue.
        final long submitted = System.nanoTime();
        this.queuedGenerations.incrementAndGet();
        // Raised and flagged before submission so a worker that starts at once can already lower
        // it.
        entry.queued.set(true);
        try {
            entry.task = (urgent ? this.urgentExecutor : this.backgroundExecutor)
                    .submit(() -> loadOrGenerate(entry, loading, urgent, submitted));
        } catch (RejectedExecutionException rejected) {
            // A rejected submission (a shut-down pool) undoes the count and the loading state; the
            // entry is dropped only when nobody references it.
            dequeue(entry);
            entry.task = null;
            entry.loading = null;
            if (entry.references <= 0) {
                this.entries.remove(entry.position, entry);
            }
            loading.completeExceptionally(new CancellationException("Cube generation rejected for " + entry.position));
        }
    }

    // Called under the lock when the cube lost its last reference before it was resident.
    private void cancelQueued(final Entry entry) {
        final CompletableFuture<ResidentCube> loading = entry.loading;
        // Nothing to do when no task exists or it already finished; a task that cannot be
        // cancelled delivers its result through install.
        if (loading == null || entry.task == null || !entry.task.cancel(false)) {
            return;
        }
        dequeue(entry);
        entry.task = null;
        entry.loading = null;
        loading.completeExceptionally(new CancellationException("Cube " + entry.position + " is no longer referenced"));
    }

    // A successful cancel(false) may hit a task whose worker already started: only one of them lowers the count.
    private void dequeue(final Entry entry) {
        // compareAndSet makes the decrement happen once even when the worker start and a cancel
        // both reach here.
        if (entry.queued.compareAndSet(true, false)) {
            this.queuedGenerations.decrementAndGet();
        }
    }

    /** Worker body: read the cube from disk, else generate it, then hand it to the server thread. */
    private void loadOrGenerate(final Entry entry, final CompletableFuture<ResidentCube> loading,
                                final boolean urgent, final long submitted) {
        // Lowers the queued count as soon as work starts, so queued and active counts never both
        // hold this cube.
        dequeue(entry);
        this.activeGenerations.incrementAndGet();
        try {
            TeleportCatchupTrace.onGenerationStart(entry.position, System.nanoTime() - submitted, 0L);
            Throwable failure = null;
            // At most three attempts, and none once closing is set: two failures followed by a
            // success still install the cube, and a repository that starts closing before the
            // first attempt ends with a CancellationException that is not recorded as a terminal
            // failure.
            for (int attempt = 1; attempt <= MAX_GENERATION_ATTEMPTS && !this.closing; attempt++) {
                try {
                    final ResidentCube resident = produce(entry, urgent);
                    // Install is queued instead of run here because it changes residency and
                    // publishes to trackers, which belong to the draining thread.
                    this.mainThreadCompletions.add(() -> install(entry, loading, resident));
                    return;
                } catch (Throwable thrown) {
                    // produce uses join, which wraps failures in CompletionException; the cause is
                    // what gets logged and reported.
                    failure = thrown instanceof CompletionException && thrown.getCause() != null
                            ? thrown.getCause() : thrown;
                    // Errors other than StackOverflowError are not retried: the failure is queued
                    // for the server thread and the Error rethrown on this worker; a
                    // StackOverflowError goes through the normal retry path.
                    if (failure instanceof Error error && !(failure instanceof StackOverflowError)) {
                        this.mainThreadCompletions.add(() -> fail(entry, loading, error));
                        throw error;
                    }
                }
            }
            final Throwable terminal = failure != null ? failure
                    : new CancellationException("The cube repository of " + this.level.dimension().identifier()
                            + " is closing");
            if (failure != null) {
                this.terminalFailures.add(entry.position);
                Mc3.LOGGER.error("Failed to load or generate cube {} in {}", entry.position,
                        this.level.dimension().identifier(), failure);
            }
            this.mainThreadCompletions.add(() -> fail(entry, loading, terminal));
        } finally {
            this.activeGenerations.decrementAndGet();
        }
    }

    private ResidentCube produce(final Entry entry, final boolean urgent) throws IOException {
        final CubePos cube = entry.position;
        // Disk wins over generation: a stored copy is always returned when one can be read.
        final Optional<StoredCube> stored = readStored(cube);
        if (stored.isPresent()) {
            final StoredCube persisted = stored.get();
            // Recorded so that later eviction saves a dirty resident even when it does not require
            // durability, keeping the file current.
            entry.onDisk = true;
            return ResidentCube.loaded(persisted, persisted.decodeSection(this.containerFactory));
        }
        // Without a layered generator there is no way to produce an unstored cube, which counts as
        // a failed attempt.
        if (this.generator == null || this.inputs == null) {
            throw new IllegalStateException("Cube " + cube + " is not stored and "
                    + this.level.dimension().identifier() + " has no layered generator");
        }
        // Game time is read on the worker and stamped on the generated resident.
        final long gameTime = this.level.getGameTime();
        if (this.deferredBands) {
            // Deferred bands: the cube is born from terrain; decoration arrives from its column.
            final LayeredChunkGenerator.GeneratedNoiseCube terrain = this.generator.fillCubeThroughCarvers(
                    Blender.empty(), this.inputs.randomState(), this.inputs.carverStructures(), cube,
                    this.inputs.biomeZoomSeed(), this.inputs.worldSeed()).join();
            // Sized to the terrain's entry count; each entry is rewritten to a cube-local position
            // before the cube is built.
            final ShortArrayList postProcessing = new ShortArrayList(terrain.postProcessing().size());
            for (int index = 0; index < terrain.postProcessing().size(); index++) {
                postProcessing.add(DeferredLayerSlices.cubeLocalPostProcessing(terrain.postProcessing().getShort(index)));
            }
            return ResidentCube.generated(new LayeredChunkGenerator.GeneratedNoiseCube(terrain.position(),
                    terrain.layerIndex(), terrain.section(), postProcessing, terrain.status()),
                    CubeTerrainProvenance.generated(), gameTime);
        }
        // The urgent flag is passed through so the full assembly can treat this cube as urgent.
        return ResidentCube.generatedFull(PerCubeFullAssembly.generate(this.inputs, cube, urgent),
                CubeTerrainProvenance.generated(), gameTime);
    }

    /** Reads a stored cube once its pending save has landed; unreadable content is dropped so it regenerates. */
    private Optional<StoredCube> readStored(final CubePos cube) throws IOException {
        // Waits for the latest in-flight save so the read never sees a file older than what was
        // just written.
        awaitPendingSave(cube);
        try {
            return this.diskStore.load(cube);
        } catch (IOException failure) {
            // When the store agrees to discard an unreadable file the cube counts as absent and is
            // generated again; otherwise the read failure becomes an attempt failure.
            if (this.diskStore.discardUnreadable(cube, failure)) {
                return Optional.empty();
            }
            throw failure;
        }
    }

    private void awaitPendingSave(final CubePos cube) {
        // Only the most recent save of the cube is tracked, which is the one that decides the file
        // content.
        final CompletableFuture<Void> save = this.pendingSaves.get(cube);
        if (save != null) {
            try {
                save.join();
            } catch (CompletionException | CancellationException ignored) {
                // A failed save leaves the previous file; it is what there is to read.
            }
        }
    }

    // Server thread.
    private void install(final Entry entry, final CompletableFuture<ResidentCube> loading, final ResidentCube resident) {
        final boolean referenced;
        synchronized (this.lock) {
            // The loading fields are cleared only when they still belong to this run, so a newer
            // load submitted meanwhile is left alone.
            if (entry.loading == loading) {
                entry.loading = null;
                entry.task = null;
            }
            // Three cases skip installation: the repository is closed, the entry was replaced or
            // removed from the map, or a resident is already set. The future then completes with
            // the existing resident when there is one and the repository is open, and fails
            // otherwise.
            if (this.closed || this.entries.get(entry.position) != entry || entry.resident != null) {
                final ResidentCube current = entry.resident;
                if (current != null && !this.closed) {
                    loading.complete(current);
                } else {
                    loading.completeExceptionally(new CancellationException("Cube " + entry.position
                            + " was dropped while it loaded"));
                }
                return;
            }
            entry.resident = resident;
            // A success clears any earlier terminal failure recorded for this position.
            this.terminalFailures.remove(entry.position);
            referenced = entry.references > 0;
        }
        // Promotion runs before the future completes, so callbacks already see live block entities
        // and a resident announced to trackers.
        if (referenced) {
            promote(entry.position, resident);
        }
        loading.complete(resident);
        // A cube whose last reference went while it loaded goes straight to eviction, which may
        // save it or mark it regenerable.
        if (!referenced) {
            evictIfUnreferenced(entry.position);
        }
    }

    // Server thread.
    private void fail(final Entry entry, final CompletableFuture<ResidentCube> loading, final Throwable failure) {
        synchronized (this.lock) {
            if (entry.loading == loading) {
                entry.loading = null;
                entry.task = null;
            }
            // A referenced entry is kept with loading cleared, so the next getOrGenerate submits a
            // fresh attempt.
            if (entry.resident == null && entry.references <= 0 && entry.loading == null) {
                this.entries.remove(entry.position, entry);
            }
        }
        loading.completeExceptionally(failure);
    }

    /** A resident that just became referenced: live block entities, then publication to trackers. */
    private void promote(final CubePos cube, final ResidentCube resident) {
        // Block entities go live before trackers hear of the cube.
        resident.activateBlockEntities(this.level);
        CubeTracker.onResidentReady(this.level, cube);
        if (resident.hasPendingListenerBinds()) {
            resident.bindPendingListeners();
            // Listeners that could not bind yet are kept in pendingListenerBinds and retried on
            // every drain.
            if (resident.hasPendingListenerBinds()) {
                synchronized (this.lock) {
                    this.pendingListenerBinds.add(cube);
                }
            }
        }
    }

    /**
     * Evicts an unreferenced resident: a cube that must be kept is saved first and its column slot
     * windowed once the file exists; a purely generated cube that never reached disk is marked
     * regenerable and its slot keeps the content.
     */
    private void evictIfUnreferenced(final CubePos cube) {
        final ResidentCube resident;
        final Entry entry;
        synchronized (this.lock) {
            entry = this.entries.get(cube);
            // Nothing to evict when the entry is gone, referenced again, or not resident.
            if (entry == null || entry.references > 0 || entry.resident == null) {
                return;
            }
            resident = entry.resident;
        }
        // Deactivated before the save snapshot is taken; if the cube is retained again, retain
        // promotes it and reactivates them.
        resident.deactivateBlockEntities();
        CompletableFuture<Void> save = null;
        if (mustSave(resident, entry)) {
            save = saveOwned(resident, entry);
        }
        synchronized (this.lock) {
            // Checked again after the save has started: a cube retained in the meantime stays in
            // the map, while its save continues.
            if (this.entries.get(cube) == entry && entry.references <= 0) {
                this.entries.remove(cube, entry);
            } else {
                // Referenced again while it was being saved: it stays.
                return;
            }
        }
        if (save != null) {
            // The column sections are windowed only after the write succeeds and only if the cube
            // has not become resident again by the time the server thread runs the step.
            save.whenComplete((ignored, failure) -> this.mainThreadCompletions.add(() -> {
                if (failure == null && !isResident(cube)) {
                    WindowedColumnSections.onCubeEvicted(this.level, cube);
                }
            }));
        } else if (entry.onDisk) {
            WindowedColumnSections.onCubeEvicted(this.level, cube);
        } else if (resident.terrainProvenance().isGeneratedOnly()) {
            this.regenerable.mark(cube);
            WindowedColumnSections.releaseRegenerableMirror(this.level, cube);
        }
    }

    /** Dirty cubes are written when they must be kept, or when a stored copy of them already exists. */
    private static boolean mustSave(final ResidentCube resident, final Entry entry) {
        // A dirty cube that never reached disk and does not require durability is not written; the
        // same dirty cube with onDisk set is written so the stored copy does not fall behind.
        return resident.isDirty() && (resident.requiresDurability() || entry.onDisk);
    }

    /** Runs the work that loads, generations and saves handed to the server thread. */
    public void drainMainThreadCompletions() {
        Runnable completion;
        // Polls until the queue is empty, so steps added while draining run in the same call.
        while ((completion = this.mainThreadCompletions.poll()) != null) {
            try {
                completion.run();
            } catch (RuntimeException failure) {
                Mc3.LOGGER.error("Cube repository completion failed in {}", this.level.dimension().identifier(), failure);
            }
        }
        final List<CubePos> binds;
        synchronized (this.lock) {
            if (this.pendingListenerBinds.isEmpty()) {
                return;
            }
            // Copied under the lock so binding can run outside it.
            binds = List.copyOf(this.pendingListenerBinds);
        }
        for (final CubePos cube : binds) {
            final ResidentCube resident = getReferencedResidentOrNull(cube);
            if (resident != null) {
                resident.bindPendingListeners();
            }
            // A cube leaves the set once it is no longer a referenced resident or has nothing left
            // to bind.
            if (resident == null || !resident.hasPendingListenerBinds()) {
                synchronized (this.lock) {
                    this.pendingListenerBinds.remove(cube);
                }
            }
        }
    }

    /** Queues the terrain of the decoration window around {@code cube} ahead of any player. */
    public void prewarmTerrain(final CubePos cube) {
        // Prewarming applies only with a layered generator and only in full-assembly mode;
        // deferred bands build cubes from terrain alone.
        if (this.inputs != null && !this.deferredBands) {
            PerCubeFullAssembly.prewarm(this.inputs, cube);
        }
    }

    public boolean isQuiescing() {
        return this.quiescing;
    }

    public boolean hasQueuedGenerations() {
        return this.queuedGenerations.get() > 0;
    }

    public int queuedGenerationCount() {
        return this.queuedGenerations.get();
    }

    public int activeGenerationCount() {
        return this.activeGenerations.get();
    }

    public int pendingSaveOperationCount() {
        return this.pendingSaveOperations.get();
    }

    public int allocatedCubeCount() {
        // Counted without the lock, so the figure can be off while cubes are being installed or
        // evicted.
        int count = 0;
        for (final Entry entry : this.entries.values()) {
            if (entry.resident != null) {
                count++;
            }
        }
        return count;
    }

    public int referencedCubeCount() {
        // Locked because the count reads references.
        synchronized (this.lock) {
            int count = 0;
            for (final Entry entry : this.entries.values()) {
                if (entry.resident != null && entry.references > 0) {
                    count++;
                }
            }
            return count;
        }
    }

    /** Cubes whose last load-or-generate failed after every attempt. */
    public int terminalFailureCount() {
        // Size of a concurrent set, read without the repository lock.
        return this.terminalFailures.size();
    }

    /** Engine light refreshes applied to residents before their saves. */
    public long engineLightRefreshCount() {
        return this.engineLightRefreshes.get();
    }

    public long engineLightSkyRewriteCount() {
        return this.engineLightSkyRewrites.get();
    }

    public long engineLightBlockRewriteCount() {
        return this.engineLightBlockRewrites.get();
    }

    public DecorationStrategy decorationStrategy() {
        return this.decorationStrategy;
    }

    @Nullable
    public FarLodGeneration farLodGeneration() {
        return this.farLodGeneration;
    }

    public PalettedContainerFactory containerFactory() {
        return this.containerFactory;
    }

    // ---- column residency ----

    public void tickColumnResidency(final boolean playersPresent) {
        // Activity is set first so drainPending acts on the current player state.
        this.columnResidency.setActive(playersPresent);
        this.columnResidency.drainPending();
    }

    public void onTeleportDestination(final CubePos destination) {
        this.columnResidency.beginTeleportCatchup(destination.x(), destination.z());
    }

    public void holdColumnCatchupForShell() {
        this.columnResidency.holdCatchupForShell();
    }

    public void endColumnCatchup() {
        this.columnResidency.endTeleportCatchup();
    }

    public void onCubeSent(final CubePos cube) {
        this.columnResidency.noteCubeSent(cube.x(), cube.z());
    }

    // ---- decoration import ----

    /** Imports a compatibility column's decoration slice into the referenced resident. */
    public DecorationSliceImport importCompatibilityDecorationSlice(
            final CubePos cube,
            final LevelChunkSection source,
            final int minLocalY,
            final int maxLocalY,
            final List<StoredBlockEntity> blockEntities,
            final List<StoredTick> blockTicks,
            final List<StoredTick> fluidTicks,
            final short[] postProcessing,
            final byte @Nullable [] skyLight,
            final byte @Nullable [] blockLight) {
        // Only a referenced resident accepts a slice; anything else is rejected without touching
        // the cube.
        final ResidentCube resident = getReferencedResidentOrNull(cube);
        if (resident == null) {
            return DecorationSliceImport.REJECTED;
        }
        return resident.importGeneratedDecorationSlice(source, minLocalY, maxLocalY, blockEntities, blockTicks,
                fluidTicks, postProcessing, skyLight, blockLight, this.level.registryAccess());
    }

    // ---- storage ----

    /**
     * Saves a resident this repository holds: its snapshot is taken on the calling thread, the file
     * written on the storage thread.
     *
     * @throws IllegalArgumentException when {@code resident} is not this repository's
     */
    public CompletableFuture<Void> save(final ResidentCube resident) {
        // The entry must hold this exact resident object, not just one at the same position.
        final Entry entry = this.entries.get(resident.position());
        if (entry == null || entry.resident != resident) {
            throw new IllegalArgumentException("Cube " + resident.position() + " is not resident in "
                    + this.level.dimension().identifier());
        }
        return saveOwned(resident, entry);
    }

    private CompletableFuture<Void> saveOwned(final ResidentCube resident, final Entry entry) {
        final CubePos cube = resident.position();
        // Engine light is pulled in before the snapshot so the written file carries it.
        refreshEngineLight(resident);
        // The snapshot is taken here, on the calling thread; the storage thread writes only this
        // snapshot and passes its version to markPersisted.
        final ResidentCube.SaveSnapshot snapshot =
                resident.saveSnapshot(this.level.getGameTime(), this.level.registryAccess());
        this.pendingSaveOperations.incrementAndGet();
        final CompletableFuture<Void> written = new CompletableFuture<>();
        // Replaces any earlier save future of the cube, so readers wait on the newest write.
        this.pendingSaves.put(cube, written);
        try {
            this.ioExecutor.execute(() -> {
                try {
                    this.diskStore.save(snapshot.stored());
                    resident.markPersisted(snapshot.version());
                    entry.onDisk = true;
                    written.complete(null);
                } catch (Throwable failure) {
                    Mc3.LOGGER.error("Failed to save cube {} in {}", cube, this.level.dimension().identifier(), failure);
                    written.completeExceptionally(failure);
                } finally {
                    // Two-argument remove drops the mapping only if it is still this write, so a
                    // newer save of the same cube stays tracked.
                    this.pendingSaves.remove(cube, written);
                    this.pendingSaveOperations.decrementAndGet();
                }
            });
        } catch (RejectedExecutionException rejected) {
            // A rejected submission, for example after the storage pool shut down, is undone here
            // and reported through the returned future.
            this.pendingSaves.remove(cube, written);
            this.pendingSaveOperations.decrementAndGet();
            written.completeExceptionally(rejected);
        }
        return written;
    }

    /** Takes the column light engine's light into a resident whose column is loaded. */
    private void refreshEngineLight(final ResidentCube resident) {
        final CubePos cube = resident.position();
        // Without the column loaded the engine holds no light for this section, so the resident
        // keeps what it has.
        if (this.level.getChunkSource().getChunkNow(cube.x(), cube.z()) == null) {
            return;
        }
        final LevelLightEngine lightEngine = this.level.getChunkSource().getLightEngine();
        final SectionPos section = SectionPos.of(cube.x(), cube.y(), cube.z());
        // Sky stays null in levels without sky light.
        final byte[] sky = this.level.dimensionType().hasSkyLight()
                ? lightCopy(lightEngine.getLayerListener(LightLayer.SKY).getDataLayerData(section)) : null;
        final byte[] block = lightCopy(lightEngine.getLayerListener(LightLayer.BLOCK).getDataLayerData(section));
        // Nothing is counted when the engine has neither layer for the section.
        if (sky == null && block == null) {
            return;
        }
        // The returned flags name which layers changed; each set bit raises its own rewrite
        // counter.
        final int changed = resident.refreshEngineLight(sky, block);
        this.engineLightRefreshes.incrementAndGet();
        if ((changed & ResidentCube.ENGINE_LIGHT_SKY_CHANGED) != 0) {
            this.engineLightSkyRewrites.incrementAndGet();
        }
        if ((changed & ResidentCube.ENGINE_LIGHT_BLOCK_CHANGED) != 0) {
            this.engineLightBlockRewrites.incrementAndGet();
        }
    }

    /** A copy of a light engine layer, counted by {@link LightMapCopyTelemetry}. */
    static byte @Nullable [] lightCopy(@Nullable final DataLayer layer) {
        if (layer == null) {
            return null;
        }
        // Cloned so later changes in the engine do not alter what the resident or the save
        // receives.
        final byte[] copy = layer.getData().clone();
        LightMapCopyTelemetry.recordCopy(copy.length);
        return copy;
    }

    /** The stored form of {@code cube} on disk, after any pending save of it. */
    public Optional<StoredCube> loadPersisted(final CubePos cube) throws IOException {
        awaitPendingSave(cube);
        return this.diskStore.load(cube);
    }

    /** Whether {@code cube} has a file on disk or a save of it is being written. */
    public boolean isPersistedOnDisk(final CubePos cube) {
        // A save still being written counts as persisted even before its file exists.
        return this.pendingSaves.containsKey(cube) || this.diskStore.exists(cube);
    }

    /** Whether {@code cube} can be generated again instead of being read from a stored copy. */
    public boolean isRegenerableWithoutStoreCopy(final CubePos cube) {
        return this.regenerable.contains(cube);
    }

    public boolean columnHoldsNoStoredCubes(final int columnX, final int columnZ) {
        return !this.diskStore.hasAnyCubeInColumn(columnX, columnZ);
    }

    /** A stub-saved column was read: its covered cubes without a file are regenerable. */
    public void adoptStubbedRegenerable(final ChunkPos column, final int[] sectionYs) {
        for (final int sectionY : sectionYs) {
            // Section Ys outside the cube bounds are skipped.
            if (!CubePos.isInBounds(column.x(), sectionY, column.z())) {
                continue;
            }
            final CubePos cube = CubePos.of(column.x(), sectionY, column.z());
            // Cubes with a file or a save in flight are read from disk instead, so they are not
            // marked.
            if (!isPersistedOnDisk(cube)) {
                this.regenerable.mark(cube);
            }
        }
    }

    /**
     * Saves every resident that must be kept inside one durability batch, waits for every cube write,
     * and promotes deferred fast saves.
     */
    private void flushAndWait(final boolean finalFlush) {
        this.quiescing = true;
        if (finalFlush) {
            // Set before cancelling queued tasks so no new submission can start during the final
            // flush; workers already running stop retrying.
            this.closing = true;
            synchronized (this.lock) {
                for (final Entry entry : this.entries.values()) {
                    if (entry.resident == null) {
                        cancelQueued(entry);
                    }
                }
            }
        }
        try {
            // All writes of the flush share one durability batch, which ends in the finally block
            // even if a write fails.
            this.diskStore.beginBatch();
            final List<CompletableFuture<Void>> writes = new ArrayList<>();
            try {
                // Iterates a copy because evictions and installs may change the map during the
                // flush.
                for (final Entry entry : List.copyOf(this.entries.values())) {
                    final ResidentCube resident = entry.resident;
                    if (resident != null && mustSave(resident, entry)) {
                        writes.add(saveOwned(resident, entry));
                    }
                }
                // Adds saves started earlier, such as those of evictions; the new ones are also in
                // pendingSaves, so some futures are joined twice, which has no further effect.
                writes.addAll(this.pendingSaves.values());
                Throwable failure = null;
                // Every write is waited for before deciding, and only the first failure is
                // reported.
                for (final CompletableFuture<Void> write : writes) {
                    try {
                        write.join();
                    } catch (CompletionException | CancellationException writeFailure) {
                        if (failure == null) {
                            failure = writeFailure;
                        }
                    }
                }
                if (failure != null) {
                    throw new IllegalStateException("Cube saves failed in " + this.level.dimension().identifier(),
                            failure);
                }
            } finally {
                this.diskStore.endBatch();
            }
            // Reached only when every write succeeded, since a failure throws before this line.
            this.diskStore.promoteDeferredFastSaves();
        } catch (IOException failure) {
            throw new UncheckedIOException("Cube storage flush failed in " + this.level.dimension().identifier(),
                    failure);
        } finally {
            // A final flush leaves quiescing set, so the repository stays quiescent until closed.
            if (!finalFlush) {
                this.quiescing = false;
            }
        }
    }

    /** Saves what must be kept, stops the workers and releases columns and live block entities. */
    private void close() {
        if (this.closed) {
            return;
        }
        RuntimeException flushFailure = null;
        // A flush failure is held so executors, columns and block entities are still released; it
        // is rethrown at the end.
        try {
            flushAndWait(true);
        } catch (RuntimeException failure) {
            flushFailure = failure;
        }
        this.closed = true;
        // Workers are interrupted, while the storage pool gets a plain shutdown so queued saves
        // can finish, with a wait of up to 30 seconds.
        this.backgroundExecutor.shutdownNow();
        this.urgentExecutor.shutdownNow();
        if (this.prefetchExecutor != null) {
            this.prefetchExecutor.shutdownNow();
        }
        this.ioExecutor.shutdown();
        try {
            if (!this.ioExecutor.awaitTermination(30L, TimeUnit.SECONDS)) {
                Mc3.LOGGER.warn("Cube saves of {} did not finish within 30 seconds", this.level.dimension().identifier());
            }
        } catch (InterruptedException interrupted) {
            Thread.currentThread().interrupt();
        }
        if (this.farLodGeneration != null) {
            this.farLodGeneration.close();
        }
        this.columnResidency.releaseAll();
        if (this.columnResidency != ColumnResidencyHook.NONE) {
            PlayerTicketSuppression.setSuppressed(this.level.getChunkSource().chunkMap.getDistanceManager(), false);
        }
        // Futures are collected under the lock and failed after it is released, so their callbacks
        // run without holding the lock.
        final List<CompletableFuture<ResidentCube>> abandoned = new ArrayList<>();
        synchronized (this.lock) {
            for (final Entry entry : this.entries.values()) {
                final ResidentCube resident = entry.resident;
                if (resident != null) {
                    resident.deactivateBlockEntities();
                }
                if (entry.loading != null) {
                    abandoned.add(entry.loading);
                    entry.loading = null;
                }
            }
            this.entries.clear();
            this.pendingListenerBinds.clear();
        }
        // Queued installs and failures are dropped; the futures of entries still loading are
        // failed below instead.
        this.mainThreadCompletions.clear();
        for (final CompletableFuture<ResidentCube> loading : abandoned) {
            loading.completeExceptionally(new CancellationException(
                    "The cube repository of " + this.level.dimension().identifier() + " closed"));
        }
        if (flushFailure != null) {
            throw flushFailure;
        }
    }
}
