package dev.mc3.server;

import dev.mc3.Mc3Config;
import dev.mc3.api.Cubic;
import dev.mc3.api.cube.CubePos;
import dev.mc3.lighting.LightMapCopyTelemetry;
import dev.mc3.server.storage.StoredCube;

import it.unimi.dsi.fastutil.ints.IntArrayList;

import java.io.IOException;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.BiFunction;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Holder;
import net.minecraft.core.SectionPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.LightLayer;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.chunk.ChunkAccess;
import net.minecraft.world.level.chunk.DataLayer;
import net.minecraft.world.level.chunk.ImposterProtoChunk;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraft.world.level.chunk.LevelChunkSection;
import net.minecraft.world.level.chunk.PalettedContainer;
import net.minecraft.world.level.chunk.PalettedContainerFactory;
import net.minecraft.world.level.chunk.status.ChunkStatus;
import net.minecraft.world.level.lighting.LevelLightEngine;

/**
 * Windows the block data of tall chunk columns in cubic levels: a section whose cube is
 * not loaded but is persisted on disk is swapped for a block-less placeholder that keeps
 * the section's biomes. Saves, light reads and re-slicing resolve the real section from
 * the resident or persisted cube.
 */
public final class WindowedColumnSections {

    /**
     * Int-array tag on a saved chunk's root compound listing the section-Y values that
     * were windowed placeholders at save time.
     */
    public static final String WINDOWED_SECTIONS_TAG = "mc3:windowed_sections";
    /** Shared placeholder sections for sources with a single uniform biome, keyed by that biome. */
    private static final Map<Holder<Biome>, LevelChunkSection> PLACEHOLDER_BY_BIOME = new ConcurrentHashMap<>();
    /**
     * Replaces the placeholder construction wholesale when set; sections returned by the
     * override are not marked as placeholders.
     */
    @org.jetbrains.annotations.Nullable
    static volatile BiFunction<PalettedContainerFactory, LevelChunkSection, LevelChunkSection> placeholderFactoryOverride;

    private WindowedColumnSections() {
    }

    /**
     * Whether {@code section} is a windowed-column placeholder. Alias of
     * {@link CanonicalChunkSections#isWindowedPlaceholder(LevelChunkSection)}.
     */
    public static boolean isWindowedPlaceholder(final LevelChunkSection section) {
        return CanonicalChunkSections.isWindowedPlaceholder(section);
    }

    /**
     * The placeholder section swapped in for the block data of {@code source}: an empty
     * block-state container with {@code source}'s biomes, marked as windowed. Sources with
     * a uniform biome share one placeholder per biome; others get a copied biome container.
     */
    public static LevelChunkSection placeholderFor(final PalettedContainerFactory containerFactory,
            final LevelChunkSection source) {
        final var override = placeholderFactoryOverride;
        if (override != null) {
            return override.apply(containerFactory, source);
        }
        final var section = createPlaceholderSection(containerFactory, source);
        CanonicalChunkSections.markWindowedPlaceholder(section);
        return section;
    }

    static LevelChunkSection createPlaceholderSection(final PalettedContainerFactory containerFactory,
            final LevelChunkSection source) {
        final var uniform = CanonicalChunkSections.uniformBiome(source);
        if (uniform != null) {
            return PLACEHOLDER_BY_BIOME.computeIfAbsent(uniform, biome -> new LevelChunkSection(
                    containerFactory.createForBlockStates(),
                    WindowedColumnSections.uniformBiomeContainer(containerFactory, biome)));
        }
        return new LevelChunkSection(containerFactory.createForBlockStates(), source.getBiomes().copy());
    }

    /** An unmarked section with empty block states and a copy of {@code source}'s biomes. */
    static LevelChunkSection createSnapshotStubSection(final PalettedContainerFactory containerFactory,
            final LevelChunkSection source) {
        return new LevelChunkSection(containerFactory.createForBlockStates(), source.getBiomes().copy());
    }

