package dev.mc3.client;

import dev.mc3.Mc3;
import dev.mc3.profile.Mc3Profiling;

import net.minecraft.client.Minecraft;

/**
 * The client's end of a profiling session: leaving a remote server ends the session the client
 * was recording, so no client metrics spill into the next connection. In single player the
 * integrated server owns the session and ends it itself when it stops.
 */
public final class Mc3ClientProfiler {
    private Mc3ClientProfiler() {
    }

    public static void stopOnDisconnect() {
        if (Minecraft.getInstance().getSingleplayerServer() != null || !Mc3Profiling.isActive()) {
            return;
        }
        Mc3Profiling.Snapshot snapshot = Mc3Profiling.stop();
        if (snapshot != null) {
            Mc3.LOGGER.info("MC\u00b3 profiling stopped on disconnect after {} ms ({} metrics)",
                    snapshot.durationMillis(), snapshot.metrics().size());
        }
    }
}
