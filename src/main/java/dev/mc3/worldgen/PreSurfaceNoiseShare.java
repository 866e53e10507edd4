/*
 * Shares the block contents of chunks generated before surface placement, so a later chunk with
 * the same layer, position and RandomState can copy them instead of generating again. publish()
 * snapshots every section of a filled chunk and merges the snapshots into the column's map by
 * section Y. tryFill() installs copies into a target only when all of its section Ys are present.
 * The column map is an access-ordered LinkedHashMap guarded by its own monitor, and it evicts the
 * least recently used column beyond capacity. Hit and miss counts are kept atomically outside the
 * lock.
 */
package dev.mc3.worldgen;

import it.unimi.dsi.fastutil.ints.Int2ObjectOpenHashMap;
import it.unimi.dsi.fastutil.shorts.ShortArrayList;
import it.unimi.dsi.fastutil.shorts.ShortList;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.SortedSet;
import java.util.TreeSet;
import java.util.concurrent.atomic.AtomicLong;

import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.LevelChunkSection;
import net.minecraft.world.level.chunk.PalettedContainer;
import net.minecraft.world.level.chunk.PalettedContainerFactory;
import net.minecraft.world.level.chunk.ProtoChunk;
import net.minecraft.world.level.levelgen.RandomState;

import org.jspecify.annotations.Nullable;

/**
 * Bounded LRU cache of pre-surface section snapshots, keyed by layer, column
 * and RandomState.
 */
final class PreSurfaceNoiseShare {
    /**
     * The column capacity; a value of zero or below turns publish and tryFill into no-ops.
     */
    static final int DEFAULT_CAPACITY = Integer.getInteger("mc3.preSurfaceNoiseShare.columns", 256);

    private record Key(int layerIndex, long chunkPos, RandomState randomState) {
        /**
         * RandomState is compared by identity, and hashCode uses identityHashCode to match, so two
         * distinct state objects never share entries.
         */
        @Override
        public boolean equals(final Object other) {
            return other instanceof Key that && layerIndex == that.layerIndex
                && chunkPos == that.chunkPos && randomState == that.randomState;
        }

        @Override
        public int hashCode() {
            return (31 * layerIndex + Long.hashCode(chunkPos)) * 31 + System.identityHashCode(randomState);
        }
    }

    /** Section snapshot; air sections have no block-state container to copy. */
    private record Snapshot(@Nullable PalettedContainer<BlockState> states, short @Nullable [] postProcessing) {}

    private final AtomicLong hits = new AtomicLong();
    private final AtomicLong misses = new AtomicLong();
    private final int capacity;
    private final Map<Key, Int2ObjectOpenHashMap<Snapshot>> columns;

    PreSurfaceNoiseShare(final int capacity) {
        this.capacity = capacity;
        // The third argument selects access order, so get() as well as put() moves a column to the
        // newest end. removeEldestEntry then drops the oldest column once an insert pushes the
        // size past capacity.
        this.columns = new LinkedHashMap<>(64, 0.75F, true) {
            @Override
            protected boolean removeEldestEntry(final Map.Entry<Key, Int2ObjectOpenHashMap<Snapshot>> eldest) {
                return size() > PreSurfaceNoiseShare.this.capacity;
            }
        };
    }

    private static Key key(final int layerIndex, final ChunkPos pos, final RandomState randomState) {
        return new Key(layerIndex, pos.pack(), randomState);
    }

