/*
 * Integration tests that start one game for the whole class in a temporary folder and check that
 * cubes near the player are tracked by the server, sent to the client, and kept in both the
 * client's level and its cube cache. The game and the start cube are static and shared, so the
 * teleport test moves the player for any test that runs after it; the other tests read the
 * player's position when they run. Work is done on the right thread through game.onServer and
 * game.onClient, and time passes only through game.tick.
 */
package dev.mc3.server;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dev.mc3.api.cube.CubePos;
import dev.mc3.client.ClientCubeCache;

import java.nio.file.Path;

import net.fabricmc.loader.api.FabricLoader;
import net.minecraft.client.main.Main;
import net.minecraft.core.BlockPos;
import net.minecraft.world.level.LightLayer;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Cubes follow the player from the server's tracker through payloads into the client level. */
class StreamingTest {
    @TempDir
    static Path dir;
    static Main game;
    static CubePos start;

    @BeforeAll
    static void start() {
        FabricLoader.getInstance().setGameDir(dir);
        game = Main.start(dir.resolve("world"));
        // The player's cube after these 80 ticks becomes start, the cube the teleport test expects
        // the server to drop.
        game.tick(80);
        BlockPos pos = game.player().blockPosition();
        start = CubePos.ofBlock(pos.getX(), pos.getY(), pos.getZ());
    }

    @AfterAll
    static void stop() {
        game.stop();
    }

    @Test
    void aTeleportMovesTheTrackedViewAndTheSenderDeliversAndForgets() {
        // This has to hold before the teleport, or the later assertFalse on start would pass
        // without anything being dropped.
        assertTrue(game.onServer(() -> CubeTracker.isTracking(game.player(), game.level(), start)));
        // Block x 2000, z 0 lies in the cube CubePos.ofBlock(2000, 100, 0) that the assertions
        // below expect to be tracked and known.
        game.tp(2000.5, 100, 0.5);
        game.tick(60);
        CubeSender.SenderSnapshot snapshot = game.onServer(() -> CubeTracker.sender(game.player()).debugSnapshot());
        assertFalse(game.onServer(() -> CubeTracker.isTracking(game.player(), game.level(), start)));
        assertTrue(game.onServer(() -> CubeTracker.isTracking(game.player(), game.level(), CubePos.ofBlock(2000, 100, 0))));
        // At least one delivery and at most one batch still awaiting acknowledgement; the
        // snapshot's text is the failure message.
        assertTrue(snapshot.delivered() > 0 && snapshot.unacknowledgedBatches() <= 1, snapshot.toString());
        assertFalse(game.onClient(() -> ClientCubeCache.isCubeKnown(start)), "the client forgot the cube left behind");
        assertTrue(game.onClient(() -> ClientCubeCache.isCubeKnown(CubePos.ofBlock(2000, 100, 0))));
    }

    @Test
    void theClientLevelHoldsTheServersBlocks() {
        BlockPos pos = new BlockPos(game.player().getBlockX(), 50, game.player().getBlockZ());
        BlockState server = game.onServer(() -> game.level().getBlockState(pos));
        assertFalse(server.isAir(), "terrain below sea level");
        assertEquals(server, game.onClient(() -> game.client().level.getBlockState(pos)));
    }

    @Test
    void aBlockChangeReachesTheClient() {
        BlockPos pos = game.player().blockPosition().offset(0, 3, 0);
        // The cube must be known on the client before the change, or the change could be lost or
        // race the cube's first delivery.
        awaitCube(pos);
        // The setblock command's feedback begins with "Changed" only when a block was actually
        // replaced.
        assertTrue(game.setblock(pos.getX(), pos.getY(), pos.getZ(), "stone").startsWith("Changed"));
        game.tick(2);
        assertEquals(Blocks.STONE.defaultBlockState(), game.onClient(() -> game.client().level.getBlockState(pos)));
        // The client's stored copy of the installed cube takes it too.
        assertEquals(Blocks.STONE.defaultBlockState(),
                game.onClient(() -> ClientCubeCache.storedBlockState(game.client().level, pos)));
    }

    @Test
    void aPlacedLightSourceLightsItsCubeAndItsLightReachesTheClient() {
        // Above the player's head: open (the height field has no overhangs).
        BlockPos pos = game.player().blockPosition().offset(0, 2, 0);
        awaitCube(pos);
        // Lava emits light 15, so the block directly below, one step away, should read 15 - 1 = 14
        // on the client.
        assertTrue(game.setblock(pos.getX(), pos.getY(), pos.getZ(), "lava").startsWith("Changed"));
        game.tick(4);
        assertEquals(14, game.onClient(() -> game.client().level.getChunkSource().getLightEngine()
                .getLayerListener(LightLayer.BLOCK).getLightValue(pos.below())), "the light update reached the client");
    }

    /** Ticks, at most 600 times, until the server has the column of {@code pos} and the client knows its cube. */
    private static void awaitCube(BlockPos pos) {
        CubePos cube = CubePos.ofBlock(pos.getX(), pos.getY(), pos.getZ());
        // The loop ends after 600 ticks even if the cube never arrives; awaitCube does not fail by
        // itself, and the caller's assertions report it.
        for (int tick = 0; tick < 600 && !(game.onServer(() -> game.level().hasChunk(cube.x(), cube.z()))
                && game.onClient(() -> ClientCubeCache.isCubeKnown(cube))); tick++) {
            game.tick(1);
        }
    }
}
