package dev.mc3.client;

import dev.mc3.Mc3Config;
import dev.mc3.api.cube.CubePos;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.renderer.culling.Frustum;
import net.minecraft.gizmos.Gizmos;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

/**
 * The client-side cube-state overlay: paints each 16³ cube in the view window by its load state,
 * as classified from {@link ClientCubeCache}, using gizmo rectangles in the configured style.
 *
 * <p>The window spans the effective render distance horizontally and the effective vertical view
 * distance vertically around the player's cube.
 */
public final class Mc3CubeStateOverlay {

    private Mc3CubeStateOverlay() {}

    /** Whether the debug cube-state overlay is switched on in the config. */
    public static boolean isEnabled() {
        return Mc3Config.get().debugCubeStateOverlay;
    }

    /**
     * Returns at once when the overlay is off; otherwise classifies the cubes in the visible
     * window and emits the boundary faces of every shown cube.
     */
    public static void emitGizmos(final Frustum frustum) {
        if (frustum == null) return;
        if (!Mc3Config.get().debugCubeStateOverlay) return;
        final Minecraft mc = Minecraft.getInstance();
        final ClientLevel level = mc.level;
        if (level == null || mc.player == null) return;
        // Only cubic worlds populate the cube cache; elsewhere every cube would classify alike.
        if (!CubicClientState.isCubic(level)) return;

        final int renderRadius = mc.options.getEffectiveRenderDistance();
        final int verticalRadius =
                CubicClientState.effectiveVerticalViewDistance(level, renderRadius);
        final CubePos center = CubePos.ofBlock(
                mc.player.getBlockX(), mc.player.getBlockY(), mc.player.getBlockZ());
        final int minCx = Math.max(CubePos.MIN_COORDINATE, center.x() - renderRadius);
        final int maxCx = Math.min(CubePos.MAX_COORDINATE, center.x() + renderRadius);
        final int minCy = Math.max(CubePos.MIN_COORDINATE, center.y() - verticalRadius);
        final int maxCy = Math.min(CubePos.MAX_COORDINATE, center.y() + verticalRadius);
        final int minCz = Math.max(CubePos.MIN_COORDINATE, center.z() - renderRadius);
        final int maxCz = Math.min(CubePos.MAX_COORDINATE, center.z() + renderRadius);

        // Precompute the state grid once for the visible window so the per-face test is an
        // array read instead of a fresh cache classification.
        final int sizeX = maxCx - minCx + 1;
        final int sizeY = maxCy - minCy + 1;
        final int sizeZ = maxCz - minCz + 1;
        ensureGrid(minCx, minCy, minCz, sizeX, sizeY, sizeZ);
        int idx = 0;
        for (int cx = minCx; cx <= maxCx; cx++) {
            for (int cy = minCy; cy <= maxCy; cy++) {
                for (int cz = minCz; cz <= maxCz; cz++) {
                    stateGrid[idx++] = (byte) classify(CubePos.of(cx, cy, cz)).ordinal();
                }
            }
        }

        for (int gx = 0; gx < sizeX; gx++) {
            for (int gy = 0; gy < sizeY; gy++) {
                for (int gz = 0; gz < sizeZ; gz++) {
                    final CubeLoadState state = CubeLoadState.values()[stateGrid[gridIndex(gx, gy, gz)]];
                    if (!state.shown()) continue;
                    // Emit only the faces the state decides are boundaries against their neighbour,
                    // so adjacent filled cubes do not draw coplanar interior walls.
                    for (int d = 0; d < DIRECTIONS.length; d++) {
                        final int nx = gx + DIRECTIONS[d][0];
                        final int ny = gy + DIRECTIONS[d][1];
                        final int nz = gz + DIRECTIONS[d][2];
                        if (emitsBoundaryFace(state, nx, ny, nz, sizeX, sizeY, sizeZ)) {
                            emitFace(minCx + gx, minCy + gy, minCz + gz, d, state, frustum);
                        }
                    }
                }
            }
        }
    }

