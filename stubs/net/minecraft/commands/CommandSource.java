// Stand-in for Minecraft's net.minecraft.commands.CommandSource (not the real class): where command feedback goes.
package net.minecraft.commands;

import net.minecraft.network.chat.Component;

public interface CommandSource {
    void sendSystemMessage(Component message);
}
