// Stand-in for Minecraft's net.minecraft.server.level.ChunkLevel (not the real class): only what dev.mc3 calls.
package net.minecraft.server.level;

/**
 * Ticket levels: lower is stronger. A column at {@link #FULL_CHUNK_LEVEL} or below is loaded as a
 * full chunk; one and two below that it also ticks blocks and entities.
 */
public final class ChunkLevel {
    public static final int FULL_CHUNK_LEVEL = 33;
    public static final int BLOCK_TICKING_LEVEL = 32;
    public static final int ENTITY_TICKING_LEVEL = 31;
    public static final int MAX_LEVEL = FULL_CHUNK_LEVEL + 11;

    private ChunkLevel() {
    }

    public static int byStatus(FullChunkStatus status) {
        return switch (status) {
            case INACCESSIBLE -> MAX_LEVEL;
            case FULL -> FULL_CHUNK_LEVEL;
            case BLOCK_TICKING -> BLOCK_TICKING_LEVEL;
            case ENTITY_TICKING -> ENTITY_TICKING_LEVEL;
        };
    }

    public static FullChunkStatus fullStatus(int level) {
        if (level <= ENTITY_TICKING_LEVEL) {
            return FullChunkStatus.ENTITY_TICKING;
        }
        if (level <= BLOCK_TICKING_LEVEL) {
            return FullChunkStatus.BLOCK_TICKING;
        }
        return level <= FULL_CHUNK_LEVEL ? FullChunkStatus.FULL : FullChunkStatus.INACCESSIBLE;
    }

    public static boolean isLoaded(int level) {
        return level <= FULL_CHUNK_LEVEL;
    }
}
