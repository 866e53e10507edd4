// Stand-in for Minecraft's net.minecraft.network.protocol.game.ClientboundChunkBatchStartPacket (not the real class):
// only what dev.mc3 calls.
package net.minecraft.network.protocol.game;

import net.minecraft.network.protocol.Packet;

public final class ClientboundChunkBatchStartPacket implements Packet<ClientGamePacketListener> {
    public static final ClientboundChunkBatchStartPacket INSTANCE = new ClientboundChunkBatchStartPacket();

    private ClientboundChunkBatchStartPacket() {
    }
}
