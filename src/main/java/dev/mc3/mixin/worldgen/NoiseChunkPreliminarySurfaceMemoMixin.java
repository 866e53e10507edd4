/*
 * Replaces NoiseChunk's own per-chunk preliminary surface cache with a memo keyed by RandomState.
 * The forChunk return hook stores the RandomState on each noise chunk it builds. The redirect in
 * preliminarySurfaceLevel then sends that method's computeIfAbsent lookup to
 * PreliminarySurfaceMemo.forState for the stored state, passing the same column key and compute
 * function. The vanilla Long2IntMap is left unused for these lookups. The state must be stored
 * before preliminarySurfaceLevel runs, and forChunk is where that happens.
 */
package dev.mc3.mixin.worldgen;

import dev.mc3.worldgen.PreliminarySurfaceMemo;

import it.unimi.dsi.fastutil.longs.Long2IntFunction;
import it.unimi.dsi.fastutil.longs.Long2IntMap;

import net.minecraft.world.level.chunk.ChunkAccess;
import net.minecraft.world.level.levelgen.Aquifer;
import net.minecraft.world.level.levelgen.Beardifier;
import net.minecraft.world.level.levelgen.NoiseChunk;
import net.minecraft.world.level.levelgen.NoiseGeneratorSettings;
import net.minecraft.world.level.levelgen.RandomState;
import net.minecraft.world.level.levelgen.blending.Blender;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.Redirect;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/**
 * The preliminary surface of a column depends only on the world's noise state, so noise chunks of the same
 * RandomState share it through {@link PreliminarySurfaceMemo} instead of each computing it again.
 */
@Mixin(NoiseChunk.class)
public abstract class NoiseChunkPreliminarySurfaceMemoMixin
{
    /**
     * Set only by the forChunk hook below; a NoiseChunk built without going through forChunk keeps
     * it null.
     */
    @Unique
    private RandomState mc3$randomState;

    /**
     * Runs after forChunk has built the chunk, so the return value is the new NoiseChunk; the cast
     * through Object reaches this mixin's field on it.
     */
    @Inject(method = "forChunk", at = @At("RETURN"))
    private static void mc3$rememberRandomState(ChunkAccess chunk, RandomState randomState, Beardifier beardifier,
        NoiseGeneratorSettings settings, Aquifer.FluidPicker fluidPicker, Blender blender,
        CallbackInfoReturnable<NoiseChunk> cir)
    {
        ((NoiseChunkPreliminarySurfaceMemoMixin) (Object) cir.getReturnValue()).mc3$randomState = randomState;
    }

    /**
     * The vanilla cache argument is ignored. The column key and compute function are forwarded
     * unchanged, so the surface value computed for a column is the same; only where it is stored
     * differs.
     */
    @Redirect(
        method = "preliminarySurfaceLevel",
        at = @At(
            value = "INVOKE",
            target = "Lit/unimi/dsi/fastutil/longs/Long2IntMap;computeIfAbsent(JLit/unimi/dsi/fastutil/longs/Long2IntFunction;)I"))
    private int mc3$memoisedPreliminarySurface(Long2IntMap cache, long column, Long2IntFunction compute)
    {
        return PreliminarySurfaceMemo.forState(mc3$randomState).get(column, compute);
    }
}