    private static PalettedContainer<Holder<Biome>> uniformBiomeContainer(
            final PalettedContainerFactory containerFactory, final Holder<Biome> biome) {
        return CanonicalChunkSections.uniformBiomeContainer(containerFactory, biome);
    }

    /**
     * Unwraps an {@link ImposterProtoChunk} and {@linkplain #sweep sweeps} the chunk if it
     * is a {@link LevelChunk}.
     */
    public static void sweepAfterStep(final ServerLevel level, final ChunkAccess chunk) {
        final var column = chunk instanceof ImposterProtoChunk imposter ? imposter.getWrapped() : chunk;
        if (column instanceof LevelChunk levelChunk) {
            sweep(level, levelChunk);
        }
    }

    /**
     * Windows every section of a fully generated tall column whose cube is not loaded but
     * is persisted on disk; a loaded cube's slot takes the cube's mirror instead. No-op when
     * windowing is disabled, the level is not cubic, or the level has no cube repository.
     *
     * @return the number of sections windowed
     */
    public static int sweep(final ServerLevel level, final LevelChunk chunk) {
        if (!Mc3Config.get().windowedColumnSections || !Cubic.isCubic(level)) {
            return 0;
        }
        if (!CanonicalChunkSections.isTallLevel(chunk)
                || !chunk.getPersistedStatus().isOrAfter(ChunkStatus.FULL)) {
            return 0;
        }
        final var repository = LevelCubeRepository.getIfPresentOrNull(level);
        if (repository == null) {
            return 0;
        }
        return WindowedColumnSections.sweepColumn(chunk, repository.containerFactory(),
                new SweepAuthority() {
                    @Override
                    public boolean isCubeLoaded(final CubePos cube) {
                        return repository.getIfLoaded(cube).isPresent();
                    }

                    @Override
                    public @org.jetbrains.annotations.Nullable LevelChunkSection loadedSection(final CubePos cube) {
                        // In deferred_band mode a generated cube still takes its decoration from this column's section.
                        return repository.getIfLoaded(cube).filter(resident -> !Mc3Config.get().usesDeferredBands()
                                || resident.isCompatibilityDecorationImported()
                                || !resident.terrainProvenance().isGeneratedOnly())
                                .map(ResidentCube::sectionSnapshot).orElse(null);
                    }

                    @Override
                    public void onMirrorInstalled(final CubePos cube) {
                        repository.getIfLoaded(cube).ifPresent(resident -> queueResidentLight(level, cube, resident));
                    }

                    @Override
                    public boolean isCubePersisted(final CubePos cube) {
                        return repository.isPersistedOnDisk(cube);
                    }
                });
    }

    interface SweepAuthority {
        boolean isCubeLoaded(CubePos cube);

        /**
         * A snapshot of the loaded cube's section, or {@code null} when it is not loaded or its
         * decoration is still to come from the column.
         */
        @org.jetbrains.annotations.Nullable LevelChunkSection loadedSection(CubePos cube);

        /** The loaded cube's mirror went into its slot. */
        void onMirrorInstalled(CubePos cube);

        boolean isCubePersisted(CubePos cube);
    }

