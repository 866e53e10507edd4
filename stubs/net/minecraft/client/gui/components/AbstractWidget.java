// Stand-in for Minecraft's net.minecraft.client.gui.components.AbstractWidget (not the real class): only what dev.mc3 calls.
package net.minecraft.client.gui.components;

import net.minecraft.network.chat.Component;
import org.jetbrains.annotations.Nullable;

/** A screen widget: keeps its bounds, message and active flag; draws nothing. */
public abstract class AbstractWidget {
    protected int x;
    protected int y;
    protected int width;
    protected int height;
    public boolean active = true;
    private Component message;

    protected AbstractWidget(int x, int y, int width, int height, Component message) {
        this.x = x;
        this.y = y;
        this.width = width;
        this.height = height;
        this.message = message;
    }

    public Component getMessage() {
        return this.message;
    }

    public void setMessage(Component message) {
        this.message = message;
    }

    /** Tooltips are never shown here. */
    public void setTooltip(@Nullable Tooltip tooltip) {
    }
}
