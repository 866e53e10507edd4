/*
 * Builds a fresh client for each test and joins it to a cubic overworld: it sets the game folder,
 * runs the mod's client entrypoint once per JVM, creates a Minecraft with a ClientLevel and a
 * player, installs a sink that records what the client sends, and receives the level config. Every
 * payload is encoded and decoded through its registered codec before the client handles it, as it
 * would be coming off the wire. The tests then follow received cubes into cube storage and into
 * the level, through frame budgets and deferred light, and out again as resync requests. After
 * each test the level and the sink are cleared.
 */
package dev.mc3.client;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dev.mc3.api.cube.CubePos;
import dev.mc3.net.Mc3Networking;
import dev.mc3.net.payload.CompactLightLayer;
import dev.mc3.net.payload.CubeResyncRequestPayload;
import dev.mc3.net.payload.CubeWithLightV2Payload;
import dev.mc3.net.payload.CubicLevelConfigPayload;
import dev.mc3.net.payload.ForgetCubePayload;
import dev.mc3.net.payload.ForgetCubesPayload;

import io.netty.buffer.Unpooled;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import net.fabricmc.api.ClientModInitializer;
import net.fabricmc.fabric.api.client.networking.v1.ClientPlayNetworking;
import net.fabricmc.fabric.api.networking.v1.PayloadTypeRegistry;
import net.fabricmc.loader.api.FabricLoader;
import net.fabricmc.loader.impl.launch.Knot;
import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.multiplayer.ClientPacketListener;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.core.BlockPos;
import net.minecraft.core.RegistryAccess;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.Identifier;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.chunk.DataLayer;
import net.minecraft.world.level.chunk.LevelChunkSection;
import net.minecraft.world.level.dimension.DimensionType;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The client as the game joins it: the client entrypoint, a joined level, payloads from the server, frames. */
class Mc3ClientTest {
    @TempDir
    Path gameDir;

    /**
     * Filled by the sink in send order; JUnit makes a new test instance per test, so each test
     * starts with an empty list.
     */
    private final List<CustomPacketPayload> sentToServer = new ArrayList<>();
    private Minecraft minecraft;
    private ClientLevel level;

    @BeforeEach
    void joinCubicLevel() throws Exception {
        FabricLoader.getInstance().setGameDir(this.gameDir);
        Mc3Networking.init();
        // The receiver for CubeWithLightV2Payload shows that the client entrypoint has already run
        // in this JVM, so later tests do not run it a second time.
        if (!ClientPlayNetworking.hasReceiver(CubeWithLightV2Payload.TYPE.id())) {
            // The class name is the first "client" entrypoint in the "mc3" mod's metadata;
            // orElseThrow fails setup when no such mod is listed.
            String entrypoint = Knot.mods().stream().filter(mod -> mod.get("id").getAsString().equals("mc3"))
                    .findFirst().orElseThrow().getAsJsonObject("entrypoints").getAsJsonArray("client").get(0).getAsString();
            ((ClientModInitializer) Class.forName(entrypoint).getConstructor().newInstance()).onInitializeClient();
        }
        this.minecraft = new Minecraft();
        ClientPacketListener connection = new ClientPacketListener(this.minecraft, null, Runnable::run);
        // Sections -4..19 hold the level's mirror window.
        this.level = new ClientLevel(connection, Level.OVERWORLD, new RegistryAccess.ImmutableRegistryAccess(List.of()),
                new DimensionType(true, false, -64, 384, 384), 0L);
        LocalPlayer player = new LocalPlayer(this.minecraft, this.level, connection);
        // At (8, 8, 8) the player stands in cube (0, 0, 0), the cube whose neighbours the resync
        // test expects to be requested.
        player.setPos(8.0, 8.0, 8.0);
        this.minecraft.setLevel(this.level, connection, player);
        // canReceive answers true for every type, so every send reaches deliver, which records the
        // payload instead of sending it anywhere.
        ClientPlayNetworking.setSink(new ClientPlayNetworking.Sink() {
            @Override
            public boolean canReceive(Identifier type) {
                return true;
            }

            @Override
            public void deliver(CustomPacketPayload payload) {
                Mc3ClientTest.this.sentToServer.add(payload);
            }
        });
        // Marks the overworld cubic before any cube arrives; receive asserts the client accepted
        // it.
        receive(new CubicLevelConfigPayload(Level.OVERWORLD.identifier(), 1));
    }