    /**
     * The core of {@link #sweep}, independent of a live level.
     */
    static int sweepColumn(final ChunkAccess chunk, final PalettedContainerFactory containerFactory,
            final SweepAuthority cubeAuthority) {
        final var sections = chunk.getSections();
        final var columnPos = chunk.getPos();
        // Unlocked first pass to find candidates; each is re-checked under the chunk lock.
        IntArrayList candidateIndexes = null;
        for (int index = 0; index < sections.length; index++) {
            if (WindowedColumnSections.isWindowCandidate(sections[index]) || cubeAuthority.isCubeLoaded(
                    CubePos.of(columnPos.x(), chunk.getSectionYFromSectionIndex(index), columnPos.z()))) {
                if (candidateIndexes == null) {
                    candidateIndexes = new IntArrayList();
                }
                candidateIndexes.add(index);
            }
        }
        if (candidateIndexes == null) {
            return 0;
        }
        var windowed = 0;
        synchronized (chunk) {
            for (int candidate = 0; candidate < candidateIndexes.size(); candidate++) {
                final int sectionIndex = candidateIndexes.getInt(candidate);
                final var section = sections[sectionIndex];
                final var cubePos = CubePos.of(columnPos.x(), chunk.getSectionYFromSectionIndex(sectionIndex),
                        columnPos.z());
                final var loaded = cubeAuthority.loadedSection(cubePos);
                if (loaded != null) {
                    // A loaded cube is not windowed: its own content stands in the slot, as its mirror.
                    if (WindowedColumnSections.isWindowCandidate(section)) {
                        sections[sectionIndex] = WindowedColumnSections.placeholderFor(containerFactory, section);
                    }
                    WindowedColumnSections.installMirror(chunk, cubePos.y(), loaded, containerFactory);
                    cubeAuthority.onMirrorInstalled(cubePos);
                    continue;
                }
                if (!WindowedColumnSections.isWindowCandidate(section)) {
                    continue;
                }
                if (!cubeAuthority.isCubePersisted(cubePos)) {
                    continue;
                }
                sections[sectionIndex] = WindowedColumnSections.placeholderFor(containerFactory, section);
                windowed++;
            }
        }
        return windowed;
    }

    private static boolean isWindowCandidate(final @org.jetbrains.annotations.Nullable LevelChunkSection section) {
        return section != null && !CanonicalChunkSections.isCanonicalShared(section)
                && !isWindowedPlaceholder(section)
                && CanonicalChunkSections.canonicalAcquireCount(section) == 0
                && !section.hasOnlyAir();
    }

    /**
     * Re-windows the column slot of {@code cubePos} after the cube was evicted, if its
     * column is loaded and tall.
     */
    public static void onCubeEvicted(final ServerLevel level, final CubePos cubePos) {
        if (!Mc3Config.get().windowedColumnSections || !Cubic.isCubic(level)) {
            return;
        }
        final var chunk = level.getChunkSource().getChunkNow(cubePos.x(), cubePos.z());
        if (chunk == null || !CanonicalChunkSections.isTallLevel(chunk)) {
            return;
        }
        final var repository = LevelCubeRepository.getIfPresentOrNull(level);
        final var containerFactory = repository == null ? level.palettedContainerFactory()
                : repository.containerFactory();
        restorePlaceholder(chunk, cubePos.y(), containerFactory);
    }

    /**
     * Core of {@link #onCubeEvicted}. Skips canonical shared, air-only and acquired
     * sections.
     *
     * @return whether a placeholder was installed
     */
    static boolean restorePlaceholder(final ChunkAccess chunk, final int sectionY,
            final PalettedContainerFactory containerFactory) {
        final int sectionIndex = chunk.getSectionIndexFromSectionY(sectionY);
        final var sections = chunk.getSections();
        if (sectionIndex < 0 || sectionIndex >= sections.length) {
            return false;
        }
        synchronized (chunk) {
            final var section = sections[sectionIndex];
            if (section == null || CanonicalChunkSections.isCanonicalShared(section)) {
                return false;
            }
            if (section.hasOnlyAir()) {
                return false;
            }
            if (CanonicalChunkSections.canonicalAcquireCount(section) > 0) {
                return false;
            }
            sections[sectionIndex] = WindowedColumnSections.placeholderFor(containerFactory, section);
            return true;
        }
    }

