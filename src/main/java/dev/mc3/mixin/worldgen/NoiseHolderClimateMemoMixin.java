package dev.mc3.mixin.worldgen;

import com.llamalad7.mixinextras.injector.wrapoperation.Operation;
import com.llamalad7.mixinextras.injector.wrapoperation.WrapOperation;

import dev.mc3.worldgen.ClimateNoiseMemo;

import net.minecraft.world.level.levelgen.DensityFunction;
import net.minecraft.world.level.levelgen.synth.NormalNoise;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;

/**
 * Memoises the {@code NormalNoise.getValue} lookup inside {@code NoiseHolder.getValue} while a
 * climate memo is active; otherwise the noise is evaluated as usual.
 */
// require = 0: a missed target leaves the mixin inert instead of failing.
@Mixin(DensityFunction.NoiseHolder.class)
public abstract class NoiseHolderClimateMemoMixin
{
    @WrapOperation(
        method = "getValue",
        at = @At(
            value = "INVOKE",
            target = "Lnet/minecraft/world/level/levelgen/synth/NormalNoise;getValue(DDD)D"),
        require = 0)
    private double mc3$memoisedValue(NormalNoise noise, double x, double y, double z,
        Operation<Double> original)
    {
        final ClimateNoiseMemo memo = ClimateNoiseMemo.active();
        if (memo == null)
        {
            return original.call(noise, x, y, z);
        }

        if (memo.tryGet(noise, x, y, z))
        {
            return memo.hitValue();
        }

        final double value = original.call(noise, x, y, z);
        memo.put(noise, x, y, z, value);
        return value;
    }
}
