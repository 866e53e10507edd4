/*
 * Only the getSection call inside LevelChunk.setBlockState is wrapped; other section lookups in
 * LevelChunk are not affected by this mixin.
 */
package dev.mc3.mixin.server;

import com.llamalad7.mixinextras.injector.wrapoperation.Operation;
import com.llamalad7.mixinextras.injector.wrapoperation.WrapOperation;

import dev.mc3.server.CanonicalChunkSections;

import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraft.world.level.chunk.LevelChunkSection;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;

/** A block set into a shared air slot of a tall column is written into the column's own copy of that slot. */
@Mixin(LevelChunk.class)
public abstract class LevelChunkCanonicalDetachMixin {
    @WrapOperation(method = "setBlockState(Lnet/minecraft/core/BlockPos;Lnet/minecraft/world/level/block/state/BlockState;I)Lnet/minecraft/world/level/block/state/BlockState;",
        at = @At(value = "INVOKE", target = "Lnet/minecraft/world/level/chunk/LevelChunk;getSection(I)Lnet/minecraft/world/level/chunk/LevelChunkSection;"))
    private LevelChunkSection mc3$detachSharedSlot(LevelChunk chunk, int index, Operation<LevelChunkSection> original) {
        // The original lookup always runs; the shared check only decides whether its result is
        // replaced.
        LevelChunkSection section = original.call(chunk, index);
        // An unshared section comes back untouched; a shared one goes through detachIfShared with
        // the same chunk and index, and what that returns is the section the write then uses.
        return CanonicalChunkSections.isCanonicalShared(section) ? CanonicalChunkSections.detachIfShared(chunk, index) : section;
    }
}