    /**
     * Replaces a non-empty windowed slot of {@code cubePos} with an unmarked copy of it.
     *
     * @return whether the slot was replaced
     */
    static boolean releaseRegenerableMirror(final ServerLevel level, final CubePos cubePos) {
        if (!Mc3Config.get().windowedColumnSections || !Cubic.isCubic(level)) {
            return false;
        }
        final var chunk = level.getChunkSource().getChunkNow(cubePos.x(), cubePos.z());
        if (chunk == null || !CanonicalChunkSections.isTallLevel(chunk)) {
            return false;
        }
        final int sectionIndex = chunk.getSectionIndexFromSectionY(cubePos.y());
        final var sections = chunk.getSections();
        if (sectionIndex < 0 || sectionIndex >= sections.length) {
            return false;
        }
        synchronized (chunk) {
            final var section = sections[sectionIndex];
            if (section == null || !isWindowedPlaceholder(section)) {
                return false;
            }
            if (section.hasOnlyAir()) {
                return false;
            }
            sections[sectionIndex] = section.copy();
            return true;
        }
    }

    /**
     * Installs {@code resident}'s section snapshot as the windowed mirror of its cube's
     * slot, if its column is loaded and tall.
     */
    public static void installForResident(final ServerLevel level, final CubePos cubePos,
            final ResidentCube resident) {
        if (!Mc3Config.get().windowedColumnSections || !Cubic.isCubic(level)) {
            return;
        }
        final var chunk = level.getChunkSource().getChunkNow(cubePos.x(), cubePos.z());
        if (chunk == null || !CanonicalChunkSections.isTallLevel(chunk)) {
            return;
        }
        final var repository = LevelCubeRepository.getIfPresentOrNull(level);
        final var containerFactory = repository == null ? level.palettedContainerFactory()
                : repository.containerFactory();
        installMirror(chunk, cubePos.y(), resident.sectionSnapshot(), containerFactory);
        queueResidentLight(level, cubePos, resident);
    }

    /**
     * Hands {@code resident}'s own light to the level's light engine as its mirror goes in, as the
     * client does when it installs a cube. A layer the cube does not hold queues nothing, leaving the
     * engine's data for that side.
     */
    private static void queueResidentLight(final ServerLevel level, final CubePos cubePos,
            final ResidentCube resident) {
        final var lightEngine = level.getChunkSource().getLightEngine();
        final var section = SectionPos.of(cubePos.x(), cubePos.y(), cubePos.z());
        queueLayerData(lightEngine, LightLayer.SKY, section, resident.skyLightSnapshot());
        queueLayerData(lightEngine, LightLayer.BLOCK, section, resident.blockLightSnapshot());
    }

    private static void queueLayerData(final LevelLightEngine lightEngine, final LightLayer layer,
            final SectionPos section, final byte @org.jetbrains.annotations.Nullable [] light) {
        if (light != null) {
            LightMapCopyTelemetry.recordCopy(light.length);
            lightEngine.queueSectionData(layer, section, new DataLayer(light));
        }
    }

    /**
     * Marks {@code snapshot} as windowed and installs it itself, not a copy, into its slot.
     * Only replaces an empty slot, a windowed placeholder, a canonical shared section or an
     * air-only section. An air-only snapshot only replaces a non-empty placeholder, with a
     * fresh placeholder.
     *
     * @return whether the slot was replaced
     */
    static boolean installMirror(final ChunkAccess chunk, final int sectionY,
            final LevelChunkSection snapshot, final PalettedContainerFactory containerFactory) {
        final int sectionIndex = chunk.getSectionIndexFromSectionY(sectionY);
        final var sections = chunk.getSections();
        if (sectionIndex < 0 || sectionIndex >= sections.length) {
            return false;
        }
        synchronized (chunk) {
            final var current = sections[sectionIndex];
            if (current != null && !isWindowedPlaceholder(current)
                    && !CanonicalChunkSections.isCanonicalShared(current)
                    && !current.hasOnlyAir()) {
                return false;
            }
            if (snapshot.hasOnlyAir()) {
                if (current != null && isWindowedPlaceholder(current) && !current.hasOnlyAir()) {
                    sections[sectionIndex] = placeholderFor(containerFactory, snapshot);
                    return true;
                }
                return false;
            }
            CanonicalChunkSections.markWindowedPlaceholder(snapshot);
            sections[sectionIndex] = snapshot;
            return true;
        }
    }

