// Stand-in for Minecraft's net.minecraft.world.level.chunk.PalettedContainerRO (not the real class): only what dev.mc3 calls.
package net.minecraft.world.level.chunk;

import java.util.function.Consumer;
import java.util.function.Predicate;

import net.minecraft.network.FriendlyByteBuf;

public interface PalettedContainerRO<T> {
    T get(int x, int y, int z);

    void getAll(Consumer<T> consumer);

    boolean maybeHas(Predicate<T> predicate);

    /** 0 when the container holds a single value. */
    int bitsPerEntry();

    void write(FriendlyByteBuf buf);

    PalettedContainer<T> copy();

    PalettedContainer<T> recreate();
}
