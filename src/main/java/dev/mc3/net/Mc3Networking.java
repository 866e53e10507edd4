/*
 * Server-side gateway for MC³ cube traffic: init registers the payload types once, and each send
 * method logs its packet when debugCubeTraffic is set before handing it to the shared send gate.
 * The capability checks ask Fabric whether the player's client advertises a payload channel. They
 * choose between the compact V2 payloads and their legacy forms, and between bulk and per-cube
 * forget packets. Clients missing any wide-protocol channel are disconnected when the level config
 * is sent. UUIDs registered as bench players pass the light, wide-protocol and bulk-forget checks,
 * but send drops everything addressed to them, so the streaming code runs for them without network
 * writes.
 */
package dev.mc3.net;

import dev.mc3.Mc3;
import dev.mc3.Mc3Config;
import dev.mc3.api.cube.CubePos;
import dev.mc3.net.payload.CubeBlockEntityUpdatePayload;
import dev.mc3.net.payload.CubeBlockUpdatesPayload;
import dev.mc3.net.payload.CubeLightPayload;
import dev.mc3.net.payload.CubeLightV2Payload;
import dev.mc3.net.payload.CubeResyncRequestPayload;
import dev.mc3.net.payload.CubeWithLightPayload;
import dev.mc3.net.payload.CubeWithLightV2Payload;
import dev.mc3.net.payload.CubicLevelConfigPayload;
import dev.mc3.net.payload.ForgetCubePayload;
import dev.mc3.net.payload.ForgetCubesPayload;
import dev.mc3.net.payload.VoxyIngestPayload;

import java.util.List;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.fabricmc.fabric.api.networking.v1.PayloadTypeRegistry;
import net.fabricmc.fabric.api.networking.v1.ServerPlayNetworking;
import net.minecraft.network.chat.Component;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;

public final class Mc3Networking {
    private static boolean initialized;

    private Mc3Networking() {
    }

    /**
     * The synchronized flag makes the body run once however often this is called: ten types are
     * registered for server-to-client play and one, the resync request, for client-to-server.
     */
    public static synchronized void init() {
        if (initialized) {
            return;
        }
        initialized = true;
        PayloadTypeRegistry.clientboundPlay().register(CubicLevelConfigPayload.TYPE, CubicLevelConfigPayload.CODEC);
        PayloadTypeRegistry.clientboundPlay().register(CubeWithLightPayload.TYPE, CubeWithLightPayload.CODEC);
        PayloadTypeRegistry.clientboundPlay().register(CubeWithLightV2Payload.TYPE, CubeWithLightV2Payload.CODEC);
        PayloadTypeRegistry.clientboundPlay().register(CubeLightPayload.TYPE, CubeLightPayload.CODEC);
        PayloadTypeRegistry.clientboundPlay().register(CubeLightV2Payload.TYPE, CubeLightV2Payload.CODEC);
        PayloadTypeRegistry.clientboundPlay().register(ForgetCubePayload.TYPE, ForgetCubePayload.CODEC);
        PayloadTypeRegistry.clientboundPlay().register(ForgetCubesPayload.TYPE, ForgetCubesPayload.CODEC);
        PayloadTypeRegistry.clientboundPlay().register(CubeBlockUpdatesPayload.TYPE, CubeBlockUpdatesPayload.CODEC);
        PayloadTypeRegistry.clientboundPlay().register(CubeBlockEntityUpdatePayload.TYPE, CubeBlockEntityUpdatePayload.CODEC);
        PayloadTypeRegistry.clientboundPlay().register(VoxyIngestPayload.TYPE, VoxyIngestPayload.CODEC);
        PayloadTypeRegistry.serverboundPlay().register(CubeResyncRequestPayload.TYPE, CubeResyncRequestPayload.CODEC);
    }

