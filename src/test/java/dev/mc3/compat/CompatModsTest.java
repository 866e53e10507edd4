/*
 * Starts one game shared by every test, with Voxy, Voxy World Gen V2, C2ME, Sodium and ScalableLux
 * on the class path, and checks each integration through state or counters those libraries expose.
 * The toggle helper flips a block through the console's setblock and returns the state it placed,
 * so the Voxy tests can change terrain and wait for the change to show up. The last test runs a
 * second JVM with the teleport trace on and drives it one tick at a time until the trace's second
 * episode has been printed.
 */
package dev.mc3.compat;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import ca.spottedleaf.starlight.common.light.ClientStarLightLightingProvider;
import com.ethan.voxyworldgenv2.core.ChunkUpdateTracker;
import com.ethan.voxyworldgenv2.core.PlayerTracker;
import com.ishland.c2me.notickvd.common.PlayerNoTickLoader;
import com.ishland.c2me.rewrites.chunksystem.common.statuses.ReadFromDisk;
import dev.mc3.compat.scalablelux.ScalableLuxClientLight;
import dev.mc3.server.CanonicalChunkSections;
import voxy.VoxyIngest;

import java.io.BufferedReader;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.List;
import java.util.concurrent.TimeUnit;

import net.fabricmc.loader.api.FabricLoader;
import net.fabricmc.loader.impl.launch.Knot;
import net.fabricmc.loader.impl.launch.KnotClassLoader;
import net.minecraft.client.main.Main;
import net.minecraft.core.BlockPos;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.ProtoChunk;
import net.minecraft.world.level.chunk.storage.RegionStorageInfo;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Voxy, Voxy World Gen V2, C2ME, Sodium and ScalableLux present (their stand-in folders on the class path). */
class CompatModsTest {
    @TempDir
    static Path dir;
    static Main game;

    @BeforeAll
    static void start() {
        FabricLoader.getInstance().setGameDir(dir);
        // No ticks run here; each test ticks as far as it needs.
        game = Main.start(dir.resolve("world"));
    }

    @AfterAll
    static void stop() {
        game.stop();
    }

    @Test
    void voxyHoldsTheFarCubesFedToItAndTheirEdits() {
        assertTrue(CompatHooks.isVoxyActive());
        // A position 80 blocks along x from the player, far enough that its cube is expected to go
        // to Voxy.
        BlockPos far = game.player().blockPosition().offset(80, 0, 0);
        // The far cube reaches Voxy, and its column loads.
        for (int tick = 0; tick < 600 && (VoxyIngest.blockStateAt(Level.OVERWORLD, far) == null
                || !game.onServer(() -> game.level().hasChunk(far.getX() >> 4, far.getZ() >> 4))); tick++) {
            game.tick(1);
        }
        BlockState placed = toggle(far);
        // != compares identity, which works because defaultBlockState returns one shared instance
        // per block.
        for (int tick = 0; tick < 600 && VoxyIngest.blockStateAt(Level.OVERWORLD, far) != placed; tick++) {
            game.tick(1);
        }
        assertEquals(placed, VoxyIngest.blockStateAt(Level.OVERWORLD, far));
    }

    @Test
    void voxyWorldGenV2SkipsCubicPlayersColumnLoadsAndDirtyMarks() {
        // An edit three blocks above the player gives the trackers a change to count.
        toggle(game.player().blockPosition().offset(0, 3, 0));
        // One player counts as online, yet the tracker lists none, and changes are counted while
        // none are marked: the cubic player and the column edit are both passed over.
        assertEquals(1, PlayerTracker.INSTANCE.online());
        assertTrue(PlayerTracker.INSTANCE.getPlayers().isEmpty());
        assertTrue(ChunkUpdateTracker.INSTANCE.changes() > 0);
        assertEquals(0, ChunkUpdateTracker.INSTANCE.marked());
    }

