// Stand-in for Minecraft's net.minecraft.commands.arguments.coordinates.WorldCoordinates (not the real class): three
// absolute or {@code ~}-relative coordinates.
package net.minecraft.commands.arguments.coordinates;

import com.mojang.brigadier.StringReader;
import com.mojang.brigadier.exceptions.CommandSyntaxException;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.core.BlockPos;
import net.minecraft.world.phys.Vec3;

public record WorldCoordinates(double x, boolean relativeX, double y, boolean relativeY, double z, boolean relativeZ)
        implements Coordinates {
    public static WorldCoordinates parseInt(StringReader reader) throws CommandSyntaxException {
        int start = reader.getCursor();
        String[] parts = new String[3];
        for (int i = 0; i < 3; i++) {
            if (i > 0) {
                if (!reader.canRead() || reader.peek() != ' ') {
                    reader.setCursor(start);
                    throw new CommandSyntaxException("Incomplete (expected 3 coordinates)", reader.getString(), start);
                }
                reader.skip();
            }
            parts[i] = reader.readUnquotedString();
        }
        try {
            return new WorldCoordinates(value(parts[0]), parts[0].startsWith("~"), value(parts[1]), parts[1].startsWith("~"),
                    value(parts[2]), parts[2].startsWith("~"));
        } catch (NumberFormatException invalid) {
            reader.setCursor(start);
            // In this stub, every malformed coordinate gives this one message, reported at the
            // start of the three coordinates; Minecraft instead reports the failed number read
            // itself, such as an invalid integer.
            throw new CommandSyntaxException("Invalid block position", reader.getString(), start);
        }
    }

    private static double value(String part) {
        if (part.startsWith("~")) return part.length() == 1 ? 0.0 : Double.parseDouble(part.substring(1));
        return Integer.parseInt(part);
    }

    @Override
    public BlockPos getBlockPos(CommandSourceStack source) {
        Vec3 at = source.getPosition();
        return BlockPos.containing(relativeX ? at.x + x : x, relativeY ? at.y + y : y, relativeZ ? at.z + z : z);
    }
}
