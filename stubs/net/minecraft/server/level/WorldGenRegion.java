// Stand-in for Minecraft's net.minecraft.server.level.WorldGenRegion (not the real class): only what dev.mc3 calls.
package net.minecraft.server.level;

import java.util.List;
import java.util.concurrent.atomic.AtomicLong;
import java.util.function.Predicate;
import java.util.function.Supplier;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Holder;
import net.minecraft.core.RegistryAccess;
import net.minecraft.core.particles.ParticleOptions;
import net.minecraft.server.MinecraftServer;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.RandomSource;
import net.minecraft.world.DifficultyInstance;
import net.minecraft.world.attribute.EnvironmentAttributeReader;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.flag.FeatureFlagSet;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.WorldGenLevel;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.biome.BiomeManager;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.border.WorldBorder;
import net.minecraft.world.level.chunk.ChunkAccess;
import net.minecraft.world.level.chunk.ChunkSource;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraft.world.level.chunk.ProtoChunk;
import net.minecraft.world.level.chunk.status.ChunkStatus;
import net.minecraft.world.level.dimension.DimensionType;
import net.minecraft.world.level.entity.EntityTypeTest;
import net.minecraft.world.level.gameevent.GameEvent;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.level.lighting.LevelLightEngine;
import net.minecraft.world.level.material.Fluid;
import net.minecraft.world.level.material.FluidState;
import net.minecraft.world.level.storage.LevelData;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.minecraft.world.ticks.LevelTickAccess;
import net.minecraft.world.ticks.ScheduledTick;
import org.jetbrains.annotations.Nullable;

/**
 * The square of columns a generation step of its centre column may read and write: the centre and
 * its neighbours within the step's radius. Everything else is read from the level.
 */
public class WorldGenRegion implements WorldGenLevel {
    private final ServerLevel level;
    private final List<ChunkAccess> cache;
    private final ChunkAccess center;
    private final int size;
    private final ChunkPos firstPos;
    private final long seed;
    private final BiomeManager biomeManager;
    private final RandomSource random;
    private final AtomicLong subTickCount = new AtomicLong();
    private @Nullable Supplier<String> currentlyGenerating;

    /** The columns are in rows of increasing z, each row of increasing x, centred on the centre column. */
    public WorldGenRegion(ServerLevel level, List<ChunkAccess> chunks, ChunkAccess center, int radius) {
        this.level = level;
        this.cache = List.copyOf(chunks);
        this.center = center;
        this.size = radius * 2 + 1;
        this.firstPos = new ChunkPos(center.getPos().x() - radius, center.getPos().z() - radius);
        this.seed = level.getSeed();
        this.biomeManager = new BiomeManager(this, BiomeManager.obfuscateSeed(this.seed));
        // Seeded with the level seed xor the centre's packed position, whereas Minecraft takes
        // this random from the level's random state at the centre column's origin.
        this.random = RandomSource.create(this.seed ^ center.getPos().pack());
    }

    public ChunkPos getCenter() {
        return this.center.getPos();
    }

    @Override
    public ChunkAccess getChunk(int chunkX, int chunkZ) {
        ChunkAccess chunk = this.getChunk(chunkX, chunkZ, ChunkStatus.EMPTY, false);
        if (chunk == null) {
            throw new IllegalStateException("Requested chunk unavailable during world generation: [" + chunkX + ", " + chunkZ + "]"
                    + " (region around " + this.center.getPos() + (this.currentlyGenerating == null ? "" : ", " + this.currentlyGenerating.get()) + ")");
        }
        return chunk;
    }

    /**
     * loadOrGenerate is ignored: a column outside the region or short of the status gives null
     * here, whereas Minecraft throws when loadOrGenerate is true.
     */
    @Override
    public @Nullable ChunkAccess getChunk(int chunkX, int chunkZ, ChunkStatus status, boolean loadOrGenerate) {
        if (!this.hasChunk(chunkX, chunkZ)) {
            return null;
        }
        ChunkAccess chunk = this.cache.get((chunkZ - this.firstPos.z()) * this.size + (chunkX - this.firstPos.x()));
        return chunk.getPersistedStatus().isOrAfter(status) ? chunk : null;
    }

