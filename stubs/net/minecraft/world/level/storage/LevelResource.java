// Stand-in for Minecraft's net.minecraft.world.level.storage.LevelResource (not the real class): only what dev.mc3 calls.
package net.minecraft.world.level.storage;

/** A file or folder inside a world's save folder. */
public final class LevelResource {
    public static final LevelResource ROOT = new LevelResource(".");

    private final String id;

    private LevelResource(String id) {
        this.id = id;
    }

    public String getId() {
        return id;
    }
}
