// Stand-in for Minecraft's net.minecraft.world.level.WorldGenLevel (not the real class): only what dev.mc3 calls.
package net.minecraft.world.level;

import java.util.function.Supplier;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;

import org.jspecify.annotations.Nullable;

/** A level that features and structures are placed into. */
public interface WorldGenLevel extends LevelAccessor {
    long getSeed();

    default boolean ensureCanWrite(BlockPos pos) {
        return true;
    }

    default void setCurrentlyGenerating(@Nullable Supplier<String> currentlyGenerating) {
    }

    ServerLevel getLevel();
}
