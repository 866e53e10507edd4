// Stand-in for Minecraft's net.minecraft.server.level.TicketType (not the real class): only what dev.mc3 calls.
package net.minecraft.server.level;

/**
 * A kind of chunk ticket: its timeout in ticks (0 = never) and what it does ({@code FLAG_*}).
 * Registered in {@code BuiltInRegistries.TICKET_TYPE}.
 */
public record TicketType(long timeout, int flags) {
    public static final long NO_TIMEOUT = 0L;
    public static final int FLAG_PERSIST = 1;
    public static final int FLAG_LOADING = 2;
    public static final int FLAG_SIMULATION = 4;
    public static final int FLAG_KEEP_DIMENSION_ACTIVE = 8;
    public static final int FLAG_CAN_EXPIRE_IF_UNLOADED = 16;

    /** A column asked for without a ticket: held until the next tick. */
    public static final TicketType UNKNOWN = new TicketType(1L, FLAG_LOADING | FLAG_CAN_EXPIRE_IF_UNLOADED);
    /** The player's view: loads the columns around a player. */
    public static final TicketType PLAYER_LOADING = new TicketType(NO_TIMEOUT, FLAG_LOADING);

    public boolean hasTimeout() {
        return this.timeout != NO_TIMEOUT;
    }
}
