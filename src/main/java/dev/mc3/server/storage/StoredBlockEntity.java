package dev.mc3.server.storage;

import dev.mc3.api.cube.CubePos;

import java.util.Objects;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.Identifier;

/**
 * A block entity in cube storage: its cube-local position ({@link CubePos#packLocal} layout), its
 * type id and its data without the id and position entries.
 */
public record StoredBlockEntity(short localPosition, Identifier type, CompoundTag data) {
	public StoredBlockEntity {
		if (Short.toUnsignedInt(localPosition) > 0xfff) {
			throw new IllegalArgumentException("Cube-local block-entity position uses more than 12 bits: "
					+ Short.toUnsignedInt(localPosition));
		}
		Objects.requireNonNull(type, "type");
		data = Objects.requireNonNull(data, "data").copy();
	}

	public int localX() {
		return CubePos.localX(this.localPosition);
	}

	public int localY() {
		return CubePos.localY(this.localPosition);
	}

	public int localZ() {
		return CubePos.localZ(this.localPosition);
	}
}
