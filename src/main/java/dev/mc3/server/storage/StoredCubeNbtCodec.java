/*
 * Converts a StoredCube to the NBT compound of its cube file and back. encode writes every field
 * under fixed string keys; decode reads them back, checks ranges, names and ids, and fills
 * defaults for optional fields. Light layers are written only when present. Cube-local positions
 * and post-processing offsets are stored as unsigned ints, and decode accepts only 0..4095 for
 * them. Any IllegalArgumentException or IllegalStateException raised while decoding, including
 * those from the record constructors, is rethrown as an IOException, so callers see a single
 * failure type.
 */
package dev.mc3.server.storage;

import dev.mc3.api.cube.CubePos;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.resources.Identifier;
import net.minecraft.world.level.chunk.status.ChunkStatus;
import net.minecraft.world.ticks.TickPriority;

import org.jetbrains.annotations.Nullable;

/** Encodes a {@link StoredCube} as the NBT compound of its cube file, and back. */
final class StoredCubeNbtCodec {
	/**
	 * Top-level keys of the cube compound. decode looks up the same constants that encode writes,
	 * so renaming one leaves files written under the old name unreadable.
	 */
	private static final String X = "x";
	private static final String Y = "y";
	private static final String Z = "z";
	private static final String SECTION = "section";
	private static final String POST_PROCESSING = "post_processing";
	private static final String SKY_LIGHT = "sky_light";
	private static final String BLOCK_LIGHT = "block_light";
	private static final String BLOCK_ENTITIES = "block_entities";
	private static final String BLOCK_TICKS = "block_ticks";
	private static final String FLUID_TICKS = "fluid_ticks";
	private static final String STATUS = "status";
	private static final String PROVENANCE = "provenance";
	private static final String DIRTY = "dirty";
	private static final String INHABITED_TIME = "inhabited_time";
	private static final String LAST_UPDATE = "last_update";
	/**
	 * Keys used inside block-entity and tick entries rather than at the top level; ID and POSITION
	 * are shared by both entry kinds.
	 */
	private static final String POSITION = "pos";
	private static final String ID = "id";
	private static final String DATA = "data";
	private static final String TRIGGER = "t";
	private static final String PRIORITY = "p";
	private static final String SUB_TICK = "s";

	/** Statuses a stored cube can carry; the file holds the status name. */
	private static final List<ChunkStatus> STATUSES = List.of(
			ChunkStatus.BIOMES, ChunkStatus.NOISE, ChunkStatus.SURFACE, ChunkStatus.CARVERS, ChunkStatus.FULL);

	StoredCubeNbtCodec() {
	}

	/**
	 * Builds a fresh compound for the cube. Light keys are left out when a layer is null, which
	 * decode reads back as null. Block-entity data is copied so the returned tag does not share a
	 * compound with the cube.
	 */
	CompoundTag encode(final StoredCube cube) {
		Objects.requireNonNull(cube, "cube");
		final CompoundTag tag = new CompoundTag();
		tag.putInt(X, cube.position().x());
		tag.putInt(Y, cube.position().y());
		tag.putInt(Z, cube.position().z());
		tag.putByteArray(SECTION, cube.sectionData());
		final short[] postProcessing = cube.postProcessing();
		// Shorts are widened as unsigned values, so a short of -1 would be written as 65535 rather
		// than -1.
		final int[] offsets = new int[postProcessing.length];
		for (int index = 0; index < postProcessing.length; index++) {
			offsets[index] = Short.toUnsignedInt(postProcessing[index]);
		}
		tag.putIntArray(POST_PROCESSING, offsets);
		if (cube.skyLight() != null) {
			tag.putByteArray(SKY_LIGHT, cube.skyLight());
		}
		if (cube.blockLight() != null) {
			tag.putByteArray(BLOCK_LIGHT, cube.blockLight());
		}
		// Each block entity becomes a compound holding pos, id and data, in the cube's list order.
		final ListTag blockEntities = new ListTag();
		for (final StoredBlockEntity blockEntity : cube.blockEntities()) {
			final CompoundTag entry = new CompoundTag();
			entry.putInt(POSITION, Short.toUnsignedInt(blockEntity.localPosition()));
			entry.putString(ID, blockEntity.type().toString());
			entry.put(DATA, blockEntity.data().copy());
			blockEntities.add(entry);
		}
		tag.put(BLOCK_ENTITIES, blockEntities);
		tag.put(BLOCK_TICKS, encodeTicks(cube.blockTicks()));
		tag.put(FLUID_TICKS, encodeTicks(cube.fluidTicks()));
		// The status is stored by name, and decode recognises only the names in STATUSES.
		tag.putString(STATUS, cube.status().getName());
		// The provenance is stored by its serialized name, so the enum constant can be renamed
		// without changing files.
		tag.putString(PROVENANCE, cube.terrainProvenance().kind().serializedName());
		tag.putBoolean(DIRTY, cube.dirty());
		tag.putLong(INHABITED_TIME, cube.inhabitedTime());
		tag.putLong(LAST_UPDATE, cube.lastUpdate());
		return tag;
	}

