// Stand-in for Minecraft's net.minecraft.server.level.ChunkMap (not the real class): only what dev.mc3 calls.
package net.minecraft.server.level;

import com.mojang.logging.LogUtils;
import it.unimi.dsi.fastutil.longs.Long2ObjectLinkedOpenHashMap;
import it.unimi.dsi.fastutil.longs.Long2ObjectMap;
import it.unimi.dsi.fastutil.longs.Long2ObjectOpenHashMap;
import it.unimi.dsi.fastutil.longs.LongArrayList;
import it.unimi.dsi.fastutil.longs.LongLinkedOpenHashSet;
import it.unimi.dsi.fastutil.longs.LongSet;
import java.io.IOException;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.function.BooleanSupplier;
import java.util.function.Supplier;

import net.fabricmc.fabric.api.event.lifecycle.v1.ServerChunkEvents;
import net.minecraft.core.HolderGetter;
import net.minecraft.core.RegistryAccess;
import net.minecraft.core.SectionPos;
import net.minecraft.core.registries.Registries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.NbtAccounter;
import net.minecraft.nbt.NbtIo;
import net.minecraft.world.entity.ai.village.poi.PoiManager;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.chunk.ChunkAccess;
import net.minecraft.world.level.chunk.ChunkGenerator;
import net.minecraft.world.level.chunk.ChunkGeneratorStructureState;
import net.minecraft.world.level.chunk.ImposterProtoChunk;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraft.world.level.chunk.ProtoChunk;
import net.minecraft.world.level.chunk.UpgradeData;
import net.minecraft.world.level.chunk.status.ChunkStatus;
import net.minecraft.world.level.chunk.storage.RegionStorageInfo;
import net.minecraft.world.level.chunk.storage.SerializableChunkData;
import net.minecraft.world.level.levelgen.NoiseBasedChunkGenerator;
import net.minecraft.world.level.levelgen.NoiseGeneratorSettings;
import net.minecraft.world.level.levelgen.RandomState;
import net.minecraft.world.level.levelgen.blending.Blender;
import net.minecraft.world.level.levelgen.synth.NormalNoise;
import org.jetbrains.annotations.Nullable;
import org.slf4j.Logger;

/**
 * Loads, generates, saves and unloads the columns of a server level as their tickets come and
 * go, and tells players which columns they can see. Loading and generation run on the calling
 * thread, one caller at a time; the encoding and writing of saved columns run on one IO thread,
 * in order.
 */
public class ChunkMap {
    private static final Logger LOGGER = LogUtils.getLogger();
    private static final int REGION_SHIFT = 5;

    private final ServerLevel level;
    private final ServerChunkCache chunkSource;
    private final ChunkGenerator generator;
    private final RandomState randomState;
    private final ChunkGeneratorStructureState chunkGeneratorState;
    private final ThreadedLevelLightEngine lightEngine;
    private final PoiManager poiManager = new PoiManager();
    private final DistanceManager distanceManager = new DistanceManager();
    private final Long2ObjectLinkedOpenHashMap<ChunkHolder> visibleChunkMap = new Long2ObjectLinkedOpenHashMap<>();
    private final Long2ObjectMap<ProtoChunk> protoChunks = new Long2ObjectOpenHashMap<>();
    private final LongLinkedOpenHashSet pendingLoads = new LongLinkedOpenHashSet();
    private final Path storageFolder;
    private final RegionStorageInfo storageInfo;
    private final ExecutorService ioExecutor;
    private final Map<Long, CompletableFuture<Void>> pendingWrites = new ConcurrentHashMap<>();
    private final Map<ServerPlayer, SectionPos> playerSections = new LinkedHashMap<>();
    private int serverViewDistance;

