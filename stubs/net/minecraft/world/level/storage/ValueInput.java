// Stand-in for Minecraft's net.minecraft.world.level.storage.ValueInput (not the real class): the data a block entity loads from.
package net.minecraft.world.level.storage;

import net.minecraft.nbt.CompoundTag;

public interface ValueInput {
    CompoundTag tag();
}
