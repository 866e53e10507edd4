package dev.mc3.mixin.server;

import com.llamalad7.mixinextras.injector.wrapoperation.Operation;
import com.llamalad7.mixinextras.injector.wrapoperation.WrapOperation;
import com.llamalad7.mixinextras.sugar.Local;

import dev.mc3.api.cube.CubePos;
import dev.mc3.server.LevelCubeRepository;
import dev.mc3.server.ResidentCube;
import dev.mc3.server.ScheduledTickContext;
import dev.mc3.server.WindowedColumnSections;
import dev.mc3.worldgen.band.BandGenerationMutationGuard;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraft.world.level.chunk.LevelChunkSection;

import org.jetbrains.annotations.Nullable;
import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * In a cubic level a resident cube keeps its own copy of its column slot. A block change made through the column is
 * written into the resident cube first (whose previous state the column reports), then into the column's section, or,
 * where that section is the cube's windowed mirror (which refuses writes), the mirror is installed again from the cube.
 * A change to a cube that is not loaded is refused as no change, outside band generation's merges.
 * A new block entity the column takes reaches the cube where the cube holds none, a block entity kept across a state
 * change takes the new state in the cube too, and a removal reaches the cube once the cube's block no longer fits the
 * block entity it holds, so a compatibility column can retire its own copies.
 */
@Mixin(LevelChunk.class)
public abstract class LevelChunkCubeRoutingMixin {
    @Shadow @Final private Level level;

    @Unique
    private @Nullable ResidentCube mc3$residentAt(BlockPos pos) {
        if (!(this.level instanceof ServerLevel serverLevel)) {
            return null;
        }
        LevelCubeRepository repository = LevelCubeRepository.getIfPresentOrNull(serverLevel);
        return repository == null ? null
                : repository.getIfLoaded(CubePos.ofBlock(pos.getX(), pos.getY(), pos.getZ())).orElse(null);
    }

    @WrapOperation(method = "setBlockState(Lnet/minecraft/core/BlockPos;Lnet/minecraft/world/level/block/state/BlockState;I)Lnet/minecraft/world/level/block/state/BlockState;",
            at = @At(value = "INVOKE", target = "Lnet/minecraft/world/level/chunk/LevelChunkSection;setBlockState(IIILnet/minecraft/world/level/block/state/BlockState;)Lnet/minecraft/world/level/block/state/BlockState;"))
    private BlockState mc3$writeResidentCube(LevelChunkSection section, int x, int y, int z, BlockState state,
            Operation<BlockState> original, @Local(argsOnly = true) BlockPos pos) {
        ResidentCube resident = this.mc3$residentAt(pos);
        if (resident == null) {
            // A cube that is not loaded takes no change (its previous state reported as the new one), as a position
            // that is not loaded; merges of band generation still write.
            return this.level instanceof ServerLevel serverLevel && LevelCubeRepository.getIfPresentOrNull(serverLevel) != null
                    && !BandGenerationMutationGuard.active() ? state : original.call(section, x, y, z, state);
        }
        // Only a change made while a scheduled tick runs may be a deterministic settle.
        BlockState previous = resident.setBlockState(x, y, z, state,
                ScheduledTickContext.current() != ScheduledTickContext.Kind.NONE);
        if (WindowedColumnSections.isWindowedPlaceholder(section)) {
            WindowedColumnSections.installForResident((ServerLevel) this.level, resident.position(), resident);
        } else {
            original.call(section, x, y, z, state);
        }
        return previous;
    }

    @Inject(method = "setBlockEntity(Lnet/minecraft/world/level/block/entity/BlockEntity;)V", at = @At("TAIL"))
    private void mc3$giveResidentCube(BlockEntity blockEntity, CallbackInfo ci) {
        BlockPos pos = blockEntity.getBlockPos();
        ResidentCube resident = this.mc3$residentAt(pos);
        if (resident != null && this.level instanceof ServerLevel serverLevel
                && resident.getBlockEntity(pos.getX() & 15, pos.getY() & 15, pos.getZ() & 15, serverLevel, false) == null) {
            resident.setBlockEntity(pos.getX() & 15, pos.getY() & 15, pos.getZ() & 15, blockEntity, serverLevel);
        }
    }

    @Inject(method = "updateBlockEntityTicker(Lnet/minecraft/world/level/block/entity/BlockEntity;)V", at = @At("HEAD"))
    private void mc3$updateResidentCubeBlockEntity(BlockEntity blockEntity, CallbackInfo ci) {
        BlockPos pos = blockEntity.getBlockPos();
        ResidentCube resident = this.mc3$residentAt(pos);
        if (resident != null) {
            resident.updateBlockEntityState(pos.getX() & 15, pos.getY() & 15, pos.getZ() & 15, blockEntity.getBlockState());
        }
    }

    @Inject(method = "removeBlockEntity(Lnet/minecraft/core/BlockPos;)V", at = @At("TAIL"))
    private void mc3$removeFromResidentCube(BlockPos pos, CallbackInfo ci) {
        ResidentCube resident = this.mc3$residentAt(pos);
        if (resident == null) {
            return;
        }
        int x = pos.getX() & 15;
        int y = pos.getY() & 15;
        int z = pos.getZ() & 15;
        BlockEntity held = resident.getBlockEntity(x, y, z, (ServerLevel) this.level, false);
        if (held != null && !held.isValidBlockState(resident.getBlockState(x, y, z))) {
            resident.removeBlockEntity(x, y, z);
        }
    }
}
