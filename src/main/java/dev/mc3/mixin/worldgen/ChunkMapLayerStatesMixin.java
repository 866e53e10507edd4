package dev.mc3.mixin.worldgen;

import dev.mc3.worldgen.LayeredChunkGenerator;

import net.minecraft.core.HolderGetter;
import net.minecraft.server.level.ChunkMap;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.chunk.ChunkGenerator;
import net.minecraft.world.level.levelgen.RandomState;
import net.minecraft.world.level.levelgen.synth.NormalNoise;

import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/**
 * A layered level's noise state is its primary layer's: the layered generator makes one state per layer
 * (and takes the level's container factory) where the level's RandomState is made.
 */
@Mixin(ChunkMap.class)
public abstract class ChunkMapLayerStatesMixin
{
    @Shadow
    @Final
    private ServerLevel level;

    @Inject(method = "createRandomState", at = @At("HEAD"), cancellable = true)
    private void mc3$initLayerStates(ChunkGenerator generator, HolderGetter<NormalNoise.NoiseParameters> noises, long seed,
        CallbackInfoReturnable<RandomState> cir)
    {
        if (generator instanceof LayeredChunkGenerator layered)
        {
            cir.setReturnValue(layered.initLayerStates(noises, seed, level.palettedContainerFactory()));
        }
    }
}
