/*
 * Starts the client cube handling when the client mod loads.
 */
package dev.mc3.client;

import net.fabricmc.api.ClientModInitializer;

/** The client entrypoint. */
public final class Mc3Client implements ClientModInitializer {
    @Override
    public void onInitializeClient() {
        Mc3ClientCubes.init();
    }
}
