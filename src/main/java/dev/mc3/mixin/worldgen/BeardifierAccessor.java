/*
 * Mixin accessor that lets other code read Beardifier's private affectedBox field, which may be
 * null.
 */
package dev.mc3.mixin.worldgen;

import net.minecraft.world.level.levelgen.Beardifier;
import net.minecraft.world.level.levelgen.structure.BoundingBox;

import org.jspecify.annotations.Nullable;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Accessor;

@Mixin(Beardifier.class)
public interface BeardifierAccessor {
    @Accessor("affectedBox")
    @Nullable BoundingBox mc3$getAffectedBox();
}
