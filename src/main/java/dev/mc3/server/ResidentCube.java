/*
 * Holds one 16×16×16 cube of blocks in server memory with its light layers, stored and live block
 * entities, scheduled ticks and post-processing marks, and tracks whether it needs saving. The
 * three factories, loaded, generated and generatedFull, all go through the private constructor,
 * which indexes stored block entities by packed local position. Mutations raise mutationVersion;
 * saveSnapshot captures that version and markPersisted records it, so isDirty compares the two.
 * Stored block entities wait in a pending map until activateBlockEntities or getBlockEntity turns
 * them into live BlockEntity objects registered with CubeBlockEntityRuntime.
 * importGeneratedDecorationSlice merges generator output for a Y range into a cube whose
 * provenance is still generated-only.
 */
package dev.mc3.server;

import dev.mc3.Mc3;
import dev.mc3.api.cube.CubePos;
import dev.mc3.net.payload.CompactLightLayer;
import dev.mc3.net.payload.CubeBlockEntityData;
import dev.mc3.net.payload.CubeWithLightV2Payload;
import dev.mc3.server.storage.CubeTerrainProvenance;
import dev.mc3.server.storage.StoredBlockEntity;
import dev.mc3.server.storage.StoredCube;
import dev.mc3.server.storage.StoredTick;
import dev.mc3.worldgen.LayeredChunkGenerator;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import net.minecraft.core.BlockPos;
import net.minecraft.core.HolderLookup;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.block.EntityBlock;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.DataLayer;
import net.minecraft.world.level.chunk.LevelChunkSection;
import net.minecraft.world.level.chunk.status.ChunkStatus;
import net.minecraft.world.level.material.FluidState;

import org.jetbrains.annotations.Nullable;

/**
 * Most methods that read or write the section, light, block entities or versions are synchronized
 * on the instance; position, status and the two volatile flags are read without the lock.
 */
public final class ResidentCube {
    private final CubePos position;
    private final LevelChunkSection section;
    /**
     * Packed cube-local positions that need post-processing; the array is replaced as a whole on
     * import and cloned before being handed out.
     */
    private short[] postProcessing;
    /**
     * A null layer means no authoritative sky light is known; hasAuthoritativeLight needs both
     * this and blockLight to be present.
     */
    private byte @Nullable [] skyLight;
    private byte @Nullable [] blockLight;
    /**
     * Serialised block entities keyed by packed local position that have not yet become live
     * objects; an entry leaves this map when it is promoted, replaced or removed.
     */
    private final Map<Short, StoredBlockEntity> pendingBlockEntities;
    /**
     * Live block entities keyed by the same packed position as pendingBlockEntities; an entry here
     * is the version preferred over a pending one at the same key.
     */
    private final Map<Short, BlockEntity> blockEntities;
    private final CubeBlockEntityRuntime blockEntityRuntime;
    private List<StoredTick> blockTicks;
    private List<StoredTick> fluidTicks;
    private final ChunkStatus status;
    private final long inhabitedTime;
    private CubeTerrainProvenance terrainProvenance;
    /**
     * Starts true for any cube whose provenance is not generated-only and is later set only by
     * recordPlayerMutation outside a scheduled-tick context; nothing in this class clears it.
     */
    private boolean externallyMutated;
    private long lastUpdate;
    /**
     * Incremented on every recorded change; compared with persistedVersion to decide dirtiness, so
     * the cube is clean only after a save of the newest version is acknowledged.
     */
    private long mutationVersion;
    /**
     * Zero means no save has been acknowledged while resident; requiresDurability treats any
     * non-zero value as a reason to keep the cube.
     */
    private long persistedVersion;
    /**
     * Volatile so the published flag can be read and set without taking the instance lock.
     */
    private volatile boolean runtimePublished;
    /**
     * Set after any accepted decoration import, whether or not that import changed anything.
     */
    private volatile boolean compatibilityDecorationImported;

    private ResidentCube(final StoredCube stored, final LevelChunkSection section) {
        this.position = stored.position();
        this.section = Objects.requireNonNull(section, "section");
        this.postProcessing = stored.postProcessing();
        this.skyLight = stored.skyLight();
        this.blockLight = stored.blockLight();
        this.pendingBlockEntities = new HashMap<>();
        // Two stored entries with the same local position cannot both be kept in the map, so the
        // constructor fails instead of silently dropping one.
        for (final StoredBlockEntity blockEntity : stored.blockEntities()) {
            final StoredBlockEntity duplicate = this.pendingBlockEntities.put(blockEntity.localPosition(), blockEntity);
            if (duplicate != null) {
                throw new IllegalArgumentException("Duplicate block entity at cube-local index "
                        + Short.toUnsignedInt(blockEntity.localPosition()) + " in " + stored.position());
            }
        }
        this.blockEntities = new HashMap<>();
        this.blockEntityRuntime = new CubeBlockEntityRuntime(this);
        this.blockTicks = stored.blockTicks();
        this.fluidTicks = stored.fluidTicks();
        this.status = stored.status();
        this.inhabitedTime = stored.inhabitedTime();
        this.terrainProvenance = stored.terrainProvenance();
        // A cube that arrives already player-mutated counts as changed outside scheduled ticks
        // from the start.
        this.externallyMutated = !this.terrainProvenance.isGeneratedOnly();
        this.lastUpdate = stored.lastUpdate();
        // A stored cube flagged dirty starts at version 1 against a persisted version of 0, so
        // isDirty is true until a save of version 1 is acknowledged.
        this.mutationVersion = stored.dirty() ? 1L : 0L;
        this.persistedVersion = 0L;
    }

    static ResidentCube loaded(final StoredCube stored, final LevelChunkSection section) {
        return new ResidentCube(stored, section);
    }

    static ResidentCube generated(
            final LayeredChunkGenerator.GeneratedNoiseCube generated,
            final CubeTerrainProvenance terrainProvenance,
            final long gameTime) {
        // Builds a stored record with no light, block entities or ticks, flagged dirty, with zero
        // inhabited time and the current game time as last update; the dirty flag makes a freshly
        // generated cube report isDirty.
        final StoredCube initial = new StoredCube(
                generated.position(),
                StoredCube.encodeSection(generated.section()),
                generated.postProcessing().toShortArray(),
                null,
                null,
                List.of(),
                List.of(),
                List.of(),
                generated.status(),
                Objects.requireNonNull(terrainProvenance, "terrainProvenance"),
                true,
                0L,
                gameTime);
        // The resident cube keeps the generator's section object itself; the encoded copy only
        // fills the record's field.
        return new ResidentCube(initial, generated.section());
    }

