package dev.mc3.client;

import net.minecraft.network.chat.Component;

import org.jspecify.annotations.Nullable;

/**
 * The colourblind-safe fill palette of the cube load-state overlay (ARGB, translucent); it holds
 * the config's default fill of every state.
 */
public enum CubeStateColour {
    GREY("Grey", 0x4D9E9E9E),
    ORANGE("Orange", 0x4DFF8800),
    YELLOW("Yellow", 0x4DFFD60A),
    GREEN("Green", 0x4D2ECC40),
    BLUE("Blue", 0x4D3498DB);

    private final Component label;
    private final int fill;

    CubeStateColour(String label, int fill) {
        this.label = Component.literal(label);
        this.fill = fill;
    }

    public Component label() {
        return label;
    }

    public int fill() {
        return fill;
    }

    /** The palette entry with exactly this fill, or null for a colour off the palette. */
    public static @Nullable CubeStateColour ofFill(int argb) {
        for (CubeStateColour colour : values()) {
            if (colour.fill == argb) {
                return colour;
            }
        }
        return null;
    }
}
