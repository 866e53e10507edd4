// Stand-in for Minecraft's net.minecraft.client.gui.components.DebugScreenOverlay (not the real class): only what dev.mc3 calls.
package net.minecraft.client.gui.components;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.Minecraft;

/** The F3 debug screen: builds its text lines when asked; draws nothing. */
public class DebugScreenOverlay {
    private final Minecraft minecraft;

    public DebugScreenOverlay(Minecraft minecraft) {
        this.minecraft = minecraft;
    }

    /** The left-hand game lines; mods append theirs. */
    public List<String> getGameInformation() {
        List<String> lines = new ArrayList<>();
        if (this.minecraft.player != null) {
            lines.add("XYZ: " + this.minecraft.player.getBlockX() + " / " + this.minecraft.player.getBlockY()
                    + " / " + this.minecraft.player.getBlockZ());
        }
        return lines;
    }
}
