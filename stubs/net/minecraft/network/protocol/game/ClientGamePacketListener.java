// Stand-in for Minecraft's net.minecraft.network.protocol.game.ClientGamePacketListener (not the real class): the
// listener type the clientbound game packets are addressed to.
package net.minecraft.network.protocol.game;

public interface ClientGamePacketListener {
}
