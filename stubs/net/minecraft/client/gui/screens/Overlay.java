// Stand-in for Minecraft's net.minecraft.client.gui.screens.Overlay (not the real class): only what dev.mc3 calls.
package net.minecraft.client.gui.screens;

/** A full-window overlay shown over the game (e.g. while loading). */
public abstract class Overlay {
}