    /**
     * Publishes by merge, never replacement: sections already cached for the
     * column are kept, so a column's Y set is a union.
     */
    void publish(final int layerIndex, final RandomState randomState, final ProtoChunk filled) {
        if (this.capacity <= 0) return;
        LevelChunkSection[] sections = filled.getSections();
        ShortList[] postProcessing = filled.getPostProcessing();
        // Snapshots are built before taking the lock, so the copying does not hold up other
        // threads; only the merge is synchronised.
        Int2ObjectOpenHashMap<Snapshot> copies = new Int2ObjectOpenHashMap<>(sections.length);
        for (int i = 0; i < sections.length; i++) {
            LevelChunkSection section = sections[i];
            ShortList packed = postProcessing[i];
            copies.put(filled.getSectionYFromSectionIndex(i), new Snapshot(
                section.hasOnlyAir() ? null : section.getStates().copy(),
                packed == null || packed.isEmpty() ? null : packed.toShortArray()));
        }
        Key key = key(layerIndex, filled.getPos(), randomState);
        synchronized (this.columns) {
            Int2ObjectOpenHashMap<Snapshot> existing = this.columns.get(key);
            // A new column is stored as it is and may evict the least recently used one. The merge
            // path calls get but not put, so it never evicts.
            if (existing == null) this.columns.put(key, copies);
            else copies.forEach(existing::putIfAbsent);
        }
    }

    /**
     * Fills the target only when every one of its section Ys is cached. Each reused
     * snapshot is copied, so no section or packed-short storage is shared.
     */
    boolean tryFill(
        final int layerIndex,
        final RandomState randomState,
        final ProtoChunk target,
        final PalettedContainerFactory factory
    ) {
        if (this.capacity <= 0) return false;
        LevelChunkSection[] sections = target.getSections();
        // Snapshots are gathered under the lock and copied afterwards. A partial hit counts as a
        // miss and leaves the target untouched, because nothing is written until every section is
        // found.
        Snapshot[] found = new Snapshot[sections.length];
        Key key = key(layerIndex, target.getPos(), randomState);
        synchronized (this.columns) {
            Int2ObjectOpenHashMap<Snapshot> column = this.columns.get(key);
            if (column == null) {
                this.misses.incrementAndGet();
                return false;
            }
            for (int i = 0; i < sections.length; i++) {
                found[i] = column.get(target.getSectionYFromSectionIndex(i));
                if (found[i] == null) {
                    this.misses.incrementAndGet();
                    return false;
                }
            }
        }
        for (int i = 0; i < sections.length; i++) {
            Snapshot snapshot = found[i];
            if (snapshot.states() != null) {
                // Air snapshots leave the target's own section in place.
                sections[i] = new LevelChunkSection(snapshot.states().copy(), factory.createForBiomes());
            }
            if (snapshot.postProcessing() != null) {
                // Each packed array is cloned before wrapping, since wrap shares the array and the
                // cached snapshot must stay unchanged for later fills.
                target.addPackedPostProcess(ShortArrayList.wrap(snapshot.postProcessing().clone()), i);
            }
        }
        this.hits.incrementAndGet();
        return true;
    }

    long hits() { return this.hits.get(); }

    long misses() { return this.misses.get(); }

    SortedSet<Integer> sectionYs(final int layerIndex, final RandomState randomState, final ChunkPos pos) {
        synchronized (this.columns) {
            Int2ObjectOpenHashMap<Snapshot> column = this.columns.get(key(layerIndex, pos, randomState));
            return column == null ? new TreeSet<>() : new TreeSet<>(column.keySet());
        }
    }

    @Nullable PalettedContainer<BlockState> states(
        final int layerIndex, final RandomState randomState, final ChunkPos pos, final int sectionY
    ) {
        synchronized (this.columns) {
            // Assumes the column and section Y are present, as reported by sectionYs. The returned
            // container is the cached one itself, not a copy.
            return this.columns.get(key(layerIndex, pos, randomState)).get(sectionY).states();
        }
    }

    short[] postProcessing(final int layerIndex, final RandomState randomState, final ChunkPos pos, final int sectionY) {
        synchronized (this.columns) {
            short[] packed = this.columns.get(key(layerIndex, pos, randomState)).get(sectionY).postProcessing();
            // An empty array stands for a section that had no pending post-processing.
            return packed == null ? new short[0] : packed;
        }
    }

    int size() {
        synchronized (this.columns) { return this.columns.size(); }
    }
}
