// Stand-in for Minecraft's net.minecraft.world.level.chunk.ChunkAccess (not the real class): only what dev.mc3 calls.
package net.minecraft.world.level.chunk;

import it.unimi.dsi.fastutil.shorts.ShortArrayList;
import it.unimi.dsi.fastutil.shorts.ShortList;

import java.util.Collections;
import java.util.EnumMap;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Function;
import java.util.function.Supplier;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.util.ProblemReporter;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.LevelHeightAccessor;
import net.minecraft.world.level.biome.BiomeGenerationSettings;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.status.ChunkStatus;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.level.levelgen.NoiseChunk;
import net.minecraft.world.level.levelgen.blending.BlendingData;
import net.minecraft.world.level.levelgen.structure.Structure;
import net.minecraft.world.level.levelgen.structure.StructureStart;
import net.minecraft.world.level.lighting.ChunkSkyLightSources;
import net.minecraft.world.level.material.Fluid;
import net.minecraft.world.level.material.FluidState;
import net.minecraft.world.ticks.SavedTick;

import org.jspecify.annotations.Nullable;

/** A column: its sections over the height accessor, heightmaps, post-processing marks and block entities. */
public abstract class ChunkAccess implements BlockGetter {
    protected final ChunkPos chunkPos;
    protected final UpgradeData upgradeData;
    protected final LevelHeightAccessor levelHeightAccessor;
    protected final LevelChunkSection[] sections;
    protected final ShortList[] postProcessing;
    protected final Map<Heightmap.Types, Heightmap> heightmaps = new EnumMap<>(Heightmap.Types.class);
    protected final Map<BlockPos, CompoundTag> pendingBlockEntities = new HashMap<>();
    protected final Map<BlockPos, BlockEntity> blockEntities = new HashMap<>();
    protected final ChunkSkyLightSources skyLightSources;
    private final Map<Structure, StructureStart> structureStarts = new HashMap<>();
    protected final @Nullable BlendingData blendingData;
    private volatile boolean unsaved;
    private volatile long inhabitedTime;
    private @Nullable NoiseChunk noiseChunk;
    private @Nullable BiomeGenerationSettings carverBiomeSettings;

    public record PackedTicks(List<SavedTick<Block>> blocks, List<SavedTick<Fluid>> fluids) {
    }

    protected ChunkAccess(ChunkPos chunkPos, UpgradeData upgradeData, LevelHeightAccessor levelHeightAccessor,
                          PalettedContainerFactory containerFactory, LevelChunkSection @Nullable [] sections,
                          @Nullable BlendingData blendingData) {
        this.chunkPos = chunkPos;
        this.upgradeData = upgradeData;
        this.levelHeightAccessor = levelHeightAccessor;
        this.sections = new LevelChunkSection[levelHeightAccessor.getSectionsCount()];
        this.postProcessing = new ShortList[levelHeightAccessor.getSectionsCount()];
        this.blendingData = blendingData;
        if (sections != null) {
            if (this.sections.length != sections.length) {
                throw new IllegalArgumentException("Could not set level chunk sections, array length is " + sections.length
                        + " instead of " + this.sections.length);
            }
            System.arraycopy(sections, 0, this.sections, 0, sections.length);
        }
        replaceMissingSections(containerFactory, this.sections);
        this.skyLightSources = new ChunkSkyLightSources(levelHeightAccessor);
    }

    private static void replaceMissingSections(PalettedContainerFactory containerFactory, LevelChunkSection[] sections) {
        for (int i = 0; i < sections.length; i++) {
            if (sections[i] == null) {
                sections[i] = new LevelChunkSection(containerFactory);
            }
        }
    }

    public ChunkPos getPos() {
        return chunkPos;
    }

    public LevelChunkSection[] getSections() {
        return sections;
    }

    public LevelChunkSection getSection(int index) {
        return sections[index];
    }

    @Override
    public int getMinY() {
        return levelHeightAccessor.getMinY();
    }

    @Override
    public int getHeight() {
        return levelHeightAccessor.getHeight();
    }

    public LevelHeightAccessor getHeightAccessorForGeneration() {
        return this;
    }

    public UpgradeData getUpgradeData() {
        return upgradeData;
    }

    public @Nullable BlendingData getBlendingData() {
        return blendingData;
    }

    /** The generation settings whose carvers start in this chunk, found on first use. */
    public BiomeGenerationSettings carverBiome(Supplier<BiomeGenerationSettings> settings) {
        if (carverBiomeSettings == null) {
            carverBiomeSettings = settings.get();
        }
        return carverBiomeSettings;
    }

    /** The noise chunk made for this chunk's generation, made on first use. */
    public NoiseChunk getOrCreateNoiseChunk(Function<ChunkAccess, NoiseChunk> factory) {
        if (noiseChunk == null) {
            noiseChunk = factory.apply(this);
        }
        return noiseChunk;
    }

    public int getHighestFilledSectionIndex() {
        for (int i = sections.length - 1; i >= 0; i--) {
            if (!sections[i].hasOnlyAir()) {
                return i;
            }
        }
        return -1;
    }

