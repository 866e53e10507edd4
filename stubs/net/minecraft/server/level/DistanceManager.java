// Stand-in for Minecraft's net.minecraft.server.level.DistanceManager (not the real class): only what dev.mc3 calls.
package net.minecraft.server.level;

import it.unimi.dsi.fastutil.longs.Long2IntMap;
import it.unimi.dsi.fastutil.longs.Long2IntOpenHashMap;
import it.unimi.dsi.fastutil.longs.Long2ObjectMap;
import it.unimi.dsi.fastutil.longs.Long2ObjectOpenHashMap;
import it.unimi.dsi.fastutil.longs.LongOpenHashSet;
import it.unimi.dsi.fastutil.longs.LongSet;
import it.unimi.dsi.fastutil.objects.ObjectOpenHashSet;
import it.unimi.dsi.fastutil.objects.ObjectSet;
import java.util.ArrayList;
import java.util.List;

import net.minecraft.core.SectionPos;
import net.minecraft.world.level.ChunkPos;

/**
 * The column tickets of a level and the ticket level they give each column: a ticket of level L
 * gives L + d to columns d columns away (chessboard distance). Players hold a loading ticket over
 * their view distance.
 */
public class DistanceManager {
    private final Long2ObjectMap<List<Ticket>> tickets = new Long2ObjectOpenHashMap<>();
    private final Long2ObjectMap<ObjectSet<ServerPlayer>> playersPerChunk = new Long2ObjectOpenHashMap<>();
    private final Long2IntMap levels = new Long2IntOpenHashMap();
    private boolean dirty;
    private long ticketTickCounter;
    private int viewDistance = 10;

    public DistanceManager() {
        this.levels.defaultReturnValue(ChunkLevel.MAX_LEVEL + 1);
    }

    public void addTicket(TicketType type, ChunkPos pos, int ticketLevel) {
        Ticket ticket = new Ticket(type, ticketLevel);
        ticket.setCreatedTick(this.ticketTickCounter);
        this.tickets.computeIfAbsent(pos.pack(), key -> new ArrayList<>()).add(ticket);
        this.dirty = true;
    }

    /** Removes one ticket of that type and level from the column, if it has one. */
    public void removeTicket(TicketType type, ChunkPos pos, int ticketLevel) {
        List<Ticket> list = this.tickets.get(pos.pack());
        if (list != null && list.remove(new Ticket(type, ticketLevel))) {
            if (list.isEmpty()) {
                this.tickets.remove(pos.pack());
            }
            this.dirty = true;
        }
    }

    public void addTicketWithRadius(TicketType type, ChunkPos pos, int radius) {
        this.addTicket(type, pos, ChunkLevel.FULL_CHUNK_LEVEL - radius);
    }

    public void removeTicketWithRadius(TicketType type, ChunkPos pos, int radius) {
        this.removeTicket(type, pos, ChunkLevel.FULL_CHUNK_LEVEL - radius);
    }

    /** A player entered the section: its column gets the player's loading ticket. */
    public void addPlayer(SectionPos pos, ServerPlayer player) {
        ChunkPos column = new ChunkPos(pos.x(), pos.z());
        ObjectSet<ServerPlayer> players = this.playersPerChunk.computeIfAbsent(column.pack(), key -> new ObjectOpenHashSet<>());
        if (players.isEmpty()) {
            this.addTicket(TicketType.PLAYER_LOADING, column, this.playerTicketLevel());
        }
        players.add(player);
    }

    public void removePlayer(SectionPos pos, ServerPlayer player) {
        ChunkPos column = new ChunkPos(pos.x(), pos.z());
        ObjectSet<ServerPlayer> players = this.playersPerChunk.get(column.pack());
        if (players == null || !players.remove(player)) {
            return;
        }
        if (players.isEmpty()) {
            this.playersPerChunk.remove(column.pack());
            this.removeTicket(TicketType.PLAYER_LOADING, column, this.playerTicketLevel());
        }
    }

    /** Changes the players' loading radius; their tickets are re-issued at the new level. */
    public void updatePlayerTickets(int viewDistance) {
        int oldLevel = this.playerTicketLevel();
        this.viewDistance = viewDistance;
        int newLevel = this.playerTicketLevel();
        if (oldLevel == newLevel) {
            return;
        }
        for (long key : this.playersPerChunk.keySet()) {
            ChunkPos column = ChunkPos.unpack(key);
            this.removeTicket(TicketType.PLAYER_LOADING, column, oldLevel);
            this.addTicket(TicketType.PLAYER_LOADING, column, newLevel);
        }
    }

    private int playerTicketLevel() {
        return ChunkLevel.FULL_CHUNK_LEVEL - this.viewDistance;
    }

    /** Ages the tickets and drops the expired ones. */
    public void purgeStaleTickets() {
        this.ticketTickCounter++;
        var iterator = this.tickets.long2ObjectEntrySet().iterator();
        while (iterator.hasNext()) {
            var entry = iterator.next();
            if (entry.getValue().removeIf(ticket -> ticket.isTimedOut(this.ticketTickCounter))) {
                this.dirty = true;
            }
            if (entry.getValue().isEmpty()) {
                iterator.remove();
            }
        }
    }

    /** Recomputes the column levels if any ticket changed; true when something changed. */
    public boolean runAllUpdates() {
        if (!this.dirty) {
            return false;
        }
        this.dirty = false;
        this.levels.clear();
        for (Long2ObjectMap.Entry<List<Ticket>> entry : this.tickets.long2ObjectEntrySet()) {
            int best = ChunkLevel.MAX_LEVEL + 1;
            for (Ticket ticket : entry.getValue()) {
                best = Math.min(best, ticket.getTicketLevel());
            }
            int radius = ChunkLevel.MAX_LEVEL - best;
            if (radius < 0) {
                continue;
            }
            int cx = ChunkPos.getX(entry.getLongKey());
            int cz = ChunkPos.getZ(entry.getLongKey());
            for (int dx = -radius; dx <= radius; dx++) {
                for (int dz = -radius; dz <= radius; dz++) {
                    int level = best + Math.max(Math.abs(dx), Math.abs(dz));
                    long key = ChunkPos.pack(cx + dx, cz + dz);
                    if (level < this.levels.get(key)) {
                        this.levels.put(key, level);
                    }
                }
            }
        }
        return true;
    }

    /** The column's ticket level; above {@link ChunkLevel#MAX_LEVEL} when no ticket reaches it. */
    public int getTicketLevelAt(long packedChunk) {
        return this.levels.get(packedChunk);
    }

    /** The columns a ticket holds loaded as full chunks. */
    public LongSet getFullChunks() {
        LongSet full = new LongOpenHashSet();
        for (Long2IntMap.Entry entry : this.levels.long2IntEntrySet()) {
            if (ChunkLevel.isLoaded(entry.getIntValue())) {
                full.add(entry.getLongKey());
            }
        }
        return full;
    }
}