	/** Decodes a cube file's compound; malformed content fails with an {@link IOException}. */
	StoredCube decode(final CompoundTag tag) throws IOException {
		Objects.requireNonNull(tag, "tag");
		// A light array that is not 2048 bytes, or a position over 12 bits, fails in a record
		// constructor with IllegalArgumentException; the catch at the end turns that into an
		// IOException.
		try {
			final CubePos position = CubePos.of(requireInt(tag, X), requireInt(tag, Y), requireInt(tag, Z));
			final byte[] section = tag.getByteArray(SECTION)
					.orElseThrow(() -> new IOException("Cube file lacks its section data"));
			// A missing post-processing array becomes an empty one, whereas missing section data
			// is an error.
			final int[] offsets = tag.getIntArray(POST_PROCESSING).orElseGet(() -> new int[0]);
			final short[] postProcessing = new short[offsets.length];
			for (int index = 0; index < offsets.length; index++) {
				// Offsets must fit the 12-bit cube-local packing: 4095 is accepted and cast to a
				// short, while 4096 or -1 fails.
				if (offsets[index] < 0 || offsets[index] > 0xfff) {
					throw new IOException("Post-processing offset out of range: " + offsets[index]);
				}
				postProcessing[index] = (short) offsets[index];
			}
			// Absent light layers stay null; StoredCube accepts null, or arrays of exactly 2048
			// bytes.
			final byte[] skyLight = tag.getByteArray(SKY_LIGHT).orElse(null);
			final byte[] blockLight = tag.getByteArray(BLOCK_LIGHT).orElse(null);
			// A missing block-entity list reads as empty, and so does the tick list further down.
			final ListTag blockEntityList = tag.getListOrEmpty(BLOCK_ENTITIES);
			final List<StoredBlockEntity> blockEntities = new ArrayList<>(blockEntityList.size());
			for (int index = 0; index < blockEntityList.size(); index++) {
				final CompoundTag entry = blockEntityList.getCompound(index)
						.orElseThrow(() -> new IOException("Block-entity entry is not a compound"));
				// Position and id are required; missing data becomes an empty compound.
				blockEntities.add(new StoredBlockEntity(
						localPosition(requireInt(entry, POSITION)),
						requireIdentifier(entry),
						entry.getCompound(DATA).orElseGet(CompoundTag::new)));
			}
			// An absent status takes a fallback that no entry in STATUSES matches, so it is
			// reported as unknown rather than defaulted.
			final String statusName = tag.getStringOr(STATUS, "");
			final ChunkStatus status = status(statusName);
			if (status == null) {
				throw new IOException("Unknown cube status \"" + statusName + "\"");
			}
			// Provenance follows the same rule, and only "generated" and "player_mutated" resolve.
			final String provenanceName = tag.getStringOr(PROVENANCE, "");
			final CubeTerrainProvenance.Kind kind = CubeTerrainProvenance.Kind.bySerializedName(provenanceName);
			if (kind == null) {
				throw new IOException("Unknown terrain provenance \"" + provenanceName + "\"");
			}
			// Dirty defaults to false and both times default to 0 when absent.
			return new StoredCube(
					position,
					section,
					postProcessing,
					skyLight,
					blockLight,
					blockEntities,
					decodeTicks(tag.getListOrEmpty(BLOCK_TICKS)),
					decodeTicks(tag.getListOrEmpty(FLUID_TICKS)),
					status,
					CubeTerrainProvenance.of(kind),
					tag.getBooleanOr(DIRTY, false),
					tag.getLongOr(INHABITED_TIME, 0L),
					tag.getLongOr(LAST_UPDATE, 0L));
		} catch (final IllegalArgumentException | IllegalStateException malformed) {
			// The message and the cause are kept so the original failure stays visible.
			throw new IOException("Malformed cube file content: " + malformed.getMessage(), malformed);
		}
	}

