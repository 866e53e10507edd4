/*
 * Carries one cube position from server to client under the "mc3:forget_cube" id. The codec
 * encodes it through the private write method and decodes it through the buffer constructor, so
 * both sides use CubePos's own wire form.
 */
package dev.mc3.net.payload;

import dev.mc3.api.cube.CubePos;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.Identifier;

/**
 * S2C untrack of one cube.
 */
public record ForgetCubePayload(CubePos cubePos) implements CustomPacketPayload {
    public static final Type<ForgetCubePayload> TYPE = new Type<>(
            Identifier.fromNamespaceAndPath("mc3", "forget_cube"));
    public static final StreamCodec<FriendlyByteBuf, ForgetCubePayload> CODEC = StreamCodec.of(
            (buf, payload) -> payload.write(buf),
            ForgetCubePayload::new);

    /**
     * Decoding must read exactly what write wrote; any field added to the record has to be read
     * here in the same order.
     */
    public ForgetCubePayload(FriendlyByteBuf buf) {
        this(CubePos.read(buf));
    }

    private void write(FriendlyByteBuf buf) {
        cubePos.write(buf);
    }

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }
}
