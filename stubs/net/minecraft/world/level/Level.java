// Stand-in for Minecraft's net.minecraft.world.level.Level (not the real class): only what dev.mc3 calls.
package net.minecraft.world.level;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicLong;
import java.util.function.Predicate;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Holder;
import net.minecraft.core.RegistryAccess;
import net.minecraft.core.particles.ParticleOptions;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.MinecraftServer;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.RandomSource;
import net.minecraft.world.DifficultyInstance;
import net.minecraft.world.attribute.EnvironmentAttributeReader;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.flag.FeatureFlagSet;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.biome.BiomeManager;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.entity.TickingBlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.border.WorldBorder;
import net.minecraft.world.level.chunk.ChunkAccess;
import net.minecraft.world.level.chunk.ChunkSource;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraft.world.level.chunk.PalettedContainerFactory;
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

import org.jspecify.annotations.Nullable;

/**
 * A dimension: its chunks are kept by its chunk source, its entities in a plain list, its time in
 * a counter. Subclasses supply the chunk source and the players.
 */
public abstract class Level implements LevelAccessor, AutoCloseable {
    public static final ResourceKey<Level> OVERWORLD = key("overworld");
    public static final ResourceKey<Level> NETHER = key("the_nether");
    public static final ResourceKey<Level> END = key("the_end");

    private final ResourceKey<Level> dimension;
    private final RegistryAccess registryAccess;
    private final DimensionType dimensionType;
    private final boolean isClientSide;
    private final PalettedContainerFactory palettedContainerFactory;
    private final WorldBorder worldBorder = new WorldBorder();
    private final RandomSource random = RandomSource.create();
    private final List<Entity> entities = new CopyOnWriteArrayList<>();
    private final List<TickingBlockEntity> blockEntityTickers = new CopyOnWriteArrayList<>();
    private final AtomicLong subTickCount = new AtomicLong();
    private final BiomeManager biomeManager;
    private volatile long gameTime;
    private final LevelData levelData = new LevelData() {
        @Override
        public long getGameTime() {
            return gameTime;
        }
    };

    protected Level(ResourceKey<Level> dimension, RegistryAccess registryAccess, DimensionType dimensionType,
                    boolean isClientSide, long biomeZoomSeed) {
        this.dimension = dimension;
        this.registryAccess = registryAccess;
        this.dimensionType = dimensionType;
        this.isClientSide = isClientSide;
        this.palettedContainerFactory = PalettedContainerFactory.create(registryAccess);
        this.biomeManager = new BiomeManager(this, biomeZoomSeed);
    }

    private static ResourceKey<Level> key(String path) {
        return ResourceKey.create(Registries.DIMENSION, Identifier.fromNamespaceAndPath("minecraft", path));
    }

    public ResourceKey<Level> dimension() {
        return dimension;
    }

    @Override
    public DimensionType dimensionType() {
        return dimensionType;
    }

    @Override
    public RegistryAccess registryAccess() {
        return registryAccess;
    }

    @Override
    public boolean isClientSide() {
        return isClientSide;
    }

    public PalettedContainerFactory palettedContainerFactory() {
        return palettedContainerFactory;
    }

    @Override
    public int getMinY() {
        return dimensionType.minY();
    }

    @Override
    public int getHeight() {
        return dimensionType.height();
    }

    public abstract ChunkSource getChunkSource();

    public abstract List<? extends Player> players();

    @Override
    public @Nullable ChunkAccess getChunk(int chunkX, int chunkZ, ChunkStatus status, boolean loadOrGenerate) {
        return getChunkSource().getChunk(chunkX, chunkZ, status, loadOrGenerate);
    }

    @Override
    public LevelChunk getChunk(int chunkX, int chunkZ) {
        return (LevelChunk) getChunk(chunkX, chunkZ, ChunkStatus.FULL, true);
    }

    public LevelChunk getChunkAt(BlockPos pos) {
        return getChunk(pos.getX() >> 4, pos.getZ() >> 4);
    }

    @Override
    public boolean hasChunk(int chunkX, int chunkZ) {
        return getChunkSource().hasChunk(chunkX, chunkZ);
    }

    /** Loaded chunk or null: reads never load or generate. */
    private @Nullable LevelChunk loadedChunk(BlockPos pos) {
        return getChunkSource().getChunkNow(pos.getX() >> 4, pos.getZ() >> 4);
    }

    @Override
    public BlockState getBlockState(BlockPos pos) {
        if (isOutsideBuildHeight(pos)) {
            return Blocks.VOID_AIR.defaultBlockState();
        }
        // Only chunks that are already loaded are read here, and an unloaded position reads as
        // air; Minecraft's Level.getBlockState fetches the chunk through getChunk, which loads it
        // when needed.
        LevelChunk chunk = loadedChunk(pos);
        return chunk == null ? Blocks.AIR.defaultBlockState() : chunk.getBlockState(pos);
    }

    @Override
    public FluidState getFluidState(BlockPos pos) {
        return getBlockState(pos).getFluidState();
    }

