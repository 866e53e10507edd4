package dev.mc3.server;

import java.util.List;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.BiFunction;

import net.minecraft.core.Holder;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.chunk.ChunkAccess;
import net.minecraft.world.level.chunk.LevelChunkSection;
import net.minecraft.world.level.chunk.PalettedContainer;
import net.minecraft.world.level.chunk.PalettedContainerFactory;
import net.minecraft.world.level.chunk.storage.SerializableChunkData;

import org.jetbrains.annotations.Nullable;

/**
 * Shares one all-air section per biome across the section arrays of tall chunks. A shared
 * (canonical) slot is replaced by a private copy through {@link #detachIfShared} before it is
 * written, and save snapshots get private copies through {@link #detachSharedSnapshotSections}.
 */
public final class CanonicalChunkSections {

    /** Chunks with more sections than this are treated as tall levels eligible for sharing. */
    private static final int MIN_SECTIONS_FOR_CANONICAL = 512;

    /** Canonical all-air section per biome; entries are never removed. */
    private static final Map<Holder<Biome>, LevelChunkSection> CANONICAL_BY_BIOME = new ConcurrentHashMap<>();
    private static final Map<LevelChunkSection, Holder<Biome>> BIOME_BY_CANONICAL = new ConcurrentHashMap<>();
    private static final ThreadLocal<LoadConstructionScope> LOAD_CONSTRUCTION = new ThreadLocal<>();

    /** Replaces the factory used to create new canonical sections when set. */
    @Nullable static volatile BiFunction<PalettedContainerFactory, Holder<Biome>, LevelChunkSection>
            canonicalFactoryOverride;

    private CanonicalChunkSections() {}

    /**
     * Marks chunk construction during a load on this thread; scopes nest and must be closed in
     * nesting order.
     */
    public static final class LoadConstructionScope implements AutoCloseable {
        private final @Nullable LoadConstructionScope previous;
        private boolean closed;

        private LoadConstructionScope(@Nullable LoadConstructionScope previous) {
            this.previous = previous;
        }

        @Override
        public void close() {
            if (this.closed) {
                return;
            }
            if (LOAD_CONSTRUCTION.get() != this) {
                throw new IllegalStateException("Load-construction scopes must close in nesting order");
            }
            if (this.previous == null) {
                LOAD_CONSTRUCTION.remove();
            } else {
                LOAD_CONSTRUCTION.set(this.previous);
            }
            this.closed = true;
        }
    }

    public static LoadConstructionScope beginLoadConstruction() {
        final LoadConstructionScope previous = LOAD_CONSTRUCTION.get();
        final LoadConstructionScope current = new LoadConstructionScope(previous);
        LOAD_CONSTRUCTION.set(current);
        return current;
    }

    public static boolean isLoadConstructionActive() {
        return LOAD_CONSTRUCTION.get() != null;
    }

    /** Marker and acquire count installed on {@link LevelChunkSection}. */
    public interface Metadata {
        boolean mc3$isCanonicalShared();
        void mc3$markCanonicalShared();
        int mc3$getCanonicalAcquireCount();
        boolean mc3$isWindowedPlaceholder();
        void mc3$markWindowedPlaceholder();
    }

    /**
     * During load construction of a tall chunk, fills every empty slot with the canonical air
     * section of the default biome. Returns {@code false} when nothing was filled.
     */
    public static boolean fillInitialLoadSections(
            final PalettedContainerFactory containerFactory,
            final LevelChunkSection @Nullable [] sections) {
        if (!isLoadConstructionActive()
                || sections == null
                || sections.length <= MIN_SECTIONS_FOR_CANONICAL) {
            return false;
        }
        boolean hasNull = false;
        for (final LevelChunkSection section : sections) {
            if (section == null) {
                hasNull = true;
                break;
            }
        }
        if (!hasNull) {
            return false;
        }
        final LevelChunkSection candidate = new LevelChunkSection(containerFactory);
        final Holder<Biome> biome = candidate.getNoiseBiome(0, 0, 0);
        final LevelChunkSection canonical = canonicalAirSection(containerFactory, biome, candidate);
        for (int slot = 0; slot < sections.length; slot++) {
            if (sections[slot] == null) {
                sections[slot] = canonical;
            }
        }
        return true;
    }

