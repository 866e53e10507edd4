package dev.mc3.server.storage;

import dev.mc3.api.cube.CubePos;

import io.netty.buffer.Unpooled;

import java.util.List;
import java.util.Objects;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.world.level.chunk.LevelChunkSection;
import net.minecraft.world.level.chunk.PalettedContainerFactory;
import net.minecraft.world.level.chunk.status.ChunkStatus;

import org.jetbrains.annotations.Nullable;

/**
 * The immutable disk and transfer form of one cube: its encoded section, post-processing offsets,
 * optional light layers, block entities, scheduled ticks and bookkeeping.
 *
 * @param sectionData the section in the network section encoding ({@link #encodeSection})
 */
public record StoredCube(
		CubePos position,
		byte[] sectionData,
		short[] postProcessing,
		byte @Nullable [] skyLight,
		byte @Nullable [] blockLight,
		List<StoredBlockEntity> blockEntities,
		List<StoredTick> blockTicks,
		List<StoredTick> fluidTicks,
		ChunkStatus status,
		CubeTerrainProvenance terrainProvenance,
		boolean dirty,
		long inhabitedTime,
		long lastUpdate) {
	/** Bytes of one nibble light layer. */
	public static final int LIGHT_BYTES = 2048;

	public StoredCube {
		Objects.requireNonNull(position, "position");
		sectionData = Objects.requireNonNull(sectionData, "sectionData").clone();
		postProcessing = Objects.requireNonNull(postProcessing, "postProcessing").clone();
		skyLight = copyLight(skyLight, "sky");
		blockLight = copyLight(blockLight, "block");
		blockEntities = List.copyOf(Objects.requireNonNull(blockEntities, "blockEntities"));
		blockTicks = List.copyOf(Objects.requireNonNull(blockTicks, "blockTicks"));
		fluidTicks = List.copyOf(Objects.requireNonNull(fluidTicks, "fluidTicks"));
		Objects.requireNonNull(status, "status");
		Objects.requireNonNull(terrainProvenance, "terrainProvenance");
	}

	/** The section's block states and biomes in the network section encoding. */
	public static byte[] encodeSection(final LevelChunkSection section) {
		Objects.requireNonNull(section, "section");
		final FriendlyByteBuf buffer = new FriendlyByteBuf(Unpooled.buffer());
		try {
			section.write(buffer);
			final byte[] encoded = new byte[buffer.readableBytes()];
			buffer.readBytes(encoded);
			return encoded;
		} finally {
			buffer.release();
		}
	}

	/** Decodes {@link #sectionData()} into a fresh section; trailing bytes are refused. */
	public LevelChunkSection decodeSection(final PalettedContainerFactory containerFactory) {
		Objects.requireNonNull(containerFactory, "containerFactory");
		final LevelChunkSection section = new LevelChunkSection(containerFactory);
		final FriendlyByteBuf buffer = new FriendlyByteBuf(Unpooled.wrappedBuffer(this.sectionData));
		try {
			section.read(buffer);
			if (buffer.isReadable()) {
				throw new IllegalArgumentException("Stored section of " + this.position + " has "
						+ buffer.readableBytes() + " trailing bytes");
			}
		} finally {
			buffer.release();
		}
		return section;
	}

	private static byte @Nullable [] copyLight(final byte @Nullable [] light, final String kind) {
		if (light == null) {
			return null;
		}
		if (light.length != LIGHT_BYTES) {
			throw new IllegalArgumentException("Stored " + kind + " light must hold " + LIGHT_BYTES
					+ " bytes, got " + light.length);
		}
		return light.clone();
	}
}
