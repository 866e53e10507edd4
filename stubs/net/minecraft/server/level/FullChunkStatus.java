// Stand-in for Minecraft's net.minecraft.server.level.FullChunkStatus (not the real class): only what dev.mc3 calls.
package net.minecraft.server.level;

/** How far a loaded column takes part in the game, from not at all to ticking its entities. */
public enum FullChunkStatus {
    INACCESSIBLE,
    FULL,
    BLOCK_TICKING,
    ENTITY_TICKING;

    public boolean isOrAfter(FullChunkStatus other) {
        return this.ordinal() >= other.ordinal();
    }
}
