/*
 * Checks that block changes made with the setblock command reach MC3's cube storage and the
 * client. The tests cover a change landing in a resident cube and being saved, a change at y 3000
 * in a column whose air section is shared, a chest's block-entity data reaching the client and
 * being cleared, and an edit to a far cube that survives a restart. Each test starts its own game
 * in a temporary folder and stops it in finally. Cubes are loaded through the helper of
 * LevelCubeRepositoryTest, which retains each cube and ticks until it is generated.
 */
package dev.mc3.server;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dev.mc3.api.cube.CubePos;
import dev.mc3.client.ClientCubeCache;

import java.nio.file.Path;

import net.minecraft.client.main.Main;
import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.util.ProblemReporter;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.storage.TagValueInput;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class BlockChangeRoutingTest {
    /** A cube in the player's own (loaded) column; the block at its local (1, 2, 3). */
    private static final CubePos CUBE = CubePos.of(0, 2, 0);
    private static final int X = 1;
    /**
     * Y 34 lies in cube y 2 (34 >> 4 = 2) at local y 34 - 32 = 2, which gives the local (1, 2, 3)
     * that the test reads back.
     */
    private static final int Y = 34;
    private static final int Z = 3;

    @Test
    void aBlockSetThroughTheLevelIsWrittenIntoTheResidentCubeAndSavedWithIt(@TempDir Path dir) {
        Path world = dir.resolve("world");
        Main game = Main.start(world);
        try {
            // The helper's reference keeps the cube resident for the rest of the test.
            ResidentCube resident = retainAndGenerate(game, CUBE);
            assertFalse(resident.requiresDurability(), "a purely generated cube need not be kept");

            // The block must change both in the level and in the resident cube object read on the
            // next line.
            assertEquals("Changed the block at 1, 34, 3", game.setblock(X, Y, Z, "minecraft:bedrock"));
            assertEquals(Blocks.BEDROCK.defaultBlockState(), resident.getBlockState(1, 2, 3));
            assertTrue(resident.isDirty());
            assertTrue(resident.requiresDurability(), "a changed cube must be kept");

            // After this save the cube must no longer be dirty.
            game.save();
            assertFalse(resident.isDirty(), "the save barrier wrote it");
        } finally {
            game.stop();
        }
    }

    @Test
    void aBlockSetIntoASharedAirSlotOfATallColumnStaysInThatColumn(@TempDir Path dir) {
        Main game = Main.start(dir.resolve("world"));
        try {
            // The index of the section slot that holds block y 3000 in a column.
            int slot = game.level().getSectionIndex(3000);
            // The == compares object identity, so columns (0, 0) and (1, 1) must hold one and the
            // same section object in that slot.
            assertTrue(game.onServer(() -> CanonicalChunkSections.isCanonicalShared(game.level().getChunk(0, 0).getSection(slot))
                    && game.level().getChunk(0, 0).getSection(slot) == game.level().getChunk(1, 1).getSection(slot)),
                    "new columns share their air slots");
            // Its cube is not loaded: the change is refused, as at a position that is not loaded.
            assertEquals("Could not set the block", game.setblock(0, 3000, 0, "stone"));
            // Retaining and generating the cube is the only change before the same setblock
            // succeeds.
            retainAndGenerate(game, CubePos.ofBlock(0, 3000, 0));
            assertEquals("Changed the block at 0, 3000, 0", game.setblock(0, 3000, 0, "stone"));
            assertEquals(Blocks.STONE.defaultBlockState(), game.onServer(() -> game.level().getBlockState(new BlockPos(0, 3000, 0))));
            // Block (16, 3000, 16) is in column (1, 1), which shared the section; it is still air,
            // so the stone did not go into the shared object.
            assertEquals(Blocks.AIR.defaultBlockState(), game.onServer(() -> game.level().getBlockState(new BlockPos(16, 3000, 16))));
        } finally {
            game.stop();
        }
    }

    @Test
    void aChestPlacedAndBrokenReachesTheClientWithItsData(@TempDir Path dir) {
        Main game = Main.start(dir.resolve("world"));
        try {
            BlockPos pos = new BlockPos(2, 100, 2);
            // Waits up to 200 ticks for the client to know the cube of the chest, so the update
            // that follows has a client cube to land in.
            for (int tick = 0; tick < 200 && !game.onClient(() -> ClientCubeCache.isCubeKnown(CubePos.ofBlock(2, 100, 2))); tick++) {
                game.tick(1);
            }
            assertTrue(game.setblock(2, 100, 2, "chest").startsWith("Changed"));
            // The tag holds only CustomName, and the client's update tag must equal it exactly.
            CompoundTag data = new CompoundTag();
            data.putString("CustomName", "Loot");
            // The lambda returns null because onServer runs a supplier that returns a value on the
            // server thread.
            game.onServer(() -> {
                BlockEntity chest = game.level().getBlockEntity(pos);
                chest.loadWithComponents(TagValueInput.create(new ProblemReporter.Collector(chest.problemPath()),
                        game.level().registryAccess(), data));
                return null;
            });
            // Two ticks carry the block-entity update to the client before it is read.
            game.tick(2);
            assertEquals(data, game.onClient(() -> game.client().level.getBlockEntity(pos).getUpdateTag(game.client().level.registryAccess())));
            assertTrue(game.setblock(2, 100, 2, "air").startsWith("Changed"));
            game.tick(2);
            assertNull(game.onClient(() -> game.client().level.getBlockEntity(pos)));
        } finally {
            game.stop();
        }
    }

    /** A cube no player is near, retained before its column loads, stands in that column with its edit. */
    @Test
    void aRetainedCubesEditStandsInItsColumnWhenTheColumnLoadsLater(@TempDir Path dir) {
        Path world = dir.resolve("world");
        // Block 3205 lies in column 3205 >> 4 = 200 and cube y 70 >> 4 = 4, far from the player at
        // the origin.
        BlockPos pos = new BlockPos(3205, 70, 3205);
        Main game = Main.start(world);
        try {
            retainAndGenerate(game, CubePos.ofBlock(pos.getX(), pos.getY(), pos.getZ()));
            // Retaining the cube does not load its column, so this waits up to 600 ticks for chunk
            // (200, 200).
            for (int tick = 0; tick < 600 && !game.onServer(() -> game.level().hasChunk(200, 200)); tick++) {
                game.tick(1);
            }
            assertEquals("Changed the block at 3205, 70, 3205", game.setblock(3205, 70, 3205, "bedrock"));
            game.save();
        } finally {
            game.stop();
        }
        // The same world folder is opened again; the cube is retained and its column awaited as
        // before, then the bedrock must be read back from the level.
        Main reopened = Main.start(world);
        try {
            retainAndGenerate(reopened, CubePos.ofBlock(pos.getX(), pos.getY(), pos.getZ()));
            for (int tick = 0; tick < 600 && !reopened.onServer(() -> reopened.level().hasChunk(200, 200)); tick++) {
                reopened.tick(1);
            }
            assertEquals(Blocks.BEDROCK.defaultBlockState(), reopened.onServer(() -> reopened.level().getBlockState(pos)));
        } finally {
            reopened.stop();
        }
    }

    /**
     * Fetches the level's repository on the server thread, then hands it to the shared helper.
     */
    private static ResidentCube retainAndGenerate(Main game, CubePos cube) {
        return LevelCubeRepositoryTest.retainAndGenerate(game, game.onServer(() -> LevelCubeRepository.get(game.level())), cube);
    }
}
