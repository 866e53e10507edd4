// Stand-in for Minecraft's net.minecraft.client.gui.screens.options.OptionsSubScreen (not the real class): only what dev.mc3 calls.
package net.minecraft.client.gui.screens.options;

import net.minecraft.client.Options;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.OptionsList;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;
import org.jetbrains.annotations.Nullable;

/** An options page: a list filled by {@link #addOptions()} and a Done button back to the last screen. */
public abstract class OptionsSubScreen extends Screen {
    protected final @Nullable Screen lastScreen;
    protected final Options options;
    protected @Nullable OptionsList list;

    public OptionsSubScreen(@Nullable Screen lastScreen, Options options, Component title) {
        super(title);
        this.lastScreen = lastScreen;
        this.options = options;
    }

    @Override
    protected void init() {
        this.list = this.addRenderableWidget(new OptionsList(this.minecraft, this.width, this));
        this.addOptions();
        this.addRenderableWidget(Button.builder(Component.literal("Done"), button -> this.onClose()).build());
    }

    protected abstract void addOptions();

    public Options options() {
        return this.options;
    }

    @Override
    public void onClose() {
        this.minecraft.gui.setScreen(this.lastScreen);
    }
}