	/**
	 * Writes one compound per tick: id, unsigned position, absolute trigger tick, priority by enum
	 * constant name, and sub-tick order.
	 */
	private static ListTag encodeTicks(final List<StoredTick> ticks) {
		final ListTag list = new ListTag();
		for (final StoredTick tick : ticks) {
			final CompoundTag entry = new CompoundTag();
			entry.putString(ID, tick.type().toString());
			entry.putInt(POSITION, Short.toUnsignedInt(tick.localPosition()));
			entry.putLong(TRIGGER, tick.triggerTick());
			entry.putString(PRIORITY, tick.priority().name());
			entry.putLong(SUB_TICK, tick.subTickOrder());
			list.add(entry);
		}
		return list;
	}

	/**
	 * Rebuilds ticks in list order. Trigger and sub-tick order default to 0, while id, position
	 * and a known priority are required.
	 */
	private static List<StoredTick> decodeTicks(final ListTag list) throws IOException {
		final List<StoredTick> ticks = new ArrayList<>(list.size());
		for (int index = 0; index < list.size(); index++) {
			final CompoundTag entry = list.getCompound(index)
					.orElseThrow(() -> new IOException("Tick entry is not a compound"));
			final TickPriority priority;
			try {
				// valueOf throws for an unknown or absent name; the catch puts the offending text
				// into the IOException.
				priority = TickPriority.valueOf(entry.getStringOr(PRIORITY, ""));
			} catch (final IllegalArgumentException unknown) {
				throw new IOException("Unknown tick priority \"" + entry.getStringOr(PRIORITY, "") + "\"", unknown);
			}
			ticks.add(new StoredTick(
					requireIdentifier(entry),
					localPosition(requireInt(entry, POSITION)),
					entry.getLongOr(TRIGGER, 0L),
					priority,
					entry.getLongOr(SUB_TICK, 0L)));
		}
		return ticks;
	}

	/**
	 * Fails with an IOException naming the key when getInt yields no value.
	 */
	private static int requireInt(final CompoundTag tag, final String key) throws IOException {
		return tag.getInt(key).orElseThrow(() -> new IOException("Cube file lacks int \"" + key + "\""));
	}

	/**
	 * Identifier.tryParse returns null for a string it cannot parse, and that becomes an
	 * IOException quoting the raw text.
	 */
	private static Identifier requireIdentifier(final CompoundTag entry) throws IOException {
		final String raw = entry.getStringOr(ID, "");
		final Identifier id = Identifier.tryParse(raw);
		if (id == null) {
			throw new IOException("Invalid id \"" + raw + "\"");
		}
		return id;
	}

	/**
	 * Same 12-bit range as the records: 4095 passes, while 4096 and negative values fail here with
	 * an IOException instead of in the record constructor.
	 */
	private static short localPosition(final int value) throws IOException {
		if (value < 0 || value > 0xfff) {
			throw new IOException("Cube-local position out of range: " + value);
		}
		return (short) value;
	}

	@Nullable
	private static ChunkStatus status(final String name) {
		// Linear search over the five allowed statuses. Any other name yields null, even a vanilla
		// one such as features, and decode then rejects it.
		for (final ChunkStatus status : STATUSES) {
			if (status.getName().equals(name)) {
				return status;
			}
		}
		return null;
	}
}
