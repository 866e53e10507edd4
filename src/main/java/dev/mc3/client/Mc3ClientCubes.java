/*
 * Wires the client's cube networking and per-tick upkeep into Fabric. init registers one receiver
 * per cube payload type, each forwarding to ClientCubeCache or CubicClientState. When the voxy mod
 * is loaded, it also registers a receiver that decodes cube sections on VoxyIngestPipeline. A
 * start-of-tick hook runs the cache, readiness and resync upkeep in a fixed order, each step timed
 * by IdleClockTrace. Join starts the pipeline trace; disconnect clears every per-connection store
 * and the one-shot world-entered flag, so the next connection starts empty.
 */
package dev.mc3.client;

import dev.mc3.api.cube.CubePos;
import dev.mc3.compat.CompatHooks;
import dev.mc3.net.payload.CubeBlockEntityUpdatePayload;
import dev.mc3.net.payload.CubeBlockUpdatesPayload;
import dev.mc3.net.payload.CubeLightPayload;
import dev.mc3.net.payload.CubeLightV2Payload;
import dev.mc3.net.payload.CubeWithLightPayload;
import dev.mc3.net.payload.CubeWithLightV2Payload;
import dev.mc3.net.payload.CubicLevelConfigPayload;
import dev.mc3.net.payload.ForgetCubePayload;
import dev.mc3.net.payload.ForgetCubesPayload;
import dev.mc3.net.payload.VoxyIngestPayload;
import dev.mc3.profile.IdleClockTrace;
import dev.mc3.profile.PipelineTrace;

import io.netty.buffer.Unpooled;

import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientTickEvents;
import net.fabricmc.fabric.api.client.networking.v1.ClientPlayConnectionEvents;
import net.fabricmc.fabric.api.client.networking.v1.ClientPlayNetworking;
import net.fabricmc.loader.api.FabricLoader;
import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.world.level.chunk.DataLayer;
import net.minecraft.world.level.chunk.LevelChunkSection;

/**
 * Registers the cubic-aware client packet handlers and the client tick and connection hooks.
 * The cube handlers populate {@link ClientCubeCache} rather than mutating a {@code ClientLevel}
 * directly.
 */
public final class Mc3ClientCubes {
    /** Whether {@link PipelineTrace#onWorldEntered} has fired for the current connection. */
    private static boolean worldEnteredTraced;

    /**
     * Holds only static hooks and state and is never instantiated.
     */
    private Mc3ClientCubes() {}

    /**
     * Fires the world-entered trace once per connection: later ticks return early on the flag
     * until the disconnect hook resets it.
     */
    private static void traceWorldEntered(final Minecraft client) {
        if (worldEnteredTraced || client.level == null) {
            return;
        }
        // The world counts as entered once a level is loaded and no screen or overlay is open.
        if (client.gui.screen() != null || client.gui.overlay() != null) {
            return;
        }
        worldEnteredTraced = true;
        PipelineTrace.onWorldEntered();
    }

