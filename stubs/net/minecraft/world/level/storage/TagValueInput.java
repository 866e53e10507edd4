// Stand-in for Minecraft's net.minecraft.world.level.storage.TagValueInput (not the real class): only what dev.mc3 calls.
package net.minecraft.world.level.storage;

import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.util.ProblemReporter;

public record TagValueInput(ProblemReporter problemReporter, HolderLookup.Provider lookup, CompoundTag tag) implements ValueInput {
    public static ValueInput create(ProblemReporter problemReporter, HolderLookup.Provider lookup, CompoundTag tag) {
        return new TagValueInput(problemReporter, lookup, tag);
    }
}
