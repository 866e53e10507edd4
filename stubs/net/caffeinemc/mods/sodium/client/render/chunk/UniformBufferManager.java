// Stand-in for Sodium's net.caffeinemc.mods.sodium.client.render.chunk.UniformBufferManager (not the real class): a
// type dev.mc3's mixin names.
package net.caffeinemc.mods.sodium.client.render.chunk;

public class UniformBufferManager {
}
