// Stand-in for Minecraft's net.minecraft.commands.arguments.coordinates.Coordinates (not the real class): a parsed
// position, resolved against the command's source.
package net.minecraft.commands.arguments.coordinates;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.core.BlockPos;

public interface Coordinates {
    BlockPos getBlockPos(CommandSourceStack source);
}