    public static void sendCubicLevelConfig(ServerPlayer player, ServerLevel level, int verticalViewDistance) {
        // A client lacking any of the six wide-protocol channels is disconnected and receives no
        // config payload, and the caller gets no signal since the method returns void.
        if (!supportsWideProtocol(player)) {
            Mc3.LOGGER.warn(
                    "Disconnecting {}: client does not advertise the full-range MC³ cube protocol",
                    player.getGameProfile().name());
            player.connection.disconnect(
                    Component.literal("This cubic world requires the current full-range MC³ client."));
            return;
        }
        CubicLevelConfigPayload payload =
                new CubicLevelConfigPayload(level.dimension().identifier(), verticalViewDistance);
        if (Mc3Config.get().debugCubeTraffic) {
            Mc3.LOGGER.info(
                    "MC³ S2C cubic_level dimension={} verticalViewDistance={}",
                    payload.dimension(),
                    verticalViewDistance);
        }
        send(player, payload);
    }

    public static void sendCubeWithLight(ServerPlayer player, CubeWithLightPayload payload) {
        if (Mc3Config.get().debugCubeTraffic) {
            Mc3.LOGGER.info("MC³ S2C cube_with_light {}", payload.cubePos());
        }
        send(player, payload);
    }

    /**
     * Sends the compact full-cube payload to compact-capable players and the
     * legacy payload to all others.
     */
    public static void sendCubeWithLight(ServerPlayer player, CubeWithLightV2Payload payload) {
        boolean compact = supportsCompactLight(player);
        if (Mc3Config.get().debugCubeTraffic) {
            Mc3.LOGGER.info("MC³ S2C cube_with_light{} {}", compact ? "_v2" : "", payload.cubePos());
        }
        // The debug tag gets the _v2 suffix only on the compact path, and clients without both V2
        // channels receive the converted legacy payload instead.
        send(player, compact ? payload : payload.toLegacyPayload());
    }

    public static void sendVoxyIngest(ServerPlayer player, VoxyIngestPayload payload) {
        send(player, payload);
    }

    /**
     * Bench players get no special case here, so this is true only when the client itself
     * advertises the Voxy ingest channel.
     */
    public static boolean supportsVoxyIngest(ServerPlayer player) {
        return ServerPlayNetworking.canSend(player, VoxyIngestPayload.TYPE);
    }

    public static void sendCubeLight(ServerPlayer player, CubeLightPayload payload) {
        if (Mc3Config.get().debugCubeTraffic) {
            Mc3.LOGGER.info("MC³ S2C cube_light {}", payload.cubePos());
        }
        send(player, payload);
    }

    public static void sendCubeLight(ServerPlayer player, CubeLightV2Payload payload) {
        boolean compact = supportsCompactLight(player);
        if (Mc3Config.get().debugCubeTraffic) {
            Mc3.LOGGER.info("MC³ S2C cube_light{} {}", compact ? "_v2" : "", payload.cubePos());
        }
        send(player, compact ? payload : payload.toLegacyPayload());
    }

    public static boolean supportsCompactLight(ServerPlayer player) {
        // Bench players always count as compact-capable.
        if (!BENCH_PLAYERS.isEmpty() && BENCH_PLAYERS.contains(player.getUUID())) {
            return true;
        }
        // Both V2 channels are required, so a client advertising only one of them gets legacy
        // payloads for full cubes and light alike.
        return ServerPlayNetworking.canSend(player, CubeWithLightV2Payload.TYPE)
                && ServerPlayNetworking.canSend(player, CubeLightV2Payload.TYPE);
    }

    /**
     * True when the client advertises every channel required for full-range
     * streaming: level config, compact full cube, compact light, forget,
     * block updates and block-entity updates.
     */
    public static boolean supportsWideProtocol(ServerPlayer player) {
        // Bench players advertise no channels; their traffic is dropped in send().
        if (BENCH_PLAYERS.contains(player.getUUID())) {
            return true;
        }
        // A single false channel makes the result false; the six answers go to a pure boolean
        // conjunction that needs no ServerPlayer.
        return hasAllWideProtocolChannels(
                ServerPlayNetworking.canSend(player, CubicLevelConfigPayload.TYPE),
                ServerPlayNetworking.canSend(player, CubeWithLightV2Payload.TYPE),
                ServerPlayNetworking.canSend(player, CubeLightV2Payload.TYPE),
                ServerPlayNetworking.canSend(player, ForgetCubePayload.TYPE),
                ServerPlayNetworking.canSend(player, CubeBlockUpdatesPayload.TYPE),
                ServerPlayNetworking.canSend(player, CubeBlockEntityUpdatePayload.TYPE));
    }

