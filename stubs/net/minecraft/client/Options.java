// Stand-in for Minecraft's net.minecraft.client.Options (not the real class): only what dev.mc3 calls.
package net.minecraft.client;

import net.minecraft.network.chat.Component;

/** The client options the mod reads: the render distance and the value-label format. */
public class Options {
    private final OptionInstance<Integer> renderDistance = new OptionInstance<>("Render Distance",
            value -> null, (caption, value) -> genericValueLabel(caption, Component.literal(value + " chunks")),
            new OptionInstance.IntRange(2, 32), 12, value -> {
            });
    /** The server's view distance; 0 while none is known. */
    public int serverRenderDistance;

    public OptionInstance<Integer> renderDistance() {
        return this.renderDistance;
    }

    public int getEffectiveRenderDistance() {
        return this.serverRenderDistance > 0
                ? Math.min(this.renderDistance.get(), this.serverRenderDistance)
                : this.renderDistance.get();
    }

    /** "Caption: Value". */
    public static Component genericValueLabel(Component caption, Component value) {
        return Component.literal(caption.getString() + ": " + value.getString());
    }
}
