// Stand-in for Minecraft's net.minecraft.network.chat.Component (not the real class): only what dev.mc3 calls.
package net.minecraft.network.chat;

public interface Component {
    /** The plain text of this component. */
    String getString();

    static MutableComponent literal(String text) {
        return new MutableComponent(text);
    }
}