    static ResidentCube generatedFull(
            final LayeredChunkGenerator.GeneratedFullCube generated,
            final CubeTerrainProvenance terrainProvenance,
            final long gameTime) {
        // Like generated, but carries the generator's light, block entities and ticks; those pass
        // through the constructor's duplicate check, not through copyLight's length check.
        final StoredCube initial = new StoredCube(
                generated.position(),
                StoredCube.encodeSection(generated.section()),
                generated.postProcessing().toShortArray(),
                generated.skyLight(),
                generated.blockLight(),
                generated.blockEntities(),
                generated.blockTicks(),
                generated.fluidTicks(),
                generated.status(),
                Objects.requireNonNull(terrainProvenance, "terrainProvenance"),
                true,
                0L,
                gameTime);
        return new ResidentCube(initial, generated.section());
    }

    public CubePos position() {
        return this.position;
    }

    public synchronized boolean hasOnlyAir() {
        return this.section.hasOnlyAir();
    }

    boolean isRuntimePublished() {
        return this.runtimePublished;
    }

    void markRuntimePublished() {
        this.runtimePublished = true;
    }

    boolean isCompatibilityDecorationImported() {
        return this.compatibilityDecorationImported;
    }

    public ChunkStatus status() {
        return this.status;
    }

    /**
     * Cloned so callers cannot change the resident array through the returned reference.
     */
    public synchronized short[] postProcessing() {
        return this.postProcessing.clone();
    }

    /**
     * Returns a copy, so later block changes in this cube do not show up in the snapshot.
     */
    public synchronized LevelChunkSection sectionSnapshot() {
        return this.section.copy();
    }

    public synchronized byte @Nullable [] skyLightSnapshot() {
        return this.skyLight == null ? null : this.skyLight.clone();
    }

    public synchronized byte @Nullable [] blockLightSnapshot() {
        return this.blockLight == null ? null : this.blockLight.clone();
    }

    /**
     * Unlike sectionSnapshot, hands out the live section without copying and without taking the
     * lock, so the caller sees later changes as they happen.
     */
    LevelChunkSection lightScanSection() {
        return this.section;
    }

    /**
     * Accepts generated light only once, on a generated-only cube that has neither layer yet; a
     * null argument still leaves that layer absent, but the call counts as accepted and raises the
     * version.
     */
    synchronized boolean attachGeneratedLight(final byte @Nullable [] sky, final byte @Nullable [] block) {
        if (!this.terrainProvenance.isGeneratedOnly() || this.skyLight != null || this.blockLight != null) {
            return false;
        }
        this.skyLight = copyLight(sky);
        this.blockLight = copyLight(block);
        ++this.mutationVersion;
        return true;
    }

    /**
     * Bit flags combined in the return value of refreshEngineLight; both layers changing yields 3.
     */
    static final int ENGINE_LIGHT_UNCHANGED = 0;
    static final int ENGINE_LIGHT_SKY_CHANGED = 1;
    static final int ENGINE_LIGHT_BLOCK_CHANGED = 1 << 1;

    /**
     * On a generated-only cube it only fills layers that are still missing, so generated light is
     * never overwritten; on a mutated cube it replaces any layer whose bytes differ, and
     * Arrays.equals against a null current layer counts as different.
     */
    synchronized int refreshEngineLight(final byte @Nullable [] sky, final byte @Nullable [] block) {
        int changed = ENGINE_LIGHT_UNCHANGED;
        if (this.terrainProvenance.isGeneratedOnly()) {
            if (sky != null && this.skyLight == null) {
                this.skyLight = copyLight(sky);
                changed |= ENGINE_LIGHT_SKY_CHANGED;
            }
            if (block != null && this.blockLight == null) {
                this.blockLight = copyLight(block);
                changed |= ENGINE_LIGHT_BLOCK_CHANGED;
            }
        } else {
            if (sky != null && !Arrays.equals(this.skyLight, sky)) {
                this.skyLight = copyLight(sky);
                changed |= ENGINE_LIGHT_SKY_CHANGED;
            }
            if (block != null && !Arrays.equals(this.blockLight, block)) {
                this.blockLight = copyLight(block);
                changed |= ENGINE_LIGHT_BLOCK_CHANGED;
            }
        }
        if (changed != ENGINE_LIGHT_UNCHANGED) {
            ++this.mutationVersion;
        }
        return changed;
    }