    /** Places stone where there is air, else air, from the console; returns what it placed. */
    private static BlockState toggle(BlockPos pos) {
        // onServer reads the block on the server side, so the choice of stone or air matches what
        // setblock will find there.
        boolean air = game.onServer(() -> game.level().getBlockState(pos).isAir());
        // The console answer must start with "Changed", otherwise setblock did not place anything.
        assertTrue(game.setblock(pos.getX(), pos.getY(), pos.getZ(), air ? "stone" : "air").startsWith("Changed"));
        return (air ? Blocks.STONE : Blocks.AIR).defaultBlockState();
    }

    @Test
    void c2meBuildsEmptyColumnsCanonicallyAndLoadsNoSuppressedTickets() {
        // C2ME's ReadFromDisk builds the empty proto chunk for column (500, 500) on the server
        // side.
        ProtoChunk empty = game.onServer(() -> new ReadFromDisk(game.level(), game.level().getChunkSource().chunkMap,
                new RegionStorageInfo("world", Level.OVERWORLD, "chunk")).createEmptyProtoChunk(new ChunkPos(500, 500)));
        // The first section must be the shared canonical section, not a fresh empty one.
        assertTrue(CanonicalChunkSections.isCanonicalShared(empty.getSections()[0]));
        assertEquals(0, PlayerNoTickLoader.ADDED.get());
        // No ticket was added and at least one was refused.
        assertTrue(PlayerNoTickLoader.REFUSED.get() > 0);
    }

    @Test
    void scalableLuxTakesTheCubesLightDirectly() {
        // The cast fails the test with a ClassCastException unless ScalableLux's provider is the
        // client level's light engine.
        ClientStarLightLightingProvider light = game.onClient(() ->
                (ClientStarLightLightingProvider) game.client().level.getChunkSource().getLightEngine());
        assertNotNull(ScalableLuxClientLight.forEngine(light));
        // A count above zero shows that the engine has already received light updates.
        assertTrue(light.updates() > 0);
    }

    @Test
    void sodiumMeshesGiveTheTeleportTrace() throws Exception {
        // Only the teleport trace property is set; the child's world is "traced" under the shared
        // folder.
        List<String> command = List.of(Path.of(System.getProperty("java.home"), "bin", "java").toString(),
                "-Djava.system.class.loader=" + KnotClassLoader.class.getName(), "-Dmc3.tpTrace=true",
                "-cp", System.getProperty("java.class.path"), Knot.class.getName(), dir.resolve("traced").toString());
        Process process = new ProcessBuilder(command).directory(dir.toFile()).redirectErrorStream(true).start();
        StringBuilder output = new StringBuilder();
        // Both streams are closed by the try; closing the writer gives the child end of input.
        try (Writer in = new OutputStreamWriter(process.getOutputStream(), StandardCharsets.UTF_8);
                BufferedReader out = process.inputReader(StandardCharsets.UTF_8)) {
            // Written without a flush; the first "tick 1" flush sends these lines together with
            // it.
            in.write("tick 20\ntp 900 100 0\n");
            // A tick at a time until the teleport's trace is out; each tick's line ends what was printed before it.
            String line = "";
            // Stops after 600 ticks, at end of output (line is null), or as soon as the trace is
            // present.
            for (int tick = 0; tick < 600 && line != null && !traced(output.toString()); tick++) {
                in.write("tick 1\n");
                in.flush();
                do {
                    line = out.readLine();
                    output.append(line).append('\n');
                } while (line != null && !line.startsWith("Ticked to game time"));
            }
            // "stop" is sent only while the child is still printing; a null line means its output
            // has already ended.
            if (line != null) {
                in.write("stop\n");
                in.flush();
            }
            // Collects whatever the child prints after stopping, until it closes its output.
            out.lines().forEach(rest -> output.append(rest).append('\n'));
        }
        assertTrue(process.waitFor(120, TimeUnit.SECONDS), output.toString());
        assertTrue(traced(output.toString()), output.toString());
    }

    /** Whether the teleport's trace lines (the second episode's) are in the output. */
    private static boolean traced(String output) {
        // All three second-episode markers must be present; any one on its own does not count.
        return output.contains("ep=2 stage=meshed") && output.contains("ep=2 stage=first_content")
                && output.contains("ep=2 SUMMARY");
    }
}
