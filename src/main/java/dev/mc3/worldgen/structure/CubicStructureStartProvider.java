/*
 * Finds the structure starts whose source is a given column without needing any chunk: each
 * structure set whose placement accepts the column gets at most one start. A set with a single
 * entry generates that entry directly. A set with several entries draws a weighted choice from a
 * random seeded by the level seed and column, and drops each failed choice before drawing again.
 * Generation itself is done by the layered generator, and the finished lists sit in an
 * access-ordered cache that forgets the least recently used column once it exceeds its limit.
 */
package dev.mc3.worldgen.structure;

import dev.mc3.worldgen.LayeredChunkGenerator;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import net.minecraft.core.Holder;
import net.minecraft.core.RegistryAccess;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.chunk.ChunkGeneratorStructureState;
import net.minecraft.world.level.levelgen.LegacyRandomSource;
import net.minecraft.world.level.levelgen.WorldgenRandom;
import net.minecraft.world.level.levelgen.structure.StructureSet;
import net.minecraft.world.level.levelgen.structure.StructureStart;
import net.minecraft.world.level.levelgen.structure.placement.StructurePlacement;
import net.minecraft.world.level.levelgen.structure.templatesystem.StructureTemplateManager;

/**
 * Structure starts of a layered world computed on demand, without chunks that carry them: the
 * starts that begin in a source column are chosen exactly as the generator's structure step chooses
 * them (per structure set, placement test, then weighted choice) and generated in the first layer
 * that can hold them. Results are kept for the most recently asked columns.
 */
public final class CubicStructureStartProvider {
    /**
     * Once the cache holds more columns than this, the least recently used column is dropped.
     */
    private static final int CACHE_COLUMNS = 4096;

    private final LayeredChunkGenerator generator;
    private final RegistryAccess registryAccess;
    private final ChunkGeneratorStructureState state;
    private final StructureTemplateManager templates;
    private final ResourceKey<Level> level;
    /**
     * Access order makes each get move its entry to the end, so even reads change the map, which
     * is why every get and put holds the lock.
     */
    private final Map<Long, List<StructureStart>> startsBySource = new LinkedHashMap<>(256, 0.75F, true) {
        @Override
        protected boolean removeEldestEntry(final Map.Entry<Long, List<StructureStart>> eldest) {
            return size() > CACHE_COLUMNS;
        }
    };

    public CubicStructureStartProvider(final LayeredChunkGenerator generator, final RegistryAccess registryAccess,
                                       final ChunkGeneratorStructureState state,
                                       final StructureTemplateManager templates, final ResourceKey<Level> level) {
        this.generator = generator;
        this.registryAccess = registryAccess;
        this.state = state;
        this.templates = templates;
        this.level = level;
    }

    /** The valid starts whose source is {@code source}, at most one per structure set. */
    public List<StructureStart> startsAt(final ChunkPos source) {
        // The column's coordinates are packed into one long that keys the cache.
        long key = source.pack();
        synchronized (startsBySource) {
            List<StructureStart> cached = startsBySource.get(key);
            if (cached != null) {
                return cached;
            }
        }
        // Computed outside the lock so other lookups are not blocked while structures generate;
        // two threads asking for the same uncached column may both compute it, and the last put is
        // the one that stays.
        List<StructureStart> computed = computeStarts(source);
        synchronized (startsBySource) {
            startsBySource.put(key, computed);
        }
        return computed;
    }

    private List<StructureStart> computeStarts(final ChunkPos source) {
        List<StructureStart> starts = new ArrayList<>();
        for (Holder<StructureSet> set : state.possibleStructureSets()) {
            StructurePlacement placement = set.value().placement();
            // Sets whose placement rejects this column give nothing here.
            if (!placement.isStructureChunk(state, source.x(), source.z())) {
                continue;
            }
            List<StructureSet.StructureSelectionEntry> structures = set.value().structures();
            // With one entry there is no choice to make, so no random number is drawn.
            if (structures.size() == 1) {
                generate(structures.getFirst(), source).ifPresent(starts::add);
                continue;
            }
            // A mutable copy, because failed options are removed from it and the set's own list is
            // left as it is.
            List<StructureSet.StructureSelectionEntry> options = new ArrayList<>(structures);
            WorldgenRandom random = new WorldgenRandom(new LegacyRandomSource(0L));
            // Seeding from the level seed and column makes the same column draw the same sequence
            // on every call.
            random.setLargeFeatureSeed(state.getLevelSeed(), source.x(), source.z());
            int totalWeight = options.stream().mapToInt(StructureSet.StructureSelectionEntry::weight).sum();
            while (!options.isEmpty()) {
                // Walks the options subtracting weights until the choice drops below zero; with
                // weights 3 and 1 (total 4), a draw of 2 selects index 0 and a draw of 3 selects
                // index 1.
                int choice = random.nextInt(totalWeight);
                int selectedIndex = 0;
                for (StructureSet.StructureSelectionEntry option : options) {
                    choice -= option.weight();
                    if (choice < 0) {
                        break;
                    }
                    selectedIndex++;
                }
                StructureSet.StructureSelectionEntry selected = options.get(selectedIndex);
                Optional<StructureStart> start = generate(selected, source);
                if (start.isPresent()) {
                    starts.add(start.get());
                    break;
                }
                // A failed option is removed and its weight subtracted, so the next draw from the
                // same random picks only among the rest; if every option fails, the set adds
                // nothing.
                options.remove(selectedIndex);
                totalWeight -= selected.weight();
            }
        }
        // Unmodifiable, so the same list can be handed from the cache to several callers.
        return List.copyOf(starts);
    }

    private Optional<StructureStart> generate(final StructureSet.StructureSelectionEntry selected, final ChunkPos source) {
        // Only the start is kept from the generator's result.
        return generator.generateLayeredStart(selected, registryAccess, templates, state.getLevelSeed(), source, 0,
                level, state.randomState()).map(LayeredChunkGenerator.GeneratedLayeredStart::start);
    }
}