    @Override
    public boolean hasChunk(int chunkX, int chunkZ) {
        return chunkX >= this.firstPos.x() && chunkX < this.firstPos.x() + this.size
                && chunkZ >= this.firstPos.z() && chunkZ < this.firstPos.z() + this.size;
    }

    private ChunkAccess chunkAt(BlockPos pos) {
        return this.getChunk(pos.getX() >> 4, pos.getZ() >> 4);
    }

    @Override
    public BlockState getBlockState(BlockPos pos) {
        return this.chunkAt(pos).getBlockState(pos);
    }

    @Override
    public FluidState getFluidState(BlockPos pos) {
        return this.chunkAt(pos).getFluidState(pos);
    }

    @Override
    public @Nullable BlockEntity getBlockEntity(BlockPos pos) {
        return this.chunkAt(pos).getBlockEntity(pos);
    }

    /** Writes stay within the columns of the region. */
    @Override
    public boolean ensureCanWrite(BlockPos pos) {
        // Any column of the region is writable here, whereas Minecraft allows writes only within
        // the step's write radius around the centre column and logs the writes it refuses.
        return this.hasChunk(pos.getX() >> 4, pos.getZ() >> 4) && !this.isOutsideBuildHeight(pos.getY());
    }

    @Override
    public boolean setBlock(BlockPos pos, BlockState state, @Block.UpdateFlags int flags, int updateLimit) {
        if (!this.ensureCanWrite(pos)) {
            return false;
        }
        ChunkAccess chunk = this.chunkAt(pos);
        // Only the block state is stored: unlike Minecraft, no block entity is created or removed
        // here and no position is marked for post-processing.
        BlockState previous = chunk.setBlockState(pos, state, flags);
        return previous != null;
    }

    @Override
    public boolean removeBlock(BlockPos pos, boolean movedByPiston) {
        return this.setBlock(pos, this.getFluidState(pos).isEmpty() ? Blocks.AIR.defaultBlockState() : this.getBlockState(pos), Block.UPDATE_ALL);
    }

    @Override
    public boolean destroyBlock(BlockPos pos, boolean dropResources, @Nullable Entity breaker, int updateLimit) {
        BlockState state = this.getBlockState(pos);
        // dropResources and breaker are ignored, so nothing drops, whereas Minecraft drops the
        // block's resources into the level when dropResources is true.
        return !state.isAir() && this.setBlock(pos, Blocks.AIR.defaultBlockState(), Block.UPDATE_ALL, updateLimit);
    }

    /** Entities made during generation join the level. */
    @Override
    public boolean addFreshEntity(Entity entity) {
        // The entity goes straight into the level, whereas Minecraft adds it to the column that
        // holds it.
        return this.level.addFreshEntity(entity);
    }

    @Override
    public int getHeight(Heightmap.Types type, int x, int z) {
        return this.getChunk(x >> 4, z >> 4).getHeight(type, x & 15, z & 15) + 1;
    }

    @Override
    public BiomeManager getBiomeManager() {
        return this.biomeManager;
    }

    @Override
    public Holder<Biome> getUncachedNoiseBiome(int quartX, int quartY, int quartZ) {
        return this.level.getUncachedNoiseBiome(quartX, quartY, quartZ);
    }

    @Override
    public int getMinY() {
        return this.level.getMinY();
    }

    @Override
    public int getHeight() {
        return this.level.getHeight();
    }

    @Override
    public int getSeaLevel() {
        return this.level.getSeaLevel();
    }

    @Override
    public long getSeed() {
        return this.seed;
    }

    @Override
    public void setCurrentlyGenerating(@Nullable Supplier<String> currentlyGenerating) {
        this.currentlyGenerating = currentlyGenerating;
    }

    @Override
    public ServerLevel getLevel() {
        return this.level;
    }