    static boolean hasAllWideProtocolChannels(boolean levelConfig, boolean fullCube, boolean cubeLight,
            boolean forgetCube, boolean blockUpdates, boolean blockEntityUpdates) {
        return levelConfig && fullCube && cubeLight && forgetCube && blockUpdates && blockEntityUpdates;
    }

    public static void sendCubeBlockUpdates(ServerPlayer player, CubeBlockUpdatesPayload payload) {
        if (Mc3Config.get().debugCubeTraffic) {
            Mc3.LOGGER.info("MC³ S2C cube_block_updates {} count={}", payload.cubePos(), payload.updates().size());
        }
        send(player, payload);
    }

    public static void sendCubeBlockEntityUpdate(ServerPlayer player, CubeBlockEntityUpdatePayload payload) {
        if (Mc3Config.get().debugCubeTraffic) {
            // Only the low 16 bits of packedLocal are logged.
            Mc3.LOGGER.info("MC³ S2C cube_block_entity_update {} local={}", payload.cubePos(), payload.packedLocal() & 0xFFFF);
        }
        send(player, payload);
    }

    public static void sendForgetCube(ServerPlayer player, CubePos cube) {
        if (Mc3Config.get().debugCubeTraffic) {
            Mc3.LOGGER.info("MC³ S2C forget_cube {}", cube);
        }
        send(player, new ForgetCubePayload(cube));
    }

    /**
     * Sends the cubes as bulk packets of at most {@link ForgetCubesPayload#MAX_CUBES} each, in list order;
     * clients without the bulk channel get one forget packet per cube.
     */
    public static void sendForgetCubes(ServerPlayer player, List<CubePos> cubes) {
        // An empty list sends nothing at all, not even a bulk packet with a count of zero.
        if (cubes.isEmpty()) {
            return;
        }
        // Bench players take the bulk path without a channel check, and their packets are then
        // dropped in send.
        boolean bulk = BENCH_PLAYERS.contains(player.getUUID())
                || ServerPlayNetworking.canSend(player, ForgetCubesPayload.TYPE);
        if (!bulk) {
            for (CubePos cube : cubes) {
                sendForgetCube(player, cube);
            }
            return;
        }
        // Each chunk is a subList view in list order; for example 5000 cubes give the ranges 0 to
        // 2048, 2048 to 4096 and 4096 to 5000, three packets with the last holding 904 cubes.
        for (int from = 0; from < cubes.size(); from += ForgetCubesPayload.MAX_CUBES) {
            int to = Math.min(cubes.size(), from + ForgetCubesPayload.MAX_CUBES);
            if (Mc3Config.get().debugCubeTraffic) {
                Mc3.LOGGER.info("MC³ S2C forget_cubes count={}", to - from);
            }
            send(player, new ForgetCubesPayload(cubes.subList(from, to)));
        }
    }

    // Headless benchmark players: all outgoing MC³ traffic to them is dropped in send().
    private static final Set<UUID> BENCH_PLAYERS =
            ConcurrentHashMap.newKeySet();

    /**
     * The set is concurrent, so registration and the checks made while sending may run on
     * different threads; adding a UUID twice is harmless and one unregister removes it.
     */
    public static void registerBenchPlayer(UUID id) {
        BENCH_PLAYERS.add(id);
    }

    public static void unregisterBenchPlayer(UUID id) {
        BENCH_PLAYERS.remove(id);
    }

    private static void send(ServerPlayer player, CustomPacketPayload payload) {
        // Every outgoing packet of this class passes here, and the isEmpty test lets the usual
        // case with no bench players skip the hash lookup.
        if (!BENCH_PLAYERS.isEmpty() && BENCH_PLAYERS.contains(player.getUUID())) {
            return;
        }
        ServerPlayNetworking.send(player, payload);
    }
}
