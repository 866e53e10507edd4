// Stand-in for Minecraft's net.minecraft.world.level.entity.EntityTypeTest (not the real class): only what dev.mc3 calls.
package net.minecraft.world.level.entity;

import org.jspecify.annotations.Nullable;

public interface EntityTypeTest<B, T extends B> {
    static <B, T extends B> EntityTypeTest<B, T> forClass(Class<T> type) {
        return entity -> type.isInstance(entity) ? type.cast(entity) : null;
    }

    @Nullable T tryCast(B entity);
}
