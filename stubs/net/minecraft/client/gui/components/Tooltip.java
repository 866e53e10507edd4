// Stand-in for Minecraft's net.minecraft.client.gui.components.Tooltip (not the real class): only what dev.mc3 calls.
package net.minecraft.client.gui.components;

import net.minecraft.network.chat.Component;

/** A widget tooltip: kept as its message, never drawn. */
public class Tooltip {
    private final Component message;

    private Tooltip(Component message) {
        this.message = message;
    }

    public static Tooltip create(Component message) {
        return new Tooltip(message);
    }

    public Component message() {
        return this.message;
    }
}