    /**
     * The section-Y values of {@code chunk}'s sections that are currently windowed
     * placeholders.
     */
    public static int[] columnWindowedSectionYs(final ChunkAccess chunk) {
        final var sections = chunk.getSections();
        IntArrayList sectionYs = null;
        for (int index = 0; index < sections.length; index++) {
            if (WindowedColumnSections.isWindowedPlaceholder(sections[index])) {
                if (sectionYs == null) {
                    sectionYs = new IntArrayList();
                }
                sectionYs.add(chunk.getSectionYFromSectionIndex(index));
            }
        }
        return sectionYs == null ? new int[0] : sectionYs.toIntArray();
    }

    /**
     * Swaps a placeholder into every slot named by {@code sectionYs} that holds a
     * non-placeholder, non-acquired section.
     */
    public static void installMarkedPlaceholders(final ChunkAccess chunk, final int[] sectionYs,
            final PalettedContainerFactory containerFactory) {
        if (sectionYs.length == 0 || !CanonicalChunkSections.isTallLevel(chunk)) {
            return;
        }
        final var column = chunk instanceof ImposterProtoChunk imposter ? imposter.getWrapped() : chunk;
        final var sections = column.getSections();
        synchronized (column) {
            for (final int sectionY : sectionYs) {
                final int sectionIndex = column.getSectionIndexFromSectionY(sectionY);
                if (sectionIndex < 0 || sectionIndex >= sections.length) {
                    continue;
                }
                final var current = sections[sectionIndex];
                if (current == null || isWindowedPlaceholder(current)) {
                    continue;
                }
                if (CanonicalChunkSections.canonicalAcquireCount(current) > 0) {
                    continue;
                }
                sections[sectionIndex] = WindowedColumnSections.placeholderFor(containerFactory, current);
            }
        }
    }

    /**
     * Whether the slot covering {@code pos}'s block is a windowed placeholder.
     */
    public static boolean isWindowedSlot(final ChunkAccess chunk, final BlockPos pos) {
        if (!Mc3Config.get().windowedColumnSections || !CanonicalChunkSections.isTallLevel(chunk)) {
            return false;
        }
        final var sections = chunk.getSections();
        final int sectionIndex = chunk.getSectionIndex(pos.getY());
        return sectionIndex >= 0 && sectionIndex < sections.length
                && isWindowedPlaceholder(sections[sectionIndex]);
    }

    /** Stamps the marker onto {@code compound}; an empty set removes it. */
    public static void writeWindowedMarker(final CompoundTag compound, final int[] sectionYs) {
        if (sectionYs.length == 0) {
            compound.remove(WINDOWED_SECTIONS_TAG);
        } else {
            compound.putIntArray(WINDOWED_SECTIONS_TAG, sectionYs);
        }
    }

    /** The marker's section-Y values, or an empty array when absent. */
    public static int[] readWindowedMarker(final CompoundTag compound) {
        return compound.getIntArray(WINDOWED_SECTIONS_TAG).orElseGet(() -> new int[0]);
    }

    /**
     * Drops block entities located in windowed sections from a serialized chunk.
     *
     * @return the number of block entities dropped
     */
    public static int stripBlockEntitiesInWindowedSections(final CompoundTag chunkData,
            final int[] sectionYs) {
        final var blockEntities = chunkData.getList("block_entities").orElse(null);
        if (blockEntities == null || blockEntities.isEmpty()) {
            return 0;
        }
        final var kept = new ListTag();
        var stripped = 0;
        for (int index = 0; index < blockEntities.size(); index++) {
            final var entry = blockEntities.getCompound(index).orElse(null);
            if (entry == null) {
                kept.add(blockEntities.get(index));
                continue;
            }
            final int sectionY = entry.getIntOr("y", 0) >> 4;
            if (WindowedColumnSections.isWindowedY(sectionYs, sectionY)) {
                stripped++;
            } else {
                kept.add(entry);
            }
        }
        if (stripped > 0) {
            chunkData.put("block_entities", kept);
        }
        return stripped;
    }

