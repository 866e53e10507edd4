/*
 * Presents one vertically shifted generation layer as a WorldGenLevel whose callers use native Y
 * values, adding the layer shift to every position before it reaches the backing level. Chunk
 * access goes through per-column LayerChunkView records cached in views. Each record wraps a
 * LayerProtoChunk built over master sections reused at a section offset, or, when the shift is not
 * a multiple of 16, over private TrackingSection copies that record which blocks change. Sections
 * outside the height window share scratch containers and drop writes. close() must run after
 * generation, because it pushes dirty blocks, post-processing marks, block entities and ticks into
 * the master chunks and then empties the cache.
 */
package dev.mc3.worldgen;

import dev.mc3.server.CanonicalChunkSections;
import dev.mc3.worldgen.band.BandGenerationMutationGuard;

import it.unimi.dsi.fastutil.longs.Long2ObjectMap;
import it.unimi.dsi.fastutil.longs.Long2ObjectOpenHashMap;

import java.util.BitSet;
import java.util.EnumMap;
import java.util.EnumSet;
import java.util.List;
import java.util.Objects;
import java.util.function.BiConsumer;
import java.util.function.Predicate;
import java.util.function.Supplier;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Holder;
import net.minecraft.core.QuartPos;
import net.minecraft.core.RegistryAccess;
import net.minecraft.core.SectionPos;
import net.minecraft.core.particles.ParticleOptions;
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
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.border.WorldBorder;
import net.minecraft.world.level.chunk.ChunkAccess;
import net.minecraft.world.level.chunk.ChunkSource;
import net.minecraft.world.level.chunk.LevelChunkSection;
import net.minecraft.world.level.chunk.PalettedContainer;
import net.minecraft.world.level.chunk.PalettedContainerFactory;
import net.minecraft.world.level.chunk.PalettedContainerRO;
import net.minecraft.world.level.chunk.ProtoChunk;
import net.minecraft.world.level.chunk.UpgradeData;
import net.minecraft.world.level.chunk.status.ChunkStatus;
import net.minecraft.world.level.dimension.DimensionType;
import net.minecraft.world.level.entity.EntityTypeTest;
import net.minecraft.world.level.gameevent.GameEvent;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.level.levelgen.LegacyRandomSource;
import net.minecraft.world.level.levelgen.NoiseBasedChunkGenerator;
import net.minecraft.world.level.levelgen.RandomState;
import net.minecraft.world.level.levelgen.RandomSupport;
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

// WorldGenLevel view of a vertically shifted layer: callers work in native layer
// coordinates, which are translated by the layer shift before reaching the
// backing level. Changes made through per-chunk views are merged back on close.
final class LayerWorldGenLevel implements WorldGenLevel, AutoCloseable {
    /**
     * Callback that fills a 256-entry height array for one chunk column and heightmap type;
     * LayerProtoChunk.getHeight indexes it as (x & 15) | ((z & 15) << 4).
     */
    @FunctionalInterface
    interface OutsideWindowHeightmapScan {
        /**
         * The heights array is allocated by the caller and is expected to be fully written; it is
         * cached afterwards and never rescanned.
         */
        void scan(int chunkX, int chunkZ, Heightmap.Types type, int[] heights);
    }

    /**
     * Full set of heightmap types walked by updateHeightmaps, which keeps only the primed ones in
     * sync.
     */
    private static final EnumSet<Heightmap.Types> ALL_HEIGHTMAPS = EnumSet.allOf(Heightmap.Types.class);

    /**
     * sectionOffset is added to a layer section index to get the master section index, and is 0
     * for detached views; windowFirstSection and windowSectionCount locate the height window
     * inside the full layer section array.
     */
    private record LayerChunkView(ChunkAccess master, ProtoChunk chunk, ProtoChunkTicks<Block> blockTicks,
                                  ProtoChunkTicks<Fluid> fluidTicks, int sectionOffset,
                                  boolean detached, int windowFirstSection, int windowSectionCount) {
    }

    /**
     * Every write, entity, tick and event is forwarded here after translation to world
     * coordinates.
     */
    private final WorldGenLevel backing;
    private final Layer layer;
    private final LayerHeightAccessor heightAccessor;
    private final NoiseBasedChunkGenerator generator;
    private final RandomState randomState;
    private final PalettedContainerFactory containerFactory;
    private final BiomeManager biomeManager;
    /**
     * When set, LayerProtoChunk heights come from this scan instead of from heightmaps primed over
     * the layer sections.
     */
    private final @Nullable OutsideWindowHeightmapScan heightmapScan;
    // Receives non-air writes that land in sections outside the height window,
    // at world coordinates; when null such writes are silently discarded.
    private final @Nullable BiConsumer<BlockPos, BlockState> dropRecorder;
    /**
     * One view per chunk column, keyed by packed chunk position; entries live until close() clears
     * them.
     */
    private final Long2ObjectMap<LayerChunkView> views = new Long2ObjectOpenHashMap<>();
    /**
     * Seeded in the constructor and handed out by getRandom, so every caller shares one sequence
     * whose order depends on the order of calls.
     */
    private final WorldgenRandom featureRandom = new WorldgenRandom(new LegacyRandomSource(0L));
    /**
     * Lazily created once and shared by every OutOfWindowSection of every view, so all
     * out-of-window reads see the same container.
     */
    private @Nullable PalettedContainer<BlockState> outOfWindowStates;
    private @Nullable PalettedContainer<Holder<Biome>> outOfWindowBiomes;

    /**
     * Variant with no heightmap scan and no drop recorder, so heights are primed from chunk
     * contents and out-of-window writes are discarded.
     */
    LayerWorldGenLevel(WorldGenLevel backing, Layer layer, LayerHeightAccessor heightAccessor,
                       NoiseBasedChunkGenerator generator, RandomState randomState,
                       PalettedContainerFactory containerFactory) {
        this(backing, layer, heightAccessor, generator, randomState, containerFactory, null, null);
    }

