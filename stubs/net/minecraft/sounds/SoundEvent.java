// Stand-in for Minecraft's net.minecraft.sounds.SoundEvent (not the real class): only what dev.mc3 calls.
package net.minecraft.sounds;

import net.minecraft.resources.Identifier;

public record SoundEvent(Identifier location) {
}
