package dev.mc3.client;

import dev.mc3.Mc3;
import dev.mc3.Mc3Config;
import dev.mc3.api.cube.CubePos;
import dev.mc3.net.payload.CubeResyncRequestPayload;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.fabricmc.fabric.api.client.networking.v1.ClientPlayNetworking;
import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.player.LocalPlayer;

import org.jspecify.annotations.Nullable;

/**
 * Finds cubes of the player's cube view that the client still lacks long after they should have
 * arrived and asks the server to send them again. The view is scanned a slice per tick; a cube
 * missing on two sweeps at least {@link #GRACE_TICKS} apart is reported, at most once per grace
 * period, in requests at most {@link #REQUEST_INTERVAL_TICKS} apart.
 */
public final class ClientCubeResync {
    /** View cells checked per tick. */
    private static final int SCAN_CELLS_PER_TICK = 4096;
    /** How long a cube must stay missing before it is reported. */
    private static final long GRACE_TICKS = 100L;
    private static final long REQUEST_INTERVAL_TICKS = 20L;

    private static long ticks;
    private static long lastRequestTick = Long.MIN_VALUE;
    private static @Nullable ClientLevel scanLevel;
    private static @Nullable CubePos scanCentre;
    private static int scanHorizontal;
    private static int scanVertical;
    private static long scanCursor;
    /** Tick at which each missing cube was last seen missing without being reported. */
    private static final Map<CubePos, Long> MISSING_SINCE = new HashMap<>();
    private static final Set<CubePos> DUE = new LinkedHashSet<>();

    private ClientCubeResync() {
    }

    public static void tick(Minecraft minecraft) {
        ticks++;
        ClientLevel level = minecraft.level;
        LocalPlayer player = minecraft.player;
        if (level == null || player == null || !CubicClientState.isCubic(level)) {
            clear();
            return;
        }
        if (!ClientPlayNetworking.canSend(CubeResyncRequestPayload.TYPE)) {
            return;
        }
        int horizontal = minecraft.options.getEffectiveRenderDistance();
        int vertical = CubicClientState.effectiveVerticalViewDistance(level, horizontal);
        CubePos centre = CubePos.ofBlock(player.getBlockX(), player.getBlockY(), player.getBlockZ());
        if (level != scanLevel) {
            MISSING_SINCE.clear();
            DUE.clear();
        }
        if (level != scanLevel || !centre.equals(scanCentre) || horizontal != scanHorizontal || vertical != scanVertical) {
            scanLevel = level;
            scanCentre = centre;
            scanHorizontal = horizontal;
            scanVertical = vertical;
            scanCursor = 0L;
            MISSING_SINCE.keySet().removeIf(cube -> !inWindow(cube));
            DUE.removeIf(cube -> !inWindow(cube));
        }
        scan(level, centre, horizontal, vertical);
        if (!DUE.isEmpty() && (lastRequestTick == Long.MIN_VALUE || ticks - lastRequestTick >= REQUEST_INTERVAL_TICKS)) {
            sendRequest();
        }
    }

    public static void clear() {
        scanLevel = null;
        scanCentre = null;
        scanCursor = 0L;
        lastRequestTick = Long.MIN_VALUE;
        MISSING_SINCE.clear();
        DUE.clear();
    }

    private static void scan(ClientLevel level, CubePos centre, int horizontal, int vertical) {
        long side = 2L * horizontal + 1L;
        long volume = side * side * (2L * vertical + 1L);
        for (int i = 0; i < SCAN_CELLS_PER_TICK && i < volume; i++) {
            if (scanCursor >= volume) {
                scanCursor = 0L;
            }
            long index = scanCursor++;
            int dx = (int) (index % side) - horizontal;
            int dz = (int) (index / side % side) - horizontal;
            int dy = (int) (index / (side * side)) - vertical;
            if (!CubePos.isOffsetInBounds(centre.x(), centre.y(), centre.z(), dx, dy, dz)) {
                continue;
            }
            int y = centre.y() + dy;
            // The server streams only cubes inside the level's section range.
            if (y < level.getMinSectionY() || y > level.getMaxSectionY()) {
                continue;
            }
            CubePos cube = centre.offset(dx, dy, dz);
            if (ClientCubeCache.isCubeKnown(cube)) {
                MISSING_SINCE.remove(cube);
                DUE.remove(cube);
                continue;
            }
            Long since = MISSING_SINCE.putIfAbsent(cube, ticks);
            if (since != null && ticks - since >= GRACE_TICKS) {
                DUE.add(cube);
                MISSING_SINCE.put(cube, ticks);
            }
        }
    }

    private static void sendRequest() {
        List<CubePos> cubes = new ArrayList<>(Math.min(DUE.size(), CubeResyncRequestPayload.MAX_CUBES));
        Iterator<CubePos> iterator = DUE.iterator();
        while (cubes.size() < CubeResyncRequestPayload.MAX_CUBES && iterator.hasNext()) {
            CubePos cube = iterator.next();
            iterator.remove();
            // Gathered over earlier ticks: a cube that has arrived since is not asked for.
            if (!ClientCubeCache.isCubeKnown(cube)) {
                cubes.add(cube);
            }
        }
        if (cubes.isEmpty()) {
            return;
        }
        lastRequestTick = ticks;
        if (Mc3Config.get().debugCubeTraffic) {
            Mc3.LOGGER.info("MC\u00b3 C2S cube_resync_request count={}", cubes.size());
        }
        ClientPlayNetworking.send(new CubeResyncRequestPayload(cubes));
    }

    private static boolean inWindow(CubePos cube) {
        CubePos centre = scanCentre;
        return centre != null
                && Math.abs((long) cube.x() - centre.x()) <= scanHorizontal
                && Math.abs((long) cube.z() - centre.z()) <= scanHorizontal
                && Math.abs((long) cube.y() - centre.y()) <= scanVertical;
    }
}