    /**
     * Returns REJECTED for a cube that is no longer generated-only, otherwise ACCEPTED with a
     * changed flag; the slice bounds are inclusive local Y values.
     */
    synchronized DecorationSliceImport importGeneratedDecorationSlice(
            final LevelChunkSection source,
            final int minLocalY,
            final int maxLocalY,
            final List<StoredBlockEntity> sourceBlockEntities,
            final List<StoredTick> sourceBlockTicks,
            final List<StoredTick> sourceFluidTicks,
            final short[] sourcePostProcessing,
            final byte @Nullable [] sourceSkyLight,
            final byte @Nullable [] sourceBlockLight,
            @Nullable final HolderLookup.Provider registries) {
        Objects.requireNonNull(source, "source");
        // Valid ranges run from a single layer, such as 7..7, up to the whole cube 0..15.
        if (minLocalY < 0 || maxLocalY >= 16 || minLocalY > maxLocalY) {
            throw new IllegalArgumentException("Decoration slice must stay inside local Y 0..15, got " + minLocalY + ".." + maxLocalY);
        }
        if (!this.terrainProvenance.isGeneratedOnly()) {
            return DecorationSliceImport.REJECTED;
        }

        // Validate captured generator-owned state completely before mutating the resident cube.
        final Map<Short, StoredBlockEntity> replacementBlockEntities = validateBlockEntities(
                sourceBlockEntities, minLocalY, maxLocalY);
        // Each validator throws on data outside the slice, so a bad input aborts before any
        // resident state is touched.
        final List<StoredTick> replacementBlockTicks = validateTicks(sourceBlockTicks, minLocalY, maxLocalY, "block");
        final List<StoredTick> replacementFluidTicks = validateTicks(sourceFluidTicks, minLocalY, maxLocalY, "fluid");
        final short[] replacementPostProcessing = validatePostProcessing(sourcePostProcessing, minLocalY, maxLocalY);
        // copyLight throws on a wrong-sized layer here, still before mutation.
        final byte[] copiedSkyLight = copyLight(sourceSkyLight);
        final byte[] copiedBlockLight = copyLight(sourceBlockLight);

        // Generator data below is tied to block states, so the blocks are merged first and the
        // filters then compare against the merged result.
        boolean changed = mergeBlocksInSlice(source, minLocalY, maxLocalY);
        final Map<Short, StoredBlockEntity> mergedBlockEntities = new HashMap<>();
        for (final Map.Entry<Short, StoredBlockEntity> entry : replacementBlockEntities.entrySet()) {
            // Keeps a generated block entity only where the resident block now equals the source
            // block; where the resident kept its own block, the generator's entity for that spot
            // is dropped.
            if (mergedStateMatchesSource(source, entry.getKey())) {
                mergedBlockEntities.put(entry.getKey(), entry.getValue());
            }
        }
        final List<StoredTick> mergedBlockTicks = new ArrayList<>(replacementBlockTicks.size());
        // Ticks follow the same rule: one scheduled for a position whose merged block differs from
        // the source is discarded.
        for (final StoredTick tick : replacementBlockTicks) {
            if (mergedStateMatchesSource(source, tick.localPosition())) {
                mergedBlockTicks.add(tick);
            }
        }
        final List<StoredTick> mergedFluidTicks = new ArrayList<>(replacementFluidTicks.size());
        for (final StoredTick tick : replacementFluidTicks) {
            if (mergedStateMatchesSource(source, tick.localPosition())) {
                mergedFluidTicks.add(tick);
            }
        }
        // Post-processing offsets are filtered by the same per-position state match.
        final short[] mergedPostProcessing = keepMatchingPostProcessing(replacementPostProcessing, source);

        // Block entities are reconciled before ticks, post-processing and light are replaced.
        if (replaceBlockEntitiesInSlice(
                mergedBlockEntities, minLocalY, maxLocalY, registries)) {
            changed = true;
        }

        // Ticks outside the slice are kept as they were and all ticks inside it are replaced by
        // the filtered generated ones.
        final List<StoredTick> nextBlockTicks = replaceTicksInSlice(
                this.blockTicks, mergedBlockTicks, minLocalY, maxLocalY);
        if (!this.blockTicks.equals(nextBlockTicks)) {
            this.blockTicks = nextBlockTicks;
            changed = true;
        }
        final List<StoredTick> nextFluidTicks = replaceTicksInSlice(
                this.fluidTicks, mergedFluidTicks, minLocalY, maxLocalY);
        if (!this.fluidTicks.equals(nextFluidTicks)) {
            this.fluidTicks = nextFluidTicks;
            changed = true;
        }
        final short[] nextPostProcessing = replacePostProcessingInSlice(
                this.postProcessing, mergedPostProcessing, minLocalY, maxLocalY);
        if (!Arrays.equals(this.postProcessing, nextPostProcessing)) {
            this.postProcessing = nextPostProcessing;
            changed = true;
        }

        // Generated light is kept only when the whole resident section matches the source section.
        final boolean completeSectionMatches = sectionsMatch(this.section, source);
        final byte[] nextSkyLight = completeSectionMatches ? copiedSkyLight : null;
        final byte[] nextBlockLight = completeSectionMatches ? copiedBlockLight : null;
        if (!Arrays.equals(this.skyLight, nextSkyLight)
                || !Arrays.equals(this.blockLight, nextBlockLight)) {
            this.skyLight = nextSkyLight;
            this.blockLight = nextBlockLight;
            changed = true;
        }
        if (changed) {
            ++this.mutationVersion;
        }
        // Recorded even when nothing changed, since the import itself has been applied.
        this.compatibilityDecorationImported = true;
        return DecorationSliceImport.accepted(changed);
    }

    /**
     * Copies non-air source blocks into positions the resident may give up; source air never
     * clears a resident block, so merging only adds.
     */
    private boolean mergeBlocksInSlice(
            final LevelChunkSection source,
            final int minLocalY,
            final int maxLocalY) {
        boolean changed = false;
        for (int localY = minLocalY; localY <= maxLocalY; localY++) {
            for (int localZ = 0; localZ < 16; localZ++) {
                for (int localX = 0; localX < 16; localX++) {
                    final BlockState replacement = source.getBlockState(localX, localY, localZ);
                    if (replacement.isAir()) {
                        continue;
                    }
                    final BlockState resident = this.section.getBlockState(localX, localY, localZ);
                    // Only air and replaceable fluid blocks take the non-air source state.
                    if (resident == replacement || !canMergeInto(resident)) {
                        continue;
                    }
                    this.section.setBlockState(localX, localY, localZ, replacement);
                    changed = true;
                }
            }
        }
        return changed;
    }

    /**
     * True for air and for replaceable blocks that hold a fluid, so a placed solid block or a dry
     * replaceable one is kept.
     */
    private static boolean canMergeInto(final BlockState resident) {
        return resident.isAir()
                || (resident.canBeReplaced() && !resident.getFluidState().isEmpty());
    }

    private boolean mergedStateMatchesSource(
            final LevelChunkSection source, final short packedLocal) {
        // Unpacks the cube-local coordinates with CubePos so the merged and source states at the
        // same spot can be compared by identity.
        final int localX = CubePos.localX(packedLocal);
        final int localY = CubePos.localY(packedLocal);
        final int localZ = CubePos.localZ(packedLocal);
        return this.section.getBlockState(localX, localY, localZ)
                == source.getBlockState(localX, localY, localZ);
    }

