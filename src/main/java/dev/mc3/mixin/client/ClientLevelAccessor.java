/*
 * Gives read access to the client level's private map of block tint caches, keyed by colour
 * resolver, so code outside the level can reach each resolver's cache directly.
 */
package dev.mc3.mixin.client;

import it.unimi.dsi.fastutil.objects.Object2ObjectArrayMap;

import net.minecraft.client.color.block.BlockTintCache;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.world.level.ColorResolver;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Accessor;

@Mixin(ClientLevel.class)
public interface ClientLevelAccessor {
    @Accessor("tintCaches")
    Object2ObjectArrayMap<ColorResolver, BlockTintCache> mc3$getTintCaches();
}
