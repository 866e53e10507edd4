// Stand-in for Minecraft's net.minecraft.world.level.gamerules.GameRule (not the real class): a named rule with its default.
package net.minecraft.world.level.gamerules;

public record GameRule<T>(String id, T defaultValue) {
}
