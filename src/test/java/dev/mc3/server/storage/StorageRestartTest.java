package dev.mc3.server.storage;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dev.mc3.Mc3Config;
import dev.mc3.api.cube.CubePos;
import dev.mc3.client.ClientCubeCache;
import dev.mc3.server.WindowedColumnSections;

import java.nio.file.Files;
import java.nio.file.Path;

import net.fabricmc.loader.api.FabricLoader;
import net.minecraft.client.main.Main;
import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.NbtAccounter;
import net.minecraft.nbt.NbtIo;
import net.minecraft.world.level.block.Blocks;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** What is saved is found again after a restart on the same world folder. */
class StorageRestartTest {
    @TempDir
    Path dir;

    @Test
    void aChangedBlockIsSavedAsACubeAndReadBackAfterARestart() {
        FabricLoader.getInstance().setGameDir(this.dir);
        Path world = this.dir.resolve("world");
        Main game = Main.start(world);
        BlockPos pos = game.player().blockPosition().offset(2, 2, 2);
        for (int tick = 0; tick < 600 && !game.onClient(() -> ClientCubeCache.isCubeKnown(CubePos.ofBlock(pos.getX(), pos.getY(), pos.getZ()))); tick++) {
            game.tick(1);
        }
        assertTrue(game.setblock(pos.getX(), pos.getY(), pos.getZ(), "nether_bricks").startsWith("Changed"));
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
        Path column = world.resolve("region").resolve("r.0.0").resolve("c.0.0.nbt");
        CompoundTag saved = NbtIo.readCompressed(column, NbtAccounter.unlimitedHeap());
        assertTrue(WindowedColumnSections.readWindowedMarker(saved).length > 0, saved.keySet().toString());
    }
}
