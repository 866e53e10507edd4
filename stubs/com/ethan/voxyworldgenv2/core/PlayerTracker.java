// Stand-in for Voxy World Gen V2's com.ethan.voxyworldgenv2.core.PlayerTracker (not the real class): the member dev.mc3's
// mixin targets; the players online, whom generation and broadcasts serve.
package com.ethan.voxyworldgenv2.core;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import net.minecraft.server.level.ServerPlayer;

public final class PlayerTracker {
    public static final PlayerTracker INSTANCE = new PlayerTracker();
    private final List<ServerPlayer> players = new ArrayList<>();

    public synchronized void add(ServerPlayer player) {
        this.players.add(player);
    }

    public synchronized void remove(ServerPlayer player) {
        this.players.remove(player);
    }

    public synchronized Collection<ServerPlayer> getPlayers() {
        return List.copyOf(this.players);
    }

    public synchronized int online() {
        return this.players.size();
    }
}