    @Override
    public BlockState getBlockState(BlockPos pos) {
        int y = pos.getY();
        if (isOutsideBuildHeight(y)) {
            return Blocks.VOID_AIR.defaultBlockState();
        }
        return sections[getSectionIndex(y)].getBlockState(pos.getX() & 15, y & 15, pos.getZ() & 15);
    }

    @Override
    public FluidState getFluidState(BlockPos pos) {
        return getBlockState(pos).getFluidState();
    }

    /** Writes the state into its section and keeps primed heightmaps in step; returns the previous state. */
    public @Nullable BlockState setBlockState(BlockPos pos, BlockState state, @Block.UpdateFlags int flags) {
        int y = pos.getY();
        if (isOutsideBuildHeight(y)) {
            return Blocks.VOID_AIR.defaultBlockState();
        }
        int localX = pos.getX() & 15;
        int localZ = pos.getZ() & 15;
        // Unlike Minecraft's chunk classes, no block entity is made or dropped, no light is
        // updated and no place or remove callbacks run here; only the section, the heightmaps and
        // the unsaved flag change.
        BlockState previous = sections[getSectionIndex(y)].setBlockState(localX, y & 15, localZ, state);
        if (previous == state) {
            return null;
        }
        for (Heightmap heightmap : heightmaps.values()) {
            heightmap.update(localX, y, localZ, state);
        }
        markUnsaved();
        return previous;
    }

    public abstract ChunkStatus getPersistedStatus();

    public boolean hasPrimedHeightmap(Heightmap.Types type) {
        return heightmaps.get(type) != null;
    }

    public Heightmap getOrCreateHeightmapUnprimed(Heightmap.Types type) {
        return heightmaps.computeIfAbsent(type, t -> new Heightmap(this, t));
    }

    /** Highest taken Y of the column, priming the heightmap on first use. */
    public int getHeight(Heightmap.Types type, int x, int z) {
        Heightmap heightmap = heightmaps.get(type);
        if (heightmap == null) {
            Heightmap.primeHeightmaps(this, Set.of(type));
            heightmap = heightmaps.get(type);
        }
        return heightmap.getHighestTaken(x & 15, z & 15);
    }

    public ChunkSkyLightSources getSkyLightSources() {
        return skyLightSources;
    }

    public void markPosForPostProcessing(BlockPos pos) {
        if (!isOutsideBuildHeight(pos)) {
            getOrCreateOffsetList(postProcessing, getSectionIndex(pos.getY())).add(ProtoChunk.packOffsetCoordinates(pos));
        }
    }

    public void addPackedPostProcess(ShortList packed, int sectionIndex) {
        getOrCreateOffsetList(postProcessing, sectionIndex).addAll(packed);
    }

    public ShortList[] getPostProcessing() {
        return postProcessing;
    }

    public static ShortList getOrCreateOffsetList(ShortList[] lists, int index) {
        if (lists[index] == null) {
            lists[index] = new ShortArrayList();
        }
        return lists[index];
    }

    public abstract void setBlockEntity(BlockEntity blockEntity);

    public abstract void removeBlockEntity(BlockPos pos);

    public void setBlockEntityNbt(CompoundTag tag) {
        BlockPos pos = BlockEntity.getPosFromTag(chunkPos, tag);
        if (!blockEntities.containsKey(pos)) {
            pendingBlockEntities.put(pos, tag);
        }
    }

    public @Nullable CompoundTag getBlockEntityNbt(BlockPos pos) {
        return pendingBlockEntities.get(pos);
    }

    public Map<BlockPos, CompoundTag> getBlockEntityNbts() {
        return Collections.unmodifiableMap(pendingBlockEntities);
    }

    public Map<BlockPos, BlockEntity> getBlockEntities() {
        return blockEntities;
    }

    public Set<BlockPos> getBlockEntitiesPos() {
        Set<BlockPos> positions = new HashSet<>(pendingBlockEntities.keySet());
        positions.addAll(blockEntities.keySet());
        return positions;
    }

    public @Nullable StructureStart getStartForStructure(Structure structure) {
        synchronized (structureStarts) {
            return structureStarts.get(structure);
        }
    }

    public void setStartForStructure(Structure structure, StructureStart start) {
        synchronized (structureStarts) {
            structureStarts.put(structure, start);
        }
        markUnsaved();
    }

    /**
     * Nothing in this stub writes the inhabited time, so it stays 0, whereas Minecraft's chunks
     * have it set and accumulated while players are nearby.
     */
    public long getInhabitedTime() {
        return inhabitedTime;
    }

    public void markUnsaved() {
        unsaved = true;
    }

    public boolean tryMarkSaved() {
        boolean was = unsaved;
        unsaved = false;
        return was;
    }

    public boolean isUnsaved() {
        return unsaved;
    }

    public ProblemReporter.PathElement problemPath() {
        return () -> "chunk@" + chunkPos;
    }

    @Override
    public String toString() {
        return getClass().getSimpleName() + chunkPos;
    }
}
