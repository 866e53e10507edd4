// Stand-in for Minecraft's net.minecraft.server.level.ServerChunkCache (not the real class): only what dev.mc3 calls.
package net.minecraft.server.level;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import net.minecraft.core.BlockPos;
import net.minecraft.core.SectionPos;
import net.minecraft.world.entity.MobCategory;
import net.minecraft.world.entity.ai.village.poi.PoiManager;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.LightLayer;
import net.minecraft.world.level.NaturalSpawner;
import net.minecraft.world.level.chunk.ChunkAccess;
import net.minecraft.world.level.chunk.ChunkGenerator;
import net.minecraft.world.level.chunk.ChunkGeneratorStructureState;
import net.minecraft.world.level.chunk.ChunkSource;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraft.world.level.chunk.status.ChunkStatus;
import net.minecraft.world.level.gamerules.GameRules;
import net.minecraft.world.level.levelgen.RandomState;
import org.jetbrains.annotations.Nullable;

/**
 * A server level's chunk source: full columns by position (kept by {@link ChunkSource}), loaded,
 * generated, saved and unloaded by {@link #chunkMap} as tickets come and go.
 */
public class ServerChunkCache extends ChunkSource {
    public final ChunkMap chunkMap;
    private final ServerLevel level;
    private @Nullable NaturalSpawner.SpawnState lastSpawnState;

    public ServerChunkCache(ServerLevel level, Path storageFolder, ChunkGenerator generator, int viewDistance) {
        this.level = level;
        this.chunkMap = new ChunkMap(level, this, storageFolder, generator, viewDistance);
    }

    public ChunkGenerator getGenerator() {
        return this.chunkMap.generator();
    }

    public RandomState randomState() {
        return this.chunkMap.randomState();
    }

    public ChunkGeneratorStructureState getGeneratorState() {
        return this.chunkMap.generatorState();
    }

    @Override
    public ThreadedLevelLightEngine getLightEngine() {
        return this.chunkMap.getLightEngine();
    }

    public PoiManager getPoiManager() {
        return this.chunkMap.getPoiManager();
    }

    /** A full column, loaded or generated if needed; a partial one only from what is in memory. */
    @Override
    public @Nullable ChunkAccess getChunk(int chunkX, int chunkZ, ChunkStatus status, boolean loadOrGenerate) {
        LevelChunk full = this.getChunkNow(chunkX, chunkZ);
        if (full != null) {
            return full;
        }
        if (status == ChunkStatus.FULL) {
            return super.getChunk(chunkX, chunkZ, status, loadOrGenerate);
        }
        return this.chunkMap.getPartialChunk(new ChunkPos(chunkX, chunkZ), status, loadOrGenerate);
    }

    /** Loads or generates a column asked for without a ticket; a one-tick ticket keeps it until the next tick. */
    @Override
    protected @Nullable LevelChunk loadChunk(int chunkX, int chunkZ) {
        ChunkPos pos = new ChunkPos(chunkX, chunkZ);
        this.chunkMap.getDistanceManager().addTicket(TicketType.UNKNOWN, pos, ChunkLevel.FULL_CHUNK_LEVEL);
        return this.chunkMap.loadFullChunk(pos);
    }

    public void addTicketWithRadius(TicketType type, ChunkPos pos, int radius) {
        this.chunkMap.getDistanceManager().addTicketWithRadius(type, pos, radius);
    }

    public void removeTicketWithRadius(TicketType type, ChunkPos pos, int radius) {
        this.chunkMap.getDistanceManager().removeTicketWithRadius(type, pos, radius);
    }

    public @Nullable NaturalSpawner.SpawnState getLastSpawnState() {
        return this.lastSpawnState;
    }

    /** One tick: tickets, column loading and unloading, light of changed blocks, then the ticking columns. */
    public void tick(BooleanSupplier haveTime, boolean tickChunks) {
        this.chunkMap.tick(haveTime);
        this.getLightEngine().runLightUpdates();
        if (tickChunks) {
            this.tickChunks();
        }
    }

    /** Block changes go out; then, with mob spawning on, each ticking column near a player gets its spawn attempts. */
    private void tickChunks() {
        this.chunkMap.broadcastChanges();
        List<LevelChunk> spawnable = this.chunkMap.spawnableChunks();
        NaturalSpawner.SpawnState state = NaturalSpawner.createState(spawnable.size(), this.level.getAllEntities());
        this.lastSpawnState = state;
        if (!this.level.getGameRules().get(GameRules.SPAWN_MOBS)) {
            return;
        }
        // Friendly mobs only try every 400 ticks.
        boolean spawnFriendlies = this.level.getGameTime() % 400L == 0L;
        List<MobCategory> categories = new ArrayList<>();
        for (MobCategory category : MobCategory.values()) {
            if (category != MobCategory.MISC && (spawnFriendlies || !category.isFriendly())) {
                categories.add(category);
            }
        }
        for (LevelChunk chunk : spawnable) {
            NaturalSpawner.spawnForChunk(this.level, chunk, state, categories);
        }
    }

    /** The full columns whose blocks tick. */
    public List<LevelChunk> tickingChunks() {
        return this.chunkMap.tickingChunks();
    }

    public void blockChanged(BlockPos pos) {
        ChunkHolder holder = this.chunkMap.getVisibleChunkIfPresent(ChunkPos.pack(pos.getX() >> 4, pos.getZ() >> 4));
        if (holder != null) {
            holder.blockChanged(pos);
        }
    }

    /** A section's light changed: on the server thread, its column's holder notes it for the next broadcast. */
    public void onLightUpdate(LightLayer layer, SectionPos pos) {
        this.level.getServer().execute(() -> {
            ChunkHolder holder = this.chunkMap.getVisibleChunkIfPresent(ChunkPos.pack(pos.x(), pos.z()));
            if (holder != null) {
                holder.sectionLightChanged(layer, pos.y());
            }
        });
    }

    public void move(ServerPlayer player) {
        this.chunkMap.move(player);
    }

    public void save(boolean flush) {
        this.chunkMap.saveAllChunks(flush);
    }

    @Override
    public void close() {
        this.chunkMap.close();
    }
}
