package dev.mc3.mixin.server;

import com.llamalad7.mixinextras.injector.wrapmethod.WrapMethod;
import com.llamalad7.mixinextras.injector.wrapoperation.Operation;
import com.llamalad7.mixinextras.injector.wrapoperation.WrapOperation;
import com.llamalad7.mixinextras.sugar.Local;

import dev.mc3.api.Cubic;
import dev.mc3.server.ChunkSaveBackpressure;
import dev.mc3.server.GenerationOnlyColumns;
import dev.mc3.server.StubCoveredColumns;
import dev.mc3.server.StubSaveBarrierAccess;

import java.util.concurrent.CompletableFuture;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.Supplier;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ChunkMap;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.util.Util;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.chunk.ChunkAccess;
import net.minecraft.world.level.chunk.storage.SerializableChunkData;

import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;

/**
 * The column-save path of cubic levels: generation-only columns skip their save, column stores
 * are shed under backpressure (the column stays dirty), and a stub-covered column is encoded only
 * after its save barrier.
 */
@Mixin(ChunkMap.class)
public abstract class ChunkMapColumnSaveMixin implements ChunkSaveBackpressure.Stats {
    @Shadow @Final private ServerLevel level;

    @Unique
    private final ChunkSaveBackpressure.Meter mc3$saveMeter = ChunkSaveBackpressure.meter();
    @Unique
    private final AtomicInteger mc3$activeColumnStores = new AtomicInteger();
    /** Inside {@code saveAllChunks(true)}, the flush whose stores are never shed. */
    @Unique
    private boolean mc3$flushSaveAllInProgress;

    @Override
    public long mc3$shedColumnStores() {
        return this.mc3$saveMeter.shedTotal();
    }

    @Override
    public int mc3$activeColumnStores() {
        return this.mc3$activeColumnStores.get();
    }

    @WrapMethod(method = "saveAllChunks(Z)V")
    private void mc3$markFlushSaveAll(boolean flush, Operation<Void> original) {
        boolean outer = this.mc3$flushSaveAllInProgress;
        this.mc3$flushSaveAllInProgress = outer || flush;
        try {
            original.call(flush);
        } finally {
            this.mc3$flushSaveAllInProgress = outer;
        }
    }

    /**
     * Decides a dirty column's store: a skipped generation-only column is marked saved without a
     * store; a shed store leaves the column dirty for the next autosave.
     */
    @WrapOperation(method = "save(Lnet/minecraft/world/level/chunk/ChunkAccess;)Z",
            at = @At(value = "INVOKE", target = "Lnet/minecraft/world/level/chunk/ChunkAccess;tryMarkSaved()Z"))
    private boolean mc3$skipOrShedColumnStore(ChunkAccess chunk, Operation<Boolean> original) {
        if (!chunk.isUnsaved()) {
            return original.call(chunk);
        }
        if (GenerationOnlyColumns.shouldSkipSave(this.level, chunk)) {
            original.call(chunk);
            return false;
        }
        if (this.mc3$saveMeter.onProposedStore(Cubic.isCubic(this.level), this.mc3$flushSaveAllInProgress,
                this.mc3$activeColumnStores.get())) {
            return false;
        }
        return original.call(chunk);
    }

    /** Encodes the column after its stub save barrier (if any) and counts the store while it is in flight. */
    @WrapOperation(method = "save(Lnet/minecraft/world/level/chunk/ChunkAccess;)Z",
            at = @At(value = "INVOKE", target = "Lnet/minecraft/server/level/ChunkMap;write(Lnet/minecraft/world/level/ChunkPos;Ljava/util/function/Supplier;)Ljava/util/concurrent/CompletableFuture;"))
    private CompletableFuture<Void> mc3$storeAfterSaveBarrier(ChunkMap chunkMap, ChunkPos pos, Supplier<CompoundTag> encode,
                                                              Operation<CompletableFuture<Void>> original,
                                                              @Local SerializableChunkData data) {
        CompletableFuture<CompoundTag> encoded = StubCoveredColumns.encodeAfterSaveBarrier(
                ((StubSaveBarrierAccess) (Object) data).mc3$stubSaveBarrier(), encode, Util.backgroundExecutor());
        CompletableFuture<Void> store = original.call(chunkMap, pos, (Supplier<CompoundTag>) encoded::join);
        this.mc3$activeColumnStores.incrementAndGet();
        store.whenComplete((ignored, failure) -> this.mc3$activeColumnStores.decrementAndGet());
        return store;
    }
}
