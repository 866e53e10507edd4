package dev.mc3.mixin.worldgen;

import dev.mc3.worldgen.LayerCarverContext;

import java.util.function.Supplier;

import net.minecraft.world.level.biome.BiomeGenerationSettings;
import net.minecraft.world.level.chunk.ChunkAccess;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/**
 * While a layer view is carved, the region's column answers the layer generator's carver biome without keeping it,
 * so one layer's carvers are never the next layer's.
 */
@Mixin(ChunkAccess.class)
public abstract class ChunkAccessLayerCarverBiomeMixin
{
    @Inject(method = "carverBiome", at = @At("HEAD"), cancellable = true)
    private void mc3$unsharedLayerCarverBiome(Supplier<BiomeGenerationSettings> settings,
        CallbackInfoReturnable<BiomeGenerationSettings> cir)
    {
        if (LayerCarverContext.active())
        {
            cir.setReturnValue(settings.get());
        }
    }
}