    @AfterEach
    void leave() {
        // Clearing both keeps a later test from seeing this level or writing into this test's
        // list.
        this.minecraft.clearClientLevel();
        ClientPlayNetworking.setSink(null);
    }

    @Test
    void receivedCubesReachStorageAndLevelAndForgetsRemoveThem() {
        CubePos inWindow = CubePos.of(0, 0, 0);
        CubePos aboveWindow = CubePos.of(0, 30, 0);
        BlockPos inWindowBlock = new BlockPos(1, 2, 3);
        // 30 * 16 + 2 = 482, local (1, 2, 3) of cube (0, 30, 0), where the stone is; cube y 30
        // lies above the last section, 19.
        BlockPos aboveWindowBlock = new BlockPos(1, 30 * 16 + 2, 3);
        receive(cube(inWindow));
        receive(cube(aboveWindow));

        assertTrue(ClientCubeCache.isCubeMirrored(inWindow));
        assertEquals(Blocks.STONE.defaultBlockState(), this.level.getBlockState(inWindowBlock));
        // Above the level's sections the cube is held in storage only; the level reads it from there.
        assertTrue(ClientCubeCache.isCubeKnown(aboveWindow));
        assertFalse(ClientCubeCache.isCubeMirrored(aboveWindow));
        assertEquals(Blocks.STONE.defaultBlockState(), this.level.getBlockState(aboveWindowBlock));
        // Local y 3 in the same cube holds air, so the stone read at y 482 comes from that one
        // stored cube.
        assertEquals(Blocks.AIR.defaultBlockState(), this.level.getBlockState(aboveWindowBlock.above()));

        receive(new ForgetCubePayload(inWindow));
        // A single forget takes effect at once, unlike the bulk forget below.
        assertFalse(ClientCubeCache.isCubeKnown(inWindow));
        assertEquals(Blocks.AIR.defaultBlockState(), this.level.getBlockState(inWindowBlock));
        // A bulk forget waits for the next client tick.
        receive(new ForgetCubesPayload(List.of(aboveWindow)));
        assertTrue(ClientCubeCache.isCubeKnown(aboveWindow));
        this.minecraft.tick();
        assertFalse(ClientCubeCache.isCubeKnown(aboveWindow));
        // Once forgotten, the position above the window reads VOID_AIR, while the forgotten
        // in-window position reads plain AIR.
        assertEquals(Blocks.VOID_AIR.defaultBlockState(), this.level.getBlockState(aboveWindowBlock));
    }

