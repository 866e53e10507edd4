// Stand-in for C2ME's rewrite of Minecraft's chunk loading (not the real mixin): a column is loaded through its
// ReadFromDisk status instead of the game's own load.
package com.ishland.c2me.mixin;

import com.ishland.c2me.rewrites.chunksystem.common.statuses.ReadFromDisk;
import java.util.concurrent.CompletableFuture;

import net.minecraft.server.level.ChunkMap;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.chunk.ChunkAccess;
import net.minecraft.world.level.chunk.storage.RegionStorageInfo;

import org.jspecify.annotations.Nullable;
import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(ChunkMap.class)
public abstract class ChunkMapMixin {
    @Shadow @Final private ServerLevel level;
    @Shadow @Final private RegionStorageInfo storageInfo;

    @Unique
    private @Nullable ReadFromDisk c2me$readFromDisk;

    @Inject(method = "scheduleChunkLoad", at = @At("HEAD"), cancellable = true)
    private void c2me$readFromDisk(ChunkPos pos, CallbackInfoReturnable<CompletableFuture<ChunkAccess>> cir) {
        if (this.c2me$readFromDisk == null) {
            this.c2me$readFromDisk = new ReadFromDisk(this.level, (ChunkMap) (Object) this, this.storageInfo);
        }
        // The column is read on the calling thread and returned as an already completed future,
        // whereas the game's own scheduleChunkLoad reads through its IO worker and completes the
        // future later.
        cir.setReturnValue(CompletableFuture.completedFuture(this.c2me$readFromDisk.load(pos)));
    }
}
