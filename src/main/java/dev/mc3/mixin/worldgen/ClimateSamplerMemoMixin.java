/*
 * Runs each Climate.Sampler.sample call inside a ClimateNoiseMemo scope opened by enter(), so
 * NoiseHolderClimateMemoMixin finds it through active() and memoises noise lookups made during
 * that sample.
 */
package dev.mc3.mixin.worldgen;

import com.llamalad7.mixinextras.injector.wrapmethod.WrapMethod;
import com.llamalad7.mixinextras.injector.wrapoperation.Operation;

import dev.mc3.worldgen.ClimateNoiseMemo;

import net.minecraft.world.level.biome.Climate;

import org.spongepowered.asm.mixin.Mixin;

@Mixin(Climate.Sampler.class)
public abstract class ClimateSamplerMemoMixin
{
    @WrapMethod(method = "sample", require = 0)
    private Climate.TargetPoint mc3$memoisedSample(int quartX, int quartY, int quartZ,
        Operation<Climate.TargetPoint> original)
    {
        final ClimateNoiseMemo memo = ClimateNoiseMemo.enter();
        try
        {
            return original.call(quartX, quartY, quartZ);
        }
        finally
        {
            // The scope is closed in finally so that every enter() is paired with exit(), even
            // when sampling throws.
            memo.exit();
        }
    }
}
