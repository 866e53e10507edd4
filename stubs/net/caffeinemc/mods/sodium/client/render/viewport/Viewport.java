// Stand-in for Sodium's net.caffeinemc.mods.sodium.client.render.viewport.Viewport (not the real class): a type
// dev.mc3's mixin names.
package net.caffeinemc.mods.sodium.client.render.viewport;

public final class Viewport {
}
