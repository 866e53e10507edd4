// Stand-in for ScalableLux's per-column light state (not the real mixin): every column is an ExtendedChunk. The
// stand-in engine lights no column itself, so no column gets a sky emptiness map.
package ca.spottedleaf.starlight.mixin;

import ca.spottedleaf.starlight.common.chunk.ExtendedChunk;
import net.minecraft.world.level.chunk.LevelChunk;

import org.jspecify.annotations.Nullable;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Unique;

@Mixin(LevelChunk.class)
public abstract class LevelChunkMixin implements ExtendedChunk {
    @Unique
    private boolean @Nullable [] scalablelux$skyEmptinessMap;

    @Override
    public boolean[] scalablelux$getSkyEmptinessMap() {
        return this.scalablelux$skyEmptinessMap;
    }
}
