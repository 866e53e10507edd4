// Stand-in for Minecraft's net.minecraft.client.player.LocalPlayer (not the real class): only what dev.mc3 calls.
package net.minecraft.client.player;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.multiplayer.ClientPacketListener;
import net.minecraft.world.entity.player.Player;

/** The player this client controls: an entity of the client level, with the client's connection. */
public class LocalPlayer extends Player {
    public final ClientPacketListener connection;

    public LocalPlayer(Minecraft minecraft, ClientLevel level, ClientPacketListener connection) {
        super(level);
        this.connection = connection;
    }

    @Override
    public ClientLevel level() {
        return (ClientLevel) super.level();
    }
}
