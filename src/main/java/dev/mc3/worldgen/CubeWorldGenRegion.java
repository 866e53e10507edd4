/*
 * Gives decoration code a WorldGenLevel over shared cube terrain. The first access to a column
 * copies that column's window sections from the TerrainSource into a cached ProtoChunk, and every
 * later read or write inside the window goes to that copy. Reads above or below the window fall
 * through to the pristine terrain, while non-air writes there are dropped and logged as
 * SwallowedWrites. Ticks, fresh entities and block entities pile up in the region's lists and
 * chunks, and the caller harvests them, along with the anchor column's sections, after the pass.
 * Level services that need a ServerLevel throw when none was given.
 */
package dev.mc3.worldgen;

import dev.mc3.api.cube.CubePos;

import it.unimi.dsi.fastutil.longs.Long2ObjectMap;
import it.unimi.dsi.fastutil.longs.Long2ObjectOpenHashMap;
import it.unimi.dsi.fastutil.shorts.ShortList;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.EnumSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Predicate;
import java.util.function.Supplier;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Holder;
import net.minecraft.core.QuartPos;
import net.minecraft.core.RegistryAccess;
import net.minecraft.core.SectionPos;
import net.minecraft.core.particles.ParticleOptions;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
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
import net.minecraft.world.level.block.EntityBlock;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.border.WorldBorder;
import net.minecraft.world.level.chunk.ChunkAccess;
import net.minecraft.world.level.chunk.ChunkSource;
import net.minecraft.world.level.chunk.LevelChunkSection;
import net.minecraft.world.level.chunk.PalettedContainerFactory;
import net.minecraft.world.level.chunk.ProtoChunk;
import net.minecraft.world.level.chunk.UpgradeData;
import net.minecraft.world.level.chunk.status.ChunkStatus;
import net.minecraft.world.level.dimension.DimensionType;
import net.minecraft.world.level.entity.EntityTypeTest;
import net.minecraft.world.level.gameevent.GameEvent;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.level.levelgen.WorldgenRandom;
import net.minecraft.world.level.lighting.LevelLightEngine;
import net.minecraft.world.level.material.Fluid;
import net.minecraft.world.level.material.FluidState;
import net.minecraft.world.level.storage.LevelData;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.minecraft.world.ticks.LevelTickAccess;
import net.minecraft.world.ticks.ProtoChunkTicks;
import net.minecraft.world.ticks.ScheduledTick;
import net.minecraft.world.ticks.TickPriority;

import org.jspecify.annotations.Nullable;

/**
 * A world-gen level over pristine cube terrain for one decoration pass, without the server's chunk
 * pipeline. Every column it is asked for gets a chunk whose sections are private copies of the
 * terrain for the cube window {@code windowMinCubeY..windowMaxCubeY} (section index = cube Y minus
 * the window bottom), so decoration never writes into the shared terrain. Reads outside the window
 * see the terrain as it is; writes there are swallowed and reported. Block entities, scheduled ticks
 * (with trigger ticks relative to now) and added entities are collected for the caller to harvest.
 */
public final class CubeWorldGenRegion implements WorldGenLevel {
    /** Pristine, shared and read-only terrain: the section of one cube. */
    @FunctionalInterface
    public interface TerrainSource {
        /**
         * Called for any column the pass touches, and for cube Ys outside the window when reads
         * fall through. A null result fails when the region copies or reads it.
         */
        LevelChunkSection section(int chunkX, int chunkZ, int sectionY);
    }

    /** A write the region dropped because it fell outside the cube window. */
    public record SwallowedWrite(BlockPos pos, BlockState state) {
    }