    LayerWorldGenLevel(WorldGenLevel backing, Layer layer, LayerHeightAccessor heightAccessor,
                       NoiseBasedChunkGenerator generator, RandomState randomState,
                       PalettedContainerFactory containerFactory,
                       @Nullable OutsideWindowHeightmapScan heightmapScan,
                       @Nullable BiConsumer<BlockPos, BlockState> dropRecorder) {
        this.backing = backing;
        this.layer = layer;
        this.heightAccessor = heightAccessor;
        this.generator = generator;
        this.randomState = randomState;
        this.containerFactory = containerFactory;
        this.heightmapScan = heightmapScan;
        this.dropRecorder = dropRecorder;
        // Built over this level, so biome lookups resolve through getUncachedNoiseBiome and the
        // layer biome source, not the backing biomes.
        this.biomeManager = new BiomeManager(this, BiomeManager.obfuscateSeed(backing.getSeed()));
        // Mixing the world seed with the hash of the layer key gives each layer its own default
        // feature sequence for the same world seed.
        this.featureRandom.setSeed(RandomSupport.mixStafford13(backing.getSeed() ^ layer.stableKey().hashCode()));
    }

    /**
     * Replaces the current feature random position; later getRandom draws follow the new seed.
     */
    void reseedFeatureRandom(long seed) {
        this.featureRandom.setSeed(seed);
    }

    NoiseBasedChunkGenerator generator() {
        return generator;
    }

    Layer layer() {
        return layer;
    }

    /**
     * Rounds the layer bottom down to its section, so a generationMinY of -60 gives origin Y -64,
     * still in native coordinates.
     */
    BlockPos origin(ChunkPos chunkPos) {
        return SectionPos.of(chunkPos, SectionPos.blockToSectionCoord(layer.generationMinY())).origin();
    }

    /**
     * Native to world: with a shift of 32, native Y 10 becomes world Y 42.
     */
    private int worldY(final int nativeY) {
        return nativeY + layer.shift();
    }

    private double worldY(final double nativeY) {
        return nativeY + layer.shift();
    }

    /**
     * Only Y is translated; X and Z are the same in both spaces.
     */
    private BlockPos worldPos(final BlockPos nativePos) {
        return nativePos.offset(0, layer.shift(), 0);
    }

    private AABB worldBox(final AABB nativeBox) {
        return nativeBox.move(0.0D, layer.shift(), 0.0D);
    }

    /**
     * Builds or returns the cached view for a master chunk. Example: layer min -64 and height 384
     * give sections -4..19, count 24; a window at min 0 with 4 sections gives windowFirstSection
     * 4, so indices 0..3 and 8..23 become out-of-window sections.
     */
    private LayerChunkView view(ChunkAccess master) {
        final var key = master.getPos().pack();
        final var existing = views.get(key);
        // A hit needs the same master object; a different object at the same position builds a
        // fresh view that replaces the cached one.
        if (existing != null && existing.master == master) {
            return existing;
        }
        // The section array covers the whole layer height so that LayerProtoChunk, built on
        // fullLayerAccessor, indexes from the layer bottom section.
        final int layerFirstSectionY = SectionPos.blockToSectionCoord(layer.generationMinY());
        // Top block of the layer is generationMinY + generationHeight - 1, so a layer ending
        // inside a section still counts that section.
        final int layerSectionCount = SectionPos.blockToSectionCoord(layer.generationMinY() + layer.generationHeight() - 1) - layerFirstSectionY + 1;
        // Window start as an index into the layer array, not a section Y.
        final int windowFirstSection = SectionPos.blockToSectionCoord(heightAccessor.getMinY()) - layerFirstSectionY;
        final int windowSectionCount = heightAccessor.getSectionsCount();
        // When the window spans the whole layer, every slot is filled by the window loops below
        // and no scratch sections are made.
        final boolean windowed = windowSectionCount < layerSectionCount;
        final LevelChunkSection[] sections = new LevelChunkSection[layerSectionCount];
        if (windowed) {
            // Sections outside the height window share one scratch container pair
            // and discard writes.
            for (int i = 0; i < windowFirstSection; i++) {
                sections[i] = outOfWindowSection(master.getPos(), layerFirstSectionY + i);
            }
            for (int i = windowFirstSection + windowSectionCount; i < layerSectionCount; i++) {
                sections[i] = outOfWindowSection(master.getPos(), layerFirstSectionY + i);
            }
        }
        // Example: a shift of 8 is detached, while 32 or -16 reuse master sections because whole
        // sections line up.
        final boolean detached = !isSectionAlignedTranslation(layer);
        final int sectionOffset;
        if (detached) {
            // A shift that is not section aligned cannot reuse master sections:
            // generate into layer-local sections seeded with the world rows, and
            // merge only the positions written afterwards on close.
            final var biomeSource = new LayerBiomeSource(layer);
            // Each window section gets its own TrackingSection with biomes sampled from the layer
            // biome source at native quart coordinates.
            for (int i = 0; i < windowSectionCount; i++) {
                final int nativeSectionY = heightAccessor.getSectionYFromSectionIndex(i);
                final var section = new TrackingSection(containerFactory);
                section.fillBiomesFromNoise(biomeSource, randomState.sampler(),
                        QuartPos.fromBlock(master.getPos().getMinBlockX()),
                        QuartPos.fromSection(nativeSectionY),
                        QuartPos.fromBlock(master.getPos().getMinBlockZ()));
                sections[windowFirstSection + i] = section;
            }
            // Runs while tracking is still off, so seeding the world rows is not recorded as a
            // change.
            copyWorldRowsToNative(master, layer, heightAccessor, sections, windowFirstSection);
            // Tracking starts only now; from here any write, including syncDetachedState
            // mirroring, marks the block dirty for mergeDetachedRows.
            for (int i = 0; i < windowSectionCount; i++) {
                ((TrackingSection) sections[windowFirstSection + i]).markClean();
            }
            sectionOffset = 0;
        } else {
            // Subtraction binds before >>, so this is (window min + shift - master min) floored to
            // sections. Example: window min 0, shift 64, master min -64 give 128 >> 4 = 8, minus
            // windowFirstSection 4 = 4, so window section i maps to master index 8 + i.
            sectionOffset = (heightAccessor.getMinY() + layer.shift() - master.getMinY() >> 4) - windowFirstSection;
            for (int i = 0; i < windowSectionCount; i++) {
                final int masterIndex = sectionOffset + windowFirstSection + i;
                // A window section that falls outside the master chunk fails the whole view
                // instead of being dropped.
                if (masterIndex < 0 || masterIndex >= master.getSections().length) {
                    throw new IllegalStateException("Layer section " + i + " maps outside master chunk "
                            + master.getPos() + " at index " + masterIndex);
                }
                // Feature writes must not land in a shared canonical section, so
                // detach it before handing it out.
                sections[windowFirstSection + i] = CanonicalChunkSections.detachIfShared(master, masterIndex);
            }
        }
        // Fresh tick containers per view; their scheduled ticks are moved to the backing level by
        // transferTranslatedTicks on close.
        final var blockTicks = new ProtoChunkTicks<Block>();
        final var fluidTicks = new ProtoChunkTicks<Fluid>();
        // The chunk measures height over the full layer, so its section indices match the sections
        // array built above.
        final var chunk = new LayerProtoChunk(master.getPos(), UpgradeData.EMPTY, sections,
                blockTicks, fluidTicks, fullLayerAccessor(), containerFactory, heightmapScan);
        final var created = new LayerChunkView(master, chunk, blockTicks, fluidTicks, sectionOffset,
                detached, windowFirstSection, windowSectionCount);
        // Replaces any older view for the same column, which then is no longer reached by close().
        views.put(key, created);
        return created;
    }

