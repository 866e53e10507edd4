/*
 * Exercises LevelCubeRepository on a real world in a temporary folder. The first test retains and
 * generates three cubes in one column, edits one, saves another, releases all and ticks so they
 * are evicted; it then checks what reached disk, makes a stub-covered column save barrier fail,
 * and reads the contents back after a restart. The second test turns on fast saves and checks that
 * saves write .nbt.fast sidecars that an autosave and a flushing save each promote to .nbt. The
 * shared retainAndGenerate helper is also used by BlockChangeRoutingTest.
 */
package dev.mc3.server;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dev.mc3.Mc3Config;
import dev.mc3.api.cube.CubePos;
import dev.mc3.server.storage.CubeDiskStore;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CompletableFuture;

import net.minecraft.client.main.Main;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Cubes far from the player (who stands at the origin), so only the test holds them. */
class LevelCubeRepositoryTest {
    /**
     * Three cubes stacked in column (40, 40); only the test's references keep them loaded.
     */
    private static final CubePos CHANGED = CubePos.of(40, 2, 40);
    private static final CubePos SAVED = CubePos.of(40, 3, 40);
    private static final CubePos UNTOUCHED = CubePos.of(40, 4, 40);

    @Test
    void cubesAreGeneratedHeldEvictedSavedAndReadBackAfterARestart(@TempDir Path dir) throws Exception {
        Path world = dir.resolve("world");
        Main game = Main.start(world);
        List<Object> changedContent;
        List<Object> savedContent;
        BlockState placed = Blocks.OAK_LOG.defaultBlockState();
        try {
            LevelCubeRepository repository = game.onServer(() -> LevelCubeRepository.get(game.level()));
            assertFalse(repository.isResident(CHANGED));
            ResidentCube changed = retainAndGenerate(game, repository, CHANGED);
            ResidentCube saved = retainAndGenerate(game, repository, SAVED);
            retainAndGenerate(game, repository, UNTOUCHED);
            assertTrue(repository.isReferencedResident(CHANGED));

            game.onServer(() -> {
                // The edit is wrapped in its own retain and release, so the count returns to the
                // helper's single reference. setBlockState returns the previous state, which must
                // differ from the oak log.
                repository.retain(CHANGED);
                assertNotEquals(placed, changed.setBlockState(1, 2, 3, placed));
                repository.release(CHANGED);
                return null;
            });
            assertTrue(repository.isReferencedResident(CHANGED), "one reference still holds it");
            assertEquals(1, repository.referenceCount(CHANGED));
            // Captured before eviction and compared again after the restart.
            changedContent = content(changed);
            savedContent = content(saved);
            // join waits until the save of SAVED has finished.
            game.onServer(() -> repository.save(saved)).join();

            game.onServer(() -> {
                repository.release(CHANGED);
                repository.release(SAVED);
                repository.release(UNTOUCHED);
                return null;
            });
            // One tick lets the repository evict the cubes that are no longer referenced.
            game.tick(1);
            assertFalse(repository.isResident(CHANGED));
            assertTrue(repository.isPersistedOnDisk(CHANGED), "a changed cube is written when evicted");
            assertFalse(repository.isPersistedOnDisk(UNTOUCHED), "an unchanged generated cube is not written");
            assertTrue(repository.isRegenerableWithoutStoreCopy(UNTOUCHED));
            assertFalse(repository.isResident(UNTOUCHED));
            assertTrue(repository.loadPersisted(CHANGED).isPresent());

            // A stub-covered column save whose dirty cube the repository refuses to save must not pass its barrier.
            boolean[] reminded = new boolean[1];
            // The scan names the changed cube's y and the ResidentCube object, which is no longer
            // resident. Saving it is refused, so the barrier must complete exceptionally and the
            // reminder callback must run.
            CompletableFuture<Void> barrier = game.onServer(() -> StubCoveredColumns.cubeSaveBarrier(
                    StubCoveredColumns.scheduleCubeSaves(repository, new StubCoveredColumns.StubScan(
                            new int[] {CHANGED.y()}, Set.of(), List.of(changed))),
                    new ChunkPos(CHANGED.x(), CHANGED.z()), () -> reminded[0] = true));
            assertTrue(barrier.isCompletedExceptionally());
            assertTrue(reminded[0]);
        } finally {
            game.stop();
        }
        // Checked after the game stopped, so the .nbt file must exist on disk.
        assertTrue(cubeFile(world, CHANGED, ".nbt"));

        Main reopened = Main.start(world);
        try {
            LevelCubeRepository repository = reopened.onServer(() -> LevelCubeRepository.get(reopened.level()));
            assertTrue(repository.isPersistedOnDisk(SAVED));
            ResidentCube changed = retainAndGenerate(reopened, repository, CHANGED);
            assertEquals(placed, changed.getBlockState(1, 2, 3));
            assertEquals(changedContent, content(changed));
            assertEquals(savedContent, content(retainAndGenerate(reopened, repository, SAVED)));
        } finally {
            reopened.stop();
        }
    }

