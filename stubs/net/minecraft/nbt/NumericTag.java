// Stand-in for Minecraft's net.minecraft.nbt.NumericTag (not the real class): the numeric tags' common view.
package net.minecraft.nbt;

public interface NumericTag extends Tag {
    Number box();
}
