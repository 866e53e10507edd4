/*
 * Adds a button to the game's options screen that opens the MC³ settings screen, passing the
 * options screen in as the screen to return to.
 */
package dev.mc3.mixin.client;

import dev.mc3.client.Mc3SettingsScreen;

import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.gui.screens.options.OptionsScreen;
import net.minecraft.network.chat.Component;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/** The "MC³ Settings" button on the game's options screen, the way in the config's comments describe. */
@Mixin(OptionsScreen.class)
public abstract class OptionsScreenMixin extends Screen {
    protected OptionsScreenMixin(Component title) {
        super(title);
    }

    /**
     * Runs at the end of init, after vanilla has laid out its widgets, so the button is added
     * together with them each time the screen is initialised. It occupies a fixed 150 by 20 box at
     * (5, 5) in the top-left corner.
     */
    @Inject(method = "init", at = @At("TAIL"))
    private void mc3$addSettingsButton(CallbackInfo ci) {
        this.addRenderableWidget(Button.builder(Component.literal("MC³ Settings..."),
                button -> this.minecraft.gui.setScreen(new Mc3SettingsScreen(this))).bounds(5, 5, 150, 20).build());
    }
}
