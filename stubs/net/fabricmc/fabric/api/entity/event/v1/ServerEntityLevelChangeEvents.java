// Stand-in for Fabric API's net.fabricmc.fabric.api.entity.event.v1.ServerEntityLevelChangeEvents (not the real class): only what dev.mc3 calls; the host fires the invokers.
package net.fabricmc.fabric.api.entity.event.v1;

import net.fabricmc.fabric.api.event.Event;
import net.fabricmc.fabric.api.event.EventFactory;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;

public interface ServerEntityLevelChangeEvents {
    Event<AfterPlayerChange> AFTER_PLAYER_CHANGE_LEVEL = EventFactory.createArrayBacked(AfterPlayerChange.class, callbacks -> (player, origin, destination) -> {
        for (AfterPlayerChange callback : callbacks) {
            callback.afterChangeLevel(player, origin, destination);
        }
    });

    @FunctionalInterface
    interface AfterPlayerChange {
        void afterChangeLevel(ServerPlayer player, ServerLevel origin, ServerLevel destination);
    }
}