    /**
     * First counts matches so the result array can be sized exactly; when every offset matches the
     * validated array is returned as is.
     */
    private short[] keepMatchingPostProcessing(
            final short[] validated, final LevelChunkSection source) {
        int kept = 0;
        for (final short packedLocal : validated) {
            if (mergedStateMatchesSource(source, packedLocal)) {
                kept++;
            }
        }
        if (kept == validated.length) {
            return validated;
        }
        final short[] result = new short[kept];
        int next = 0;
        for (final short packedLocal : validated) {
            if (mergedStateMatchesSource(source, packedLocal)) {
                result[next++] = packedLocal;
            }
        }
        return result;
    }

    /**
     * Reconciles block entities inside the slice in three steps: collect the pending ones already
     * there, build the new pending set from the generated replacements plus carried-over entries,
     * then decide per live entity whether it stays or is retired.
     */
    private boolean replaceBlockEntitiesInSlice(
            final Map<Short, StoredBlockEntity> replacements,
            final int minLocalY,
            final int maxLocalY,
            @Nullable final HolderLookup.Provider registries) {
        final Map<Short, StoredBlockEntity> existingPending = new HashMap<>();
        for (final Map.Entry<Short, StoredBlockEntity> entry : this.pendingBlockEntities.entrySet()) {
            if (insideSlice(entry.getKey(), minLocalY, maxLocalY)) {
                existingPending.put(entry.getKey(), entry.getValue());
            }
        }

        // Starts from the generated entries; a pending entry without a generated counterpart is
        // carried over only if its type still accepts the block now at that position.
        final Map<Short, StoredBlockEntity> pendingReplacements = new HashMap<>(replacements);
        for (final Map.Entry<Short, StoredBlockEntity> entry : existingPending.entrySet()) {
            final short packedLocal = entry.getKey();
            final BlockState resultingState = this.section.getBlockState(
                    CubePos.localX(packedLocal), CubePos.localY(packedLocal), CubePos.localZ(packedLocal));
            if (!pendingReplacements.containsKey(packedLocal)
                    && canPreserveStoredBlockEntityWithoutSource(entry.getValue(), resultingState)) {
                pendingReplacements.put(packedLocal, entry.getValue());
            }
        }

        boolean retiredLiveBlockEntity = false;
        final Iterator<Map.Entry<Short, BlockEntity>> iterator = this.blockEntities.entrySet().iterator();
        while (iterator.hasNext()) {
            final Map.Entry<Short, BlockEntity> entry = iterator.next();
            if (!insideSlice(entry.getKey(), minLocalY, maxLocalY)) {
                continue;
            }
            final short packedLocal = entry.getKey();
            final BlockEntity live = entry.getValue();
            final StoredBlockEntity replacement = replacements.get(packedLocal);
            final BlockState resultingState = this.section.getBlockState(
                    CubePos.localX(packedLocal), CubePos.localY(packedLocal), CubePos.localZ(packedLocal));
            // A live entity with no generated counterpart survives if it is not removed and its
            // type accepts the merged block; its state is refreshed and the runtime rebound when
            // the block changed.
            if (replacement == null && canPreserveLiveBlockEntityWithoutSource(live, resultingState)) {
                // No generated replacement: the live block entity stays while its type still fits the block.
                if (live.getBlockState() != resultingState) {
                    live.setBlockState(resultingState);
                    this.blockEntityRuntime.rebind(packedLocal, live);
                }
                continue;
            }
            // When the live entity saves to exactly the generated data, the live object is kept
            // and the pending copy is dropped so the same entity is not loaded twice.
            if (replacement != null && canPreserveLiveBlockEntity(
                    packedLocal, live, resultingState, replacement, registries)) {
                pendingReplacements.remove(packedLocal);
                if (live.getBlockState() != resultingState) {
                    live.setBlockState(resultingState);
                    this.blockEntityRuntime.rebind(packedLocal, live);
                }
                continue;
            }
            // Any other live entity in the slice is unregistered, marked removed and dropped; a
            // generated replacement at that spot stays pending.
            this.blockEntityRuntime.remove(packedLocal);
            live.setRemoved();
            iterator.remove();
            retiredLiveBlockEntity = true;
        }

        // A kept live entity whose state was only refreshed does not count as a change; only
        // retirements or a different pending set do.
        final boolean changed = retiredLiveBlockEntity || !existingPending.equals(pendingReplacements);
        if (changed) {
            // Clears every pending entry in the slice before adding the new set, so entries not
            // carried over disappear.
            this.pendingBlockEntities.keySet().removeIf(local -> insideSlice(local, minLocalY, maxLocalY));
            this.pendingBlockEntities.putAll(pendingReplacements);
        }
        return changed;
    }

    private static boolean canPreserveStoredBlockEntityWithoutSource(
            final StoredBlockEntity stored, final BlockState resultingState) {
        // An id the registry does not resolve gives null, and such an entry is not carried over.
        final BlockEntityType<?> type = BuiltInRegistries.BLOCK_ENTITY_TYPE.getValue(stored.type());
        return type != null && type.isValid(resultingState);
    }

    static boolean canPreserveLiveBlockEntityWithoutSource(
            final BlockEntity live, final BlockState resultingState) {
        Objects.requireNonNull(live, "live");
        Objects.requireNonNull(resultingState, "resultingState");
        // Rejects removed entities and types whose validity check fails for the new block, so a
        // chest entity is not kept on a block that has become stone.
        return !live.isRemoved() && live.getType().isValid(resultingState);
    }

    static boolean canPreserveLiveBlockEntity(
            final short packedLocal,
            final BlockEntity live,
            final BlockState resultingState,
            final StoredBlockEntity replacement,
            @Nullable final HolderLookup.Provider registries) {
        Objects.requireNonNull(live, "live");
        Objects.requireNonNull(resultingState, "resultingState");
        Objects.requireNonNull(replacement, "replacement");
        // Without registries the live entity cannot be saved for comparison, so it is treated as
        // not matching and gets retired in favour of the generated data.
        if (registries == null || live.isRemoved() || !live.getType().isValid(resultingState)) {
            return false;
        }
        try {
            if (!CubeBlockEntities.typeId(live).equals(replacement.type())) {
                return false;
            }
            // Compares the full saved form, position, type and data, with the generated record;
            // any difference means the live object is replaced.
            return CubeBlockEntities.save(packedLocal, live, registries).equals(replacement);
        } catch (Throwable failure) {
            Mc3.LOGGER.warn("Could not compare live cubic block entity {} at {} with generated data",
                    live.getType(), live.getBlockPos(), failure);
            return false;
        }
    }

