package dev.mc3.server.storage;

import dev.mc3.api.cube.CubePos;

import java.util.Objects;

import net.minecraft.resources.Identifier;
import net.minecraft.world.ticks.TickPriority;

/**
 * A scheduled block or fluid tick in cube storage: type id, cube-local position
 * ({@link CubePos#packLocal} layout), absolute trigger game time, priority and sub-tick order.
 */
public record StoredTick(Identifier type, short localPosition, long triggerTick, TickPriority priority,
						 long subTickOrder) {
	public StoredTick {
		Objects.requireNonNull(type, "type");
		if (Short.toUnsignedInt(localPosition) > 0xfff) {
			throw new IllegalArgumentException("Cube-local tick position uses more than 12 bits: "
					+ Short.toUnsignedInt(localPosition));
		}
		Objects.requireNonNull(priority, "priority");
	}

	/** A tick at cube-local {@code (localX, localY, localZ)}. */
	public static StoredTick of(final Identifier type, final int localX, final int localY, final int localZ,
								final long triggerTick, final TickPriority priority, final long subTickOrder) {
		return new StoredTick(type, CubePos.packLocal(localX, localY, localZ), triggerTick, priority, subTickOrder);
	}
}
