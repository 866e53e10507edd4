/*
 * Hands the section array to the canonical-section helper at the head of replaceMissingSections,
 * before the vanilla body fills any gaps in it.
 */
package dev.mc3.mixin.server;

import dev.mc3.server.CanonicalChunkSections;

import net.minecraft.world.level.chunk.ChunkAccess;
import net.minecraft.world.level.chunk.LevelChunkSection;
import net.minecraft.world.level.chunk.PalettedContainerFactory;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/** While a tall column is constructed by a load, its missing sections become the canonical air section. */
@Mixin(ChunkAccess.class)
public abstract class ChunkAccessCanonicalLoadMixin {
    /**
     * Whether any slot is filled is the helper's decision; slots it leaves null are still handled
     * by the vanilla method body that follows.
     */
    @Inject(method = "replaceMissingSections", at = @At("HEAD"))
    private static void mc3$fillInitialLoadSections(PalettedContainerFactory containerFactory, LevelChunkSection[] sections,
        CallbackInfo ci) {
        CanonicalChunkSections.fillInitialLoadSections(containerFactory, sections);
    }
}
