// Stand-in for Minecraft's net.minecraft.client.gui.components.OptionsList (not the real class): only what dev.mc3 calls.
package net.minecraft.client.gui.components;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.OptionInstance;
import net.minecraft.client.gui.screens.options.OptionsSubScreen;
import net.minecraft.network.chat.Component;

/** The scrolling list of an options screen: headers (as plain text rows) and full-width rows, kept in order. */
public class OptionsList extends AbstractWidget {
    private final OptionsSubScreen screen;
    private final List<AbstractWidget> rows = new ArrayList<>();

    public OptionsList(Minecraft minecraft, int width, OptionsSubScreen screen) {
        super(0, 0, width, 0, Component.literal(""));
        this.screen = screen;
    }

    public void addHeader(Component header) {
        this.rows.add(new AbstractWidget(0, 0, this.width, 9, header) {
        });
    }

    public void addBig(AbstractWidget widget) {
        this.rows.add(widget);
    }

    public void addBig(OptionInstance<?> option) {
        this.rows.add(option.createButton(this.screen.options(), 0, 0, 310));
    }

    public List<AbstractWidget> rows() {
        return Collections.unmodifiableList(this.rows);
    }
}