    public ChunkMap(ServerLevel level, ServerChunkCache chunkSource, Path storageFolder, ChunkGenerator generator,
                    int viewDistance) {
        this.level = level;
        this.chunkSource = chunkSource;
        this.storageFolder = storageFolder;
        this.generator = generator;
        this.serverViewDistance = viewDistance;
        this.distanceManager.updatePlayerTickets(viewDistance);
        this.storageInfo = new RegionStorageInfo(storageFolder.getFileName() == null ? "world" : storageFolder.getFileName().toString(),
                level.dimension(), "chunk");
        RegistryAccess registryAccess = level.registryAccess();
        long seed = level.getSeed();
        this.randomState = this.createRandomState(generator, registryAccess.lookupOrThrow(Registries.NOISE), seed);
        this.chunkGeneratorState = ChunkGeneratorStructureState.createForNormal(this.randomState, seed,
                registryAccess.lookupOrThrow(Registries.STRUCTURE_SET));
        this.lightEngine = new ThreadedLevelLightEngine(chunkSource, this);
        this.ioExecutor = Executors.newSingleThreadExecutor(runnable -> {
            Thread thread = new Thread(runnable, "Chunk IO " + level.dimension().identifier());
            thread.setDaemon(true);
            return thread;
        });
    }

    /**
     * The level's noise state: from a noise generator's own settings, else from the overworld
     * settings of the level's registries.
     */
    private RandomState createRandomState(ChunkGenerator generator, HolderGetter<NormalNoise.NoiseParameters> noises, long seed) {
        NoiseGeneratorSettings settings = generator instanceof NoiseBasedChunkGenerator noise
                ? noise.generatorSettings().value()
                : this.level.registryAccess().lookupOrThrow(Registries.NOISE_SETTINGS).getOrThrow(NoiseGeneratorSettings.OVERWORLD).value();
        return RandomState.create(settings, noises, seed);
    }

    ChunkGenerator generator() {
        return this.generator;
    }

    RandomState randomState() {
        return this.randomState;
    }

    ChunkGeneratorStructureState generatorState() {
        return this.chunkGeneratorState;
    }

    public ThreadedLevelLightEngine getLightEngine() {
        return this.lightEngine;
    }

    public PoiManager getPoiManager() {
        return this.poiManager;
    }

    public DistanceManager getDistanceManager() {
        return this.distanceManager;
    }

    public synchronized @Nullable ChunkHolder getVisibleChunkIfPresent(long packedChunk) {
        return this.visibleChunkMap.get(packedChunk);
    }

    /** A column in memory, full or still generating, whose light can be computed. */
    synchronized @Nullable ChunkAccess getChunkForLighting(int chunkX, int chunkZ) {
        LevelChunk full = this.chunkSource.getChunkNow(chunkX, chunkZ);
        return full != null ? full : this.protoChunks.get(ChunkPos.pack(chunkX, chunkZ));
    }

    public synchronized @Nullable LevelChunk getChunkToSend(long packedChunk) {
        ChunkHolder holder = this.visibleChunkMap.get(packedChunk);
        return holder == null ? null : holder.getChunkToSend();
    }

    // ---- tickets, loading and unloading ----

    /** Applies ticket changes: columns that gained a ticket are loaded, columns that lost theirs are saved and unloaded. */
    public synchronized void tick(BooleanSupplier haveTime) {
        this.distanceManager.purgeStaleTickets();
        if (this.distanceManager.runAllUpdates()) {
            LongSet wanted = this.distanceManager.getFullChunks();
            LongArrayList unload = new LongArrayList();
            for (Long2ObjectMap.Entry<ChunkHolder> entry : this.visibleChunkMap.long2ObjectEntrySet()) {
                int ticketLevel = this.distanceManager.getTicketLevelAt(entry.getLongKey());
                entry.getValue().setTicketLevel(ticketLevel);
                if (!wanted.contains(entry.getLongKey())) {
                    unload.add(entry.getLongKey());
                }
            }
            // Columns that lost their ticket are saved and dropped within this call, where
            // Minecraft queues them and unloads them over later ticks.
            unload.forEach(this::unloadChunk);
            for (long packed : wanted) {
                if (!this.visibleChunkMap.containsKey(packed)) {
                    this.pendingLoads.add(packed);
                }
            }
            this.pendingLoads.removeIf(packed -> !wanted.contains(packed));
        }
        // At least one column per tick; more while the tick has time left.
        boolean first = true;
        // Each load here runs to the end on the calling thread, reading and generation included,
        // where Minecraft schedules that work on worker threads.
        while (!this.pendingLoads.isEmpty() && (first || haveTime.getAsBoolean())) {
            first = false;
            long packed = this.pendingLoads.removeFirstLong();
            if (!this.visibleChunkMap.containsKey(packed)) {
                this.loadFullChunk(ChunkPos.unpack(packed));
            }
        }
    }

