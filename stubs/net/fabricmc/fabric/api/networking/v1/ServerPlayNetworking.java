// Stand-in for Fabric API's net.fabricmc.fabric.api.networking.v1.ServerPlayNetworking (not the real class): only what
// dev.mc3 calls, plus the hooks an in-process host uses to connect it to the client side.
package net.fabricmc.fabric.api.networking.v1;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.jetbrains.annotations.Nullable;

import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerPlayer;

public final class ServerPlayNetworking {
    private static final Map<Identifier, PlayPayloadHandler<?>> RECEIVERS = new ConcurrentHashMap<>();
    private static volatile @Nullable Sink sink;

    private ServerPlayNetworking() {
    }

    /** Returns false when the type already has a receiver. */
    public static <T extends CustomPacketPayload> boolean registerGlobalReceiver(CustomPacketPayload.Type<T> type,
                                                                                 PlayPayloadHandler<T> handler) {
        return RECEIVERS.putIfAbsent(type.id(), handler) == null;
    }

    /** Whether the player's client can receive payloads of this type. */
    public static boolean canSend(ServerPlayer player, CustomPacketPayload.Type<?> type) {
        Sink current = sink;
        return current != null && current.canReceive(player, type.id());
    }

    /** Sends the payload, written and read back through its codec, to the player's client. */
    public static void send(ServerPlayer player, CustomPacketPayload payload) {
        CustomPacketPayload copy = PayloadTypeRegistry.clientboundPlay().roundTrip(payload);
        Sink current = sink;
        if (current != null) current.deliver(player, copy);
    }

    /** Host: connects the server side to the clients. */
    public static void setSink(@Nullable Sink newSink) {
        sink = newSink;
    }

    /** Host: hands a payload that the player's client sent to its receiver; false when none is registered. */
    @SuppressWarnings("unchecked")
    public static <T extends CustomPacketPayload> boolean receive(ServerPlayer player, T payload) {
        PlayPayloadHandler<T> handler = (PlayPayloadHandler<T>) RECEIVERS.get(payload.type().id());
        if (handler == null) return false;
        handler.receive(payload, new Context(player));
        return true;
    }

    /** Host: the payload types the server has receivers for. */
    public static boolean hasReceiver(Identifier id) {
        return RECEIVERS.containsKey(id);
    }

    @FunctionalInterface
    public interface PlayPayloadHandler<T extends CustomPacketPayload> {
        void receive(T payload, Context context);
    }

    public record Context(ServerPlayer player) {
    }

    /** Where sent payloads go: the host's route to each player's client. */
    public interface Sink {
        boolean canReceive(ServerPlayer player, Identifier type);

        void deliver(ServerPlayer player, CustomPacketPayload payload);
    }
}
