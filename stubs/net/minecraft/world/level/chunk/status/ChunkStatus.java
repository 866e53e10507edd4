// Stand-in for Minecraft's net.minecraft.world.level.chunk.status.ChunkStatus (not the real class): only what dev.mc3 calls.
package net.minecraft.world.level.chunk.status;

import org.jspecify.annotations.Nullable;

/**
 * Keeps only each status's name, order and parent; Minecraft's class also holds the heightmaps
 * kept after each status and whether it yields a proto or a level chunk, which this stub lacks.
 */
public final class ChunkStatus {
    private static int count;

    public static final ChunkStatus EMPTY = new ChunkStatus("empty", null);
    public static final ChunkStatus STRUCTURE_STARTS = new ChunkStatus("structure_starts", EMPTY);
    public static final ChunkStatus STRUCTURE_REFERENCES = new ChunkStatus("structure_references", STRUCTURE_STARTS);
    public static final ChunkStatus BIOMES = new ChunkStatus("biomes", STRUCTURE_REFERENCES);
    public static final ChunkStatus NOISE = new ChunkStatus("noise", BIOMES);
    public static final ChunkStatus SURFACE = new ChunkStatus("surface", NOISE);
    public static final ChunkStatus CARVERS = new ChunkStatus("carvers", SURFACE);
    public static final ChunkStatus FEATURES = new ChunkStatus("features", CARVERS);
    public static final ChunkStatus INITIALIZE_LIGHT = new ChunkStatus("initialize_light", FEATURES);
    public static final ChunkStatus LIGHT = new ChunkStatus("light", INITIALIZE_LIGHT);
    public static final ChunkStatus SPAWN = new ChunkStatus("spawn", LIGHT);
    public static final ChunkStatus FULL = new ChunkStatus("full", SPAWN);

    private static final ChunkStatus[] BY_INDEX = {EMPTY, STRUCTURE_STARTS, STRUCTURE_REFERENCES, BIOMES, NOISE, SURFACE,
            CARVERS, FEATURES, INITIALIZE_LIGHT, LIGHT, SPAWN, FULL};

    private final String name;
    private final int index;
    private final ChunkStatus parent;

    private ChunkStatus(String name, @Nullable ChunkStatus parent) {
        this.name = name;
        this.index = count++;
        this.parent = parent == null ? this : parent;
    }

    /** The status of that name; unknown names read as EMPTY. */
    public static ChunkStatus byName(String name) {
        for (ChunkStatus status : BY_INDEX) {
            if (status.name.equals(name)) {
                return status;
            }
        }
        return EMPTY;
    }

    public String getName() {
        return name;
    }

    public ChunkStatus getParent() {
        return parent;
    }

    public boolean isOrAfter(ChunkStatus other) {
        return index >= other.index;
    }

    public boolean isBefore(ChunkStatus other) {
        return index < other.index;
    }

    @Override
    public String toString() {
        return name;
    }
}
