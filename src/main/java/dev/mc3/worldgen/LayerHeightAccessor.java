package dev.mc3.worldgen;

import net.minecraft.world.level.LevelHeightAccessor;

/**
 * A fixed vertical range in a layer generator's native frame: {@code height} blocks upward from
 * {@code minY}.
 */
public record LayerHeightAccessor(int minY, int height) implements LevelHeightAccessor {
    public LayerHeightAccessor {
        if (height < 0) {
            throw new IllegalArgumentException("Layer height must not be negative, got " + height);
        }
    }

    @Override
    public int getMinY() {
        return minY;
    }

    @Override
    public int getHeight() {
        return height;
    }
}
