/*
 * Before a block entity's setChanged runs, looks up the server level's cube repository and, if the
 * cube holding the block entity is loaded, marks that block's cube-local cell dirty. Block
 * entities on the client, with no level, in levels without a repository, or in cubes that are not
 * loaded are skipped.
 */
package dev.mc3.mixin.server;

import dev.mc3.api.cube.CubePos;
import dev.mc3.server.LevelCubeRepository;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.entity.BlockEntity;

import org.jetbrains.annotations.Nullable;
import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/** A block entity whose data changed in a cubic level marks the resident cube that holds it dirty. */
@Mixin(BlockEntity.class)
public abstract class BlockEntityCubeDirtyMixin {
    @Shadow protected @Nullable Level level;
    @Shadow @Final protected BlockPos worldPosition;

    @Inject(method = "setChanged()V", at = @At("HEAD"))
    private void mc3$markResidentCubeDirty(CallbackInfo ci) {
        // The pattern match also fails on a null level, so a block entity not placed in any level
        // returns here.
        if (!(this.level instanceof ServerLevel serverLevel)) {
            return;
        }
        LevelCubeRepository repository = LevelCubeRepository.getIfPresentOrNull(serverLevel);
        if (repository != null) {
            BlockPos pos = this.worldPosition;
            // Masking with 15 turns world coordinates into 0..15 cube-local ones, negatives
            // included: -1 & 15 is 15, the last cell of the cube below.
            repository.getIfLoaded(CubePos.ofBlock(pos.getX(), pos.getY(), pos.getZ())).ifPresent(resident ->
                    resident.markBlockEntityDirty(pos.getX() & 15, pos.getY() & 15, pos.getZ() & 15));
        }
    }
}
