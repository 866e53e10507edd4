/*
 * Solves block light for a single cube with CubeGenerationLight.solveBlockLight and reads the
 * result nibble by nibble: first lava next to a stone block with no neighbours, then an empty east
 * cube that gets light only through its west face from the first result.
 */
package dev.mc3.lighting.cube;

import static org.junit.jupiter.api.Assertions.assertEquals;

import dev.mc3.api.cube.CubePos;

import java.util.List;

import net.minecraft.core.Direction;
import net.minecraft.core.RegistryAccess;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.chunk.LevelChunkSection;
import net.minecraft.world.level.chunk.PalettedContainerFactory;

import org.junit.jupiter.api.Test;

class CubeBlockLightTest {
    private static int light(final byte[] nibbles, final int x, final int y, final int z) {
        // Index y * 256 + z * 16 + x: (8, 8, 8) gives 2048 + 128 + 8 = 2184, in byte 1092; even
        // indices use the low nibble and odd ones the high nibble.
        int index = y << 8 | z << 4 | x;
        return nibbles[index >> 1] >> ((index & 1) * 4) & 15;
    }

    /** Light floods from lava around a stone block inside one cube, then enters the east neighbour across its face. */
    @Test
    void blockLightSpreadsFromEmitterAndAcrossFace() {
        PalettedContainerFactory factory = PalettedContainerFactory.create(new RegistryAccess.ImmutableRegistryAccess(List.of()));
        LevelChunkSection lit = new LevelChunkSection(factory);
        lit.setBlockState(8, 8, 8, Blocks.LAVA.defaultBlockState());
        lit.setBlockState(8, 8, 10, Blocks.STONE.defaultBlockState());
        CubePos litPos = CubePos.of(0, 4, 0);
        // The callback returns null for every face, so no light comes in from neighbours.
        byte[] source = CubeGenerationLight.solveBlockLight(litPos, lit, face -> null);
        assertEquals(15, light(source, 8, 8, 8));
        assertEquals(14, light(source, 9, 8, 8));
        // Seven steps from x = 8 to x = 15 leave 15 - 7 = 8.
        assertEquals(8, light(source, 15, 8, 8));
        assertEquals(0, light(source, 8, 8, 10));
        assertEquals(10, light(source, 8, 8, 11), "around the stone, five steps");
        assertEquals(0, light(source, 0, 0, 0));

        LevelChunkSection dark = new LevelChunkSection(factory);
        byte[] east = CubeGenerationLight.solveBlockLight(CubePos.of(1, 4, 0), dark,
                face -> face == Direction.WEST ? source : null);
        // Source x = 15 holds 8; one step across the face gives 7 at east x = 0, then one less per
        // block inside.
        assertEquals(7, light(east, 0, 8, 8));
        assertEquals(6, light(east, 1, 8, 8));
        assertEquals(0, light(east, 15, 8, 8));
    }
}
