/*
 * Checks CubePos at the edges of its range: blocks at the lowest coordinate map to the right cube
 * and back, the squared distance across the whole range is exact, and each bounds check, factory
 * and buffer read rejects a coordinate one step outside. Offsets past the edge come back empty
 * from tryOffset but make offset throw.
 */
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
    void blocksMapToCubesAndDistancesStayExactAcrossTheRange() {
        // Block y -1 falls in cube y -1, not in cube 0, so negative blocks round down to their
        // cube.
        CubePos low = CubePos.ofBlock(CubePos.MIN_BLOCK_COORDINATE, -1, 0);
        assertEquals(new CubePos(MIN, -1, 0), low);
        // Local y 15 in cube -1 traces back to -1 * 16 + 15 = -1, the block the cube was built
        // from.
        assertEquals(-1, low.blockY(CubePos.packLocal(0, 15, 0)));
        // Computed as long because MAX - MIN is too large for int; the expected value 3 * span *
        // span is the full diagonal, which distSqr must return exactly.
        long span = (long) MAX - MIN;
        assertEquals(3 * span * span, new CubePos(MIN, MIN, MIN).distSqr(new CubePos(MAX, MAX, MAX)));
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
        // Where tryOffset gave Optional.empty(), offset throws instead.
        assertThrows(IllegalArgumentException.class, () -> top.offset(1, 0, 0));

        // Three varints written as x = 0, y = MAX + 1, z = 0, so read must check the decoded y and
        // not just return the value it read.
        FriendlyByteBuf buf = new FriendlyByteBuf(Unpooled.buffer());
        buf.writeVarInt(0);
        buf.writeVarInt(MAX + 1);
        buf.writeVarInt(0);
        assertThrows(IllegalArgumentException.class, () -> CubePos.read(buf));
    }
}