    /**
     * The only column read by the section and postProcessing harvest methods.
     */
    private final ChunkPos anchorColumn;
    /**
     * Inclusive window bounds; only cubes in this range are copied and writable.
     */
    private final int windowMinCubeY;
    private final int windowMaxCubeY;
    private final TerrainSource terrain;
    private final long worldSeed;
    private final RegistryAccess registryAccess;
    private final PalettedContainerFactory containerFactory;
    private final int seaLevel;
    /**
     * Handed out by getRandom; reseedRandom resets it in place.
     */
    private final WorldgenRandom random;
    private final @Nullable ServerLevel level;
    private final LayerHeightAccessor windowAccessor;
    private final BiomeManager biomeManager;
    /**
     * Copied columns keyed by packed ChunkPos. Each column is built once, so writes made through
     * one call are seen by later calls.
     */
    private final Long2ObjectMap<ProtoChunk> columns = new Long2ObjectOpenHashMap<>();
    private final CollectingTicks<Block> blockTicks = new CollectingTicks<>();
    private final CollectingTicks<Fluid> fluidTicks = new CollectingTicks<>();
    private final List<Entity> freshEntities = new ArrayList<>();
    private final List<SwallowedWrite> swallowedWrites = new ArrayList<>();
    /**
     * Counts every section copied, including sections the pass never touches.
     */
    private long sectionCopies;
    /**
     * Sub-tick order for createTick, counting from 0 in creation order.
     */
    private long subTickCount;

    /**
     * minCubeY and maxCubeY are used only to check that the window covers them.
     */
    public CubeWorldGenRegion(ChunkPos anchorColumn, int minCubeY, int maxCubeY, int windowMinCubeY,
                              int windowMaxCubeY, TerrainSource terrain, long worldSeed,
                              RegistryAccess registryAccess, PalettedContainerFactory containerFactory,
                              int seaLevel, WorldgenRandom random, @Nullable ServerLevel level) {
        // For example, span 0..2 with window -1..3 passes, window 1..3 fails because 1 > 0, and
        // span 3..2 fails outright.
        if (windowMinCubeY > minCubeY || windowMaxCubeY < maxCubeY || minCubeY > maxCubeY) {
            throw new IllegalArgumentException("Cube window " + windowMinCubeY + ".." + windowMaxCubeY
                    + " must contain the span " + minCubeY + ".." + maxCubeY);
        }
        this.anchorColumn = anchorColumn;
        this.windowMinCubeY = windowMinCubeY;
        this.windowMaxCubeY = windowMaxCubeY;
        this.terrain = terrain;
        this.worldSeed = worldSeed;
        this.registryAccess = registryAccess;
        this.containerFactory = containerFactory;
        this.seaLevel = seaLevel;
        this.random = random;
        this.level = level;
        // Block frame of the window: window -2..1 gives minY -32 and height 64. Section index 0 of
        // every copied chunk is therefore windowMinCubeY.
        this.windowAccessor = new LayerHeightAccessor(SectionPos.sectionToBlockCoord(windowMinCubeY),
                SectionPos.sectionToBlockCoord(windowMaxCubeY - windowMinCubeY + 1));
        // The zoomed biome manager samples this region's getUncachedNoiseBiome, so it sees
        // pristine biomes rather than the copies.
        this.biomeManager = new BiomeManager(this, BiomeManager.obfuscateSeed(worldSeed));
    }

    // ---- harvest ----------------------------------------------------------------------------

    /** The anchor column's section of cube {@code cubeY} (inside the window). */
    public LevelChunkSection section(int cubeY) {
        // Creates the anchor column if no call has touched it yet, in which case this returns an
        // unmodified copy of the terrain.
        return getChunk(anchorColumn.x(), anchorColumn.z()).getSection(windowIndex(cubeY));
    }

    /** The anchor column's packed post-processing offsets in cube {@code cubeY}, or null if none. */
    public short @Nullable [] postProcessing(int cubeY) {
        // The proto chunk's array is indexed by section index; a slot can be null or empty when
        // nothing in that cube was marked.
        ShortList packed = ((ProtoChunk) getChunk(anchorColumn.x(), anchorColumn.z())).getPostProcessing()[windowIndex(cubeY)];
        if (packed == null || packed.isEmpty()) {
            return null;
        }
        return packed.toShortArray();
    }

