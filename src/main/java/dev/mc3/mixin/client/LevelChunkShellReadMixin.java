package dev.mc3.mixin.client;

import com.llamalad7.mixinextras.injector.wrapoperation.Operation;
import com.llamalad7.mixinextras.injector.wrapoperation.WrapOperation;

import dev.mc3.client.SparseClientSections;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraft.world.level.chunk.LevelChunkSection;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;

/** A shell column is built from an empty packet: while it is built, its sections read nothing and stay empty. */
@Mixin(LevelChunk.class)
public abstract class LevelChunkShellReadMixin {
    @WrapOperation(method = "replaceWithPacketData", at = @At(value = "INVOKE",
            target = "Lnet/minecraft/world/level/chunk/LevelChunkSection;read(Lnet/minecraft/network/FriendlyByteBuf;)V"))
    private void mc3$skipShellSectionRead(LevelChunkSection section, FriendlyByteBuf buf, Operation<Void> original) {
        if (!SparseClientSections.isConstructingShell()) {
            original.call(section, buf);
        }
    }
}
