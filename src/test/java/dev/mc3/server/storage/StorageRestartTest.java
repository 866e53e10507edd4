/*
 * Tests that saved cubes and columns are read back from disk, and that the fast-save sidecars of
 * CubeDiskStore never win over a newer save. The first two start a real game, change a block, save
 * and stop, then check either a second start on the same folder or the column file on disk. The
 * third drives a CubeDiskStore directly with a SaveDurability whose atomic move starts a
 * concurrent reader or a competing save before the real move. Each cube written by the helper
 * carries one byte of section data, so that byte shows which save is on disk.
 */
package dev.mc3.server.storage;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dev.mc3.Mc3Config;
import dev.mc3.api.cube.CubePos;
import dev.mc3.client.ClientCubeCache;
import dev.mc3.server.WindowedColumnSections;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.List;

import net.fabricmc.loader.api.FabricLoader;
import net.minecraft.client.main.Main;
import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.NbtAccounter;
import net.minecraft.nbt.NbtIo;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.chunk.status.ChunkStatus;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** What is saved is found again after a restart on the same world folder. */
class StorageRestartTest {
    /**
     * An instance field, so each test gets a fresh folder.
     */
    @TempDir
    Path dir;

    @Test
    void aChangedBlockIsSavedAsACubeAndReadBackAfterARestart() {
        FabricLoader.getInstance().setGameDir(this.dir);
        Path world = this.dir.resolve("world");
        Main game = Main.start(world);
        // The same (2, 2, 2) offset is applied after the restart, so the check on pos also proves
        // the player's position was saved.
        BlockPos pos = game.player().blockPosition().offset(2, 2, 2);
        for (int tick = 0; tick < 600 && !game.onClient(() -> ClientCubeCache.isCubeKnown(CubePos.ofBlock(pos.getX(), pos.getY(), pos.getZ()))); tick++) {
            game.tick(1);
        }
        assertTrue(game.setblock(pos.getX(), pos.getY(), pos.getZ(), "nether_bricks").startsWith("Changed"));
        // Saving before stop writes the cube, and the file check that follows uses the store's own
        // path for that cube.
        game.save();
        game.stop();
        assertTrue(Files.exists(new CubeDiskStore(world).pathFor(CubePos.ofBlock(pos.getX(), pos.getY(), pos.getZ()))));

        Main again = Main.start(world);
        try {
            assertEquals(pos, again.player().blockPosition().offset(2, 2, 2), "the player is back where it was");
            for (int tick = 0; tick < 600 && !again.onClient(() -> ClientCubeCache.isCubeKnown(CubePos.ofBlock(pos.getX(), pos.getY(), pos.getZ()))); tick++) {
                again.tick(1);
            }
            assertEquals(Blocks.NETHER_BRICKS.defaultBlockState(), again.onServer(() -> again.level().getBlockState(pos)));
            assertEquals(Blocks.NETHER_BRICKS.defaultBlockState(), again.onClient(() -> again.client().level.getBlockState(pos)));
        } finally {
            again.stop();
        }
    }

    @Test
    void aSavedColumnOfTheTallLevelKeepsItsCubeSlotsAsWindowedSections() throws Exception {
        FabricLoader.getInstance().setGameDir(this.dir);
        // The shared config value is remembered here and restored in the finally block, so later
        // tests see it unchanged.
        boolean skip = Mc3Config.get().skipGenerationOnlyColumnSaves;
        Mc3Config.get().skipGenerationOnlyColumnSaves = false;
        Path world = this.dir.resolve("columns");
        Main game = Main.start(world);
        try {
            BlockPos pos = game.player().blockPosition().offset(0, 2, 0);
            for (int tick = 0; tick < 600 && !game.onClient(() -> ClientCubeCache.isCubeKnown(CubePos.ofBlock(pos.getX(), pos.getY(), pos.getZ()))); tick++) {
                game.tick(1);
            }
            assertTrue(game.setblock(pos.getX(), pos.getY(), pos.getZ(), "stone").startsWith("Changed"));
            game.save();
        } finally {
            game.stop();
            Mc3Config.get().skipGenerationOnlyColumnSaves = skip;
        }
        // The column file for chunk 0,0 is read straight from disk with the game stopped.
        Path column = world.resolve("region").resolve("r.0.0").resolve("c.0.0.nbt");
        CompoundTag saved = NbtIo.readCompressed(column, NbtAccounter.unlimitedHeap());
        // The set of keys in the saved tag is the failure message.
        assertTrue(WindowedColumnSections.readWindowedMarker(saved).length > 0, saved.keySet().toString());
    }

