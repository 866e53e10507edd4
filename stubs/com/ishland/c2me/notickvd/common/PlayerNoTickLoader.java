// Stand-in for C2ME's com.ishland.c2me.notickvd.common.PlayerNoTickLoader (not the real class): the members dev.mc3's
// mixin names; each tick it loads the columns around every player of its level out to the no-tick distance (two past
// the view distance), one ticket at a time, nearest first, and drops the tickets that fall out of that area.
package com.ishland.c2me.notickvd.common;

import it.unimi.dsi.fastutil.longs.LongOpenHashSet;
import java.util.concurrent.atomic.AtomicLong;

import net.minecraft.server.level.ChunkLevel;
import net.minecraft.server.level.ChunkMap;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.level.TicketType;
import net.minecraft.world.level.ChunkPos;

public class PlayerNoTickLoader {
    public static final AtomicLong ADDED = new AtomicLong();
    public static final AtomicLong REFUSED = new AtomicLong();
    private static final TicketType NO_TICK = new TicketType(TicketType.NO_TIMEOUT, TicketType.FLAG_LOADING);
    private static final int EXTRA_DISTANCE = 2;
    private static final int TICKETS_PER_TICK = 4;

    private final ServerLevel level;
    private final ChunkMap tacs;
    private final LongOpenHashSet ticketed = new LongOpenHashSet();

    public PlayerNoTickLoader(ServerLevel level, ChunkMap tacs) {
        this.level = level;
        this.tacs = tacs;
    }

    public void tick() {
        int distance = this.level.getServer().getPlayerList().getViewDistance() + EXTRA_DISTANCE;
        this.ticketed.removeIf(packed -> {
            ChunkPos pos = ChunkPos.unpack(packed);
            for (ServerPlayer player : this.level.players()) {
                if (Math.max(Math.abs(pos.x() - (player.getBlockX() >> 4)), Math.abs(pos.z() - (player.getBlockZ() >> 4))) <= distance) {
                    return false;
                }
            }
            this.tacs.getDistanceManager().removeTicket(NO_TICK, pos, ChunkLevel.FULL_CHUNK_LEVEL);
            return true;
        });
        int budget = TICKETS_PER_TICK;
        for (ServerPlayer player : this.level.players()) {
            int centerX = player.getBlockX() >> 4;
            int centerZ = player.getBlockZ() >> 4;
            for (int ring = 0; ring <= distance && budget > 0; ring++) {
                for (int dx = -ring; dx <= ring && budget > 0; dx++) {
                    for (int dz = -ring; dz <= ring && budget > 0; dz++) {
                        ChunkPos pos = new ChunkPos(centerX + dx, centerZ + dz);
                        if (Math.max(Math.abs(dx), Math.abs(dz)) != ring || this.ticketed.contains(pos.pack())) {
                            continue;
                        }
                        if (!this.addOneTicket(pos)) {
                            REFUSED.incrementAndGet();
                            return;
                        }
                        ADDED.incrementAndGet();
                        budget--;
                    }
                }
            }
        }
    }

    /** Adds the loading ticket of one column; true when it was added. */
    boolean addOneTicket(ChunkPos pos) {
        this.tacs.getDistanceManager().addTicket(NO_TICK, pos, ChunkLevel.FULL_CHUNK_LEVEL);
        this.ticketed.add(pos.pack());
        return true;
    }
}
