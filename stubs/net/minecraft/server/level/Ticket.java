// Stand-in for Minecraft's net.minecraft.server.level.Ticket (not the real class): only what dev.mc3 calls.
package net.minecraft.server.level;

/** A ticket on one column: its type, its level (lower loads more) and, for expiring types, when it was added. */
public final class Ticket {
    private final TicketType type;
    private final int ticketLevel;
    private long createdTick;

    public Ticket(TicketType type, int ticketLevel) {
        this.type = type;
        this.ticketLevel = ticketLevel;
    }

    public TicketType getType() {
        return this.type;
    }

    public int getTicketLevel() {
        return this.ticketLevel;
    }

    void setCreatedTick(long tick) {
        this.createdTick = tick;
    }

    boolean isTimedOut(long currentTick) {
        return this.type.hasTimeout() && currentTick - this.createdTick > this.type.timeout();
    }

    @Override
    public boolean equals(Object other) {
        return other instanceof Ticket ticket && ticket.type == this.type && ticket.ticketLevel == this.ticketLevel;
    }

    @Override
    public int hashCode() {
        return 31 * System.identityHashCode(this.type) + this.ticketLevel;
    }

    @Override
    public String toString() {
        return "Ticket[" + this.type + " " + this.ticketLevel + "]";
    }
}
