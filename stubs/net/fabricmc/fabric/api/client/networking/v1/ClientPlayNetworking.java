// Stand-in for Fabric API's net.fabricmc.fabric.api.client.networking.v1.ClientPlayNetworking (not the real class):
// only what dev.mc3 calls, plus the hooks an in-process host uses to connect it to the server side.
package net.fabricmc.fabric.api.client.networking.v1;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.jetbrains.annotations.Nullable;

import net.fabricmc.fabric.api.networking.v1.PayloadTypeRegistry;
import net.minecraft.client.Minecraft;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.Identifier;

public final class ClientPlayNetworking {
    private static final Map<Identifier, PlayPayloadHandler<?>> RECEIVERS = new ConcurrentHashMap<>();
    private static volatile @Nullable Sink sink;

    private ClientPlayNetworking() {
    }

    /** Returns false when the type already has a receiver. */
    public static <T extends CustomPacketPayload> boolean registerGlobalReceiver(CustomPacketPayload.Type<T> type,
                                                                                 PlayPayloadHandler<T> handler) {
        return RECEIVERS.putIfAbsent(type.id(), handler) == null;
    }

    /** Whether the server can receive payloads of this type. */
    public static boolean canSend(CustomPacketPayload.Type<?> type) {
        Sink current = sink;
        return current != null && current.canReceive(type.id());
    }

    /** Sends the payload, written and read back through its codec, to the server. */
    public static void send(CustomPacketPayload payload) {
        CustomPacketPayload copy = PayloadTypeRegistry.serverboundPlay().roundTrip(payload);
        Sink current = sink;
        if (current != null) current.deliver(copy);
    }

    /** Host: connects the client side to the server. */
    public static void setSink(@Nullable Sink newSink) {
        sink = newSink;
    }

    /** Host: hands a payload that the server sent to its receiver; false when none is registered. */
    @SuppressWarnings("unchecked")
    public static <T extends CustomPacketPayload> boolean receive(Minecraft client, T payload) {
        PlayPayloadHandler<T> handler = (PlayPayloadHandler<T>) RECEIVERS.get(payload.type().id());
        if (handler == null) return false;
        handler.receive(payload, new Context(client));
        return true;
    }

    /** Host: the payload types the client has receivers for (what it advertises to the server). */
    public static boolean hasReceiver(Identifier id) {
        return RECEIVERS.containsKey(id);
    }

    @FunctionalInterface
    public interface PlayPayloadHandler<T extends CustomPacketPayload> {
        void receive(T payload, Context context);
    }

    public record Context(Minecraft client) {
    }

    /** Where sent payloads go: the host's route to the server. */
    public interface Sink {
        boolean canReceive(Identifier type);

        void deliver(CustomPacketPayload payload);
    }
}
