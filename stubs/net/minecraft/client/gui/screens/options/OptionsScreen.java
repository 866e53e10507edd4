// Stand-in for Minecraft's net.minecraft.client.gui.screens.options.OptionsScreen (not the real class): only what dev.mc3 calls.
package net.minecraft.client.gui.screens.options;

import net.minecraft.client.Options;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;
import org.jetbrains.annotations.Nullable;

/** The game's options screen; mods add their own buttons to it when it is initialised. */
public class OptionsScreen extends Screen {
    private final @Nullable Screen lastScreen;
    private final Options options;

    public OptionsScreen(@Nullable Screen lastScreen, Options options) {
        super(Component.literal("Options"));
        this.lastScreen = lastScreen;
        this.options = options;
    }

    @Override
    protected void init() {
        this.addRenderableWidget(Button.builder(Component.literal("Done"), button -> this.onClose()).build());
    }

    @Override
    public void onClose() {
        this.minecraft.gui.setScreen(this.lastScreen);
    }
}
