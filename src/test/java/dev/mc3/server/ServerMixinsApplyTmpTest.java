package dev.mc3.server;

import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

class ServerMixinsApplyTmpTest {
    @Test
    void mixinsApply() throws Exception {
        String[] targets = {
            "net.minecraft.server.level.ServerPlayer",
            "net.minecraft.server.network.PlayerChunkSender",
            "net.minecraft.server.level.ChunkMap",
            "net.minecraft.server.level.ChunkHolder",
            "net.minecraft.server.level.DistanceManager",
            "net.minecraft.server.MinecraftServer",
            "net.minecraft.server.level.ServerLevel",
            "net.minecraft.world.level.NaturalSpawner",
        };
        for (String name : targets) {
            Class<?> c = Class.forName(name, true, getClass().getClassLoader());
            System.out.println("loaded " + c + " interfaces=" + java.util.Arrays.toString(c.getInterfaces()));
        }
        assertTrue(dev.mc3.server.CubeTrackedPlayer.class.isAssignableFrom(net.minecraft.server.level.ServerPlayer.class));
        assertTrue(dev.mc3.server.PlayerChunkSenderAccess.class.isAssignableFrom(net.minecraft.server.network.PlayerChunkSender.class));
        assertTrue(dev.mc3.server.ChunkSaveBackpressure.Stats.class.isAssignableFrom(net.minecraft.server.level.ChunkMap.class));
        Object sender = new net.minecraft.server.network.PlayerChunkSender(true);
        assertTrue(((dev.mc3.server.PlayerChunkSenderAccess) sender).mc3$getCubeSender() != null);
        for (var m : net.minecraft.server.level.ChunkMap.class.getDeclaredMethods()) {
            if (m.getName().contains("mc3")) System.out.println("  ChunkMap." + m.getName());
        }
        for (var m : net.minecraft.server.level.ServerLevel.class.getDeclaredMethods()) {
            if (m.getName().contains("mc3")) System.out.println("  ServerLevel." + m.getName());
        }
    }
}