    @Test
    void framesInstallDeferredMirrorsAndFitTheLightBudget() {
        // Resets the budget so its estimate starts at INITIAL_NANOS_PER_COLUMN, which the later
        // assertNotEquals depends on.
        LightFrameBudget.resetForTests();
        // One frame's packets: 64 cubes install at once, the 65th waits for a frame slice.
        for (int i = 0; i < 65; i++) {
            // i % 8 and i / 8 fill x 0..7 by z 0..7 with the first 64 cubes; i = 64 gives (0, 0,
            // 8), the cube checked as deferred.
            receive(cube(CubePos.of(i % 8, 0, i / 8)));
        }
        CubePos deferred = CubePos.of(0, 0, 8);
        assertTrue(ClientCubeCache.isCubeKnown(deferred));
        assertFalse(ClientCubeCache.isCubeMirrored(deferred));
        this.minecraft.runTick(0);
        // The next frame's packet leaves room in its wave for the deferred cube, installed with no tick run.
        receive(cube(CubePos.of(1, 0, 8)));
        this.minecraft.runTick(0);
        assertTrue(ClientCubeCache.isCubeMirrored(deferred));
        // Block (1, 2, 8 * 16 + 3) = (1, 2, 131) is the stone of the deferred cube (0, 0, 8).
        assertEquals(Blocks.STONE.defaultBlockState(), this.level.getBlockState(new BlockPos(1, 2, 8 * 16 + 3)));
        // The frames drained the queued light and sampled its cost per column.
        assertNotEquals((double) LightFrameBudget.INITIAL_NANOS_PER_COLUMN, LightFrameBudget.nanosPerColumnForTests());
        // A cube sent without light has it derived: its light drain schedules the relight, the next frame runs it.
        CubePos unlit = CubePos.of(2, 0, 8);
        receive(cube(unlit, CompactLightLayer.absent()));
        // Up to 100 frames until the relight is pending; the bound keeps the test from hanging,
        // and the assertion after the loop checks that it was reached.
        for (int frame = 0; frame < 100 && !ClientCubeCache.isTopologyRelightPending(unlit); frame++) {
            this.minecraft.runTick(0);
        }
        assertTrue(ClientCubeCache.isTopologyRelightPending(unlit));
        // One more frame runs the scheduled relight and clears the pending flag.
        this.minecraft.runTick(0);
        assertFalse(ClientCubeCache.isTopologyRelightPending(unlit));
    }

    @Test
    void cubeMissingFromTheViewIsAskedForAgain() {
        CubePos held = CubePos.of(0, 0, 0);
        receive(cube(held));
        // Missing on two sweeps 100 ticks apart before it is reported.
        for (int tick = 0; tick < 100; tick++) {
            this.minecraft.tick();
        }
        // After 100 ticks only one sweep has seen the missing cubes, so nothing has been sent yet.
        assertTrue(this.sentToServer.isEmpty());
        this.minecraft.tick();
        CubeResyncRequestPayload request = assertInstanceOf(CubeResyncRequestPayload.class, this.sentToServer.getFirst());
        // Cubes (1, 0, 0) and (0, -1, 0), next to the player's cube, were never received, so they
        // are requested; the received cube (0, 0, 0) is not.
        assertTrue(request.cubes().contains(CubePos.of(1, 0, 0)));
        assertTrue(request.cubes().contains(CubePos.of(0, -1, 0)));
        assertFalse(request.cubes().contains(held));
    }

    private void receive(CustomPacketPayload payload) {
        // roundTrip encodes and decodes the payload, so the client handles a decoded copy; receive
        // must report that a receiver handled it.
        assertTrue(ClientPlayNetworking.receive(this.minecraft, PayloadTypeRegistry.clientboundPlay().roundTrip(payload)));
    }

    /** A cube of air with one stone at local (1, 2, 3), full sky light and no block light. */
    private CubeWithLightV2Payload cube(CubePos pos) {
        // A DataLayer filled with 15 gives full sky light in every position.
        return cube(pos, CompactLightLayer.from(new DataLayer(15)));
    }

    private CubeWithLightV2Payload cube(CubePos pos, CompactLightLayer skyLight) {
        // Built with the level's palette factory, written into a buffer and copied out as bytes;
        // the buffer is released once they are copied.
        LevelChunkSection section = new LevelChunkSection(this.level.palettedContainerFactory());
        section.setBlockState(1, 2, 3, Blocks.STONE.defaultBlockState());
        FriendlyByteBuf buf = new FriendlyByteBuf(Unpooled.buffer());
        section.write(buf);
        byte[] bytes = new byte[buf.readableBytes()];
        buf.readBytes(bytes);
        buf.release();
        // Block light is an all-zero layer, except when sky light is absent; then both layers are
        // absent, so the client has to derive the cube's light itself.
        return new CubeWithLightV2Payload(pos, bytes, List.of(), skyLight,
                skyLight.kind() == CompactLightLayer.Kind.ABSENT ? skyLight : CompactLightLayer.from(new DataLayer(0)));
    }
}
