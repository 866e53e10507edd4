// Stand-in for Minecraft's net.minecraft.client.gui.Gui (not the real class): only what dev.mc3 calls.
package net.minecraft.client.gui;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.components.DebugScreenOverlay;
import net.minecraft.client.gui.screens.Overlay;
import net.minecraft.client.gui.screens.Screen;
import org.jetbrains.annotations.Nullable;

/** The in-game interface: the open screen and the debug screen. Draws nothing. */
public class Gui {
    /** Scaled window size every screen is opened at. */
    public static final int GUI_WIDTH = 427;
    public static final int GUI_HEIGHT = 240;

    private final Minecraft minecraft;
    private final DebugScreenOverlay debugOverlay;
    private @Nullable Screen screen;

    public Gui(Minecraft minecraft) {
        this.minecraft = minecraft;
        this.debugOverlay = new DebugScreenOverlay(minecraft);
    }

    public @Nullable Screen screen() {
        return this.screen;
    }

    /** No overlay (a loading or reload screen) is ever shown here. */
    public @Nullable Overlay overlay() {
        return null;
    }

    /** Replaces the open screen; the new one is initialised, the old one told it was removed. */
    public void setScreen(@Nullable Screen screen) {
        if (this.screen != null) {
            this.screen.removed();
        }
        this.screen = screen;
        if (screen != null) {
            screen.init(this.minecraft, GUI_WIDTH, GUI_HEIGHT);
        }
    }

    public DebugScreenOverlay getDebugOverlay() {
        return this.debugOverlay;
    }
}
