/*
 * Adds three fields to every LevelChunkSection and gates three of its methods. The two markers are
 * only ever set here, never cleared. acquire and release either return at once when
 * skipsThreadingLock says so, or count the open acquire before the original lock work runs. The
 * five-argument setBlockState hands the section to failIfWindowed at its head, before any of its
 * own work.
 */
package dev.mc3.mixin.server;

import dev.mc3.server.CanonicalChunkSections;

import java.util.concurrent.atomic.AtomicInteger;

import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.LevelChunkSection;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/**
 * Canonical-shared and windowed-placeholder markers on a section, and the count of its open acquires.
 * Marked sections are shared between columns, so they skip the threading lock; a windowed placeholder
 * refuses direct writes (its content lives in the cube store).
 */
@Mixin(LevelChunkSection.class)
public abstract class LevelChunkSectionCanonicalMetadataMixin implements CanonicalChunkSections.Metadata {
    /**
     * Volatile so a mark set on one thread is seen by threads that read the flag without taking
     * the section's lock.
     */
    @Unique
    private volatile boolean mc3$canonicalShared;

    @Unique
    private volatile boolean mc3$windowedPlaceholder;

    @Unique
    private final AtomicInteger mc3$acquireCount = new AtomicInteger();

    @Override
    public boolean mc3$isCanonicalShared() {
        return mc3$canonicalShared;
    }

    @Override
    public void mc3$markCanonicalShared() {
        mc3$canonicalShared = true;
    }

    @Override
    public int mc3$getCanonicalAcquireCount() {
        return mc3$acquireCount.get();
    }

    @Override
    public boolean mc3$isWindowedPlaceholder() {
        return mc3$windowedPlaceholder;
    }

    @Override
    public void mc3$markWindowedPlaceholder() {
        mc3$windowedPlaceholder = true;
    }

    @Inject(method = "acquire", at = @At("HEAD"), cancellable = true)
    private void mc3$countAcquire(CallbackInfo ci) {
        // A skipped acquire returns before the count, so the count only tracks acquires that went
        // on to the original lock.
        if (CanonicalChunkSections.skipsThreadingLock((LevelChunkSection) (Object) this)) {
            ci.cancel();
            return;
        }
        mc3$acquireCount.incrementAndGet();
    }

    @Inject(method = "release", at = @At("HEAD"), cancellable = true)
    private void mc3$countRelease(CallbackInfo ci) {
        // Mirrors acquire: a skipped release neither unlocks nor decrements, so a pair taken under
        // the same skip answer leaves the count where it started.
        if (CanonicalChunkSections.skipsThreadingLock((LevelChunkSection) (Object) this)) {
            ci.cancel();
            return;
        }
        mc3$acquireCount.decrementAndGet();
    }

    @Inject(method = "setBlockState(IIILnet/minecraft/world/level/block/state/BlockState;Z)Lnet/minecraft/world/level/block/state/BlockState;",
        at = @At("HEAD"))
    private void mc3$failIfWindowed(int x, int y, int z, BlockState state, boolean checkThreading,
        CallbackInfoReturnable<BlockState> cir) {
        CanonicalChunkSections.failIfWindowed((LevelChunkSection) (Object) this, "setBlockState");
    }
}
