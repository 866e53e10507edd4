/*
 * Takes over Heightmap priming and per-block updates for chunks where
 * SparseHeightmapPrimer.shouldUse is true, and leaves other chunks to the vanilla code. Priming is
 * handed to SparseHeightmapPrimer and timed through Mc3Profiling. Updates run a local version:
 * when the column's top matching block is replaced, it scans downward and skips whole sections
 * whose maybeHas check rules out a match. Stored heights are one above the highest matching block
 * and are written through the setHeight invoker.
 */
package dev.mc3.mixin.worldgen;

import dev.mc3.profile.Mc3Profiling;
import dev.mc3.worldgen.SparseHeightmapPrimer;

import java.util.Set;
import java.util.function.Predicate;

import net.minecraft.core.SectionPos;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.ChunkAccess;
import net.minecraft.world.level.chunk.LevelChunkSection;
import net.minecraft.world.level.levelgen.Heightmap;

import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.gen.Invoker;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(Heightmap.class)
public abstract class HeightmapMixin
{
    @Shadow
    @Final
    private ChunkAccess chunk;

    @Shadow
    @Final
    private Predicate<BlockState> isOpaque;

    @Invoker("setHeight")
    protected abstract void mc3$setHeight(int localX, int localZ, int height);

    @Inject(method = "primeHeightmaps", at = @At("HEAD"), cancellable = true)
    private static void mc3$primeTallChunkHeightmaps(ChunkAccess chunk, Set<Heightmap.Types> types, CallbackInfo ci)
    {
        if (SparseHeightmapPrimer.shouldUse(chunk))
        {
            final long started = Mc3Profiling.begin();
            // prime returns the number of positions it inspected, which is recorded with the start
            // time and chunk position.
            final int inspected = SparseHeightmapPrimer.prime(chunk, types);
            Mc3Profiling.record(Mc3Profiling.Metric.WORLDGEN_HEIGHTMAP_PRIME, started, inspected, chunk.getPos());
            // Cancelling keeps the vanilla primer from running after the sparse one.
            ci.cancel();
        }
    }

    @Inject(method = "update", at = @At("HEAD"), cancellable = true)
    private void mc3$updateTallChunkHeightmap(int localX, int blockY, int localZ, BlockState state,
        CallbackInfoReturnable<Boolean> cir)
    {
        if (SparseHeightmapPrimer.shouldUse(chunk))
        {
            // Setting a return value cancels the vanilla update, and the boolean reports whether
            // the stored height changed.
            cir.setReturnValue(mc3$updateTall(localX, blockY, localZ, state));
        }
    }

    @Unique
    private boolean mc3$updateTall(int localX, int blockY, int localZ, BlockState state)
    {
        final Heightmap self = (Heightmap) (Object) this;
        // If the top matching block is at y=70, getHighestTaken gives 70 and firstAvailable is 71.
        final int firstAvailable = self.getHighestTaken(localX, localZ) + 1;
        // A change two or more blocks below the top cannot move the height. With firstAvailable
        // 71, blockY 69 returns here.
        if (blockY <= firstAvailable - 2)
        {
            return false;
        }

        if (isOpaque.test(state))
        {
            // A matching block at or above firstAvailable becomes the new top. One placed at the
            // current top (y=70) changes nothing.
            if (blockY >= firstAvailable)
            {
                mc3$setHeight(localX, localZ, blockY + 1);
                return true;
            }

            return false;
        }

        // For a non-matching state, only replacing the current top block can lower the height.
        if (firstAvailable - 1 != blockY)
        {
            return false;
        }

        // The top block was removed: scan downwards, skipping sections that cannot hold a matching state.
        int candidateY = blockY - 1;
        final int minY = chunk.getMinY();
        while (candidateY >= minY)
        {
            final int sectionIndex = chunk.getSectionIndex(candidateY);
            final LevelChunkSection section = chunk.getSection(sectionIndex);
            if (section.maybeHas(isOpaque))
            {
                final int sectionMinY = SectionPos.sectionToBlockCoord(chunk.getSectionYFromSectionIndex(sectionIndex));
                // The scan is clamped to the bottom of this section and never goes below minY.
                final int stopY = Math.max(minY, sectionMinY);
                for (; candidateY >= stopY; candidateY--)
                {
                    final BlockState candidate = section.getBlockState(localX, SectionPos.sectionRelative(candidateY), localZ);
                    if (isOpaque.test(candidate))
                    {
                        mc3$setHeight(localX, localZ, candidateY + 1);
                        return true;
                    }
                }
            }
            else
            {
                // Jumps to the block just under this section, so the next loop turn reads the
                // section beneath.
                candidateY = SectionPos.sectionToBlockCoord(chunk.getSectionYFromSectionIndex(sectionIndex)) - 1;
            }
        }

        // No matching block was found down to minY, so the height drops to its lowest value.
        mc3$setHeight(localX, localZ, minY);
        return true;
    }
}
