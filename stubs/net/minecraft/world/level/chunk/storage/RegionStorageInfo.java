// Stand-in for Minecraft's net.minecraft.world.level.chunk.storage.RegionStorageInfo (not the real class): only what dev.mc3 calls.
package net.minecraft.world.level.chunk.storage;

import net.minecraft.resources.ResourceKey;
import net.minecraft.world.level.Level;

public record RegionStorageInfo(String level, ResourceKey<Level> dimension, String type) {
}
