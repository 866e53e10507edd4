/*
 * Exposes a heightmap's private packed column-height storage for direct reads.
 */
package dev.mc3.mixin.client;

import net.minecraft.util.BitStorage;
import net.minecraft.world.level.levelgen.Heightmap;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Accessor;

@Mixin(Heightmap.class)
public interface HeightmapAccessor {
    @Accessor("data")
    BitStorage mc3$getData();
}