    /** The full column, from memory, disk or the generator; it joins the level and its watchers are told. */
    public synchronized LevelChunk loadFullChunk(ChunkPos pos) {
        long packed = pos.pack();
        ChunkHolder holder = this.visibleChunkMap.get(packed);
        if (holder != null && holder.getFullChunk() != null) {
            return holder.getFullChunk();
        }
        LevelChunk full;
        ChunkAccess loaded = this.protoChunks.containsKey(packed) ? this.protoChunks.get(packed) : this.scheduleChunkLoad(pos).join();
        if (loaded instanceof ImposterProtoChunk imposter) {
            full = imposter.getWrapped();
        } else {
            ProtoChunk proto = (ProtoChunk) loaded;
            this.protoChunks.put(packed, proto);
            this.generateTo(proto, ChunkStatus.SPAWN);
            full = new LevelChunk(this.level, proto, null);
        }
        this.protoChunks.remove(packed);
        if (holder == null) {
            holder = new ChunkHolder(pos, this.distanceManager.getTicketLevelAt(packed), this.level, this);
            this.visibleChunkMap.put(packed, holder);
        }
        holder.setChunk(full);
        this.chunkSource.addLoadedChunk(full);
        full.runPostLoad();
        ServerChunkEvents.CHUNK_LOAD.invoker().onChunkLoad(this.level, full);
        this.lightEngine.initializeLight(full, true);
        this.onChunkReadyToSend(holder, full);
        return full;
    }

    /** A column below full status: in memory, else loaded or generated up to that status when asked to. */
    public synchronized @Nullable ChunkAccess getPartialChunk(ChunkPos pos, ChunkStatus status, boolean loadOrGenerate) {
        long packed = pos.pack();
        ProtoChunk proto = this.protoChunks.get(packed);
        if (proto == null && loadOrGenerate) {
            ChunkAccess loaded = this.scheduleChunkLoad(pos).join();
            if (loaded instanceof ImposterProtoChunk) {
                return this.loadFullChunk(pos);
            }
            proto = (ProtoChunk) loaded;
            this.protoChunks.put(packed, proto);
        }
        if (proto == null) {
            return null;
        }
        if (proto.getPersistedStatus().isBefore(status)) {
            if (!loadOrGenerate) {
                return null;
            }
            this.generateTo(proto, status);
        }
        return proto;
    }

    /** The column as stored, else a new empty one that generation starts from. */
    private CompletableFuture<ChunkAccess> scheduleChunkLoad(ChunkPos pos) {
        // The file is read before the future is made, so the future is always already complete;
        // Minecraft reads columns from disk asynchronously.
        ChunkAccess stored = this.readChunk(pos);
        return CompletableFuture.completedFuture(stored != null ? stored : this.newProtoChunk(pos));
    }

    private ProtoChunk newProtoChunk(ChunkPos pos) {
        return new ProtoChunk(pos, UpgradeData.EMPTY, this.level, this.level.palettedContainerFactory(), null);
    }

    private void unloadChunk(long packed) {
        ChunkHolder holder = this.visibleChunkMap.remove(packed);
        if (holder == null) {
            return;
        }
        // No chunk-unload event fires for the column here, unlike Minecraft with Fabric's
        // lifecycle events, which fire one when a column is unloaded.
        LevelChunk chunk = holder.getFullChunk();
        if (chunk != null) {
            this.save(chunk);
            this.chunkSource.removeLoadedChunk(chunk.getPos().x(), chunk.getPos().z());
            this.lightEngine.unloadColumn(chunk);
        }
    }

    // ---- generation ----

    /** Runs the generation steps after the chunk's status, up to the target status. */
    private void generateTo(ProtoChunk chunk, ChunkStatus target) {
        while (chunk.getPersistedStatus().isBefore(target)) {
            ChunkStatus next = nextStatus(chunk.getPersistedStatus());
            this.runStep(chunk, next);
            chunk.setPersistedStatus(next);
        }
    }

