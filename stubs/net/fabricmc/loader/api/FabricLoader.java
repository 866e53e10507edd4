// Stand-in for Fabric Loader's net.fabricmc.loader.api.FabricLoader (not the real class): only what dev.mc3 and the
// launcher call. The launcher sets the game directory and adds each loaded mod.
package net.fabricmc.loader.api;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.ConcurrentHashMap;

import net.fabricmc.loader.api.metadata.ModMetadata;

public final class FabricLoader {
    private static final FabricLoader INSTANCE = new FabricLoader();

    private final Map<String, ModContainer> mods = new ConcurrentHashMap<>();
    private volatile Path gameDir = Path.of("").toAbsolutePath();

    private FabricLoader() {
    }

    public static FabricLoader getInstance() {
        return INSTANCE;
    }

    public boolean isModLoaded(String id) {
        return mods.containsKey(id);
    }

    public Optional<ModContainer> getModContainer(String id) {
        return Optional.ofNullable(mods.get(id));
    }

    /** {@code <game dir>/config}, created when missing. */
    public Path getConfigDir() {
        Path dir = gameDir.resolve("config");
        try {
            Files.createDirectories(dir);
        } catch (IOException failure) {
            throw new UncheckedIOException("Cannot create the config directory " + dir, failure);
        }
        return dir;
    }

    /** Launcher: the directory the game runs in. */
    public void setGameDir(Path gameDir) {
        this.gameDir = gameDir.toAbsolutePath();
    }

    /** Launcher: records a loaded mod under its id and version. */
    public void addMod(String id, String version) {
        Version parsed = () -> version;
        ModMetadata metadata = () -> parsed;
        mods.put(id, () -> metadata);
    }
}