    /**
     * Validates the coordinates before delegating, so values outside 0..15 fail with a clear
     * message.
     */
    public BlockState getBlockState(final int localX, final int localY, final int localZ) {
        requireLocal(localX, localY, localZ);
        return this.section.getBlockState(localX, localY, localZ);
    }

    public FluidState getFluidState(final int localX, final int localY, final int localZ) {
        requireLocal(localX, localY, localZ);
        return this.section.getFluidState(localX, localY, localZ);
    }

    boolean hasPendingListenerBinds() {
        return this.blockEntityRuntime.hasPendingListenerBinds();
    }

    void bindPendingListeners() {
        this.blockEntityRuntime.bindPendingListeners();
    }

    /**
     * Promotes every pending entry: a live, not-removed entity at the same spot wins and the
     * pending data is discarded, while a removed live entity is unregistered and replaced by the
     * loaded one.
     */
    synchronized boolean activateBlockEntities(final ServerLevel level) {
        Objects.requireNonNull(level, "level");
        // Whether the runtime already tracks this level decides between adding promoted entities
        // one by one and activating with the whole map.
        final boolean alreadyActive = this.blockEntityRuntime.isActiveIn(level);
        boolean repaired = false;
        final List<Short> promoted = new ArrayList<>(this.pendingBlockEntities.size());
        final Iterator<Map.Entry<Short, StoredBlockEntity>> iterator = this.pendingBlockEntities.entrySet().iterator();
        while (iterator.hasNext()) {
            final Map.Entry<Short, StoredBlockEntity> entry = iterator.next();
            final short packedLocal = entry.getKey();
            final BlockEntity existing = this.blockEntities.get(packedLocal);
            if (existing != null && !existing.isRemoved()) {
                iterator.remove();
                continue;
            }
            if (existing != null) {
                if (alreadyActive) {
                    this.blockEntityRuntime.remove(packedLocal);
                }
                this.blockEntities.remove(packedLocal);
            }
            final BlockState state = this.section.getBlockState(
                    CubePos.localX(packedLocal), CubePos.localY(packedLocal), CubePos.localZ(packedLocal));
            final BlockEntity loaded = CubeBlockEntities.load(
                    this.position, entry.getValue(), state, level.registryAccess());
            // The pending entry is dropped before the null check, so data that fails to load is
            // gone for good.
            iterator.remove();
            if (loaded == null) {
                // A load failure counts as a repair: the version is raised below so the save no
                // longer contains the broken entry.
                repaired = true;
                continue;
            }
            attach(level, loaded);
            this.blockEntities.put(packedLocal, loaded);
            // Runtime registration is deferred until this pass completes.
            promoted.add(packedLocal);
        }
        // Registration waits until the loop is finished, so the runtime never sees the live map
        // while the pending map is still being iterated.
        if (alreadyActive) {
            for (final short packedLocal : promoted) {
                this.blockEntityRuntime.add(packedLocal, this.blockEntities.get(packedLocal));
            }
        } else {
            this.blockEntityRuntime.activate(level, this.blockEntities);
        }
        if (repaired) {
            ++this.mutationVersion;
        }
        return repaired;
    }

    synchronized void deactivateBlockEntities() {
        this.blockEntityRuntime.deactivate();
    }

    /**
     * Only acts when the runtime is active in this level; otherwise there is no registration to
     * refresh.
     */
    synchronized void refreshBlockEntityDebugRegistration(final ServerLevel level, final short packedLocal) {
        if (this.blockEntityRuntime.isActiveIn(level)) {
            this.blockEntityRuntime.refreshDebugRegistration(packedLocal);
        }
    }

    synchronized void refreshBlockEntityRuntimeRegistrations(
            final ServerLevel level, final int minLocalY, final int maxLocalY) {
        // Rebinding only makes sense for a runtime active in the given level, so other calls are
        // ignored.
        if (!this.blockEntityRuntime.isActiveIn(level)) {
            return;
        }
        for (final Map.Entry<Short, BlockEntity> entry : this.blockEntities.entrySet()) {
            if (insideSlice(entry.getKey(), minLocalY, maxLocalY)) {
                this.blockEntityRuntime.rebind(entry.getKey(), entry.getValue());
            }
        }
    }

    /**
     * Returns null when the entity at that spot is no longer the expected instance or has been
     * removed, which lets a ticker detect that it is stale.
     */
    @Nullable
    synchronized BlockState blockEntityTickerState(
            final short packedLocal, final BlockEntity expected) {
        if (this.blockEntities.get(packedLocal) != expected || expected.isRemoved()) {
            return null;
        }
        return this.section.getBlockState(
                CubePos.localX(packedLocal), CubePos.localY(packedLocal), CubePos.localZ(packedLocal));
    }

    public synchronized BlockState setBlockState(
            final int localX, final int localY, final int localZ, final BlockState state) {
        // Delegates with deterministicSettle off, so every real change counts as a player
        // mutation.
        return setBlockState(localX, localY, localZ, state, false);
    }

    public synchronized BlockState setBlockState(
            final int localX, final int localY, final int localZ,
            final BlockState state, final boolean deterministicSettle) {
        requireLocal(localX, localY, localZ);
        Objects.requireNonNull(state, "state");
        final BlockState previous = this.section.setBlockState(localX, localY, localZ, state);
        // Identity comparison; setting the same state again changes neither light, provenance nor
        // version.
        if (previous != state) {
            // A settle keeps generated provenance only when the caller asks for it, the cube is
            // still generated-only and the context accepts the pair of states as a deterministic
            // settle.
            if (deterministicSettle
                    && this.terrainProvenance.isGeneratedOnly()
                    && ScheduledTickContext.isDeterministicSettle(previous, state)) {
                // A deterministic settle keeps generated provenance; light is only dropped
                // when the light-relevant properties of the block changed.
                ScheduledTickContext.trace(previous, state, "settle");
                if (hasDifferentLightProperties(previous, state)) {
                    this.skyLight = null;
                    this.blockLight = null;
                    ++this.mutationVersion;
                }
                return previous;
            }
            ScheduledTickContext.trace(previous, state, "mutation");
            // Stored light is no longer authoritative after a mutation.
            this.skyLight = null;
            this.blockLight = null;
            recordPlayerMutation();
        }
        return previous;
    }

