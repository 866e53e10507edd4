// Stand-in for Minecraft's net.minecraft.network.protocol.game.ClientboundChunkBatchFinishedPacket (not the real
// class): only what dev.mc3 calls.
package net.minecraft.network.protocol.game;

import net.minecraft.network.protocol.Packet;

public record ClientboundChunkBatchFinishedPacket(int batchSize) implements Packet<ClientGamePacketListener> {
}
