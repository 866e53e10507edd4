package dev.mc3.compat.immersiveportals;

import dev.mc3.Mc3;

import net.fabricmc.loader.api.FabricLoader;

/**
 * Immersive Portals detection. Cubes reach a client only for the level its player stands in, so
 * portals that look into a cubic level show no cubes there; with Immersive Portals loaded a
 * warning says so. Nothing happens without it.
 */
public final class ImmersivePortalsCompat {
    private static final String MOD_ID = "imm_ptl_core";

    private ImmersivePortalsCompat() {
    }

    public static void init() {
        if (FabricLoader.getInstance().isModLoaded(MOD_ID)) {
            Mc3.LOGGER.warn("Immersive Portals is loaded: portal views into MC\u00b3 cubic levels show no cubes,"
                    + " which reach a client only for the level its player stands in");
        }
    }
}