    @Test
    void fastSavesGoToSidecarsThatTheSaveBarriersPromote(@TempDir Path dir) throws Exception {
        Path world = dir.resolve("world");
        Main game = Main.start(world);
        // The shared fastSaves flag is saved here and restored in finally, so other tests see it
        // unchanged.
        boolean fastSaves = Mc3Config.get().fastSaves;
        Mc3Config.get().fastSaves = true;
        try {
            LevelCubeRepository repository = game.onServer(() -> LevelCubeRepository.get(game.level()));
            // An autosave (no flush) promotes; so does a flushing save.
            CubePos[] cubes = {CHANGED, SAVED};
            // Index 0 is an autosave through saveEverything with the first flag true and the
            // others false; index 1 is the game's flushing save.
            Runnable[] barriers = {() -> game.onServer(() -> game.server().saveEverything(true, false, false)), game::save};
            for (int i = 0; i < cubes.length; i++) {
                CubePos cube = cubes[i];
                ResidentCube resident = retainAndGenerate(game, repository, cube);
                game.onServer(() -> {
                    resident.setBlockState(0, 0, 0, Blocks.BEDROCK.defaultBlockState());
                    return repository.save(resident);
                }).join();
                // A fast save writes only the sidecar, and loadPersisted must read it while it is
                // pending.
                assertTrue(cubeFile(world, cube, ".nbt.fast"));
                assertFalse(cubeFile(world, cube, ".nbt"));
                assertTrue(repository.loadPersisted(cube).isPresent(), "the sidecar is read while pending");
                barriers[i].run();
                assertTrue(cubeFile(world, cube, ".nbt"));
                assertFalse(cubeFile(world, cube, ".nbt.fast"));
            }
        } finally {
            game.stop();
            Mc3Config.get().fastSaves = fastSaves;
        }
    }

    /**
     * Retains before requesting generation, on the server thread, then ticks up to 1200 times
     * until the future is done; join rethrows any failure, or blocks if it is still pending.
     */
    static ResidentCube retainAndGenerate(Main game, LevelCubeRepository repository, CubePos cube) {
        CompletableFuture<ResidentCube> loading = game.onServer(() -> {
            repository.retain(cube);
            return repository.getOrGenerateUrgently(cube);
        });
        for (int tick = 0; tick < 1200 && !loading.isDone(); tick++) {
            game.tick(1);
        }
        return loading.join();
    }

    /** Every block state in cell order, then both light layers. */
    private static List<Object> content(ResidentCube cube) {
        List<Object> content = new ArrayList<>();
        for (int cell = 0; cell < 16 * 16 * 16; cell++) {
            // The cell index packs x in bits 0..3, z in bits 4..7 and y in bits 8..11; cell 291
            // (0x123) gives x 3, y 1, z 2.
            content.add(cube.getBlockState(cell & 15, cell >> 8, cell >> 4 & 15));
        }
        // Light arrays are turned into strings so that list equality compares their contents.
        content.add(Arrays.toString(cube.skyLightSnapshot()));
        content.add(Arrays.toString(cube.blockLightSnapshot()));
        return content;
    }

    /** Whether the cube's file, as the store lays it out, exists with {@code .nbt} replaced by {@code suffix}. */
    private static boolean cubeFile(Path world, CubePos cube, String suffix) {
        // Only the file name is changed, so .nbt becomes suffix, for example .nbt.fast, in the
        // same folder.
        Path file = new CubeDiskStore(world).pathFor(cube);
        return Files.exists(file.resolveSibling(file.getFileName().toString().replace(".nbt", suffix)));
    }
}