    private static Metadata metadata(final LevelChunkSection section) {
        return section instanceof Metadata metadata ? metadata : UnmarkedMetadata.INSTANCE;
    }

    private enum UnmarkedMetadata implements Metadata {
        INSTANCE;
        @Override public boolean mc3$isCanonicalShared() { return false; }
        @Override public void mc3$markCanonicalShared() {
            throw new IllegalStateException("Canonical-section marker mixin is not applied to LevelChunkSection");
        }
        @Override public int mc3$getCanonicalAcquireCount() { return 0; }
        @Override public boolean mc3$isWindowedPlaceholder() { return false; }
        @Override public void mc3$markWindowedPlaceholder() {
            throw new IllegalStateException("Canonical-section marker mixin is not applied to LevelChunkSection");
        }
    }

    public static boolean isCanonicalShared(final LevelChunkSection section) {
        return metadata(section).mc3$isCanonicalShared();
    }

    /** True iff this chunk-local slot is a windowed placeholder (content in the cube store). */
    public static boolean isWindowedPlaceholder(final LevelChunkSection section) {
        return metadata(section).mc3$isWindowedPlaceholder();
    }

    /** True for canonical-shared and windowed placeholder sections. */
    public static boolean skipsThreadingLock(final LevelChunkSection section) {
        final Metadata metadata = metadata(section);
        return metadata.mc3$isCanonicalShared() || metadata.mc3$isWindowedPlaceholder();
    }

    /**
     * Replaces every canonical-shared or windowed placeholder section in a save snapshot with a
     * private copy. Returns the number of sections copied.
     */
    public static int detachSharedSnapshotSections(final List<SerializableChunkData.SectionData> sectionData) {
        int copied = 0;
        for (int index = 0; index < sectionData.size(); index++) {
            final SerializableChunkData.SectionData section = sectionData.get(index);
            final LevelChunkSection container = section.chunkSection();
            if (container != null && skipsThreadingLock(container)) {
                sectionData.set(index, new SerializableChunkData.SectionData(
                        section.y(), container.copy(), section.blockLight(), section.skyLight()));
                copied++;
            }
        }
        return copied;
    }

    static void markWindowedPlaceholder(final LevelChunkSection section) {
        metadata(section).mc3$markWindowedPlaceholder();
    }

    static int canonicalAcquireCount(final LevelChunkSection section) {
        return metadata(section).mc3$getCanonicalAcquireCount();
    }

    /** Throws if {@code section} is a windowed placeholder, whose content lives in the cube store. */
    public static void failIfWindowed(final LevelChunkSection section, final String method) {
        if (metadata(section).mc3$isWindowedPlaceholder()) {
            throw new IllegalStateException(
                    "Windowed placeholder section content lives in the cube store; direct "
                            + method + " is a missed cube-routing path");
        }
    }

    public static boolean isTallLevel(final ChunkAccess chunk) {
        return chunk.getSectionsCount() > MIN_SECTIONS_FOR_CANONICAL;
    }

    /**
     * Un-shares a canonical slot before it is written by replacing it with a private copy.
     *
     * @return the slot's writable section, or {@code null} when {@code sectionIndex} is outside
     *         the chunk's section array
     */
    @Nullable
    public static LevelChunkSection detachIfShared(final ChunkAccess chunk, final int sectionIndex) {
        final LevelChunkSection[] sections = chunk.getSections();
        if (sectionIndex < 0 || sectionIndex >= sections.length) {
            return null;
        }
        final LevelChunkSection maybeShared = sections[sectionIndex];
        if (!metadata(maybeShared).mc3$isCanonicalShared()) {
            return maybeShared;
        }
        synchronized (chunk) {
            // Re-read under the lock: another writer may already have replaced the slot.
            LevelChunkSection current = sections[sectionIndex];
            if (metadata(current).mc3$isCanonicalShared()) {
                current = current.copy();
                sections[sectionIndex] = current;
            }
            return current;
        }
    }