    @Test
    void aFastSaveSidecarNeverHidesOrShadowsANewerSave() throws Exception {
        CubePos racing = CubePos.of(7, 8, 9);
        CubePos first = CubePos.of(1, 2, 3);
        CubePos second = CubePos.of(4, 5, 6);
        // One-element arrays let the anonymous class and its lambdas, which can only capture
        // effectively final locals, share and change these values.
        CubeDiskStore[] store = new CubeDiskStore[1];
        Thread[] reader = new Thread[1];
        boolean[] promoting = new boolean[1];
        store[0] = new CubeDiskStore(this.dir, new StoredCubeNbtCodec(), new CubeDiskStore.SaveDurability() {
            @Override
            public void forceTemporaryFile(Path temporary) {
            }

            @Override
            public void moveAtomically(Path from, Path to) throws IOException {
                // Only on the first move, which belongs to the racing cube; join(500) caps the
                // wait, and the main thread's join at the racing save waits for the reader to
                // finish.
                if (reader[0] == null) {
                    // Another thread asks for the cube whose file is indexed but not yet renamed into place.
                    reader[0] = new Thread(() -> store[0].exists(racing));
                    reader[0].start();
                    try {
                        reader[0].join(500);
                    } catch (InterruptedException e) {
                        throw new IOException(e);
                    }
                } else if (promoting[0]) {
                    // While the first claimed sidecar is promoted, the other cube gets an authoritative save.
                    promoting[0] = false;
                    store[0].beginBatch();
                    // Whichever of first and second is not the file being moved gets content 2.
                    store[0].save(cube(to.equals(store[0].pathFor(first)) ? second : first, 2));
                    store[0].endBatch();
                }
                // The real move runs after the injected reader or save, so those happen before the
                // destination file exists.
                Files.move(from, to, StandardCopyOption.ATOMIC_MOVE, StandardCopyOption.REPLACE_EXISTING);
            }

            @Override
            public void forceDirectory(Path directory) {
            }
        }, () -> true);
        store[0].save(cube(racing, 1));
        reader[0].join();
        // The racing cube can still be loaded after an exists call that ran during its rename.
        assertTrue(store[0].load(racing).isPresent());

        store[0].save(cube(first, 1));
        store[0].save(cube(second, 1));
        promoting[0] = true;
        store[0].promoteDeferredFastSaves();
        // First and second were saved outside a batch with content 1; the loads sum to 1 + 2 = 3
        // only if promotion kept the newer save of content 2.
        assertEquals(3, store[0].load(first).orElseThrow().sectionData()[0] + store[0].load(second).orElseThrow().sectionData()[0],
                "one cube promoted from its sidecar (1), the other kept from its newer authoritative save (2)");

        // A sidecar left by an earlier run is older than the batch save that follows it.
        store[0].save(cube(first, 3));
        CubeDiskStore restarted = new CubeDiskStore(this.dir, true);
        restarted.beginBatch();
        restarted.save(cube(first, 4));
        restarted.endBatch();
        // The batch save of 4 is read back, not the earlier 3.
        assertEquals(4, restarted.load(first).orElseThrow().sectionData()[0]);
    }

    /**
     * Only the first byte of section data matters to the tests; every other field is empty or
     * fixed.
     */
    private static StoredCube cube(CubePos position, int content) {
        return new StoredCube(position, new byte[] {(byte) content}, new short[0], null, null, List.of(), List.of(),
                List.of(), ChunkStatus.FULL, CubeTerrainProvenance.generated(), true, 0L, 0L);
    }
}