    /**
     * Built anew on each call from the layer bounds, covering the full layer rather than the
     * height window.
     */
    private LayerHeightAccessor fullLayerAccessor() {
        return new LayerHeightAccessor(layer.generationMinY(), layer.generationHeight());
    }

    /**
     * Each call returns a new section object, but all of them wrap the same two scratch
     * containers.
     */
    private OutOfWindowSection outOfWindowSection(ChunkPos column, int nativeSectionY) {
        var states = outOfWindowStates;
        var biomes = outOfWindowBiomes;
        // Both containers are created together, so after the first call neither is null.
        if (states == null || biomes == null) {
            states = containerFactory.createForBlockStates();
            biomes = containerFactory.createForBiomes();
            outOfWindowStates = states;
            outOfWindowBiomes = biomes;
        }
        return new OutOfWindowSection(column, nativeSectionY, states, biomes, dropRecorder, layer);
    }

    /**
     * Masking the low four bits works for negative shifts too: -32 & 15 is 0, while -8 & 15 is 8.
     */
    private static boolean isSectionAlignedTranslation(Layer layer) {
        return (layer.shift() & 15) == 0;
    }

    /**
     * Copies the current world blocks into the detached native sections, one horizontal row of 256
     * blocks per native Y in the window.
     */
    private static void copyWorldRowsToNative(ChunkAccess master, Layer layer,
                                              LayerHeightAccessor nativeHeight, LevelChunkSection[] nativeSections,
                                              int firstSectionIndex) {
        final var worldPos = new BlockPos.MutableBlockPos();
        final int minX = master.getPos().getMinBlockX();
        final int minZ = master.getPos().getMinBlockZ();
        // Rows whose world Y lies outside the master chunk are left untouched.
        for (int nativeY = nativeHeight.getMinY(); nativeY <= nativeHeight.getMaxY(); nativeY++) {
            // addExact throws on int overflow instead of wrapping to a wrong row.
            final int worldY = Math.addExact(nativeY, layer.shift());
            if (worldY < master.getMinY() || worldY > master.getMaxY()) {
                continue;
            }
            // The window accessor index is relative to the window, so adding firstSectionIndex
            // turns it into an index of the full layer array.
            final int sectionIndex = firstSectionIndex + nativeHeight.getSectionIndex(nativeY);
            final var target = nativeSections[sectionIndex];
            // Masking keeps negative Y in range: native -1 gives local Y 15.
            final int localY = nativeY & 15;
            for (int z = 0; z < 16; z++) {
                for (int x = 0; x < 16; x++) {
                    target.setBlockState(x, localY, z,
                            master.getBlockState(worldPos.set(minX + x, worldY, minZ + z)), false);
                }
            }
        }
    }

    /**
     * Returns null when the backing level has no chunk at the requested status and was not asked
     * to load or generate it.
     */
    private ProtoChunk view(int chunkX, int chunkZ, ChunkStatus targetStatus, boolean loadOrGenerate) {
        final var master = backing.getChunk(chunkX, chunkZ, targetStatus, loadOrGenerate);
        return master == null ? null : view(master).chunk;
    }

    /**
     * Works on native positions; the chunk column comes from X and Z alone, which the shift does
     * not change.
     */
    private void updateHeightmaps(BlockPos nativePos, BlockState state) {
        // Only views that were already created are updated; no view is created here.
        final var layerView = views.get(ChunkPos.pack(
                SectionPos.blockToSectionCoord(nativePos.getX()),
                SectionPos.blockToSectionCoord(nativePos.getZ())));
        if (layerView == null) {
            return;
        }
        // Heights arrays read by LayerProtoChunk.getHeight when a scan is wired are separate from
        // these heightmaps and are not changed here.
        final int localX = SectionPos.sectionRelative(nativePos.getX());
        final int localZ = SectionPos.sectionRelative(nativePos.getZ());
        for (var type : ALL_HEIGHTMAPS) {
            if (layerView.chunk.hasPrimedHeightmap(type)) {
                // Only heightmaps that are already primed are kept in sync.
                layerView.chunk.getOrCreateHeightmapUnprimed(type).update(localX, nativePos.getY(), localZ, state);
            }
        }
    }

