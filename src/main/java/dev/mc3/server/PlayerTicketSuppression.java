package dev.mc3.server;

import java.util.Collections;
import java.util.Objects;
import java.util.Set;
import java.util.WeakHashMap;

import net.minecraft.server.level.DistanceManager;

/**
 * Which chunk maps do not load columns around players: in cubic levels whose columns are kept by
 * {@link CubeColumnResidency} tickets, player-radius column tickets are suppressed. Read per call, so
 * a change takes effect at once.
 */
public final class PlayerTicketSuppression {
    private static final Set<DistanceManager> SUPPRESSED =
            Collections.synchronizedSet(Collections.newSetFromMap(new WeakHashMap<>()));

    private PlayerTicketSuppression() {
    }

    public static boolean isSuppressed(final DistanceManager manager) {
        return manager != null && SUPPRESSED.contains(manager);
    }

    /** Switches player-ticket suppression for {@code manager} on or off. */
    public static void setSuppressed(final DistanceManager manager, final boolean suppressed) {
        Objects.requireNonNull(manager, "manager");
        if (suppressed) {
            SUPPRESSED.add(manager);
        } else {
            SUPPRESSED.remove(manager);
        }
    }
}
