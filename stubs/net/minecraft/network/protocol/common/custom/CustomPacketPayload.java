// Stand-in for Minecraft's net.minecraft.network.protocol.common.custom.CustomPacketPayload (not the real class):
// only what dev.mc3 calls.
package net.minecraft.network.protocol.common.custom;

import net.minecraft.resources.Identifier;

public interface CustomPacketPayload {
    Type<? extends CustomPacketPayload> type();

    record Type<T extends CustomPacketPayload>(Identifier id) {
    }
}