    @Override
    public @Nullable BlockEntity getBlockEntity(BlockPos pos) {
        // An unloaded chunk gives null here; Minecraft's Level uses getChunkAt and, on the server,
        // gives null to callers off its own thread.
        LevelChunk chunk = isOutsideBuildHeight(pos) ? null : loadedChunk(pos);
        return chunk == null ? null : chunk.getBlockEntity(pos, LevelChunk.EntityCreationType.IMMEDIATE);
    }

    @SuppressWarnings("unchecked")
    public <T extends BlockEntity> Optional<T> getBlockEntity(BlockPos pos, BlockEntityType<T> type) {
        BlockEntity blockEntity = getBlockEntity(pos);
        return blockEntity != null && blockEntity.getType() == type ? Optional.of((T) blockEntity) : Optional.empty();
    }

    public void setBlockEntity(BlockEntity blockEntity) {
        // Both this method and removeBlockEntity skip a position whose chunk is not loaded, while
        // Minecraft's Level fetches the chunk through getChunkAt.
        LevelChunk chunk = loadedChunk(blockEntity.getBlockPos());
        if (chunk != null) {
            chunk.setBlockEntity(blockEntity);
        }
    }

    public void removeBlockEntity(BlockPos pos) {
        LevelChunk chunk = loadedChunk(pos);
        if (chunk != null) {
            chunk.removeBlockEntity(pos);
        }
    }

    public boolean setBlock(BlockPos pos, BlockState state, @Block.UpdateFlags int flags, int updateLimit) {
        if (isOutsideBuildHeight(pos)) {
            return false;
        }
        LevelChunk chunk = getChunkAt(pos);
        BlockState previous = chunk.setBlockState(pos, state, flags);
        if (previous == null) {
            return false;
        }
        // Only the chunk is changed and clients told here: updateLimit goes unused, and none of
        // the neighbour, shape or lighting updates of Minecraft's setBlock are made.
        if ((flags & Block.UPDATE_CLIENTS) != 0) {
            sendBlockUpdated(pos, previous, state, flags);
        }
        return true;
    }

    public boolean setBlock(BlockPos pos, BlockState state, @Block.UpdateFlags int flags) {
        return setBlock(pos, state, flags, 512);
    }

    public boolean removeBlock(BlockPos pos, boolean movedByPiston) {
        // A block holding fluid is set back to its own state here, and movedByPiston adds no flag;
        // Minecraft's removeBlock places the fluid's legacy block, with the piston flag when
        // asked.
        return setBlock(pos, getFluidState(pos).isEmpty() ? Blocks.AIR.defaultBlockState() : getBlockState(pos), Block.UPDATE_ALL);
    }

    public boolean destroyBlock(BlockPos pos, boolean dropResources, @Nullable Entity breaker, int updateLimit) {
        // This always sets air and ignores dropResources and breaker; Minecraft's destroyBlock
        // also drops loot when asked, fires break events and leaves a fluid's legacy block.
        return !getBlockState(pos).isAir() && setBlock(pos, Blocks.AIR.defaultBlockState(), Block.UPDATE_ALL, updateLimit);
    }

    /** Told of every block change sent to clients; nothing by default. */
    public void sendBlockUpdated(BlockPos pos, BlockState oldState, BlockState newState, @Block.UpdateFlags int flags) {
    }

    @Override
    public int getHeight(Heightmap.Types type, int x, int z) {
        // Every column goes to the chunk check here; Minecraft's Level.getHeight gives sea level
        // plus one for a column beyond the world's horizontal limits.
        if (!hasChunk(x >> 4, z >> 4)) {
            return getMinY();
        }
        return getChunk(x >> 4, z >> 4).getHeight(type, x & 15, z & 15) + 1;
    }

    @Override
    public BiomeManager getBiomeManager() {
        return biomeManager;
    }

    /** The biome stored in the loaded chunk there, else the containers' default biome. */
    @Override
    public Holder<Biome> getUncachedNoiseBiome(int quartX, int quartY, int quartZ) {
        ChunkAccess chunk = getChunkSource().getChunkNow(quartX >> 2, quartZ >> 2);
        if (chunk == null) {
            return palettedContainerFactory.createForBiomes().get(0, 0, 0);
        }
        int sectionY = Math.clamp(quartY >> 2, chunk.getMinSectionY(), chunk.getMaxSectionY());
        return chunk.getSection(chunk.getSectionIndexFromSectionY(sectionY)).getNoiseBiome(quartX & 3, quartY & 3, quartZ & 3);
    }

    @Override
    public int getSeaLevel() {
        return 63;
    }

    @Override
    public int getSkyDarken() {
        // Fixed at 0 here, while Minecraft's Level returns a darkening value it keeps updated with
        // time and weather.
        return 0;
    }

    @Override
    public LevelLightEngine getLightEngine() {
        return getChunkSource().getLightEngine();
    }

    @Override
    public WorldBorder getWorldBorder() {
        return worldBorder;
    }