    /** Block entities placed in any column of the region. */
    public Map<BlockPos, BlockEntity> placedBlockEntities() {
        // Merges the block entities of every copied column, in the columns map's iteration order.
        Map<BlockPos, BlockEntity> placed = new LinkedHashMap<>();
        for (ProtoChunk chunk : columns.values()) {
            placed.putAll(chunk.getBlockEntities());
        }
        return placed;
    }

    /** Block-entity data placed, not yet loaded, in any column of the region. */
    public Map<BlockPos, CompoundTag> placedBlockEntityNbts() {
        Map<BlockPos, CompoundTag> placed = new LinkedHashMap<>();
        for (ProtoChunk chunk : columns.values()) {
            placed.putAll(chunk.getBlockEntityNbts());
        }
        return placed;
    }

    /** Block ticks scheduled during the pass; trigger ticks are relative to the current game time. */
    public Collection<ScheduledTick<Block>> scheduledBlockTicks() {
        // Read-only view of the live list, so ticks scheduled later also show up in it.
        return Collections.unmodifiableList(blockTicks.scheduled);
    }

    /** Fluid ticks scheduled during the pass; trigger ticks are relative to the current game time. */
    public Collection<ScheduledTick<Fluid>> scheduledFluidTicks() {
        return Collections.unmodifiableList(fluidTicks.scheduled);
    }

    public Collection<Entity> freshEntities() {
        return Collections.unmodifiableList(freshEntities);
    }

    public List<SwallowedWrite> swallowedWrites() {
        // Unlike the views above, this returns a snapshot.
        return List.copyOf(swallowedWrites);
    }

    /** Number of terrain sections copied into the region so far. */
    public long sectionCopies() {
        return sectionCopies;
    }

    /** Records a write that a layer view dropped outside its window, at world coordinates. */
    public void recordOutOfWindowWrite(BlockPos worldPos, BlockState state) {
        // The position is made immutable because callers may pass a mutable BlockPos that they
        // later change.
        swallowedWrites.add(new SwallowedWrite(worldPos.immutable(), state));
    }

    public void reseedRandom(long seed) {
        random.setSeed(seed);
    }

    // ---- chunks -----------------------------------------------------------------------------

    private int windowIndex(int cubeY) {
        // Maps a cube Y to a section index: with window -2..1, cube 0 gives index 2 and cube 2
        // throws.
        if (cubeY < windowMinCubeY || cubeY > windowMaxCubeY) {
            throw new IllegalArgumentException("Cube y " + cubeY + " outside the window "
                    + windowMinCubeY + ".." + windowMaxCubeY);
        }
        return cubeY - windowMinCubeY;
    }

    private ProtoChunk column(int chunkX, int chunkZ) {
        long key = ChunkPos.pack(chunkX, chunkZ);
        ProtoChunk existing = columns.get(key);
        if (existing != null) {
            return existing;
        }
        // One section per window cube, copied so that decoration writes never reach the shared
        // terrain.
        LevelChunkSection[] sections = new LevelChunkSection[windowMaxCubeY - windowMinCubeY + 1];
        for (int i = 0; i < sections.length; i++) {
            sections[i] = terrain.section(chunkX, chunkZ, windowMinCubeY + i).copy();
            sectionCopies++;
        }
        // No blending data is passed. The ticks given to the chunk are separate from the region's
        // CollectingTicks, which receive scheduling through getBlockTicks and getFluidTicks.
        ProtoChunk chunk = new ProtoChunk(new ChunkPos(chunkX, chunkZ), UpgradeData.EMPTY, sections,
                new ProtoChunkTicks<>(), new ProtoChunkTicks<>(), windowAccessor, containerFactory, null);
        // Code that checks the chunk's persisted status sees CARVERS.
        chunk.setPersistedStatus(ChunkStatus.CARVERS);
        columns.put(key, chunk);
        return chunk;
    }

    private boolean insideWindow(int blockY) {
        // blockToSectionCoord floors, so block y -1 falls in cube -1, not cube 0.
        int cubeY = SectionPos.blockToSectionCoord(blockY);
        return cubeY >= windowMinCubeY && cubeY <= windowMaxCubeY;
    }

