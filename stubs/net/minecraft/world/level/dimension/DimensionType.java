// Stand-in for Minecraft's net.minecraft.world.level.dimension.DimensionType (not the real class): only what dev.mc3 calls.
package net.minecraft.world.level.dimension;

import java.nio.file.Path;

import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.level.Level;

/** Build height of a dimension and whether it has sky light. */
public record DimensionType(boolean hasSkyLight, boolean hasCeiling, int minY, int height, int logicalHeight) {
    /** The overworld saves in the world folder itself, every other dimension under dimensions/<namespace>/<path>. */
    public static Path getStorageFolder(ResourceKey<Level> dimension, Path worldFolder) {
        if (dimension.equals(Level.OVERWORLD)) {
            return worldFolder;
        }
        Identifier id = dimension.identifier();
        return worldFolder.resolve("dimensions").resolve(id.getNamespace()).resolve(id.getPath());
    }
}
