// Stand-in for Minecraft's net.minecraft.core.Position (not the real class): a point with double coordinates.
package net.minecraft.core;

public interface Position {
    double x();

    double y();

    double z();
}