    private static ChunkStatus nextStatus(ChunkStatus status) {
        ChunkStatus next = ChunkStatus.FULL;
        while (next.getParent() != null && next.getParent() != status) {
            next = next.getParent();
        }
        return next;
    }

    private void runStep(ProtoChunk chunk, ChunkStatus step) {
        Blender blender = Blender.empty();
        if (step == ChunkStatus.STRUCTURE_STARTS) {
            this.generator.createStructures(this.level.registryAccess(), this.chunkGeneratorState,
                    this.level.structureManager(), chunk, this.level.getServer().getStructureManager(), this.level.dimension());
        } else if (step == ChunkStatus.BIOMES) {
            this.generator.createBiomes(this.randomState, blender, this.level.structureManager(), chunk).join();
        } else if (step == ChunkStatus.NOISE) {
            this.generator.fillFromNoise(blender, this.randomState, this.level.structureManager(), chunk).join();
        } else if (step == ChunkStatus.SURFACE) {
            this.generator.buildSurface(this.region(chunk, 1, ChunkStatus.BIOMES), this.level.structureManager(), this.randomState, chunk);
        } else if (step == ChunkStatus.CARVERS) {
            WorldGenRegion region = this.region(chunk, 0);
            this.generator.applyCarvers(region, this.level.getSeed(), this.randomState, region.getBiomeManager(),
                    this.level.structureManager(), chunk);
        } else if (step == ChunkStatus.FEATURES) {
            this.generator.applyBiomeDecoration(this.region(chunk, 1), chunk, this.level.structureManager());
        } else if (step == ChunkStatus.INITIALIZE_LIGHT) {
            this.lightEngine.initializeLight(chunk, false);
        } else if (step == ChunkStatus.LIGHT) {
            // Neighbours finish their decoration first: a column past light is never written by a neighbour's.
            this.region(chunk, 1, ChunkStatus.INITIALIZE_LIGHT);
            this.lightEngine.lightChunk(chunk, false);
        } else if (step == ChunkStatus.SPAWN) {
            this.generator.spawnOriginalMobs(this.region(chunk, 0));
        }
    }

    /** The chunk and its neighbours within the radius, the neighbours generated up to carvers. */
    private WorldGenRegion region(ProtoChunk center, int radius) {
        return this.region(center, radius, ChunkStatus.CARVERS);
    }

    /** The chunk and its neighbours within the radius, the neighbours generated up to the given status. */
    private WorldGenRegion region(ProtoChunk center, int radius, ChunkStatus neighbourStatus) {
        List<ChunkAccess> chunks = new ArrayList<>();
        ChunkPos pos = center.getPos();
        for (int dz = -radius; dz <= radius; dz++) {
            for (int dx = -radius; dx <= radius; dx++) {
                if (dx == 0 && dz == 0) {
                    chunks.add(center);
                    continue;
                }
                ChunkPos neighbour = new ChunkPos(pos.x() + dx, pos.z() + dz);
                LevelChunk full = this.chunkSource.getChunkNow(neighbour.x(), neighbour.z());
                chunks.add(full != null ? full : this.getPartialChunk(neighbour, neighbourStatus, true));
            }
        }
        return new WorldGenRegion(this.level, chunks, center, radius);
    }

    // ---- players ----

    /** A player entered the level: its view is loaded and sent. */
    public synchronized void addPlayer(ServerPlayer player) {
        SectionPos section = SectionPos.of(player.blockPosition());
        this.playerSections.put(player, section);
        this.distanceManager.addPlayer(section, player);
        this.updateChunkTracking(player, null, new ChunkPos(section.x(), section.z()));
    }

    public synchronized void removePlayer(ServerPlayer player) {
        // Only the player's ticket goes: the columns it was sent are not dropped from its view,
        // unlike Minecraft, which drops every column the player tracked.
        SectionPos section = this.playerSections.remove(player);
        if (section != null) {
            this.distanceManager.removePlayer(section, player);
        }
    }

    /** The player may have moved: its section's ticket and the columns it sees follow it. */
    public synchronized void move(ServerPlayer player) {
        SectionPos previous = this.playerSections.get(player);
        SectionPos current = SectionPos.of(player.blockPosition());
        if (previous == null || previous.equals(current)) {
            return;
        }
        this.playerSections.put(player, current);
        ChunkPos from = new ChunkPos(previous.x(), previous.z());
        ChunkPos to = new ChunkPos(current.x(), current.z());
        if (!from.equals(to)) {
            this.distanceManager.removePlayer(previous, player);
            this.distanceManager.addPlayer(current, player);
            this.updateChunkTracking(player, from, to);
        }
    }

