// Stand-in for Fabric API's net.fabricmc.fabric.api.networking.v1.PayloadTypeRegistry (not the real class): only what
// dev.mc3 calls, plus the round trip that in-process delivery puts every payload through.
package net.fabricmc.fabric.api.networking.v1;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import io.netty.buffer.Unpooled;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.Identifier;

public final class PayloadTypeRegistry {
    private static final PayloadTypeRegistry CLIENTBOUND_PLAY = new PayloadTypeRegistry("clientbound play");
    private static final PayloadTypeRegistry SERVERBOUND_PLAY = new PayloadTypeRegistry("serverbound play");

    private final String name;
    private final Map<Identifier, StreamCodec<? super FriendlyByteBuf, ? extends CustomPacketPayload>> codecs =
            new ConcurrentHashMap<>();

    private PayloadTypeRegistry(String name) {
        this.name = name;
    }

    /** Payloads the server sends to clients. */
    public static PayloadTypeRegistry clientboundPlay() {
        return CLIENTBOUND_PLAY;
    }

    /** Payloads clients send to the server. */
    public static PayloadTypeRegistry serverboundPlay() {
        return SERVERBOUND_PLAY;
    }

    public <T extends CustomPacketPayload> void register(CustomPacketPayload.Type<T> type,
                                                         StreamCodec<? super FriendlyByteBuf, T> codec) {
        if (codecs.putIfAbsent(type.id(), codec) != null) {
            throw new IllegalArgumentException("Packet type " + type.id() + " is already registered for " + name);
        }
    }

    /**
     * Writes {@code payload} through its registered codec and reads it back, as the wire would; the copy is what
     * the other side receives.
     */
    @SuppressWarnings("unchecked")
    public CustomPacketPayload roundTrip(CustomPacketPayload payload) {
        Identifier id = payload.type().id();
        StreamCodec<? super FriendlyByteBuf, CustomPacketPayload> codec =
                (StreamCodec<? super FriendlyByteBuf, CustomPacketPayload>) codecs.get(id);
        if (codec == null) throw new IllegalArgumentException("Packet type " + id + " is not registered for " + name);
        FriendlyByteBuf buffer = new FriendlyByteBuf(Unpooled.buffer());
        try {
            codec.encode(buffer, payload);
            CustomPacketPayload copy = codec.decode(buffer);
            if (buffer.isReadable()) {
                throw new IllegalStateException("Payload " + id + " left " + buffer.readableBytes() + " bytes unread");
            }
            return copy;
        } finally {
            buffer.release();
        }
    }
}
