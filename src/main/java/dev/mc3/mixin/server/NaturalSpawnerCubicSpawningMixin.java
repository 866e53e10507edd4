/*
 * Three static head injections on NaturalSpawner. The random position is replaced for any server
 * level whenever the cubic helper finds one; the spawn gate and the fortress check instead act
 * only when the level's generator is a LayeredChunkGenerator, and leave vanilla alone otherwise.
 */
package dev.mc3.mixin.server;

import dev.mc3.server.CubicNaturalSpawning;
import dev.mc3.worldgen.LayeredChunkGenerator;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.MobCategory;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.NaturalSpawner;
import net.minecraft.world.level.StructureManager;
import net.minecraft.world.level.chunk.LevelChunk;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/**
 * Natural spawning in cubic levels: the spawn position comes from resident cubes in the players'
 * views, a spawn needs its resident envelope and authoritative cube light, and the fortress
 * exception reads only resident cubes.
 */
@Mixin(NaturalSpawner.class)
public abstract class NaturalSpawnerCubicSpawningMixin {
    @Inject(method = "getRandomPosWithin(Lnet/minecraft/world/level/Level;Lnet/minecraft/world/level/chunk/LevelChunk;)Lnet/minecraft/core/BlockPos;", at = @At("HEAD"), cancellable = true)
    private static void mc3$cubicRandomPosition(Level level, LevelChunk chunk, CallbackInfoReturnable<BlockPos> cir) {
        if (level instanceof ServerLevel serverLevel) {
            BlockPos pos = CubicNaturalSpawning.randomPosition(serverLevel, chunk);
            // A null result lets vanilla's own pick run; only a non-null position overrides it.
            // The test here is on the level type, not on the generator.
            if (pos != null) {
                cir.setReturnValue(pos);
            }
        }
    }

    @Inject(method = "spawnCategoryForPosition(Lnet/minecraft/world/entity/MobCategory;Lnet/minecraft/server/level/ServerLevel;Lnet/minecraft/core/BlockPos;)V", at = @At("HEAD"), cancellable = true)
    private static void mc3$cubicSpawnGates(MobCategory category, ServerLevel level, BlockPos pos, CallbackInfo ci) {
        // For a layered generator the spawn goes on only when both checks pass; failing either
        // cancels the whole category attempt at this position. The envelope is checked first, so
        // the light check runs only for positions that passed it.
        if (level.getChunkSource().getGenerator() instanceof LayeredChunkGenerator
                && !(CubicNaturalSpawning.hasReferencedResidentSpawnEnvelope(level, pos)
                        && CubicNaturalSpawning.hasAuthoritativeCubeLight(level, pos))) {
            ci.cancel();
        }
    }

    @Inject(method = "isInNetherFortressBounds(Lnet/minecraft/core/BlockPos;Lnet/minecraft/server/level/ServerLevel;Lnet/minecraft/world/entity/MobCategory;Lnet/minecraft/world/level/StructureManager;)Z", at = @At("HEAD"), cancellable = true)
    private static void mc3$residentFortressBounds(BlockPos pos, ServerLevel level, MobCategory category,
                                                   StructureManager structureManager,
                                                   CallbackInfoReturnable<Boolean> cir) {
        // For a layered generator the helper's answer, true or false, always replaces vanilla's,
        // so the vanilla bounds check never runs; the generator is passed on as the pattern-bound
        // variable.
        if (level.getChunkSource().getGenerator() instanceof LayeredChunkGenerator layered) {
            cir.setReturnValue(CubicNaturalSpawning.isInNetherFortressBoundsIfLoaded(
                    pos, level, category, structureManager, layered));
        }
    }
}