    /**
     * Mirrors a block already written to the backing level into a detached view, so later reads
     * through the view see it; views that reuse master sections need no mirroring.
     */
    private void syncDetachedState(BlockPos nativePos, BlockState state) {
        final var layerView = views.get(ChunkPos.pack(
                SectionPos.blockToSectionCoord(nativePos.getX()), SectionPos.blockToSectionCoord(nativePos.getZ())));
        // Columns that never had a view are skipped, so the mirror exists only where a detached
        // view was already built.
        if (layerView == null || !layerView.detached) {
            return;
        }
        // The write goes through TrackingSection.setBlockState and marks the block dirty; at close
        // the merge finds it equal to the master state and skips it.
        final var section = layerView.chunk.getSection(layerView.chunk.getSectionIndex(nativePos.getY()));
        section.setBlockState(SectionPos.sectionRelative(nativePos.getX()), SectionPos.sectionRelative(nativePos.getY()),
                SectionPos.sectionRelative(nativePos.getZ()), state, false);
        // A block entity whose block changed type is removed from the view so it is not
        // transferred on close.
        final var blockEntity = layerView.chunk.getBlockEntity(nativePos);
        if (blockEntity != null && (!state.hasBlockEntity() || !blockEntity.isValidBlockState(state))) {
            // A block entity must not survive beside a block that can no longer own it.
            layerView.chunk.removeBlockEntity(nativePos);
        }
    }

    /**
     * May return null, following the backing getChunk contract for the requested status.
     */
    @Override
    public @Nullable ChunkAccess getChunk(int chunkX, int chunkZ, ChunkStatus targetStatus, boolean loadOrGenerate) {
        return view(chunkX, chunkZ, targetStatus, loadOrGenerate);
    }

    /**
     * Never null here, since the two-argument backing call returns a chunk; the returned object is
     * the layer view, not the master.
     */
    @Override
    public ChunkAccess getChunk(int chunkX, int chunkZ) {
        return view(backing.getChunk(chunkX, chunkZ)).chunk;
    }

    @Override
    public boolean hasChunk(int chunkX, int chunkZ) {
        return backing.hasChunk(chunkX, chunkZ);
    }

    /**
     * Reads come from the layer view, not from the backing level, so detached views show seeded
     * and mirrored rows and out-of-window sections show the scratch container.
     */
    @Override
    public BlockState getBlockState(BlockPos pos) {
        if (isOutsideBuildHeight(pos)) {
            return Blocks.VOID_AIR.defaultBlockState();
        }
        // getChunk builds the view on first use for this column.
        return getChunk(SectionPos.blockToSectionCoord(pos.getX()), SectionPos.blockToSectionCoord(pos.getZ())).getBlockState(pos);
    }

    @Override
    public FluidState getFluidState(BlockPos pos) {
        if (isOutsideBuildHeight(pos)) {
            return Blocks.VOID_AIR.defaultBlockState().getFluidState();
        }
        return getChunk(SectionPos.blockToSectionCoord(pos.getX()), SectionPos.blockToSectionCoord(pos.getZ())).getFluidState(pos);
    }

