/*
 * Mod entry point: at startup it runs a compatibility hook, loads the config, then sets up
 * worldgen and server code and the optional mod integrations, and logs a startup line. It also
 * keeps a process-wide reference to the running server, written and read through static accessors.
 */
package dev.mc3;

import dev.mc3.compat.C2MECompat;
import dev.mc3.compat.bluemap.BlueMapCompat;
import dev.mc3.compat.dh.DistantHorizonsCompat;
import dev.mc3.compat.immersiveportals.ImmersivePortalsCompat;
import dev.mc3.server.Mc3Server;
import dev.mc3.worldgen.Mc3Worldgen;

import net.fabricmc.api.ModInitializer;
import net.minecraft.server.MinecraftServer;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class Mc3 implements ModInitializer {
    public static final String MOD_ID = "mc3";
    public static final String MOD_NAME = "Minecraft Cubed";
    public static final Logger LOGGER = LoggerFactory.getLogger(MOD_NAME);

    /**
     * Volatile, so a server stored by one thread is visible to reads on other threads; it stays
     * null until setCurrentServer is called.
     */
    private static volatile MinecraftServer currentServer;

    @Override
    public void onInitialize() {
        // This runs before the config is loaded, so anything it read from the config would still
        // be the defaults.
        C2MECompat.init();
        // Load the config before the worldgen and server setup that read it.
        Mc3Config.load();
        Mc3Worldgen.init();
        Mc3Server.init();
        // Optional mod integrations.
        ImmersivePortalsCompat.init();
        BlueMapCompat.init();
        DistantHorizonsCompat.init();
        LOGGER.info("MC\u00b3 (Minecraft Cubed) initializing");
    }

    public static void setCurrentServer(MinecraftServer server) {
        currentServer = server;
    }

    public static MinecraftServer getCurrentServer() {
        return currentServer;
    }
}