    private static boolean isWindowedY(final int[] sectionYs, final int sectionY) {
        for (final int candidate : sectionYs) {
            if (candidate == sectionY) {
                return true;
            }
        }
        return false;
    }

    /**
     * Writes the authoritative block states, biomes and light of every windowed section
     * into the serialized chunk's {@code sections} list, so placeholder air is never saved.
     *
     * @param authority       the authoritative-cube resolver, or {@code null} when none is
     *                        available
     * @param unsavedReminder run before throwing when a windowed section cannot be resolved
     */
    public static void patchSerializedSections(final PalettedContainerFactory containerFactory,
            final ChunkPos columnPos, final int[] windowedSectionYs, final CompoundTag chunkData,
            final @org.jetbrains.annotations.Nullable SectionAuthority authority,
            final Runnable unsavedReminder) {
        if (windowedSectionYs.length == 0) {
            return;
        }
        ListTag sections = chunkData.getList("sections").orElse(null);
        if (sections == null) {
            sections = new ListTag();
            chunkData.put("sections", sections);
        }
        final var blockStatesCodec = containerFactory.blockStatesContainerCodec();
        final var biomeCodec = containerFactory.biomeContainerCodec();
        for (final int sectionY : windowedSectionYs) {
            final var cubePos = CubePos.of(columnPos.x(), sectionY, columnPos.z());
            final Optional<ResolvedAuthority> resolved;
            try {
                resolved = authority == null
                        ? Optional.<ResolvedAuthority>empty()
                        : authority.resolve(cubePos);
            } catch (final IOException e) {
                unsavedReminder.run();
                throw new IllegalStateException("Could not resolve authoritative cube " + cubePos
                        + " for a windowed section save of " + columnPos, e);
            }
            if (resolved.isEmpty()) {
                unsavedReminder.run();
                throw new IllegalStateException("Windowed section " + cubePos + " of " + columnPos
                        + " has neither a resident nor a persisted cube; refusing to write placeholder air over it");
            }
            final var authoritative = resolved.get();
            final var sectionTag = findOrCreateSectionEntry(sections, sectionY);
            sectionTag.store("block_states", blockStatesCodec, authoritative.section.getStates());
            sectionTag.store("biomes", biomeCodec, authoritative.section.getBiomes());
            if (authoritative.skyLight != null) {
                sectionTag.putByteArray("SkyLight", authoritative.skyLight);
            }
            if (authoritative.blockLight != null) {
                sectionTag.putByteArray("BlockLight", authoritative.blockLight);
            }
        }
    }

    /**
     * The section entry for {@code sectionY}: an entry with a matching exact section-Y
     * marker, else the first unmarked entry whose byte {@code Y} matches, else a new entry.
     */
    static CompoundTag findOrCreateSectionEntry(final ListTag sections, final int sectionY) {
        CompoundTag legacyByteMatch = null;
        for (int index = 0; index < sections.size(); index++) {
            final var entry = sections.getCompound(index).orElse(null);
            if (entry == null) {
                continue;
            }
            final var exactY = entry.getInt(ExactSectionYs.EXACT_SECTION_Y_TAG);
            if (exactY.isPresent()) {
                if (exactY.get().intValue() == sectionY) {
                    return entry;
                }
            } else if (legacyByteMatch == null
                    && entry.getByteOr("Y", (byte) 0) == (byte) sectionY) {
                legacyByteMatch = entry;
            }
        }
        if (legacyByteMatch != null) {
            return legacyByteMatch;
        }
        final var fresh = new CompoundTag();
        fresh.putByte("Y", (byte) sectionY);
        ExactSectionYs.writeExactMarker(fresh, sectionY);
        sections.add(fresh);
        return fresh;
    }

