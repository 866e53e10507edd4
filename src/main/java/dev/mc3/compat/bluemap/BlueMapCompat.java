package dev.mc3.compat.bluemap;

import dev.mc3.Mc3;

import net.fabricmc.loader.api.FabricLoader;

/**
 * BlueMap detection. BlueMap renders from the vanilla region files, while cubic levels keep their
 * cubes in the MC3 cube store, so with BlueMap loaded a warning says its maps of cubic levels show
 * only what the columns hold. Nothing happens without BlueMap.
 */
public final class BlueMapCompat {
    private static final String MOD_ID = "bluemap";

    private BlueMapCompat() {
    }

    public static void init() {
        if (FabricLoader.getInstance().isModLoaded(MOD_ID)) {
            Mc3.LOGGER.warn("BlueMap is loaded: its maps of MC\u00b3 cubic levels show only the column data, not the cube store");
        }
    }
}
