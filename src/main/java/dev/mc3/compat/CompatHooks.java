package dev.mc3.compat;

import dev.mc3.api.cube.CubePos;

import voxy.VoxyIngest;

import net.fabricmc.loader.api.FabricLoader;
import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.world.level.chunk.DataLayer;
import net.minecraft.world.level.chunk.LevelChunkSection;

import org.jspecify.annotations.Nullable;

/**
 * Fan-out of client cube events to the renderer mods. Every hook is called whether or not its mod
 * is present and does nothing by itself when it is absent.
 *
 * <p>Sodium builds its meshes from the client level, which already holds the cube's mirror and
 * light, so a dispatch is a rebuild request for the cube's render section. Voxy keeps its own copy:
 * each cube's section and light are handed to its ingest entry.
 */
public final class CompatHooks {
    private static final boolean SODIUM_LOADED = FabricLoader.getInstance().isModLoaded("sodium");
    private static final boolean VOXY_LOADED = FabricLoader.getInstance().isModLoaded("voxy");

    private CompatHooks() {
    }

    public static boolean isSodiumActive() {
        return SODIUM_LOADED;
    }

    public static boolean isVoxyActive() {
        return VOXY_LOADED;
    }

    /** Asks Sodium to rebuild the cube's render section; true when the request went out. */
    public static boolean onSodiumCubeChanged(ClientLevel level, CubePos cube, LevelChunkSection section,
            @Nullable DataLayer skyLight, @Nullable DataLayer blockLight, boolean becameNonEmpty) {
        return requestSodiumRebuild(level, cube);
    }

    /** Asks Sodium to rebuild a re-promoted cube's render section; true when the request went out. */
    public static boolean onSodiumCubeApplied(ClientLevel level, CubePos cube, LevelChunkSection section,
            @Nullable DataLayer skyLight, @Nullable DataLayer blockLight) {
        return requestSodiumRebuild(level, cube);
    }

    /**
     * A mirrored cube's light changed. The light drain already marks the sections around it for
     * rebuild, which Sodium follows, so nothing more is needed here.
     */
    public static void onCubeLight(ClientLevel level, CubePos cube, LevelChunkSection section,
            @Nullable DataLayer skyLight, @Nullable DataLayer blockLight) {
    }

    /** A held cube was dropped; its emptied section is re-rendered through the level's own dirty marks. */
    public static void onCubeForgot(ClientLevel level, CubePos cube) {
    }

    /** Called from the client thread and from the Voxy ingest worker; keeps no state. */
    public static void onVoxyIngest(ClientLevel level, CubePos cube, LevelChunkSection section,
            @Nullable DataLayer skyLight, @Nullable DataLayer blockLight) {
        if (VOXY_LOADED) {
            VoxyIngest.ingest(level.dimension(), cube.x(), cube.y(), cube.z(), section, skyLight, blockLight);
        }
    }

    /** Voxy holds its own snapshot, so an edited cube is handed to it again as a whole section. */
    public static void onVoxyCubeChanged(ClientLevel level, CubePos cube, LevelChunkSection section,
            @Nullable DataLayer skyLight, @Nullable DataLayer blockLight, boolean becameNonEmpty) {
        onVoxyIngest(level, cube, section, skyLight, blockLight);
    }

    private static boolean requestSodiumRebuild(ClientLevel level, CubePos cube) {
        Minecraft minecraft = Minecraft.getInstance();
        if (!SODIUM_LOADED || minecraft.level != level) {
            return false;
        }
        minecraft.levelExtractor.setSectionDirty(cube.x(), cube.y(), cube.z());
        return true;
    }
}