    @Override
    public @Nullable ChunkAccess getChunk(int chunkX, int chunkZ, ChunkStatus targetStatus, boolean loadOrGenerate) {
        // Status and the load flag are ignored; any coordinates yield a copied column and never
        // null.
        return column(chunkX, chunkZ);
    }

    @Override
    public ChunkAccess getChunk(int chunkX, int chunkZ) {
        return column(chunkX, chunkZ);
    }

    @Override
    public boolean hasChunk(int chunkX, int chunkZ) {
        // Every column can be built on demand, so none is reported missing.
        return true;
    }

    // ---- reads ------------------------------------------------------------------------------

    @Override
    public BlockState getBlockState(BlockPos pos) {
        int chunkX = SectionPos.blockToSectionCoord(pos.getX());
        int chunkZ = SectionPos.blockToSectionCoord(pos.getZ());
        // Inside the window, reads go to the copy and so see the pass's own writes.
        if (insideWindow(pos.getY())) {
            return column(chunkX, chunkZ).getBlockState(pos);
        }
        int sectionY = SectionPos.blockToSectionCoord(pos.getY());
        // Section Ys that CubePos does not accept as cube coordinates read as void air instead of
        // querying the terrain.
        if (!CubePos.isCubeCoordinate(sectionY)) {
            return Blocks.VOID_AIR.defaultBlockState();
        }
        return terrain.section(chunkX, chunkZ, sectionY).getBlockState(
                SectionPos.sectionRelative(pos.getX()),
                SectionPos.sectionRelative(pos.getY()),
                SectionPos.sectionRelative(pos.getZ()));
    }

    @Override
    public FluidState getFluidState(BlockPos pos) {
        return getBlockState(pos).getFluidState();
    }

    @Override
    public @Nullable BlockEntity getBlockEntity(BlockPos pos) {
        // Outside the window there are no block entities, since pristine terrain is read only as
        // block states.
        if (!insideWindow(pos.getY())) {
            return null;
        }
        ProtoChunk chunk = column(SectionPos.blockToSectionCoord(pos.getX()), SectionPos.blockToSectionCoord(pos.getZ()));
        BlockEntity existing = chunk.getBlockEntity(pos);
        if (existing != null) {
            return existing;
        }
        // Lazily creates a block entity for a state that needs one but has none yet, and stores it
        // so later calls return the same object.
        BlockState state = chunk.getBlockState(pos);
        if (!state.hasBlockEntity() || !(state.getBlock() instanceof EntityBlock entityBlock)) {
            return null;
        }
        BlockEntity created = entityBlock.newBlockEntity(pos.immutable(), state);
        if (created != null) {
            chunk.setBlockEntity(created);
        }
        return created;
    }

    @Override
    public boolean isStateAtPosition(BlockPos pos, Predicate<BlockState> predicate) {
        return predicate.test(getBlockState(pos));
    }

    @Override
    public boolean isFluidAtPosition(BlockPos pos, Predicate<FluidState> predicate) {
        return predicate.test(getFluidState(pos));
    }

    @Override
    public int getHeight(Heightmap.Types type, int x, int z) {
        // The heightmap for the requested type is primed only on its first use in this column.
        ProtoChunk chunk = column(SectionPos.blockToSectionCoord(x), SectionPos.blockToSectionCoord(z));
        if (!chunk.hasPrimedHeightmap(type)) {
            SparseHeightmapPrimer.prime(chunk, EnumSet.of(type));
        }
        // The highest matching block plus one, measured only within the copied window sections:
        // top block at y 63 gives 64.
        return chunk.getHeight(type, x & 15, z & 15) + 1;
    }

    /** Biomes of the pristine terrain; reads through chunks go to the copied sections instead. */
    @Override
    public Holder<Biome> getUncachedNoiseBiome(int quartX, int quartY, int quartZ) {
        // quartY outside the window uses the nearest window cube, while the in-cube offset keeps
        // the unclamped quart. With window 0..3, quartY 40 maps to section 10, clamped to 3,
        // offset 0.
        int sectionY = Math.clamp(QuartPos.toSection(quartY), windowMinCubeY, windowMaxCubeY);
        return terrain.section(QuartPos.toSection(quartX), QuartPos.toSection(quartZ), sectionY)
                .getNoiseBiome(quartX & 3, quartY & 3, quartZ & 3);
    }