    public static void init() {
        ClientPlayNetworking.registerGlobalReceiver(
                CubicLevelConfigPayload.TYPE,
                (payload, ctx) -> CubicClientState.onLevelConfig(ctx.client(), payload));
        // Both wire formats populate the same reception cache.
        ClientPlayNetworking.registerGlobalReceiver(
                CubeWithLightPayload.TYPE,
                (payload, ctx) -> ClientCubeCache.applyCube(ctx.client(), payload));
        // The V2 wire formats go to the same cache methods as V1, through an overload for each
        // payload type.
        ClientPlayNetworking.registerGlobalReceiver(
                CubeWithLightV2Payload.TYPE,
                (payload, ctx) -> ClientCubeCache.applyCube(ctx.client(), payload));
        ClientPlayNetworking.registerGlobalReceiver(
                CubeLightPayload.TYPE,
                (payload, ctx) -> ClientCubeCache.applyCubeLight(ctx.client(), payload));
        ClientPlayNetworking.registerGlobalReceiver(
                CubeLightV2Payload.TYPE,
                (payload, ctx) -> ClientCubeCache.applyCubeLight(ctx.client(), payload));
        ClientPlayNetworking.registerGlobalReceiver(
                ForgetCubePayload.TYPE,
                (payload, ctx) -> ClientCubeCache.forgetCube(ctx.client(), payload));
        // Several forgotten cubes in one packet.
        ClientPlayNetworking.registerGlobalReceiver(
                ForgetCubesPayload.TYPE,
                (payload, ctx) -> ClientCubeCache.forgetCubes(ctx.client(), payload));
        ClientPlayNetworking.registerGlobalReceiver(
                CubeBlockUpdatesPayload.TYPE,
                (payload, ctx) -> ClientCubeCache.applyBlockUpdates(ctx.client(), payload));
        ClientPlayNetworking.registerGlobalReceiver(
                CubeBlockEntityUpdatePayload.TYPE,
                (payload, ctx) -> ClientCubeCache.applyBlockEntityUpdate(ctx.client(), payload));
        // Voxy ingestion: the cube section and its light are decoded on the ingest pipeline and
        // handed to Voxy together.
        if (FabricLoader.getInstance().isModLoaded("voxy")) {
            // Registered only when voxy is present, so without it VoxyIngestPayload has no
            // receiver here.
            ClientPlayNetworking.registerGlobalReceiver(
                    VoxyIngestPayload.TYPE,
                    (payload, ctx) -> {
                        // The level is captured when the packet arrives, and a packet that arrives
                        // with no level is dropped before any work is queued.
                        final ClientLevel level = ctx.client().level;
                        if (level == null) return;
                        final Minecraft client = ctx.client();

                        VoxyIngestPipeline.submit(() -> {
                            // The task runs later on the ingest pipeline, so it compares against
                            // the level captured at receipt. It drops the work if the client has
                            // since moved to another level or left it.
                            if (client.level != level) return; // world swap — drop silently
                            final CubePos cube = payload.cubePos();
                            final LevelChunkSection section =
                                    new LevelChunkSection(level.palettedContainerFactory());
                            // Wraps the payload bytes without copying them and reads one paletted
                            // section. Any bytes left after the read mean the encoding did not
                            // match, and the section is rejected with an exception.
                            final FriendlyByteBuf buf =
                                    new FriendlyByteBuf(Unpooled.wrappedBuffer(payload.sectionData()));
                            try {
                                section.read(buf);
                                if (buf.isReadable()) {
                                    throw new IllegalArgumentException(
                                            "Voxy cube section has " + buf.readableBytes()
                                                    + " trailing bytes");
                                }
                            } finally {
                                // Released in finally, so the wrapper is freed whether the read
                                // succeeds or throws.
                                buf.release();
                            }
                            final byte[] skyBytes = payload.skyLight().toLegacyBytes();
                            final byte[] blockBytes = payload.blockLight().toLegacyBytes();
                            // When toLegacyBytes returns null, a null layer goes to the ingest
                            // hook rather than an empty DataLayer.
                            final DataLayer sky = skyBytes == null ? null : new DataLayer(skyBytes);
                            final DataLayer block = blockBytes == null ? null : new DataLayer(blockBytes);
                            // Recorded only after the section has decoded cleanly, just before it
                            // is handed to the compat hook.
                            PipelineTrace.onVoxyFeed(cube);
                            CompatHooks.onVoxyIngest(level, cube, section, sky, block);
                        });
                    });
        }
        ClientPlayConnectionEvents.JOIN.register(
                (handler, sender, client) -> PipelineTrace.onClientJoin());
        // Per-tick client upkeep, each step timed by the idle-clock trace.
        ClientTickEvents.START_CLIENT_TICK.register(client -> {
            // Every step is bracketed by begin and span, with lastStart reset in between, so each
            // span covers only its own step. A new step has to follow the same pattern to appear
            // in the tick trace.
            IdleClockTrace.clientTickBegin();
            long lastStart = IdleClockTrace.begin();
            traceWorldEntered(client);
            IdleClockTrace.span("client.world_entered", lastStart);
            lastStart = IdleClockTrace.begin();
            // Gives the cache the current level, which may be null, before the forget drain and
            // mirror retry run in the same tick.
            ClientCubeCache.onClientLevel(client.level);
            IdleClockTrace.span("client.cache_level", lastStart);
            lastStart = IdleClockTrace.begin();
            ClientPlayerReadiness.tick();
            IdleClockTrace.span("client.readiness_tick", lastStart);
            lastStart = IdleClockTrace.begin();
            ClientCubeCache.drainPendingForgets(client);
            IdleClockTrace.span("client.drain_forgets", lastStart);
            lastStart = IdleClockTrace.begin();
            ClientCubeCache.retryPendingMirrors(client);
            IdleClockTrace.span("client.retry_mirrors", lastStart);
            lastStart = IdleClockTrace.begin();
            ClientCubeResync.tick(client);
            IdleClockTrace.span("client.resync_tick", lastStart);
            IdleClockTrace.clientTickEnd();
        });
        // Reset all per-connection client state.
        ClientPlayConnectionEvents.DISCONNECT.register(
                (handler, client) -> {
                    // Clearing the flag lets the next connection fire the world-entered trace
                    // again.
                    worldEnteredTraced = false;
                    Mc3ClientProfiler.stopOnDisconnect();
                    CubicClientState.clear();
                    ClientPlayerReadiness.clear();
                    ClientCubeCache.clear();
                    ClientCubeResync.clear();
                });
    }
}
