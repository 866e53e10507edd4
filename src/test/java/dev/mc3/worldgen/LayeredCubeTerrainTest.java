/*
 * Checks that the layered generator's per-cube path gives the same blocks as the game's column
 * generation, in both layers, and that a sky layer shifted by a number not divisible by 16 reads
 * the world's block at its top. The tests build a tall level through LayeredTestWorld, generate a
 * column up to CARVERS, and compare it with cubes from fillCubeBatchThroughCarvers block by block.
 * The game is started only to supply the server the level needs, and each test stops it in
 * finally.
 */
package dev.mc3.worldgen;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.gson.JsonObject;

import dev.mc3.api.cube.CubePos;

import java.nio.file.Path;
import java.util.List;

import net.minecraft.client.main.Main;
import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.biome.BiomeManager;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.ChunkAccess;
import net.minecraft.world.level.chunk.LevelChunkSection;
import net.minecraft.world.level.chunk.PalettedContainerFactory;
import net.minecraft.world.level.chunk.status.ChunkStatus;
import net.minecraft.world.level.levelgen.NoiseBasedChunkGenerator;
import net.minecraft.world.level.levelgen.RandomState;
import net.minecraft.world.level.levelgen.blending.Blender;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class LayeredCubeTerrainTest {
    @TempDir
    Path dir;

    /**
     * Both layers use the same preset and seed, so the sky layer (shift 384 = 24 cubes) must repeat the ground
     * layer 24 cubes higher; the per-cube path (noise, surface, carvers) must agree with the column steps, whose
     * carvers open caves under the surface (on seed 1, a cave crosses the compared column).
     */
    @Test
    void cubeTerrainMatchesColumnStepsInEachLayerWithShift() {
        Main game = Main.start(dir.resolve("world"));
        try {
            compareLayers(LayeredTestWorld.tallLevel(game, 1L));
        } finally {
            game.stop();
        }
    }

    /** A sky layer shifted by 392 (not whole cubes) gets a detached decoration view that reads the world's block on its top row. */
    @Test
    void detachedLayerViewSeedsItsTopRow() {
        JsonObject json = LayeredTestWorld.generatorJson();
        // 392 is not a multiple of 16, so the sky layer no longer lines up with cube boundaries.
        json.getAsJsonArray("layers").get(1).getAsJsonObject().addProperty("shift", 392);
        Main game = Main.start(dir.resolve("world"));
        try {
            ServerLevel level = LayeredTestWorld.tallLevel(game, 1L, json);
            Layer sky = ((LayeredChunkGenerator) level.getChunkSource().getGenerator()).layers().get(1);
            ChunkAccess column = level.getChunkSource().getChunk(0, 0, ChunkStatus.CARVERS, true);
            // The stone is written in world coordinates at the top of the sky layer.
            column.setBlockState(new BlockPos(0, sky.maxY(), 0), Blocks.STONE.defaultBlockState(), 0);
            // The view is closed by try-with-resources once the block is read.
            try (LayerWorldGenLevel view = new LayerWorldGenLevel(level, sky,
                    new LayerHeightAccessor(sky.generationMinY(), sky.generationHeight()),
                    new NoiseBasedChunkGenerator(new LayerBiomeSource(sky), sky.settings()),
                    level.getChunkSource().randomState(), PalettedContainerFactory.create(level.registryAccess()))) {
                assertEquals(Blocks.STONE.defaultBlockState(),
                        view.getChunk(0, 0, ChunkStatus.CARVERS, false).getBlockState(new BlockPos(0, view.getMaxY(), 0)));
            }
        } finally {
            game.stop();
        }
    }

    private static void compareLayers(final ServerLevel level) {
        long seed = level.getSeed();
        LayeredChunkGenerator generator = (LayeredChunkGenerator) level.getChunkSource().getGenerator();
        RandomState randomState = level.getChunkSource().randomState();
        int chunkX = 2;
        int chunkZ = -3;
        ChunkAccess column;
        // The column is generated with layers 0 and 1 selected; the scope is closed as soon as the
        // column exists.
        try (LayeredChunkGenerator.LayerGenerationScope ignored = generator.selectLayers(0, 1)) {
            column = level.getChunkSource().getChunk(chunkX, chunkZ, ChunkStatus.CARVERS, true);
        }
        long zoomSeed = BiomeManager.obfuscateSeed(seed);
        List<LayeredChunkGenerator.GeneratedNoiseCube> low = generator.fillCubeBatchThroughCarvers(Blender.empty(), randomState,
                level.structureManager(), CubePos.of(chunkX, 0, chunkZ), zoomSeed, seed).join();
        // Cube y 24 starts at Y 24 * 16 = 384, the sky layer's shift, so it should repeat ground
        // cube 0.
        List<LayeredChunkGenerator.GeneratedNoiseCube> high = generator.fillCubeBatchThroughCarvers(Blender.empty(), randomState,
                level.structureManager(), CubePos.of(chunkX, 24, chunkZ), zoomSeed, seed).join();
        boolean solid = false;
        boolean open = false;
        // Cubes 0..19 cover Y 0..319 in the ground layer; cubes 24..43 cover Y 384..703 in the sky
        // layer.
        for (int cubeY = 0; cubeY < 20; cubeY++) {
            LevelChunkSection ground = cube(low, cubeY).section();
            LevelChunkSection sky = cube(high, cubeY + 24).section();
            assertEquals(0, cube(low, cubeY).layerIndex());
            assertEquals(1, cube(high, cubeY + 24).layerIndex());
            LevelChunkSection groundColumn = column.getSection(column.getSectionIndexFromSectionY(cubeY));
            LevelChunkSection skyColumn = column.getSection(column.getSectionIndexFromSectionY(cubeY + 24));
            for (int y = 0; y < 16; y++) {
                for (int z = 0; z < 16; z++) {
                    for (int x = 0; x < 16; x++) {
                        BlockState state = ground.getBlockState(x, y, z);
                        String at = "cube " + cubeY + " " + x + "," + y + "," + z;
                        // Three checks for each block: the ground cube against the column, the sky
                        // cube against the ground cube, and the column's sky section against the
                        // ground cube.
                        assertEquals(groundColumn.getBlockState(x, y, z), state, at);
                        assertEquals(state, sky.getBlockState(x, y, z), at);
                        assertEquals(state, skyColumn.getBlockState(x, y, z), at);
                        // Both flags build up over every compared block, so the later check proves
                        // the range held both stone and air.
                        solid |= state.is(Blocks.STONE);
                        open |= state.isAir();
                    }
                }
            }
        }
        assertTrue(solid && open, "the compared cubes hold the terrain surface");
        assertTrue(hasAirUnderStone(column), "the carvers opened a cave under the surface");
        // Cube 44 starts at Y 44 * 16 = 704, just above the sky layer's top at 703.
        LayeredChunkGenerator.GeneratedNoiseCube above = generator.fillCubeThroughCarvers(Blender.empty(), randomState,
                level.structureManager(), CubePos.of(chunkX, 44, chunkZ), zoomSeed, seed).join();
        assertFalse(above.isConfigured(), "no layer reaches above Y 703");
        assertTrue(above.section().hasOnlyAir());
    }

    /**
     * Scans each x,z of the column from Y 319 down to -64 and returns true at the first air found
     * below any stone; for example, stone at 70 and air at 40 give true.
     */
    private static boolean hasAirUnderStone(final ChunkAccess column) {
        for (int x = column.getPos().getMinBlockX(); x <= column.getPos().getMaxBlockX(); x++) {
            for (int z = column.getPos().getMinBlockZ(); z <= column.getPos().getMaxBlockZ(); z++) {
                boolean roofed = false;
                for (int y = 319; y >= -64; y--) {
                    BlockState state = column.getBlockState(new BlockPos(x, y, z));
                    if (roofed && state.isAir()) {
                        return true;
                    }
                    roofed |= state.is(Blocks.STONE);
                }
            }
        }
        return false;
    }

    private static LayeredChunkGenerator.GeneratedNoiseCube cube(final List<LayeredChunkGenerator.GeneratedNoiseCube> batch,
                                                                 final int cubeY) {
        // orElseThrow fails the test if the batch has no cube at that y.
        return batch.stream().filter(cube -> cube.position().y() == cubeY).findFirst().orElseThrow();
    }
}