    @Override
    public BiomeManager getBiomeManager() {
        return biomeManager;
    }

    @Override
    public int getMinY() {
        // Level bounds describe the window only, not the wider terrain that reads can reach.
        return windowAccessor.getMinY();
    }

    @Override
    public int getHeight() {
        return windowAccessor.getHeight();
    }

    @Override
    public int getSeaLevel() {
        return seaLevel;
    }

    // ---- writes -----------------------------------------------------------------------------

    @Override
    public boolean ensureCanWrite(BlockPos pos) {
        // Writes are allowed only inside the cube window, whatever the column.
        return insideWindow(pos.getY());
    }

    @Override
    public boolean setBlock(BlockPos pos, BlockState state, @Block.UpdateFlags int flags, int updateLimit) {
        // Out-of-window air writes are dropped silently; anything else is recorded before
        // returning false.
        if (!ensureCanWrite(pos)) {
            if (!state.isAir()) {
                recordOutOfWindowWrite(pos, state);
            }
            return false;
        }
        ProtoChunk chunk = column(SectionPos.blockToSectionCoord(pos.getX()), SectionPos.blockToSectionCoord(pos.getZ()));
        chunk.setBlockState(pos, state, flags);
        BlockEntity existing = chunk.getBlockEntity(pos);
        // Drops a block entity that the new state no longer has or no longer accepts.
        if (existing != null && (!state.hasBlockEntity() || !existing.isValidBlockState(state))) {
            chunk.removeBlockEntity(pos);
        }
        // Creates the block entity a new state requires, unless one already fits.
        if (state.hasBlockEntity() && chunk.getBlockEntity(pos) == null
                && state.getBlock() instanceof EntityBlock entityBlock) {
            BlockEntity created = entityBlock.newBlockEntity(pos.immutable(), state);
            if (created != null) {
                chunk.setBlockEntity(created);
            }
        }
        // Unless the caller already knows the shape, the block's post-process position is marked.
        // That may create another column, and positions outside the window are skipped.
        if ((flags & Block.UPDATE_KNOWN_SHAPE) == 0) {
            BlockPos postProcessPos = state.getPostProcessPos(this, pos);
            if (postProcessPos != null && insideWindow(postProcessPos.getY())) {
                getChunk(SectionPos.blockToSectionCoord(postProcessPos.getX()),
                        SectionPos.blockToSectionCoord(postProcessPos.getZ())).markPosForPostProcessing(postProcessPos);
            }
        }
        // Structure pieces write here directly; the layer placing them mirrors the write into its views.
        LayerStructurePlacementContext.blockWritten(pos, state);
        // Reports success for any in-window write, including one that leaves the state unchanged.
        return true;
    }

    @Override
    public boolean destroyBlock(BlockPos pos, boolean dropResources, @Nullable Entity breaker, int updateLimit) {
        // Never drops items whatever dropResources says. It replaces the block with its fluid's
        // legacy block, so a waterlogged block becomes water and any other block becomes air.
        BlockState state = getBlockState(pos);
        if (state.isAir()) {
            return false;
        }
        return setBlock(pos, state.getFluidState().createLegacyBlock(), Block.UPDATE_ALL, updateLimit);
    }

    @Override
    public boolean removeBlock(BlockPos pos, boolean movedByPiston) {
        // Same replacement as destroyBlock, using full updates and an update limit of 512.
        return setBlock(pos, getFluidState(pos).createLegacyBlock(), Block.UPDATE_ALL, 512);
    }

    @Override
    public boolean addFreshEntity(Entity entity) {
        // Entities are only collected here; getEntities never returns them.
        freshEntities.add(entity);
        return true;
    }

    // ---- ticks ------------------------------------------------------------------------------

