package dev.mc3.compat;

import dev.mc3.Mc3;

import net.fabricmc.loader.api.FabricLoader;

/**
 * C2ME detection. Runs before the config loads, so it reads no config. C2ME's chunk-system hooks
 * live in {@code dev.mc3.compat.c2me.mixin} and stay inert without C2ME.
 */
public final class C2MECompat {
    private static final String MOD_ID = "c2me";

    private C2MECompat() {
    }

    public static void init() {
        FabricLoader.getInstance().getModContainer(MOD_ID).ifPresent(mod -> Mc3.LOGGER.info(
                "C2ME {} detected: cubic-level empty proto chunks use canonical sections; its no-tick loader"
                        + " skips suppressed player tickets unless -Dmc3.c2meNoTickLoader=true",
                mod.getMetadata().getVersion().getFriendlyString()));
    }
}