    /** Canonicalises the loaded chunk once the load future completes. */
    public static CompletableFuture<ChunkAccess> canonicaliseOnLoad(
            final CompletableFuture<ChunkAccess> loading) {
        return loading.thenApply(chunk -> {
            canonicalise(chunk);
            return chunk;
        });
    }

    /**
     * Points every all-air, single-biome, unshared and unacquired slot of a tall chunk at its
     * biome's canonical section; the first such section seen for a biome becomes canonical.
     */
    public static void canonicalise(final ChunkAccess chunk) {
        if (!CanonicalChunkSections.isTallLevel(chunk)) {
            return;
        }
        final LevelChunkSection[] sections = chunk.getSections();
        synchronized (chunk) {
            for (int i = 0; i < sections.length; i++) {
                final LevelChunkSection section = sections[i];
                final Metadata metadata = metadata(section);
                if (metadata.mc3$isCanonicalShared()
                        || metadata.mc3$isWindowedPlaceholder()
                        || metadata.mc3$getCanonicalAcquireCount() > 0
                        || !section.hasOnlyAir()) {
                    continue;
                }
                final Holder<Biome> biome = uniformBiome(section);
                if (biome == null) {
                    continue;
                }
                final LevelChunkSection canonical = CANONICAL_BY_BIOME.computeIfAbsent(biome,
                        sharedBiome -> {
                            metadata.mc3$markCanonicalShared();
                            BIOME_BY_CANONICAL.put(section, sharedBiome);
                            return section;
                        });
                sections[i] = canonical;
            }
        }
    }

    /**
     * The single biome of {@code section}, or {@code null} when its 4x4x4 biome cells differ.
     * Canonical sections answer from the registry.
     */
    public static Holder<Biome> uniformBiome(final LevelChunkSection section) {
        final Holder<Biome> interned = BIOME_BY_CANONICAL.get(section);
        if (interned != null && isCanonicalShared(section)) {
            return interned;
        }
        final Holder<Biome> first = section.getNoiseBiome(0, 0, 0);
        for (int x = 0; x < 4; x++) {
            for (int y = 0; y < 4; y++) {
                for (int z = 0; z < 4; z++) {
                    if (section.getNoiseBiome(x, y, z) != first) {
                        return null;
                    }
                }
            }
        }
        return first;
    }

    static PalettedContainer<Holder<Biome>> uniformBiomeContainer(
            final PalettedContainerFactory factory,
            final Holder<Biome> biome) {
        // Sets every 4x4x4 biome cell to the given biome.
        final PalettedContainer<Holder<Biome>> biomes = factory.createForBiomes();
        for (int y = 0; y < 4; y++) {
            for (int z = 0; z < 4; z++) {
                for (int x = 0; x < 4; x++) {
                    biomes.getAndSetUnchecked(x, y, z, biome);
                }
            }
        }
        return biomes;
    }

    static LevelChunkSection canonicalAirSection(
            final PalettedContainerFactory factory,
            final Holder<Biome> biome) {
        return canonicalAirSection(factory, biome, null);
    }

    private static LevelChunkSection canonicalAirSection(
            final PalettedContainerFactory factory,
            final Holder<Biome> biome,
            @Nullable final LevelChunkSection candidate) {
        return CANONICAL_BY_BIOME.computeIfAbsent(biome, sharedBiome -> {
            final BiFunction<PalettedContainerFactory, Holder<Biome>, LevelChunkSection>
                    override = canonicalFactoryOverride;
            if (override != null) {
                LevelChunkSection created = override.apply(factory, sharedBiome);
                BIOME_BY_CANONICAL.put(created, sharedBiome);
                return created;
            }
            LevelChunkSection created = candidate != null ? candidate : new LevelChunkSection(
                    factory.createForBlockStates(), uniformBiomeContainer(factory, sharedBiome));
            metadata(created).mc3$markCanonicalShared();
            BIOME_BY_CANONICAL.put(created, sharedBiome);
            return created;
        });
    }

    /** Number of distinct canonical sections minted. */
    public static int canonicalCount() {
        return CANONICAL_BY_BIOME.size();
    }
}