    /**
     * Compares the four block properties that feed light calculation; for example, a change that
     * keeps all four equal lets a settle keep its stored light.
     */
    private static boolean hasDifferentLightProperties(
            final BlockState a, final BlockState b) {
        return a.getLightEmission() != b.getLightEmission()
                || a.getLightDampening() != b.getLightDampening()
                || a.propagatesSkylightDown() != b.propagatesSkylightDown()
                || a.useShapeForLightOcclusion() != b.useShapeForLightOcclusion();
    }

    /**
     * Promotes all pending entries first, then returns a live entity if one exists; a removed live
     * entity is unregistered and dropped before the rest of the lookup.
     */
    @Nullable
    public synchronized BlockEntity getBlockEntity(
            final int localX,
            final int localY,
            final int localZ,
            final ServerLevel level,
            final boolean create) {
        requireLocal(localX, localY, localZ);
        Objects.requireNonNull(level, "level");
        activateBlockEntities(level);

        final short packedLocal = CubePos.packLocal(localX, localY, localZ);
        BlockEntity live = this.blockEntities.get(packedLocal);
        if (live != null) {
            if (!live.isRemoved()) {
                return live;
            }
            this.blockEntityRuntime.remove(packedLocal);
            this.blockEntities.remove(packedLocal);
            // Dropping a removed entity changes what would be saved, so the version is raised.
            ++this.mutationVersion;
        }

        final StoredBlockEntity pending = this.pendingBlockEntities.remove(packedLocal);
        final BlockState state = this.section.getBlockState(localX, localY, localZ);
        if (pending != null) {
            final BlockEntity loaded = CubeBlockEntities.load(
                    this.position, pending, state, level.registryAccess());
            if (loaded != null) {
                attach(level, loaded);
                this.blockEntities.put(packedLocal, loaded);
                this.blockEntityRuntime.add(packedLocal, loaded);
                return loaded;
            }
            ++this.mutationVersion;
        }

        // Creates a new entity only when asked to and when the block both declares a block entity
        // and is an EntityBlock.
        if (!create || !state.hasBlockEntity() || !(state.getBlock() instanceof EntityBlock entityBlock)) {
            return null;
        }
        final BlockPos position = CubeBlockEntities.blockPosition(this.position, packedLocal);
        final BlockEntity created = entityBlock.newBlockEntity(position, state);
        if (created == null) {
            return null;
        }
        attach(level, created);
        this.blockEntities.put(packedLocal, created);
        this.blockEntityRuntime.add(packedLocal, created);
        // A newly created entity is player-visible data, so it marks the cube mutated.
        recordPlayerMutation();
        return created;
    }

    /**
     * Installs the given entity after checking that its position matches this cube-local spot
     * exactly and that the current block accepts its type; a mismatched position throws, a refused
     * block only logs and returns false.
     */
    public synchronized boolean setBlockEntity(
            final int localX,
            final int localY,
            final int localZ,
            final BlockEntity blockEntity,
            final ServerLevel level) {
        requireLocal(localX, localY, localZ);
        Objects.requireNonNull(blockEntity, "blockEntity");
        Objects.requireNonNull(level, "level");
        final short packedLocal = CubePos.packLocal(localX, localY, localZ);
        final BlockPos expectedPosition = CubeBlockEntities.blockPosition(this.position, packedLocal);
        if (!expectedPosition.equals(blockEntity.getBlockPos())) {
            throw new IllegalArgumentException("Block entity at " + blockEntity.getBlockPos()
                    + " cannot be stored at cube-local position " + expectedPosition);
        }
        final BlockState state = this.section.getBlockState(localX, localY, localZ);
        if (!state.hasBlockEntity() || !blockEntity.getType().isValid(state)) {
            Mc3.LOGGER.warn("Trying to set block entity {} at {}, but cube state {} does not allow it",
                    blockEntity.getType(), expectedPosition, state);
            return false;
        }
        // Aligns the entity's block state with the section before it is attached and registered.
        if (blockEntity.getBlockState() != state) {
            blockEntity.setBlockState(state);
        }
        // Promoting pending entries first ensures a pending record at this spot cannot later be
        // loaded over the entity being installed.
        activateBlockEntities(level);
        attach(level, blockEntity);
        this.pendingBlockEntities.remove(packedLocal);
        final BlockEntity previous = this.blockEntities.put(packedLocal, blockEntity);
        // A different previous entity is unregistered and marked removed; re-setting the same
        // instance only re-registers it.
        if (previous != null && previous != blockEntity) {
            this.blockEntityRuntime.remove(packedLocal);
            previous.setRemoved();
        }
        this.blockEntityRuntime.add(packedLocal, blockEntity);
        recordPlayerMutation();
        return true;
    }

    /**
     * Removes both the pending and the live entry at the spot and reports true if either existed;
     * the live one is also unregistered and marked removed.
     */
    public synchronized boolean removeBlockEntity(
            final int localX, final int localY, final int localZ) {
        requireLocal(localX, localY, localZ);
        final short packedLocal = CubePos.packLocal(localX, localY, localZ);
        boolean removed = this.pendingBlockEntities.remove(packedLocal) != null;
        final BlockEntity live = this.blockEntities.remove(packedLocal);
        if (live != null) {
            this.blockEntityRuntime.remove(packedLocal);
            live.setRemoved();
            removed = true;
        }
        if (removed) {
            recordPlayerMutation();
        }
        return removed;
    }

    /**
     * Only updates a live entity whose type accepts the new state; pending data and removed
     * entities are left alone and the call returns false.
     */
    public synchronized boolean updateBlockEntityState(
            final int localX, final int localY, final int localZ, final BlockState state) {
        requireLocal(localX, localY, localZ);
        Objects.requireNonNull(state, "state");
        final short packedLocal = CubePos.packLocal(localX, localY, localZ);
        final BlockEntity blockEntity = this.blockEntities.get(packedLocal);
        if (blockEntity == null || blockEntity.isRemoved() || !blockEntity.getType().isValid(state)) {
            return false;
        }
        blockEntity.setBlockState(state);
        this.blockEntityRuntime.rebind(packedLocal, blockEntity);
        recordPlayerMutation();
        return true;
    }

