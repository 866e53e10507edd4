package dev.mc3.mixin.worldgen;

import dev.mc3.worldgen.LayerNoiseShiftAccess;

import net.minecraft.world.level.chunk.ProtoChunk;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Unique;

/** Carries the layer shift of a ProtoChunk that a layer's generator fills in its native frame. */
@Mixin(ProtoChunk.class)
public abstract class ProtoChunkLayerNoiseShiftMixin implements LayerNoiseShiftAccess
{
    @Unique
    private volatile int mc3$layerNoiseShift;

    @Override
    public void mc3$setLayerNoiseShift(int shift)
    {
        this.mc3$layerNoiseShift = shift;
    }
}
