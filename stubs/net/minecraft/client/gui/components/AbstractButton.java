// Stand-in for Minecraft's net.minecraft.client.gui.components.AbstractButton (not the real class): only what dev.mc3 calls.
package net.minecraft.client.gui.components;

import net.minecraft.network.chat.Component;

/** A pressable widget; {@link #onPress()} is what a click on an active button runs. */
public abstract class AbstractButton extends AbstractWidget {
    protected AbstractButton(int x, int y, int width, int height, Component message) {
        super(x, y, width, height, message);
    }

    public abstract void onPress();
}