    /**
     * Counts as a change only if a live or pending entity exists at the spot.
     */
    public synchronized boolean markBlockEntityDirty(
            final int localX, final int localY, final int localZ) {
        requireLocal(localX, localY, localZ);
        final short packedLocal = CubePos.packLocal(localX, localY, localZ);
        if (!this.blockEntities.containsKey(packedLocal)
                && !this.pendingBlockEntities.containsKey(packedLocal)) {
            return false;
        }
        recordPlayerMutation();
        return true;
    }

    public synchronized void markDirty() {
        recordPlayerMutation();
    }

    public synchronized boolean isDirty() {
        return this.mutationVersion != this.persistedVersion;
    }

    public synchronized CubeWithLightV2Payload payloadSnapshot() {
        return payloadSnapshot(null);
    }

    /**
     * Uses update tags for live entities and throws IllegalStateException when live entities exist
     * but registries is null, which is the case for the no-argument overload.
     */
    synchronized CubeWithLightV2Payload payloadSnapshot(@Nullable final HolderLookup.Provider registries) {
        return new CubeWithLightV2Payload(
                this.position,
                StoredCube.encodeSection(this.section),
                payloadBlockEntities(blockEntitySnapshot(registries, true)),
                compactLight(this.skyLight),
                compactLight(this.blockLight));
    }

    /**
     * Captures the version under the same lock as the data, so acknowledging it later cannot mark
     * newer unsaved changes as persisted.
     */
    synchronized SaveSnapshot saveSnapshot(final long gameTime, @Nullable final HolderLookup.Provider registries) {
        // lastUpdate never moves backwards, even if an older game time is passed.
        this.lastUpdate = Math.max(this.lastUpdate, gameTime);
        final long version = this.mutationVersion;
        return new SaveSnapshot(new StoredCube(
                this.position,
                StoredCube.encodeSection(this.section),
                this.postProcessing,
                this.skyLight,
                this.blockLight,
                blockEntitySnapshot(registries, false),
                this.blockTicks,
                this.fluidTicks,
                this.status,
                this.terrainProvenance,
                false,
                this.inhabitedTime,
                this.lastUpdate), version);
    }

    /**
     * Older acknowledgements are ignored: if snapshots of versions 3 and 5 are saved and 5
     * completes first, the later acknowledgement of 3 leaves persistedVersion at 5.
     */
    synchronized void markPersisted(final long version) {
        if (version > this.persistedVersion) {
            this.persistedVersion = version;
        }
    }

    synchronized CubeTerrainProvenance terrainProvenance() {
        return this.terrainProvenance;
    }

    // Cubes that are not purely generated, or that have already been persisted, must be kept.
    public synchronized boolean requiresDurability() {
        return !this.terrainProvenance.kind().isGeneratedOnly() || this.persistedVersion != 0L;
    }

    // Light is authoritative only when both layers are known.
    public synchronized boolean hasAuthoritativeLight() {
        return this.skyLight != null && this.blockLight != null;
    }

    synchronized boolean mutatedOutsideScheduledTicks() {
        return this.externallyMutated;
    }

    /**
     * Flags an external change only when no scheduled tick is running, but always moves provenance
     * to player-mutated and raises the version.
     */
    private void recordPlayerMutation() {
        if (ScheduledTickContext.current() == ScheduledTickContext.Kind.NONE) {
            this.externallyMutated = true;
        }
        if (this.terrainProvenance.isGeneratedOnly()) {
            ScheduledTickContext.traceFlip();
        }
        this.terrainProvenance = this.terrainProvenance.playerMutated();
        ++this.mutationVersion;
    }

    /**
     * Starts from pending records and overwrites them with live entities at the same key; removed
     * live entities are skipped, so any pending record at that spot is kept.
     */
    private List<StoredBlockEntity> blockEntitySnapshot(
            @Nullable final HolderLookup.Provider registries, final boolean updateTags) {
        final Map<Short, StoredBlockEntity> snapshot = new HashMap<>(this.pendingBlockEntities);
        if (!this.blockEntities.isEmpty() && registries == null) {
            throw new IllegalStateException("Live block entities in " + this.position
                    + " require level registry access for serialisation");
        }
        if (registries != null) {
            for (final Map.Entry<Short, BlockEntity> entry : this.blockEntities.entrySet()) {
                final BlockEntity blockEntity = entry.getValue();
                if (blockEntity.isRemoved()) {
                    continue;
                }
                final StoredBlockEntity stored = updateTags
                        ? new StoredBlockEntity(
                                entry.getKey(),
                                CubeBlockEntities.typeId(blockEntity),
                                CubeBlockEntities.updateTag(blockEntity, registries))
                        : CubeBlockEntities.save(entry.getKey(), blockEntity, registries);
                snapshot.put(entry.getKey(), stored);
            }
        }
        final List<StoredBlockEntity> result = new ArrayList<>(snapshot.values());
        // Sorted by unsigned packed position so the list order does not depend on hash map
        // iteration.
        result.sort(Comparator.comparingInt(blockEntity -> Short.toUnsignedInt(blockEntity.localPosition())));
        return List.copyOf(result);
    }

    /**
     * Packs local X into the high nibble and local Z into the low nibble of one byte, with Y in
     * its own byte; for example X 3 and Z 5 give 0x35.
     */
    private static List<CubeBlockEntityData> payloadBlockEntities(final List<StoredBlockEntity> stored) {
        final List<CubeBlockEntityData> result = new ArrayList<>(stored.size());
        for (final StoredBlockEntity blockEntity : stored) {
            result.add(new CubeBlockEntityData(
                    (byte)(blockEntity.localX() << 4 | blockEntity.localZ()),
                    (byte)blockEntity.localY(),
                    blockEntity.type(),
                    blockEntity.data()));
        }
        return List.copyOf(result);
    }

    private static CompactLightLayer compactLight(final byte @Nullable [] data) {
        // Clones before wrapping so the payload does not share the resident light array.
        return data == null ? CompactLightLayer.absent() : CompactLightLayer.from(new DataLayer(data.clone()));
    }