    @Override
    public <T> ScheduledTick<T> createTick(BlockPos pos, T type, int tickDelay, TickPriority priority) {
        // The delay is stored as the trigger tick, so trigger ticks are relative to now until the
        // caller rebases them.
        return new ScheduledTick<>(type, pos.immutable(), tickDelay, priority, nextSubTickCount());
    }

    @Override
    public <T> ScheduledTick<T> createTick(BlockPos pos, T type, int tickDelay) {
        return createTick(pos, type, tickDelay, TickPriority.NORMAL);
    }

    @Override
    public LevelTickAccess<Block> getBlockTicks() {
        // Scheduling goes into the collecting list rather than into the chunks' own tick
        // containers.
        return blockTicks;
    }

    @Override
    public LevelTickAccess<Fluid> getFluidTicks() {
        return fluidTicks;
    }

    @Override
    public long nextSubTickCount() {
        // Post-increment, so the first tick created gets 0.
        return subTickCount++;
    }

    /** Collects the ticks scheduled through the region, in scheduling order. */
    private static final class CollectingTicks<T> implements LevelTickAccess<T> {
        private final List<ScheduledTick<T>> scheduled = new ArrayList<>();

        @Override
        public void schedule(ScheduledTick<T> tick) {
            scheduled.add(tick);
        }

        @Override
        public boolean hasScheduledTick(BlockPos pos, T type) {
            // Linear scan with the type compared by identity, matching ticks scheduled so far in
            // this pass.
            for (ScheduledTick<T> tick : scheduled) {
                if (tick.pos().equals(pos) && tick.type() == type) {
                    return true;
                }
            }
            return false;
        }

        @Override
        public int count() {
            return scheduled.size();
        }
    }

    // ---- level context ----------------------------------------------------------------------

    private ServerLevel requireLevel(String what) {
        // Guards the services that only a server level can provide.
        if (level == null) {
            throw new IllegalStateException("Cube decoration without a server level has no " + what);
        }
        return level;
    }

    @Override
    public long getSeed() {
        return worldSeed;
    }

    /**
     * No generation status is tracked.
     */
    @Override
    public void setCurrentlyGenerating(@Nullable Supplier<String> currentlyGenerating) {
    }

    @Override
    public ServerLevel getLevel() {
        // Returns null when the region was built without a server level.
        return level;
    }

    @Override
    public DifficultyInstance getCurrentDifficultyAt(BlockPos pos) {
        return requireLevel("difficulty").getCurrentDifficultyAt(pos);
    }

    @Override
    public LevelData getLevelData() {
        return requireLevel("level data").getLevelData();
    }

    @Override
    public @Nullable MinecraftServer getServer() {
        return level == null ? null : level.getServer();
    }

    @Override
    public ChunkSource getChunkSource() {
        return requireLevel("chunk source").getChunkSource();
    }

    @Override
    public RandomSource getRandom() {
        // The same random is shared by every caller and is affected by reseedRandom.
        return random;
    }

    @Override
    public int getSkyDarken() {
        // Sky darkening is fixed at 0.
        return 0;
    }

    @Override
    public LevelLightEngine getLightEngine() {
        return requireLevel("light engine").getLightEngine();
    }

    @Override
    public WorldBorder getWorldBorder() {
        return requireLevel("world border").getWorldBorder();
    }

    @Override
    public boolean isClientSide() {
        return false;
    }

    @Override
    public RegistryAccess registryAccess() {
        return registryAccess;
    }

    @Override
    public FeatureFlagSet enabledFeatures() {
        return requireLevel("feature flags").enabledFeatures();
    }

    @Override
    public DimensionType dimensionType() {
        return requireLevel("dimension type").dimensionType();
    }

    @Override
    public EnvironmentAttributeReader environmentAttributes() {
        return requireLevel("environment attributes").environmentAttributes();
    }

    // ---- players, entities and events: none during generation --------------------------------

    @Override
    public @Nullable Player getNearestPlayer(double x, double y, double z, double maxDistance, @Nullable Predicate<Entity> predicate) {
        // No players or world entities exist during the pass, so lookups come back empty.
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

    /**
     * Sounds, particles, level events and game events are ignored.
     */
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
