package dev.mc3.server;

import dev.mc3.Mc3;
import dev.mc3.api.cube.CubePos;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.server.level.ServerPlayer;

/**
 * Diagnostics for the movement gate: logs once when the gate has held a player for
 * {@link #WEDGE_TICKS} ticks in a row, and again when that player is released.
 */
public final class MovementGateWedgeLog {
    /** Ticks of uninterrupted holding after which a player counts as wedged. */
    static final long WEDGE_TICKS = 200L;

    private static final Map<UUID, Hold> HOLDS = new ConcurrentHashMap<>();

    private MovementGateWedgeLog() {
    }

    /** Records one movement-gate decision for the player at the given game time. */
    public static void onGateDecision(ServerPlayer player, boolean held, long gameTime) {
        UUID id = player.getUUID();
        if (!held) {
            Hold released = HOLDS.remove(id);
            if (released != null && released.logged) {
                Mc3.LOGGER.info("MC3 movement gate released {} after {} ticks",
                        player.getGameProfile().name(), gameTime - released.sinceTick);
            }
            return;
        }
        Hold hold = HOLDS.computeIfAbsent(id, ignored -> new Hold(gameTime));
        if (!hold.logged && gameTime - hold.sinceTick >= WEDGE_TICKS) {
            hold.logged = true;
            Mc3.LOGGER.warn("MC3 movement gate has held {} for {} ticks at cube {}; its cubes are not yet delivered",
                    player.getGameProfile().name(), gameTime - hold.sinceTick,
                    CubePos.ofBlock(player.getBlockX(), player.getBlockY(), player.getBlockZ()));
        }
    }

    /** Drops the player's gate state (tracking cleared, disconnect, respawn). */
    public static void forget(ServerPlayer player) {
        HOLDS.remove(player.getUUID());
    }

    private static final class Hold {
        private final long sinceTick;
        private volatile boolean logged;

        private Hold(long sinceTick) {
            this.sinceTick = sinceTick;
        }
    }
}
