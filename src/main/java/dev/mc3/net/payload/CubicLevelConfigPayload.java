/*
 * Tells the client that a dimension is cubic, with its vertical view distance in cubes, encoded as
 * an identifier then a varint.
 */
package dev.mc3.net.payload;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.Identifier;

/**
 * S2C: the dimension the player is in is cubic, with this vertical view distance in cubes.
 */
public record CubicLevelConfigPayload(Identifier dimension, int verticalViewDistance)
        implements CustomPacketPayload {
    public static final Type<CubicLevelConfigPayload> TYPE = new Type<>(
            Identifier.fromNamespaceAndPath("mc3", "cubic_level"));
    public static final StreamCodec<FriendlyByteBuf, CubicLevelConfigPayload> CODEC = StreamCodec.of(
            (buf, payload) -> payload.write(buf),
            CubicLevelConfigPayload::new);

    public CubicLevelConfigPayload(FriendlyByteBuf buf) {
        // Reads the identifier before the distance, matching write. Any int round-trips, including
        // negative values, which varint encoding stores in five bytes.
        this(buf.readIdentifier(), buf.readVarInt());
    }

    private void write(FriendlyByteBuf buf) {
        buf.writeIdentifier(dimension);
        buf.writeVarInt(verticalViewDistance);
    }

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }
}