    @Override
    public FeatureFlagSet enabledFeatures() {
        return FeatureFlagSet.of();
    }

    @Override
    public EnvironmentAttributeReader environmentAttributes() {
        return EnvironmentAttributeReader.EMPTY;
    }

    public DifficultyInstance getCurrentDifficultyAt(BlockPos pos) {
        return new DifficultyInstance();
    }

    public @Nullable MinecraftServer getServer() {
        return null;
    }

    public RandomSource getRandom() {
        return random;
    }

    public LevelData getLevelData() {
        return levelData;
    }

    public long getGameTime() {
        return gameTime;
    }

    /** Advances the game time by one tick. */
    public void tickTime() {
        gameTime++;
    }

    public long nextSubTickCount() {
        return subTickCount.getAndIncrement();
    }

    public LevelTickAccess<Block> getBlockTicks() {
        return new ChunkTickAccess<>(true);
    }

    public LevelTickAccess<Fluid> getFluidTicks() {
        return new ChunkTickAccess<>(false);
    }

    /** Routes ticks to the loaded chunk holding their position; ticks outside loaded chunks are dropped. */
    private final class ChunkTickAccess<T> implements LevelTickAccess<T> {
        private final boolean blocks;

        private ChunkTickAccess(boolean blocks) {
            this.blocks = blocks;
        }

        @SuppressWarnings("unchecked")
        private @Nullable LevelTickAccess<T> at(BlockPos pos) {
            LevelChunk chunk = loadedChunk(pos);
            if (chunk == null) {
                return null;
            }
            return (LevelTickAccess<T>) (blocks ? chunk.getBlockTicks() : chunk.getFluidTicks());
        }

        @Override
        public void schedule(ScheduledTick<T> tick) {
            LevelTickAccess<T> ticks = at(tick.pos());
            if (ticks != null) {
                ticks.schedule(tick);
            }
        }

        @Override
        public boolean hasScheduledTick(BlockPos pos, T type) {
            LevelTickAccess<T> ticks = at(pos);
            return ticks != null && ticks.hasScheduledTick(pos, type);
        }

        @Override
        public int count() {
            // Always 0 here, however many ticks the chunks hold; Minecraft's server tick store
            // counts them.
            return 0;
        }
    }

    public void addBlockEntityTicker(TickingBlockEntity ticker) {
        blockEntityTickers.add(ticker);
    }

    /** Runs every block-entity ticker once, dropping the removed ones. */
    public void tickBlockEntities() {
        blockEntityTickers.removeIf(TickingBlockEntity::isRemoved);
        for (TickingBlockEntity ticker : blockEntityTickers) {
            if (!ticker.isRemoved()) {
                ticker.tick();
            }
        }
    }

    public boolean addFreshEntity(Entity entity) {
        // This accepts every entity, even a duplicate, while Minecraft's server level returns
        // false for an entity whose UUID it already holds.
        entities.add(entity);
        return true;
    }

    public void removeEntity(Entity entity) {
        entities.remove(entity);
    }

    public Iterable<Entity> getAllEntities() {
        return entities;
    }

    public @Nullable Player getNearestPlayer(double x, double y, double z, double maxDistance, @Nullable Predicate<Entity> predicate) {
        Player nearest = null;
        double best = maxDistance < 0 ? Double.MAX_VALUE : maxDistance * maxDistance;
        for (Player player : players()) {
            if (predicate != null && !predicate.test(player)) {
                continue;
            }
            double distance = player.distanceToSqr(x, y, z);
            if (distance < best) {
                best = distance;
                nearest = player;
            }
        }
        return nearest;
    }

    public <T extends Entity> List<T> getEntities(EntityTypeTest<Entity, T> type, AABB box, Predicate<? super T> selector) {
        List<T> found = new ArrayList<>();
        for (Entity entity : entities) {
            T cast = type.tryCast(entity);
            if (cast != null && box.intersects(entity.getBoundingBox()) && selector.test(cast)) {
                found.add(cast);
            }
        }
        return found;
    }

    public List<Entity> getEntities(@Nullable Entity except, AABB box, @Nullable Predicate<? super Entity> selector) {
        List<Entity> found = new ArrayList<>();
        for (Entity entity : entities) {
            if (entity != except && box.intersects(entity.getBoundingBox()) && (selector == null || selector.test(entity))) {
                found.add(entity);
            }
        }
        return found;
    }

    /** No sound, particles or level events are played by the stand-in. */
    public void playSound(@Nullable Entity except, BlockPos pos, SoundEvent sound, SoundSource source, float volume, float pitch) {
    }

    public void addParticle(ParticleOptions particle, double x, double y, double z, double xd, double yd, double zd) {
    }

    public void levelEvent(@Nullable Entity source, int type, BlockPos pos, int data) {
    }

    public void gameEvent(Holder<GameEvent> gameEvent, Vec3 position, GameEvent.Context context) {
    }

    @Override
    public void close() {
    }

    @Override
    public String toString() {
        return getClass().getSimpleName() + "[" + dimension.identifier() + "]";
    }
}
