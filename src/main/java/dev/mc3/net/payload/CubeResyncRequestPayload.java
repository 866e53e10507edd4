/*
 * Client list of cube positions to be sent again, encoded as a varint count followed by each
 * CubePos. Reading rejects a count outside 0..MAX_CUBES before allocating. The compact constructor
 * makes an unmodifiable copy, and duplicate positions are kept.
 */
package dev.mc3.net.payload;

import dev.mc3.api.cube.CubePos;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.Identifier;

/**
 * C2S report of up to {@link #MAX_CUBES} cubes the client lacks, so the server sends them again.
 */
public record CubeResyncRequestPayload(List<CubePos> cubes) implements CustomPacketPayload {
    /**
     * Upper bound on the decoded count: a request of 2049 positions fails in readCubes with
     * IllegalArgumentException.
     */
    public static final int MAX_CUBES = 2048;
    public static final Type<CubeResyncRequestPayload> TYPE = new Type<>(
            Identifier.fromNamespaceAndPath("mc3", "cube_resync_request"));
    public static final StreamCodec<FriendlyByteBuf, CubeResyncRequestPayload> CODEC = StreamCodec.of(
            (buf, payload) -> payload.write(buf),
            CubeResyncRequestPayload::new);

    public CubeResyncRequestPayload {
        // An unmodifiable copy, so the record cannot be changed through the caller's list.
        cubes = List.copyOf(cubes);
    }

    public CubeResyncRequestPayload(FriendlyByteBuf buf) {
        this(readCubes(buf));
    }

    private static List<CubePos> readCubes(FriendlyByteBuf buf) {
        int count = buf.readVarInt();
        // A count of 0 gives an empty request; a negative count is rejected before any allocation.
        if (count < 0 || count > MAX_CUBES) {
            throw new IllegalArgumentException("Resync request carries " + count + " cubes (max " + MAX_CUBES + ")");
        }
        List<CubePos> cubes = new ArrayList<>(count);
        for (int i = 0; i < count; i++) {
            cubes.add(CubePos.read(buf));
        }
        return cubes;
    }

    private void write(FriendlyByteBuf buf) {
        // The size is written first so the reader knows how many positions follow.
        buf.writeVarInt(cubes.size());
        for (CubePos cube : cubes) {
            cube.write(buf);
        }
    }

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }
}