    /**
     * Unlike block states, block entities are read straight from the backing level at the
     * translated position.
     */
    @Override
    public @Nullable BlockEntity getBlockEntity(BlockPos pos) {
        return isOutsideBuildHeight(pos) ? null : backing.getBlockEntity(worldPos(pos));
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
    public boolean ensureCanWrite(BlockPos pos) {
        // Writable when inside the layer's build height and the translated
        // position is writable in the backing level.
        return isInsideBuildHeight(pos) && backing.ensureCanWrite(worldPos(pos));
    }

    /**
     * Order matters: the backing write comes first, and the view and heightmaps are updated only
     * when the backing reports a change.
     */
    @Override
    public boolean setBlock(BlockPos pos, BlockState state, @Block.UpdateFlags int flags, int updateLimit) {
        if (!ensureCanWrite(pos)) {
            return false;
        }
        // Post-processing is recorded here only when the caller did not request
        // UPDATE_KNOWN_SHAPE; the backing write always carries that flag.
        final boolean recordPostProcessing = ownsPostProcessing(flags);
        // The backing write always gets UPDATE_KNOWN_SHAPE, so neighbour reshaping there is
        // skipped and this level marks post-processing itself.
        final boolean changed = backing.setBlock(worldPos(pos), state, backingUpdateFlags(flags), updateLimit);
        if (changed) {
            // Mirrors into a detached view; if the native Y lies in an out-of-window section, the
            // mirror write goes to that section drop path instead.
            syncDetachedState(pos, state);
            updateHeightmaps(pos, state);
            if (recordPostProcessing) {
                // Computed with this level and the native position, so the returned position is
                // native and marked in the layer view.
                final var postProcessPos = state.getPostProcessPos(this, pos);
                if (postProcessPos != null) {
                    getChunk(SectionPos.blockToSectionCoord(postProcessPos.getX()),
                            SectionPos.blockToSectionCoord(postProcessPos.getZ())).markPosForPostProcessing(postProcessPos);
                }
            }
        }
        return changed;
    }

    // Every backing write skips neighbour shape updates.
    static int backingUpdateFlags(@Block.UpdateFlags int flags) {
        // OR is idempotent, so flags that already hold UPDATE_KNOWN_SHAPE pass through unchanged.
        return flags | Block.UPDATE_KNOWN_SHAPE;
    }

    // Post-processing is owned by this level when the original flags lack UPDATE_KNOWN_SHAPE.
    static boolean ownsPostProcessing(@Block.UpdateFlags int flags) {
        // Callers that pass UPDATE_KNOWN_SHAPE get false, and setBlock then skips post-processing
        // marks for that write.
        return (flags & Block.UPDATE_KNOWN_SHAPE) == 0;
    }

    // Marks a world position for post-processing in this layer's native view.
    void markWorldPosForPostProcessing(BlockPos worldPos) {
        // World to native: with a shift of 24, world Y 100 becomes native Y 76; a view is created
        // for the column if none exists.
        final var nativePos = worldPos.offset(0, -layer.shift(), 0);
        getChunk(SectionPos.blockToSectionCoord(nativePos.getX()),
                SectionPos.blockToSectionCoord(nativePos.getZ())).markPosForPostProcessing(nativePos);
    }

    // Mirrors a block written directly at a world position into this layer's views.
    void syncWorldBlockState(BlockPos worldPos, BlockState state) {
        // Unlike setBlock, positions outside the height window are ignored, so out-of-window
        // sections never receive these mirrors.
        final var nativePos = worldPos.offset(0, -layer.shift(), 0);
        // Checked against the window accessor, not this level's full layer build height.
        if (!heightAccessor.isInsideBuildHeight(nativePos)) {
            return;
        }
        syncDetachedState(nativePos, state);
        updateHeightmaps(nativePos, state);
    }

    /**
     * Same order as setBlock: destroy in the backing level first, then mirror air into the view
     * and heightmaps.
     */
    @Override
    public boolean destroyBlock(BlockPos pos, boolean dropResources, @Nullable Entity breaker, int updateLimit) {
        if (!ensureCanWrite(pos)) {
            return false;
        }
        final boolean changed = backing.destroyBlock(worldPos(pos), dropResources, breaker, updateLimit);
        if (changed) {
            // Air is mirrored whatever the backing level leaves there, matching the result of a
            // successful destroy.
            syncDetachedState(pos, Blocks.AIR.defaultBlockState());
            updateHeightmaps(pos, Blocks.AIR.defaultBlockState());
        }
        return changed;
    }

    @Override
    public boolean removeBlock(BlockPos pos, boolean movedByPiston) {
        if (!ensureCanWrite(pos)) {
            return false;
        }
        final boolean changed = backing.removeBlock(worldPos(pos), movedByPiston);
        if (changed) {
            syncDetachedState(pos, Blocks.AIR.defaultBlockState());
            updateHeightmaps(pos, Blocks.AIR.defaultBlockState());
        }
        return changed;
    }

    /**
     * The entity must arrive positioned in native coordinates; its Y is changed in place before it
     * is handed to the backing level.
     */
    @Override
    public boolean addFreshEntity(Entity entity) {
        // Adding the same entity twice would shift it twice, since the position is rewritten each
        // call.
        entity.setPos(entity.getX(), worldY(entity.getY()), entity.getZ());
        return backing.addFreshEntity(entity);
    }

    /**
     * Casts to ProtoChunk because getChunk always returns the LayerProtoChunk of a view.
     */
    @Override
    public int getHeight(Heightmap.Types type, int x, int z) {
        final var chunk = (ProtoChunk) getChunk(SectionPos.blockToSectionCoord(x), SectionPos.blockToSectionCoord(z));
        // The chunk reports the top occupied Y of the column, so adding one gives the first free Y
        // above it.
        return chunk.getHeight(type, x & 15, z & 15) + 1;
    }

    @Override
    public Holder<Biome> getUncachedNoiseBiome(int quartX, int quartY, int quartZ) {
        return LayerBiomeSource.sample(layer, quartX, quartY, quartZ, randomState.sampler());
    }

    @Override
    public BiomeManager getBiomeManager() {
        return biomeManager;
    }

    /**
     * Full layer bounds, not the height window, so isInsideBuildHeight and isOutsideBuildHeight
     * accept positions in out-of-window sections.
     */
    @Override
    public int getMinY() {
        return layer.generationMinY();
    }

    @Override
    public int getHeight() {
        return layer.generationHeight();
    }

    @Override
    public int getSeaLevel() {
        // Taken from the generator rather than the backing level.
        return generator.getSeaLevel();
    }

    @Override
    public long getSeed() {
        return backing.getSeed();
    }

    @Override
    public void setCurrentlyGenerating(@Nullable Supplier<String> currentlyGenerating) {
        backing.setCurrentlyGenerating(currentlyGenerating);
    }

    @Override
    public ServerLevel getLevel() {
        return backing.getLevel();
    }

    @Override
    public DifficultyInstance getCurrentDifficultyAt(BlockPos pos) {
        return backing.getCurrentDifficultyAt(worldPos(pos));
    }

    @Override
    public LevelData getLevelData() {
        return backing.getLevelData();
    }

    @Override
    public @Nullable MinecraftServer getServer() {
        return backing.getServer();
    }

    @Override
    public ChunkSource getChunkSource() {
        return backing.getChunkSource();
    }

    /**
     * Returns the shared featureRandom, so draws by any feature advance the sequence for all later
     * callers.
     */
    @Override
    public RandomSource getRandom() {
        return featureRandom;
    }

    @Override
    public <T> ScheduledTick<T> createTick(BlockPos pos, T type, int tickDelay, TickPriority priority) {
        return backing.createTick(worldPos(pos), type, tickDelay, priority);
    }

    @Override
    public <T> ScheduledTick<T> createTick(BlockPos pos, T type, int tickDelay) {
        return backing.createTick(worldPos(pos), type, tickDelay);
    }

    /**
     * The backing tick access is returned as is, so positions scheduled on it must already be
     * world positions, such as those from createTick above.
     */
    @Override
    public LevelTickAccess<Block> getBlockTicks() {
        return backing.getBlockTicks();
    }

    @Override
    public LevelTickAccess<Fluid> getFluidTicks() {
        return backing.getFluidTicks();
    }

    @Override
    public long nextSubTickCount() {
        return backing.nextSubTickCount();
    }

    @Override
    public int getSkyDarken() {
        return backing.getSkyDarken();
    }

    @Override
    public LevelLightEngine getLightEngine() {
        return backing.getLightEngine();
    }

    @Override
    public WorldBorder getWorldBorder() {
        return backing.getWorldBorder();
    }

    /**
     * Always false; the backing answer is not consulted.
     */
    @Override
    public boolean isClientSide() {
        return false;
    }

    @Override
    public RegistryAccess registryAccess() {
        return backing.registryAccess();
    }

    @Override
    public FeatureFlagSet enabledFeatures() {
        return backing.enabledFeatures();
    }

    @Override
    public DimensionType dimensionType() {
        return backing.dimensionType();
    }

    @Override
    public EnvironmentAttributeReader environmentAttributes() {
        return backing.environmentAttributes();
    }

    /**
     * Only Y is shifted; X, Z and the predicate go through unchanged.
     */
    @Override
    public @Nullable Player getNearestPlayer(double x, double y, double z, double maxDistance, @Nullable Predicate<Entity> predicate) {
        return backing.getNearestPlayer(x, worldY(y), z, maxDistance, predicate);
    }

    @Override
    public <T extends Entity> List<T> getEntities(EntityTypeTest<Entity, T> type, AABB box, Predicate<? super T> selector) {
        return backing.getEntities(type, worldBox(box), selector);
    }

    @Override
    public List<Entity> getEntities(@Nullable Entity except, AABB box, @Nullable Predicate<? super Entity> selector) {
        return backing.getEntities(except, worldBox(box), selector);
    }

    @Override
    public List<Player> players() {
        // A snapshot copy, so later changes to the backing list are not seen and the result cannot
        // be modified.
        return List.copyOf(backing.players());
    }

    @Override
    public void playSound(@Nullable Entity except, BlockPos pos, SoundEvent sound, SoundSource source, float volume, float pitch) {
        backing.playSound(except, worldPos(pos), sound, source, volume, pitch);
    }

    @Override
    public void addParticle(ParticleOptions particle, double x, double y, double z, double xd, double yd, double zd) {
        backing.addParticle(particle, x, worldY(y), z, xd, yd, zd);
    }

    @Override
    public void levelEvent(@Nullable Entity source, int type, BlockPos pos, int data) {
        backing.levelEvent(source, type, worldPos(pos), data);
    }

    /**
     * Events take a Vec3, so the shift is added as a double to its Y.
     */
    @Override
    public void gameEvent(Holder<GameEvent> gameEvent, Vec3 position, GameEvent.Context context) {
        backing.gameEvent(gameEvent, position.add(0.0D, layer.shift(), 0.0D), context);
    }

    /**
     * Processes every cached view, then clears the cache even if a transfer throws; calls after
     * close build fresh views.
     */
    @Override
    public void close() {
        // The guard scope stays open across all views and closes before the finally block clears
        // them.
        try (var ignored = BandGenerationMutationGuard.enter()) {
            for (final var view : views.values()) {
                if (view.detached) {
                    // Blocks are merged before block entities are transferred, so loadStatic sees
                    // the merged state at each world position.
                    mergeDetachedRows(view);
                    transferTranslatedPostProcessing(view.chunk, view.master, layer);
                } else {
                    transferPostProcessing(view.chunk, view.master, view.sectionOffset);
                }
                // Runs for both view kinds, after the block and post-processing merge for that
                // view.
                transferTranslatedBlockEntities(view);
                transferTranslatedTicks(view);
            }
        } finally {
            // Views left over from a failed close are dropped rather than retried.
            views.clear();
        }
    }

    /**
     * Moves block entities from the view into the master chunk by saving each one with full
     * metadata and reloading it at the translated world position.
     */
    private void transferTranslatedBlockEntities(LayerChunkView view) {
        for (final var nativeBlockEntity : view.chunk.getBlockEntities().values()) {
            final var nativePos = nativeBlockEntity.getBlockPos();
            if (!heightAccessor.isInsideBuildHeight(nativePos)) {
                continue;
            }
            final var worldPos = worldPos(nativePos);
            // The master state is read after the merge, so a block entity gets the world block
            // that now stands there.
            final var state = view.master.getBlockState(worldPos);
            // A null load aborts the whole close with an exception instead of dropping the block
            // entity.
            final var translated = BlockEntity.loadStatic(worldPos, state,
                    nativeBlockEntity.saveWithFullMetadata(registryAccess()), registryAccess());
            if (translated == null) {
                throw new IllegalStateException("Could not translate generated block entity at "
                        + nativePos + " to " + worldPos);
            }
            view.master.setBlockEntity(translated);
        }

        // Pending NBT entries are transferred only when no loaded block entity at the same
        // position was already handled by the loop above.
        for (final var entry : view.chunk.getBlockEntityNbts().entrySet()) {
            final var nativePos = entry.getKey();
            if (!heightAccessor.isInsideBuildHeight(nativePos)
                    || view.chunk.getBlockEntities().containsKey(nativePos)) {
                continue;
            }
            final var worldPos = worldPos(nativePos);
            final var state = view.master.getBlockState(worldPos);
            final var translated = BlockEntity.loadStatic(worldPos, state, entry.getValue(), registryAccess());
            if (translated == null) {
                throw new IllegalStateException("Could not translate generated block-entity NBT at "
                        + nativePos + " to " + worldPos);
            }
            view.master.setBlockEntity(translated);
        }
    }

    /**
     * Re-creates each scheduled tick at the world position with its original delay and priority;
     * ticks outside the height window are skipped.
     */
    private void transferTranslatedTicks(LayerChunkView view) {
        for (final var tick : view.blockTicks.scheduledTicks()) {
            if (heightAccessor.isInsideBuildHeight(tick.pos())) {
                backing.getBlockTicks().schedule(backing.createTick(
                        worldPos(tick.pos()), tick.type(), tick.delay(), tick.priority()));
            }
        }
        for (final var tick : view.fluidTicks.scheduledTicks()) {
            if (heightAccessor.isInsideBuildHeight(tick.pos())) {
                backing.getFluidTicks().schedule(backing.createTick(
                        worldPos(tick.pos()), tick.type(), tick.delay(), tick.priority()));
            }
        }
    }

    /**
     * Writes back only blocks marked dirty in each detached window section, comparing against what
     * the master holds now.
     */
    private void mergeDetachedRows(LayerChunkView view) {
        final var nativePos = new BlockPos.MutableBlockPos();
        final var worldPos = new BlockPos.MutableBlockPos();
        final int minX = view.master.getPos().getMinBlockX();
        final int minZ = view.master.getPos().getMinBlockZ();
        // Exclusive end index of the window inside the full layer section array.
        final int lastSection = view.windowFirstSection + view.windowSectionCount;
        for (int sectionIndex = view.windowFirstSection; sectionIndex < lastSection; sectionIndex++) {
            final var section = (TrackingSection) view.chunk.getSection(sectionIndex);
            final int nativeSectionY = view.chunk.getSectionYFromSectionIndex(sectionIndex);
            final int sectionMinY = SectionPos.sectionToBlockCoord(nativeSectionY);
            // nextDirtyBlock returns -1 when none remain, which ends the loop.
            for (int packed = section.nextDirtyBlock(0); packed >= 0; packed = section.nextDirtyBlock(packed + 1)) {
                // Decodes the x | z << 4 | y << 8 packing from track: packed 291 gives x 3, z 2,
                // local Y 1.
                final int x = packed & 15;
                final int z = (packed >>> 4) & 15;
                final int localY = (packed >>> 8) & 15;
                final int nativeY = sectionMinY + localY;
                // Skips dirty blocks whose native Y falls outside the height window.
                if (!heightAccessor.isInsideBuildHeight(nativeY)) {
                    continue;
                }
                final int worldY = Math.addExact(nativeY, layer.shift());
                if (worldY < view.master.getMinY() || worldY > view.master.getMaxY()) {
                    continue;
                }
                final var state = section.getBlockState(x, localY, z);
                worldPos.set(minX + x, worldY, minZ + z);
                final var current = view.master.getBlockState(worldPos);
                // Identity comparison is enough because block states are shared instances; blocks
                // already written through setBlock land here and are skipped.
                if (state == current) {
                    continue;
                }
                nativePos.set(minX + x, nativeY, minZ + z);
                // Receives the first state seen before the write, the master state now and the new
                // state; a false result leaves the master block unchanged.
                if (!LayeredChunkGenerator.canMergeTrackedState(section.initialState(packed), current, state)) {
                    continue;
                }
                // 276: skip block-entity side effects, known shape, invisible.
                if (!backing.setBlock(worldPos, state, 276, 512)) {
                    throw new IllegalStateException("Could not merge translated layer feature block at "
                            + worldPos + " from native position " + nativePos);
                }
            }
        }
    }

    /**
     * Copies packed post-processing lists from layer section index i to master index i +
     * sectionOffset; with an aligned shift the section-relative offsets need no change.
     */
    private static void transferPostProcessing(ProtoChunk from, ChunkAccess to, int sectionOffset) {
        final var postProcessing = from.getPostProcessing();
        if (postProcessing == null) {
            return;
        }
        for (int i = 0; i < postProcessing.length; i++) {
            final var packed = postProcessing[i];
            if (packed == null || packed.isEmpty()) {
                continue;
            }
            // Example: offset 4 moves layer index 5 to master index 9; targets outside the master
            // section range are dropped.
            final int target = i + sectionOffset;
            if (target >= 0 && target < to.getSections().length) {
                to.addPackedPostProcess(packed, target);
            }
        }
    }

    /**
     * For detached views each packed position is translated on its own, since an unaligned shift
     * moves positions across section boundaries.
     */
    private static void transferTranslatedPostProcessing(ProtoChunk from, ChunkAccess to, Layer layer) {
        final var postProcessing = from.getPostProcessing();
        if (postProcessing == null) {
            return;
        }
        final var chunkPos = to.getPos();
        for (int sectionIndex = 0; sectionIndex < postProcessing.length; sectionIndex++) {
            final var packedPositions = postProcessing[sectionIndex];
            if (packedPositions == null || packedPositions.isEmpty()) {
                continue;
            }
            // Section index to native section Y uses the full-layer height accessor of the view
            // chunk.
            final int nativeSectionY = from.getSectionYFromSectionIndex(sectionIndex);
            for (int index = 0; index < packedPositions.size(); index++) {
                final short packed = packedPositions.getShort(index);
                final var worldPos = LayeredChunkGenerator.translatedPostProcessingPosition(
                        packed, nativeSectionY, chunkPos, layer);
                // Marks are kept only when the world Y lies both inside the layer and inside the
                // master chunk height.
                if (layer.contains(worldPos.getY()) && !to.isOutsideBuildHeight(worldPos.getY())) {
                    to.markPosForPostProcessing(worldPos);
                }
            }
        }
    }

    /**
     * Section that, once markClean has run, records which of its 4096 blocks were written and the
     * state each held before its first write.
     */
    private static final class TrackingSection extends LevelChunkSection {
        private final BitSet dirtyBlocks = new BitSet();
        private BlockState @Nullable [] initialStates;
        private boolean tracking;

        /**
         * Tracking starts off, so writes made while seeding world rows are not recorded.
         */
        private TrackingSection(PalettedContainerFactory containerFactory) {
            super(containerFactory);
        }

        /**
         * Both setBlockState overloads are overridden so every write path is recorded before it
         * reaches the container.
         */
        @Override
        public BlockState setBlockState(int x, int y, int z, BlockState state) {
            track(x, y, z);
            return super.setBlockState(x, y, z, state);
        }

        @Override
        public BlockState setBlockState(int x, int y, int z, BlockState state, boolean lock) {
            track(x, y, z);
            return super.setBlockState(x, y, z, state, lock);
        }

        /**
         * Drops the dirty set and original states from seeding and turns tracking on for all later
         * writes.
         */
        private void markClean() {
            dirtyBlocks.clear();
            initialStates = null;
            tracking = true;
        }

        /**
         * No-op until markClean; afterwards only the first write to a block stores its original
         * state, so repeated writes keep the pre-generation value.
         */
        private void track(int x, int y, int z) {
            if (!tracking) {
                return;
            }
            // Same packing that mergeDetachedRows decodes: x in bits 0-3, z in bits 4-7, y in bits
            // 8-11.
            final int packed = x | (z << 4) | (y << 8);
            // The original state is read through super before the write happens, since track runs
            // ahead of super.setBlockState.
            if (!dirtyBlocks.get(packed)) {
                var initial = initialStates;
                if (initial == null) {
                    // 16 x 16 x 16 entries, allocated only when the section receives its first
                    // tracked write.
                    initial = new BlockState[4096];
                    initialStates = initial;
                }
                initial[packed] = super.getBlockState(x, y, z);
                dirtyBlocks.set(packed);
            }
        }

        /**
         * Forwards to BitSet.nextSetBit, so dirty blocks are visited in ascending packed order.
         */
        private int nextDirtyBlock(int fromIndex) {
            return dirtyBlocks.nextSetBit(fromIndex);
        }

        /**
         * Only valid for dirty positions; any other index fails the null checks.
         */
        private BlockState initialState(int packed) {
            return Objects.requireNonNull(
                    Objects.requireNonNull(initialStates, "tracked initial block states")[packed],
                    "tracked initial block state");
        }
    }

    /**
     * ProtoChunk view over the layer sections whose heights come either from an external scan or
     * from heightmaps primed on demand.
     */
    private static final class LayerProtoChunk extends ProtoChunk {
        private final @Nullable OutsideWindowHeightmapScan heightmapScan;
        private final EnumMap<Heightmap.Types, int[]> pristineHeights = new EnumMap<>(Heightmap.Types.class);

        private LayerProtoChunk(ChunkPos pos, UpgradeData upgradeData, LevelChunkSection[] sections,
                                ProtoChunkTicks<Block> blockTicks, ProtoChunkTicks<Fluid> fluidTicks,
                                LayerHeightAccessor heightAccessor, PalettedContainerFactory containerFactory,
                                @Nullable OutsideWindowHeightmapScan heightmapScan) {
            super(pos, upgradeData, sections, blockTicks, fluidTicks, heightAccessor, containerFactory, null);
            this.heightmapScan = heightmapScan;
            // The status is set at construction, with no generation steps run on this chunk.
            setPersistedStatus(ChunkStatus.BIOMES);
        }

        /**
         * Example: x 3 and z 2 read entry 3 | 2 << 4 = 35 of the scanned array.
         */
        @Override
        public int getHeight(Heightmap.Types type, int x, int z) {
            if (heightmapScan != null) {
                // With a scan wired, heights come from the scanned column and are
                // cached per heightmap type instead of being primed from this chunk.
                var scanned = pristineHeights.get(type);
                if (scanned == null) {
                    scanned = new int[256];
                    heightmapScan.scan(getPos().x(), getPos().z(), type, scanned);
                    pristineHeights.put(type, scanned);
                }
                // Scanned heights are cached per type for the life of the view and are not updated
                // by later writes.
                return scanned[(x & 15) | ((z & 15) << 4)];
            }
            // Only the requested type is primed, and only once per view, on first demand.
            if (!hasPrimedHeightmap(type)) {
                SparseHeightmapPrimer.prime(this, EnumSet.of(type));
            }
            return super.getHeight(type, x, z);
        }
    }

    // Section outside the layer's height window: it reads from shared scratch
    // containers, ignores writes, and reports non-air writes at world coordinates
    // to the drop recorder when one is set.
    private static final class OutOfWindowSection extends LevelChunkSection {
        /**
         * Together with nativeSectionY, used to rebuild the world position of a dropped write.
         */
        private final ChunkPos column;
        /**
         * Native section Y, so drop adds the layer shift to report world Y.
         */
        private final int nativeSectionY;
        private final @Nullable BiConsumer<BlockPos, BlockState> dropRecorder;
        private final Layer layer;

        /**
         * The passed containers are the shared scratch pair, so these sections hold no blocks of
         * their own.
         */
        private OutOfWindowSection(ChunkPos column, int nativeSectionY,
                                   PalettedContainer<BlockState> sharedStates,
                                   PalettedContainerRO<Holder<Biome>> sharedBiomes,
                                   @Nullable BiConsumer<BlockPos, BlockState> dropRecorder,
                                   Layer layer) {
            super(sharedStates, sharedBiomes);
            this.column = column;
            this.nativeSectionY = nativeSectionY;
            this.dropRecorder = dropRecorder;
            this.layer = layer;
        }

        @Override
        public BlockState setBlockState(int x, int y, int z, BlockState state) {
            return drop(x, y, z, state);
        }

        /**
         * Overridden to do nothing, so no lock is taken on the scratch container shared by every
         * out-of-window section.
         */
        @Override
        public void acquire() {
        }

        @Override
        public void release() {
        }

        @Override
        public BlockState setBlockState(int x, int y, int z, BlockState state, boolean lock) {
            return drop(x, y, z, state);
        }

        /**
         * Example: column x 2 and local x 5 give world X 37; native section -3 and local Y 4 give
         * native Y -44, plus the layer shift.
         */
        private BlockState drop(int x, int y, int z, BlockState state) {
            if (dropRecorder != null && !state.isAir()) {
                dropRecorder.accept(new BlockPos(
                        SectionPos.sectionToBlockCoord(column.x(), x),
                        SectionPos.sectionToBlockCoord(nativeSectionY, y) + layer.shift(),
                        SectionPos.sectionToBlockCoord(column.z(), z)), state);
            }
            // Returns whatever the scratch container holds as the previous state, since the write
            // itself is never stored.
            return getBlockState(x, y, z);
        }
    }
}
