/*
 * Gates the Voxy World Gen V2 guard on an exact match between the installed version string and the
 * validated one, and filters hidden players out of a collection, handing back the same instance
 * when nobody is hidden.
 */
package dev.mc3.compat.voxywg;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.function.Predicate;

import net.fabricmc.loader.api.FabricLoader;

/**
 * Version gate for Voxy World Gen V2 compatibility and filtering of hidden players.
 */
public final class VoxyWorldGenV2Compat {
    public static final String MOD_ID = "voxyworldgenv2";
    /**
     * Compared with equals, so a string such as 2.4.3 or one with a build suffix does not match.
     */
    public static final String SUPPORTED_VERSION = "2.4.2";

    private VoxyWorldGenV2Compat() {
    }

    /**
     * An unloaded mod is false regardless of version, and a null version is false because equals
     * on a constant never matches null.
     */
    public static boolean shouldApply(boolean loaded, String version) {
        return loaded && SUPPORTED_VERSION.equals(version);
    }

    /**
     * Returns null when the mod is not installed.
     */
    public static String installedVersion() {
        return FabricLoader.getInstance().getModContainer(MOD_ID)
            .map(mod -> mod.getMetadata().getVersion().getFriendlyString())
            .orElse(null);
    }

    /**
     * Returns the players not matching {@code hidden}; the original collection when
     * none match.
     */
    public static <T> Collection<T> withoutHidden(Collection<T> players, Predicate<? super T> hidden) {
        // The first pass only detects a hidden player, so the common case allocates nothing.
        boolean any = false;
        for (T player : players) {
            if (hidden.test(player)) {
                any = true;
                break;
            }
        }
        if (!any) return players;

        // Example: players a, b, c with only b hidden gives a new list a, c. The predicate runs
        // again here, so it must answer the same as in the first pass.
        List<T> visible = new ArrayList<>(players.size());
        for (T player : players) {
            if (!hidden.test(player)) visible.add(player);
        }
        return visible;
    }
}
