package dev.mc3.mixin.server;

import com.llamalad7.mixinextras.injector.ModifyReturnValue;

import dev.mc3.server.CanonicalChunkSections;

import java.util.concurrent.CompletableFuture;

import net.minecraft.server.level.ChunkMap;
import net.minecraft.world.level.chunk.ChunkAccess;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;

/** A tall column loaded from disk or created empty shares the canonical air section in its all-air slots. */
@Mixin(ChunkMap.class)
public abstract class ChunkMapCanonicalLoadMixin {
    @ModifyReturnValue(method = "scheduleChunkLoad", at = @At("RETURN"))
    private CompletableFuture<ChunkAccess> mc3$canonicaliseOnLoad(CompletableFuture<ChunkAccess> loading) {
        return CanonicalChunkSections.canonicaliseOnLoad(loading);
    }
}
