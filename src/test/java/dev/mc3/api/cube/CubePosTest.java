package dev.mc3.api.cube;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import io.netty.buffer.Unpooled;

import java.util.Optional;

import net.minecraft.network.FriendlyByteBuf;

import org.junit.jupiter.api.Test;

class CubePosTest {
    private static final int MIN = CubePos.MIN_COORDINATE;
    private static final int MAX = CubePos.MAX_COORDINATE;

    @Test
    void packingCoversTheCubeAndTheBlockRange() {
        short corner = CubePos.packLocal(15, 15, 15);
        assertEquals(0xfff, Short.toUnsignedInt(corner));
        short local = CubePos.packLocal(1, 2, 3);
        assertEquals(2 << 8 | 3 << 4 | 1, local);
        assertEquals(1, CubePos.localX(local));
        assertEquals(2, CubePos.localY(local));
        assertEquals(3, CubePos.localZ(local));

        // Blocks at both ends of the world border map to the end cubes, and back.
        CubePos low = CubePos.ofBlock(CubePos.MIN_BLOCK_COORDINATE, -1, 0);
        assertEquals(new CubePos(MIN, -1, 0), low);
        assertEquals(CubePos.MIN_BLOCK_COORDINATE, low.blockX(CubePos.packLocal(0, 0, 0)));
        assertEquals(-1, low.blockY(CubePos.packLocal(0, 15, 0)));
        CubePos high = CubePos.ofBlock(CubePos.MAX_BLOCK_COORDINATE, CubePos.MAX_BLOCK_COORDINATE, 15);
        assertEquals(new CubePos(MAX, MAX, 0), high);
        assertEquals(CubePos.MAX_BLOCK_COORDINATE, high.maxBlockY());
        assertEquals(CubePos.MAX_BLOCK_COORDINATE, high.blockX(corner));

        FriendlyByteBuf buf = new FriendlyByteBuf(Unpooled.buffer());
        low.write(buf);
        high.write(buf);
        assertEquals(low, CubePos.read(buf));
        assertEquals(high, CubePos.read(buf));
        assertFalse(buf.isReadable());

        // Distance and ordering stay exact across the whole range.
        long span = (long) MAX - MIN;
        assertEquals(3 * span * span, new CubePos(MIN, MIN, MIN).distSqr(new CubePos(MAX, MAX, MAX)));
        assertTrue(new CubePos(0, MAX, MAX).compareTo(new CubePos(1, MIN, MIN)) < 0);
        assertTrue(new CubePos(0, 0, 1).compareTo(new CubePos(0, 0, 0)) > 0);
    }

    @Test
    void rangeRulesHoldAtTheirEdges() {
        assertTrue(CubePos.isInBounds(MIN, MAX, 0));
        assertThrows(IllegalArgumentException.class, () -> CubePos.of(MAX + 1, 0, 0));
        assertThrows(IllegalArgumentException.class, () -> CubePos.of(0, MIN - 1, 0));
        assertThrows(IllegalArgumentException.class, () -> CubePos.ofBlock(0, 0, CubePos.MAX_BLOCK_COORDINATE + 1));
        assertTrue(CubePos.isBlockCoordinate(CubePos.MIN_BLOCK_COORDINATE));
        assertFalse(CubePos.isBlockCoordinate(CubePos.MIN_BLOCK_COORDINATE - 1));

        CubePos top = CubePos.of(MAX, 0, MIN);
        assertEquals(Optional.of(CubePos.of(MAX, 0, MIN)), top.tryOffset(0, 0, 0));
        assertEquals(Optional.empty(), top.tryOffset(1, 0, 0));
        assertEquals(Optional.empty(), top.tryOffset(0, 0, -1));
        // Offsets that would overflow int are out of bounds, not wrapped.
        assertFalse(CubePos.isOffsetInBounds(MAX, 0, 0, Integer.MAX_VALUE, 0, 0));
        assertFalse(CubePos.isOffsetInBounds(0, MIN, 0, 0, Integer.MIN_VALUE, 0));
        assertThrows(IllegalArgumentException.class, () -> top.offset(1, 0, 0));

        FriendlyByteBuf buf = new FriendlyByteBuf(Unpooled.buffer());
        buf.writeVarInt(0);
        buf.writeVarInt(MAX + 1);
        buf.writeVarInt(0);
        assertThrows(IllegalArgumentException.class, () -> CubePos.read(buf));
    }
}