    /**
     * The authoritative-cube resolver for {@code level}, or {@code null} when the level
     * has no cube repository.
     */
    public static @org.jetbrains.annotations.Nullable SectionAuthority authorityFor(final ServerLevel level) {
        final var repository = LevelCubeRepository.getIfPresentOrNull(level);
        if (repository == null) {
            return null;
        }
        return cubePos -> resolveAuthority(repository, cubePos);
    }

    /** An authoritative section with its optional sky and block light. */
    public record ResolvedAuthority(LevelChunkSection section, byte @org.jetbrains.annotations.Nullable [] skyLight,
            byte @org.jetbrains.annotations.Nullable [] blockLight) {
    }

    /** Resolves {@code cubePos}'s authoritative section; may fail while reading persisted storage. */
    @FunctionalInterface
    public interface SectionAuthority {
        Optional<ResolvedAuthority> resolve(CubePos cubePos) throws IOException;
    }

    /**
     * The authoritative section of {@code cubePos}: the resident cube's snapshots if it is
     * loaded, otherwise the persisted cube decoded, otherwise empty.
     */
    public static Optional<ResolvedAuthority> resolveAuthority(final LevelCubeRepository repository, final CubePos cubePos)
            throws IOException {
        final var resident = repository.getIfLoaded(cubePos).orElse(null);
        if (resident != null) {
            return Optional.of(new ResolvedAuthority(resident.sectionSnapshot(), resident.skyLightSnapshot(),
                resident.blockLightSnapshot()));
        }
        final Optional<StoredCube> stored = repository.loadPersisted(cubePos);
        if (stored.isEmpty()) {
            return Optional.empty();
        }
        final var persisted = stored.get();
        return Optional.of(new ResolvedAuthority(persisted.decodeSection(repository.containerFactory()),
                persisted.skyLight(), persisted.blockLight()));
    }

    /**
     * The authoritative section behind a windowed placeholder for light reads, or
     * {@code placeholder} itself when no cube resolves.
     *
     * @throws IllegalStateException when the level has no cube repository
     */
    public static LevelChunkSection resolveForLightRead(final ServerLevel level, final ChunkPos columnPos,
            final int sectionY, final LevelChunkSection placeholder) throws IOException {
        final var repository = LevelCubeRepository.getIfPresentOrNull(level);
        if (repository == null) {
            throw new IllegalStateException("Windowed placeholder at " + columnPos + " section Y " + sectionY
                    + " without a cube repository");
        }
        return WindowedColumnSections.resolveAuthority(repository, CubePos.of(columnPos.x(), sectionY, columnPos.z()))
                .map(ResolvedAuthority::section).orElse(placeholder);
    }

    /**
     * The authoritative section of a windowed slot for re-slicing; fails loudly when no
     * resident or persisted cube covers it.
     */
    public static LevelChunkSection rehydrateForSlice(final ServerLevel level, final CubePos cubePos) {
        final var repository = LevelCubeRepository.getIfPresentOrNull(level);
        if (repository != null) {
            try {
                final var resolved = WindowedColumnSections.resolveAuthority(repository, cubePos);
                if (resolved.isPresent()) {
                    return resolved.get().section;
                }
            } catch (final IOException e) {
                throw new IllegalStateException(
                        "Could not rehydrate windowed section for re-slice of " + cubePos, e);
            }
        }
        throw new IllegalStateException("Refusing to slice a windowed placeholder for " + cubePos
                + ": no resident or persisted cube is available");
    }

    /** The number of shared per-biome placeholders. */
    public static int placeholderCount() {
        return PLACEHOLDER_BY_BIOME.size();
    }
}
