// Stand-in for Minecraft's net.minecraft.server.level.ServerPlayer (not the real class): only what dev.mc3 calls.
package net.minecraft.server.level;

import com.mojang.authlib.GameProfile;
import net.fabricmc.fabric.api.entity.event.v1.ServerEntityLevelChangeEvents;
import net.minecraft.server.network.ServerGamePacketListenerImpl;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.ChunkPos;

/** A player on the server: its position (as an entity), its profile, its connection and its view distance. */
public class ServerPlayer extends Player {
    public ServerGamePacketListenerImpl connection;
    private final GameProfile gameProfile;
    private int requestedViewDistance = 2;

    public ServerPlayer(ServerLevel level, GameProfile gameProfile) {
        super(level);
        this.gameProfile = gameProfile;
        this.uuid = gameProfile.id();
    }

    @Override
    public ServerLevel level() {
        return (ServerLevel) super.level();
    }

    public GameProfile getGameProfile() {
        return this.gameProfile;
    }

    /** The view distance the client asked for. */
    public int requestedViewDistance() {
        return this.requestedViewDistance;
    }

    public void setRequestedViewDistance(int viewDistance) {
        this.requestedViewDistance = viewDistance;
    }

    @Override
    public boolean isSpectator() {
        return false;
    }

    public ChunkPos chunkPosition() {
        return new ChunkPos(this.getBlockX() >> 4, this.getBlockZ() >> 4);
    }

    /** The player's own tick, run by its connection: the chunk map follows its position. */
    public void doTick() {
        this.level().getChunkSource().move(this);
    }

    /** Moves the player within its level. */
    public void teleportTo(double x, double y, double z) {
        this.connection.teleport(x, y, z, this.getYRot(), this.getXRot());
    }

    /** Moves the player into another level (or within its own). */
    public void teleportTo(ServerLevel destination, double x, double y, double z, float yRot, float xRot) {
        ServerLevel origin = this.level();
        if (destination != origin) {
            origin.removePlayerImmediately(this);
            this.setLevel(destination);
            this.setPos(x, y, z);
            this.setYRot(yRot);
            this.setXRot(xRot);
            destination.addNewPlayer(this);
            ServerEntityLevelChangeEvents.AFTER_PLAYER_CHANGE_LEVEL.invoker().afterChangeLevel(this, origin, destination);
        } else {
            this.connection.teleport(x, y, z, yRot, xRot);
        }
    }
}
