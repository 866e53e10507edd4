package dev.mc3.compat.dh;

import dev.mc3.Mc3Config;
import dev.mc3.api.Cubic;

import net.fabricmc.loader.api.FabricLoader;
import net.minecraft.world.level.Level;

import org.jetbrains.annotations.Nullable;
import org.slf4j.LoggerFactory;

/**
 * Distant Horizons compatibility: gates the integration on the validated DH version and maps
 * cubic levels onto a fixed-height, section-aligned Y window for far LODs.
 */
public final class DistantHorizonsCompat {
    public static final String MOD_ID = "distanthorizons";

    /**
     * The single DH release validated against MC3. Any other version is not trusted and the
     * compat is not applied.
     */
    public static final String SUPPORTED_VERSION = "3.3.3";

    /** Height in blocks of the Y window handed to DH. */
    public static final int WINDOW_HEIGHT = 4080;

    private DistantHorizonsCompat() {}

    /**
     * Compat applies only when DH is loaded and its version is the validated one.
     */
    public static boolean shouldApply(boolean loaded, @Nullable String version) {
        return loaded && SUPPORTED_VERSION.equals(version);
    }

    public static void init() {
        if (!isSupportedInstalled() || !Mc3Config.get().dhLodEnabled) {
            return;
        }
        try {
            DhLodBridge.install();
        } catch (LinkageError | RuntimeException failure) {
            LoggerFactory.getLogger("mc3")
                .warn("Distant Horizons compatibility could not be installed: {}", failure.toString());
        }
    }

    /** The installed DH version's friendly string, or {@code null} when DH is absent. */
    public static @Nullable String installedVersion() {
        return FabricLoader.getInstance()
            .getModContainer(MOD_ID)
            .map(mod -> mod.getMetadata().getVersion().getFriendlyString())
            .orElse(null);
    }

    /**
     * True when the installed DH version is {@link #SUPPORTED_VERSION}.
     */
    public static boolean isSupportedInstalled() {
        String version = installedVersion();
        return shouldApply(version != null, version);
    }

    /**
     * Bottom of the Y window rendered as far LOD, snapped to a section boundary.
     */
    public static int windowMinY() {
        return windowMinY(Mc3Config.get().dhWindowMinY);
    }

    /** Snaps a configured window bottom onto a chunk-section boundary (floor, negatives included). */
    public static int windowMinY(int configured) {
        return Math.floorDiv(configured, 16) * 16;
    }

    public static int windowMaxY(int windowMinY) {
        return windowMinY + WINDOW_HEIGHT;
    }

    /** Whether {@code level}'s far LODs are windowed rather than treated as a vanilla world. */
    public static boolean windowed(@Nullable Level level) {
        return level != null && Mc3Config.get().dhLodEnabled && Cubic.isCubic(level);
    }

    /** Absolute block Y into DH's window-relative space. */
    public static int toRelative(int absoluteY, int windowMinY) {
        return absoluteY - windowMinY;
    }

    /**
     * Whether an absolute-space (exclusive-top) range intersects the window.
     */
    public static boolean overlapsWindow(int bottom, int topExclusive, int windowMinY) {
        return topExclusive > windowMinY && bottom < windowMaxY(windowMinY);
    }
}
