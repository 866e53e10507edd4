// Stand-in for Minecraft's net.minecraft.client.gui.components.Tooltip (not the real class): only what dev.mc3 calls.
package net.minecraft.client.gui.components;

import net.minecraft.network.chat.Component;

/** A widget tooltip: never drawn, so it keeps nothing. */
public class Tooltip {
    private Tooltip() {
    }

    public static Tooltip create(Component message) {
        return new Tooltip();
    }
}
