/*
 * Wraps the ProtoChunk constructor call inside C2ME's empty-proto creation. When the height
 * accessor is a cubic Level, the call runs inside a canonical load-construction scope; otherwise
 * the constructor is called unchanged with the same arguments.
 */
package dev.mc3.compat.c2me.mixin;

import com.llamalad7.mixinextras.injector.wrapoperation.Operation;
import com.llamalad7.mixinextras.injector.wrapoperation.WrapOperation;

import dev.mc3.api.Cubic;
import dev.mc3.server.CanonicalChunkSections;

import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.LevelHeightAccessor;
import net.minecraft.world.level.chunk.PalettedContainerFactory;
import net.minecraft.world.level.chunk.ProtoChunk;
import net.minecraft.world.level.chunk.UpgradeData;
import net.minecraft.world.level.levelgen.blending.BlendingData;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Pseudo;
import org.spongepowered.asm.mixin.injection.At;

/**
 * C2ME's rewritten chunk system builds an empty {@code ProtoChunk} in {@code createEmptyProtoChunk}.
 * On cubic levels that construction is run inside a
 * {@link CanonicalChunkSections#beginLoadConstruction()} scope, so the proto is built the same way
 * as chunks constructed during loading.
 */
@Pseudo
@Mixin(targets = "com.ishland.c2me.rewrites.chunksystem.common.statuses.ReadFromDisk", remap = false)
public abstract class C2MEEmptyProtoChunkCanonicalMixin {

    @WrapOperation(
        method = "createEmptyProtoChunk",
        at = @At(value = "NEW", target = "Lnet/minecraft/world/level/chunk/ProtoChunk;"),
        require = 0)
    private ProtoChunk mc3$scopedEmptyProtoChunk(
        ChunkPos pos, UpgradeData upgradeData, LevelHeightAccessor heightAccessor,
        PalettedContainerFactory containerFactory, BlendingData blendingData,
        Operation<ProtoChunk> original) {
        // Cubic.isCubic needs a Level, so any other height accessor takes the plain path below.
        if (heightAccessor instanceof Level level && Cubic.isCubic(level)) {
            // try-with-resources ends the scope when the constructor returns or throws, so the
            // scope never outlives this one construction.
            try (CanonicalChunkSections.LoadConstructionScope ignored =
                     CanonicalChunkSections.beginLoadConstruction()) {
                return original.call(pos, upgradeData, heightAccessor, containerFactory, blendingData);
            }
        }
        return original.call(pos, upgradeData, heightAccessor, containerFactory, blendingData);
    }
}
