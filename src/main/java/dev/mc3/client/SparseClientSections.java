package dev.mc3.client;

import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraft.world.level.chunk.LevelChunkSection;
import net.minecraft.world.level.chunk.PalettedContainerFactory;

/**
 * Live-section replacement in client columns, and the bracket around building an empty "shell"
 * column for cubes whose column the server never sent. Used on the client main thread only.
 */
public final class SparseClientSections {
    /** Depth of open shell constructions; a shell's packet read has no section data to read. */
    private static int shellConstructionDepth;

    private SparseClientSections() {
    }

    /**
     * Installs a fresh empty section, keeping the slot's biomes, and returns that very instance,
     * which the caller records as the cube's mirror.
     */
    public static LevelChunkSection emptyForForget(LevelChunk chunk, int sectionIndex, int sectionY) {
        if (chunk.getSectionIndexFromSectionY(sectionY) != sectionIndex) {
            throw new IllegalArgumentException("Section index " + sectionIndex + " does not hold section Y " + sectionY);
        }
        LevelChunkSection[] sections = chunk.getSections();
        PalettedContainerFactory factory = chunk.getLevel().palettedContainerFactory();
        LevelChunkSection empty = new LevelChunkSection(factory.createForBlockStates(), sections[sectionIndex].getBiomes().copy());
        sections[sectionIndex] = empty;
        return empty;
    }

    public static void replaceForMirror(LevelChunk chunk, int sectionIndex, LevelChunkSection section) {
        chunk.getSections()[sectionIndex] = section;
    }

    public static void beginShellConstruction() {
        shellConstructionDepth++;
    }

    /** Closes what {@link #beginShellConstruction} opened; called in {@code finally}. */
    public static void endShellConstruction() {
        if (shellConstructionDepth > 0) {
            shellConstructionDepth--;
        }
    }

    /** True while a shell column is being built, so its packet read skips the absent section data. */
    public static boolean isConstructingShell() {
        return shellConstructionDepth > 0;
    }

    /**
     * Enables light for the new column, as the client does for every column the server sends; its
     * sections stay empty until cubes are mirrored into them.
     */
    public static void finishShellConstruction(LevelChunk created) {
        ((ClientLevel) created.getLevel()).getChunkSource().getLightEngine().setLightEnabled(created.getPos(), true);
    }
}