    private void updateChunkTracking(ServerPlayer player, @Nullable ChunkPos from, ChunkPos to) {
        // Always the server's view distance, not limited by the distance the client asks for as in
        // Minecraft.
        int radius = this.serverViewDistance;
        if (from != null) {
            for (int x = from.x() - radius; x <= from.x() + radius; x++) {
                for (int z = from.z() - radius; z <= from.z() + radius; z++) {
                    if (!isInView(to, x, z, radius)) {
                        player.connection.chunkSender.dropChunk(player, new ChunkPos(x, z));
                    }
                }
            }
        }
        for (int x = to.x() - radius; x <= to.x() + radius; x++) {
            for (int z = to.z() - radius; z <= to.z() + radius; z++) {
                if (from != null && isInView(from, x, z, radius)) {
                    continue;
                }
                LevelChunk chunk = this.getChunkToSend(ChunkPos.pack(x, z));
                if (chunk != null) {
                    this.markChunkPendingToSend(player, chunk);
                }
            }
        }
    }

    /**
     * A square of columns, as is the distance test in getPlayers; Minecraft's tracking view is
     * round and leaves out the square's corners.
     */
    private static boolean isInView(ChunkPos center, int x, int z, int radius) {
        return Math.abs(x - center.x()) <= radius && Math.abs(z - center.z()) <= radius;
    }

    /** The players who see the column (only those at the edge of their view when asked). */
    public synchronized List<ServerPlayer> getPlayers(ChunkPos pos, boolean onlyOnWatchDistanceEdge) {
        List<ServerPlayer> players = new ArrayList<>();
        for (Map.Entry<ServerPlayer, SectionPos> entry : this.playerSections.entrySet()) {
            int distance = Math.max(Math.abs(entry.getValue().x() - pos.x()), Math.abs(entry.getValue().z() - pos.z()));
            if (onlyOnWatchDistanceEdge ? distance == this.serverViewDistance : distance <= this.serverViewDistance) {
                players.add(entry.getKey());
            }
        }
        return players;
    }

    /** A column became full: every player who sees it gets it. */
    private void onChunkReadyToSend(ChunkHolder holder, LevelChunk chunk) {
        for (ServerPlayer player : this.getPlayers(holder.getPos(), false)) {
            this.markChunkPendingToSend(player, chunk);
        }
    }

    private void markChunkPendingToSend(ServerPlayer player, LevelChunk chunk) {
        player.connection.chunkSender.markChunkPendingToSend(chunk);
    }

    /** Hands each full column's changed blocks to the players that see it. */
    synchronized void broadcastChanges() {
        for (ChunkHolder holder : this.visibleChunkMap.values()) {
            LevelChunk chunk = holder.getTickingChunk();
            if (chunk != null) {
                holder.broadcastChanges(chunk);
            }
        }
    }

    /** Columns whose blocks tick. */
    synchronized List<LevelChunk> tickingChunks() {
        List<LevelChunk> chunks = new ArrayList<>();
        for (ChunkHolder holder : this.visibleChunkMap.values()) {
            LevelChunk chunk = holder.getTickingChunk();
            if (chunk != null) {
                chunks.add(chunk);
            }
        }
        return chunks;
    }

    /** Columns ticking entities with a player within eight columns: where mobs may spawn. */
    synchronized List<LevelChunk> spawnableChunks() {
        List<LevelChunk> chunks = new ArrayList<>();
        for (ChunkHolder holder : this.visibleChunkMap.values()) {
            LevelChunk chunk = holder.getFullChunk();
            if (chunk == null || !holder.getFullStatus().isOrAfter(FullChunkStatus.ENTITY_TICKING)) {
                continue;
            }
            for (SectionPos section : this.playerSections.values()) {
                if (Math.max(Math.abs(section.x() - holder.getPos().x()), Math.abs(section.z() - holder.getPos().z())) <= 8) {
                    chunks.add(chunk);
                    break;
                }
            }
        }
        return chunks;
    }

