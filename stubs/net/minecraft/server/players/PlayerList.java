// Stand-in for Minecraft's net.minecraft.server.players.PlayerList (not the real class): only what dev.mc3 calls.
package net.minecraft.server.players;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;

/** The players on the server and the server's view distance. */
public class PlayerList {
    private final MinecraftServer server;
    private final List<ServerPlayer> players = new ArrayList<>();
    private int viewDistance;

    public PlayerList(MinecraftServer server, int viewDistance) {
        this.server = server;
        this.viewDistance = viewDistance;
    }

    /** A player joins: it enters its level and the level's chunk map starts tracking it. */
    public void placeNewPlayer(ServerPlayer player) {
        this.players.add(player);
        ServerLevel level = player.level();
        level.addNewPlayer(player);
    }

    /** A player leaves its level and the server. */
    public void remove(ServerPlayer player) {
        if (this.players.remove(player)) {
            player.level().removePlayerImmediately(player);
        }
    }

    public List<ServerPlayer> getPlayers() {
        return Collections.unmodifiableList(new ArrayList<>(this.players));
    }

    public int getViewDistance() {
        return this.viewDistance;
    }
}