    private static boolean emitsBoundaryFace(
            final CubeLoadState state, final int nx, final int ny, final int nz,
            final int sizeX, final int sizeY, final int sizeZ) {
        final CubeLoadState neighbour = (nx < 0 || ny < 0 || nz < 0
                || nx >= sizeX || ny >= sizeY || nz >= sizeZ)
                ? CubeLoadState.NOT_STARTED
                : CubeLoadState.values()[stateGrid[gridIndex(nx, ny, nz)]];
        return state.emitsBoundaryFace(neighbour);
    }

    // Persistent state-index grid reused across frames; reallocated only if the window grows.
    private static byte[] stateGrid = new byte[0];
    // Current grid dimensions (set in ensureGrid).
    private static int gridSizeX;
    private static int gridSizeY;
    private static int gridSizeZ;

    private static int gridIndex(final int gx, final int gy, final int gz) {
        return (gx * gridSizeY + gy) * gridSizeZ + gz;
    }

    private static void ensureGrid(final int gminX, final int gminY, final int gminZ,
            final int gsizeX, final int gsizeY, final int gsizeZ) {
        final int required = gsizeX * gsizeY * gsizeZ;
        if (stateGrid.length < required) {
            stateGrid = new byte[required];
        }
        gridSizeX = gsizeX;
        gridSizeY = gsizeY;
        gridSizeZ = gsizeZ;
    }

    /**
     * Outward offsets for the six face directions, indexed 0..5 in the order
     * {@code [+X, -X, +Y, -Y, +Z, -Z]}.
     */
    private static final int[][] DIRECTIONS = {
        {+1, 0, 0}, // 0: +X
        {-1, 0, 0}, // 1: -X
        { 0,+1, 0}, // 2: +Y
        { 0,-1, 0}, // 3: -Y
        { 0, 0,+1}, // 4: +Z
        { 0, 0,-1}, // 5: -Z
    };

    private static void emitFace(
            final int cx, final int cy, final int cz,
            final int dir, final CubeLoadState state,
            final Frustum frustum) {
        final int x0 = cx << 4;
        final int y0 = cy << 4;
        final int z0 = cz << 4;

        // Skip cubes outside the current frustum.
        final AABB box = new AABB(x0, y0, z0, x0 + 16, y0 + 16, z0 + 16);
        if (!frustum.isVisible(box)) return;

        // Face plane per direction:
        //   dir 0: +X face at x0+16
        //   dir 1: -X face at x0
        //   dir 2: +Y face at y0+16
        //   dir 3: -Y face at y0
        //   dir 4: +Z face at z0+16
        //   dir 5: -Z face at z0
        final double fx = dir == 0 ? x0 + 16 : dir == 1 ? x0 : 0;
        final double fy = dir == 2 ? y0 + 16 : dir == 3 ? y0 : 0;
        final double fz = dir == 4 ? z0 + 16 : dir == 5 ? z0 : 0;
        final Vec3 p0;
        final Vec3 p1;
        final Vec3 p2;
        final Vec3 p3;
        // X-normal (0/1), Y-normal (2/3), Z-normal (4/5).
        if (dir <= 1) {
            p0 = new Vec3(fx, y0,      z0);
            p1 = new Vec3(fx, y0,      z0 + 16);
            p2 = new Vec3(fx, y0 + 16, z0 + 16);
            p3 = new Vec3(fx, y0 + 16, z0);
        } else if (dir <= 3) {
            p0 = new Vec3(x0,      fy, z0);
            p1 = new Vec3(x0 + 16, fy, z0);
            p2 = new Vec3(x0 + 16, fy, z0 + 16);
            p3 = new Vec3(x0,      fy, z0 + 16);
        } else {
            p0 = new Vec3(x0,      y0,      fz);
            p1 = new Vec3(x0 + 16, y0,      fz);
            p2 = new Vec3(x0 + 16, y0 + 16, fz);
            p3 = new Vec3(x0,      y0 + 16, fz);
        }
        Gizmos.rect(p0, p1, p2, p3, state.configuredStyle());
    }

    private static CubeLoadState classify(final CubePos cube) {
        final boolean known = ClientCubeCache.isCubeKnown(cube);
        return CubeLoadState.of(
                known,
                known && ClientCubeCache.isTopologyRelightPending(cube),
                known && ClientCubeCache.isRenderGateQueued(cube),
                known && ClientCubeCache.isCubeMirrored(cube));
    }
}