    @Override
    public @Nullable MinecraftServer getServer() {
        return this.level.getServer();
    }

    @Override
    public DifficultyInstance getCurrentDifficultyAt(BlockPos pos) {
        return this.level.getCurrentDifficultyAt(pos);
    }

    @Override
    public LevelData getLevelData() {
        return this.level.getLevelData();
    }

    @Override
    public ChunkSource getChunkSource() {
        return this.level.getChunkSource();
    }

    @Override
    public RandomSource getRandom() {
        return this.random;
    }

    @Override
    public LevelTickAccess<Block> getBlockTicks() {
        return new ChunkTicks<>(true);
    }

    @Override
    public LevelTickAccess<Fluid> getFluidTicks() {
        return new ChunkTicks<>(false);
    }

    /** Ticks scheduled in the region go to the column holding their position. */
    private final class ChunkTicks<T> implements LevelTickAccess<T> {
        private final boolean blocks;

        private ChunkTicks(boolean blocks) {
            this.blocks = blocks;
        }

        @SuppressWarnings("unchecked")
        private LevelTickAccess<T> at(BlockPos pos) {
            ChunkAccess chunk = chunkAt(pos);
            if (chunk instanceof ProtoChunk proto) {
                return (LevelTickAccess<T>) (this.blocks ? proto.getBlockTicks() : proto.getFluidTicks());
            }
            LevelChunk full = (LevelChunk) chunk;
            return (LevelTickAccess<T>) (this.blocks ? full.getBlockTicks() : full.getFluidTicks());
        }

        @Override
        public void schedule(ScheduledTick<T> tick) {
            if (hasChunk(tick.pos().getX() >> 4, tick.pos().getZ() >> 4)) {
                this.at(tick.pos()).schedule(tick);
            }
        }

        @Override
        public boolean hasScheduledTick(BlockPos pos, T type) {
            return hasChunk(pos.getX() >> 4, pos.getZ() >> 4) && this.at(pos).hasScheduledTick(pos, type);
        }

        @Override
        public int count() {
            return 0;
        }
    }

    @Override
    public long nextSubTickCount() {
        return this.subTickCount.getAndIncrement();
    }

    @Override
    public int getSkyDarken() {
        return 0;
    }

    @Override
    public LevelLightEngine getLightEngine() {
        return this.level.getLightEngine();
    }

    @Override
    public WorldBorder getWorldBorder() {
        return this.level.getWorldBorder();
    }

    @Override
    public boolean isClientSide() {
        return false;
    }

    @Override
    public RegistryAccess registryAccess() {
        return this.level.registryAccess();
    }

    @Override
    public FeatureFlagSet enabledFeatures() {
        return this.level.enabledFeatures();
    }

    @Override
    public DimensionType dimensionType() {
        return this.level.dimensionType();
    }

    @Override
    public EnvironmentAttributeReader environmentAttributes() {
        return this.level.environmentAttributes();
    }

    /** No player takes part in generation. */
    @Override
    public @Nullable Player getNearestPlayer(double x, double y, double z, double maxDistance, @Nullable Predicate<Entity> predicate) {
        return null;
    }

    @Override
    public <T extends Entity> List<T> getEntities(EntityTypeTest<Entity, T> type, AABB box, Predicate<? super T> selector) {
        return List.of();
    }

    @Override
    public List<Entity> getEntities(@Nullable Entity except, AABB box, @Nullable Predicate<? super Entity> selector) {
        return List.of();
    }

    @Override
    public List<Player> players() {
        return List.of();
    }

    @Override
    public void playSound(@Nullable Entity except, BlockPos pos, SoundEvent sound, SoundSource source, float volume, float pitch) {
    }

    @Override
    public void addParticle(ParticleOptions particle, double x, double y, double z, double xd, double yd, double zd) {
    }

    @Override
    public void levelEvent(@Nullable Entity source, int type, BlockPos pos, int data) {
    }

    @Override
    public void gameEvent(Holder<GameEvent> gameEvent, Vec3 position, GameEvent.Context context) {
    }
}
