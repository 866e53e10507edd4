// Stand-in for Minecraft's net.minecraft.world.level.chunk.ChunkGeneratorStructureState (not the real class): only what dev.mc3 calls.
package net.minecraft.world.level.chunk;

import java.util.List;

import net.minecraft.core.Holder;
import net.minecraft.core.HolderLookup;
import net.minecraft.world.level.levelgen.RandomState;
import net.minecraft.world.level.levelgen.structure.StructureSet;

/** The structure sets a level may place, with its seed and random state. */
public final class ChunkGeneratorStructureState {
    private final RandomState randomState;
    private final long levelSeed;
    private final List<Holder<StructureSet>> possibleStructureSets;

    private ChunkGeneratorStructureState(RandomState randomState, long levelSeed, List<Holder<StructureSet>> possibleStructureSets) {
        this.randomState = randomState;
        this.levelSeed = levelSeed;
        this.possibleStructureSets = possibleStructureSets;
    }

    public static ChunkGeneratorStructureState createForNormal(RandomState randomState, long levelSeed,
                                                               HolderLookup<StructureSet> structureSets) {
        // Every set in the lookup is kept here; Minecraft drops sets whose structures cannot occur
        // in any biome of the biome source.
        return new ChunkGeneratorStructureState(randomState, levelSeed,
                structureSets.listElements().<Holder<StructureSet>>map(holder -> holder).toList());
    }

    public List<Holder<StructureSet>> possibleStructureSets() {
        return possibleStructureSets;
    }

    public long getLevelSeed() {
        return levelSeed;
    }

    public RandomState randomState() {
        return randomState;
    }
}
