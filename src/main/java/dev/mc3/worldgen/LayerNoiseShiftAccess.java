package dev.mc3.worldgen;

/**
 * Added to {@code ProtoChunk} by a mixin: the layer shift (world Y minus native Y) of a chunk that a
 * layer's generator fills in its native frame.
 */
public interface LayerNoiseShiftAccess {
    void mc3$setLayerNoiseShift(int shift);
}