    /**
     * Checks that each generated block entity lies in the slice and that no two share a position,
     * returning an immutable map keyed by position.
     */
    private static Map<Short, StoredBlockEntity> validateBlockEntities(
            final List<StoredBlockEntity> source,
            final int minLocalY,
            final int maxLocalY) {
        Objects.requireNonNull(source, "sourceBlockEntities");
        final Map<Short, StoredBlockEntity> result = new HashMap<>();
        for (final StoredBlockEntity blockEntity : source) {
            Objects.requireNonNull(blockEntity, "sourceBlockEntities contains null");
            requireInsideSlice(blockEntity.localPosition(), minLocalY, maxLocalY, "block entity");
            final StoredBlockEntity duplicate = result.put(blockEntity.localPosition(), blockEntity);
            if (duplicate != null) {
                throw new IllegalArgumentException("Duplicate generated block entity at cube-local index "
                        + Short.toUnsignedInt(blockEntity.localPosition()));
            }
        }
        return Map.copyOf(result);
    }

    /**
     * Rejects null ticks and any tick outside the slice, then returns an immutable copy.
     */
    private static List<StoredTick> validateTicks(
            final List<StoredTick> source,
            final int minLocalY,
            final int maxLocalY,
            final String kind) {
        Objects.requireNonNull(source, "source" + kind + "Ticks");
        for (final StoredTick tick : source) {
            Objects.requireNonNull(tick, "source" + kind + "Ticks contains null");
            requireInsideSlice(tick.localPosition(), minLocalY, maxLocalY, kind + " tick");
        }
        return List.copyOf(source);
    }

    private static short[] validatePostProcessing(
            final short[] source, final int minLocalY, final int maxLocalY) {
        Objects.requireNonNull(source, "sourcePostProcessing");
        final short[] result = source.clone();
        for (final short packedLocal : result) {
            // Offsets must fit in 12 bits; for example 0x1000 is rejected while 0x0fff passes.
            if (Short.toUnsignedInt(packedLocal) > 0xfff) {
                throw new IllegalArgumentException("Generated post-processing offset uses more than 12 bits: "
                        + Short.toUnsignedInt(packedLocal));
            }
            requireInsideSlice(packedLocal, minLocalY, maxLocalY, "post-processing offset");
        }
        return result;
    }

    /**
     * Keeps ticks outside the slice in their order and appends the replacements after them.
     */
    private static List<StoredTick> replaceTicksInSlice(
            final List<StoredTick> existing,
            final List<StoredTick> replacements,
            final int minLocalY,
            final int maxLocalY) {
        final List<StoredTick> result = new ArrayList<>(existing.size() + replacements.size());
        for (final StoredTick tick : existing) {
            if (!insideSlice(tick.localPosition(), minLocalY, maxLocalY)) {
                result.add(tick);
            }
        }
        result.addAll(replacements);
        return List.copyOf(result);
    }

    /**
     * Counts retained offsets first to size the array; for example, with a slice of Y 4..7,
     * existing offsets at Y 2 and Y 5 and one replacement, the result holds the Y 2 offset
     * followed by the replacement.
     */
    private static short[] replacePostProcessingInSlice(
            final short[] existing,
            final short[] replacements,
            final int minLocalY,
            final int maxLocalY) {
        int retained = 0;
        for (final short packedLocal : existing) {
            if (!insideSlice(packedLocal, minLocalY, maxLocalY)) {
                retained++;
            }
        }
        final short[] result = new short[retained + replacements.length];
        int next = 0;
        for (final short packedLocal : existing) {
            if (!insideSlice(packedLocal, minLocalY, maxLocalY)) {
                result[next++] = packedLocal;
            }
        }
        System.arraycopy(replacements, 0, result, next, replacements.length);
        return result;
    }

    private static void requireInsideSlice(
            final short packedLocal, final int minLocalY, final int maxLocalY, final String description) {
        if (!insideSlice(packedLocal, minLocalY, maxLocalY)) {
            throw new IllegalArgumentException("Generated " + description
                    + " at local Y " + CubePos.localY(packedLocal)
                    + " is outside decoration slice " + minLocalY + ".." + maxLocalY);
        }
    }

    /**
     * Both bounds are inclusive.
     */
    private static boolean insideSlice(final short packedLocal, final int minLocalY, final int maxLocalY) {
        final int localY = CubePos.localY(packedLocal);
        return localY >= minLocalY && localY <= maxLocalY;
    }

    /**
     * Compares all 4096 positions by state identity and stops at the first difference.
     */
    private static boolean sectionsMatch(final LevelChunkSection first, final LevelChunkSection second) {
        for (int localY = 0; localY < 16; localY++) {
            for (int localZ = 0; localZ < 16; localZ++) {
                for (int localX = 0; localX < 16; localX++) {
                    if (first.getBlockState(localX, localY, localZ)
                            != second.getBlockState(localX, localY, localZ)) {
                        return false;
                    }
                }
            }
        }
        return true;
    }

    /**
     * Null passes through unchanged; a non-null layer must have exactly LAYER_BYTES bytes and is
     * cloned so the caller's array is not shared.
     */
    private static byte @Nullable [] copyLight(final byte @Nullable [] data) {
        if (data == null) {
            return null;
        }
        if (data.length != CompactLightLayer.LAYER_BYTES) {
            throw new IllegalArgumentException(
                    "Light layer must contain exactly 2048 bytes, got " + data.length);
        }
        return data.clone();
    }

    /**
     * Sets the level before clearing the removed flag, which also revives an entity that had been
     * marked removed.
     */
    private static void attach(final ServerLevel level, final BlockEntity blockEntity) {
        blockEntity.setLevel(level);
        blockEntity.clearRemoved();
    }

    private static void requireLocal(final int x, final int y, final int z) {
        if (x < 0 || x >= 16
                || y < 0 || y >= 16
                || z < 0 || z >= 16) {
            throw new IllegalArgumentException("Cube-local coordinate must be in 0..15, got "
                    + x + ", " + y + ", " + z);
        }
    }

    /**
     * Pairs the stored data with the version it reflects, for passing back to markPersisted once
     * the write completes.
     */
    record SaveSnapshot(StoredCube stored, long version) {
    }
}