    // ---- saving ----

    /** Saves every changed column; with flush, waits until all of them are written. */
    public synchronized void saveAllChunks(boolean flush) {
        for (ChunkHolder holder : this.visibleChunkMap.values()) {
            LevelChunk chunk = holder.getFullChunk();
            if (chunk != null) {
                this.save(chunk);
            }
        }
        for (ProtoChunk proto : this.protoChunks.values()) {
            this.save(proto);
        }
        if (flush) {
            this.flushWorker();
        }
    }

    /** Saves the column if it changed since its last save; true when a save was started. */
    private boolean save(ChunkAccess chunk) {
        if (!chunk.tryMarkSaved()) {
            return false;
        }
        ChunkPos pos = chunk.getPos();
        SerializableChunkData data = SerializableChunkData.copyOf(this.level, chunk);
        this.write(pos, data::write);
        return true;
    }

    /** Encodes and writes the column on the IO thread, after any earlier write of it. */
    public CompletableFuture<Void> write(ChunkPos pos, Supplier<CompoundTag> tagSupplier) {
        long packed = pos.pack();
        CompletableFuture<Void> write = CompletableFuture.runAsync(() -> {
            CompoundTag tag = tagSupplier.get();
            Path file = this.chunkFile(pos);
            try {
                Files.createDirectories(file.getParent());
                Path temp = file.resolveSibling(file.getFileName() + ".tmp");
                try (OutputStream out = Files.newOutputStream(temp)) {
                    NbtIo.writeCompressed(tag, out);
                }
                Files.move(temp, file, StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE);
            } catch (IOException e) {
                throw new UncheckedIOException("Failed to save chunk " + pos, e);
            }
        }, this.ioExecutor);
        this.pendingWrites.put(packed, write);
        write.whenComplete((ignored, failure) -> {
            this.pendingWrites.remove(packed, write);
            if (failure != null) {
                LOGGER.error("Failed to save chunk {}", pos, failure);
            }
        });
        return write;
    }

    /** The column's saved data, after any pending write of it. */
    public Optional<CompoundTag> read(ChunkPos pos) {
        // Waits for any pending write of the column, running server tasks meanwhile when on the
        // server thread, then reads the file on the caller; Minecraft's read returns a future
        // instead of blocking.
        CompletableFuture<Void> pending = this.pendingWrites.get(pos.pack());
        if (pending != null) {
            this.level.getServer().managedBlock(pending::isDone);
        }
        Path file = this.chunkFile(pos);
        if (!Files.exists(file)) {
            return Optional.empty();
        }
        try {
            return Optional.of(NbtIo.readCompressed(file, NbtAccounter.unlimitedHeap()));
        } catch (IOException e) {
            throw new UncheckedIOException("Failed to read chunk " + pos, e);
        }
    }

    private @Nullable ChunkAccess readChunk(ChunkPos pos) {
        Optional<CompoundTag> tag = this.read(pos);
        if (tag.isEmpty()) {
            return null;
        }
        SerializableChunkData data = SerializableChunkData.parse(this.level, this.level.palettedContainerFactory(), tag.get());
        return data.read(this.level, this.poiManager, this.storageInfo, pos);
    }

    /**
     * Each column is its own compressed NBT file in a folder per 32 by 32 columns, for example
     * column (33, -1) at region/r.1.-1/c.33.-1.nbt; Minecraft packs a region's columns into one
     * r.x.z.mca file.
     */
    private Path chunkFile(ChunkPos pos) {
        return this.storageFolder.resolve("region")
                .resolve("r." + (pos.x() >> REGION_SHIFT) + "." + (pos.z() >> REGION_SHIFT))
                .resolve("c." + pos.x() + "." + pos.z() + ".nbt");
    }

    /** Waits until every started write is on disk, running the server's queued tasks meanwhile. */
    public void flushWorker() {
        CompletableFuture<Void> drained = CompletableFuture.runAsync(() -> {
        }, this.ioExecutor);
        this.level.getServer().managedBlock(drained::isDone);
        drained.join();
    }

    public void close() {
        this.saveAllChunks(true);
        this.ioExecutor.shutdown();
    }
}
