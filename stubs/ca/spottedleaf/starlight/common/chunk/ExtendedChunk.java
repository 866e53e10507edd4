// Stand-in for ScalableLux's ca.spottedleaf.starlight.common.chunk.ExtendedChunk (not the real interface): the member
// dev.mc3's ScalableLuxClientLight looks up; its light engine gives columns this through a mixin.
package ca.spottedleaf.starlight.common.chunk;

public interface ExtendedChunk {
    /** Which of the column's sections are empty for sky light; null while ScalableLux has not lit the column itself. */
    boolean[] scalablelux$getSkyEmptinessMap();
}
