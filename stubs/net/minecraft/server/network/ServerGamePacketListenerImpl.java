// Stand-in for Minecraft's net.minecraft.server.network.ServerGamePacketListenerImpl (not the real class): only what dev.mc3 calls.
package net.minecraft.server.network;

import java.util.function.Consumer;

import net.fabricmc.fabric.api.networking.v1.ServerPlayConnectionEvents;
import net.minecraft.network.chat.Component;
import net.minecraft.network.protocol.Packet;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import org.jetbrains.annotations.Nullable;

/**
 * The server end of one player's play connection: packets for the client go to the sink given at
 * login (in this process, the client's listener); the client's acknowledgements come back here.
 */
public class ServerGamePacketListenerImpl {
    public ServerPlayer player;
    public final PlayerChunkSender chunkSender;
    private final MinecraftServer server;
    private final Consumer<Packet<?>> clientbound;
    private @Nullable Component disconnectReason;

    public ServerGamePacketListenerImpl(MinecraftServer server, ServerPlayer player, boolean memoryConnection,
                                        Consumer<Packet<?>> clientbound) {
        this.server = server;
        this.player = player;
        this.clientbound = clientbound;
        this.chunkSender = new PlayerChunkSender(memoryConnection);
        player.connection = this;
    }

    /** Once per server tick. */
    public void tick() {
        this.player.doTick();
        this.chunkSender.sendNextChunks(this.player);
    }

    public void send(Packet<?> packet) {
        if (this.disconnectReason == null) {
            this.clientbound.accept(packet);
        }
    }

    /** Closes the connection: nothing more is sent and the player leaves the server. */
    public void disconnect(Component reason) {
        if (this.disconnectReason != null) {
            return;
        }
        this.disconnectReason = reason;
        ServerPlayConnectionEvents.DISCONNECT.invoker().onPlayDisconnect(this, this.server);
        this.server.getPlayerList().remove(this.player);
    }

    /** The client acknowledged a column batch. */
    public void handleChunkBatchReceived(float desiredChunksPerTick) {
        this.chunkSender.onChunkBatchReceivedByClient(desiredChunksPerTick);
    }

    /** Moves the player, as a server-side teleport does. */
    public void teleport(double x, double y, double z, float yRot, float xRot) {
        this.player.setPos(x, y, z);
        this.player.setYRot(yRot);
        this.player.setXRot(xRot);
        this.player.level().getChunkSource().move(this.player);
    }
}
