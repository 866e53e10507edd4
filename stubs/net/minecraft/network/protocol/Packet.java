// Stand-in for Minecraft's net.minecraft.network.protocol.Packet (not the real class): what a connection sends.
package net.minecraft.network.protocol;

public interface Packet<T> {
}
