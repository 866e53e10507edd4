package dev.mc3.server;

import it.unimi.dsi.fastutil.ints.IntArrayList;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Function;

import net.minecraft.core.Holder;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.chunk.ChunkAccess;
import net.minecraft.world.level.chunk.ImposterProtoChunk;
import net.minecraft.world.level.chunk.LevelChunkSection;
import net.minecraft.world.level.chunk.PalettedContainerFactory;
import net.minecraft.world.level.chunk.storage.SerializableChunkData;

/**
 * Elision of identical all-air sections from a column's saved data. Such sections are dropped from
 * the written section list and recorded, grouped by biome, in a marker tag so they can be put back
 * when the column is loaded.
 *
 * <p>A section is elided only when the live chunk still holds a canonical shared section at that Y,
 * the saved copy is all air, it carries no light, and its biome is uniform with a registered key.
 *
 * <p>Pure static logic only; {@link CanonicalChunkSections} owns the canonical sections.
 */
public final class ElidedColumnSections {

	/** The restore/marker NBT key, written into a column's extra data at encode and read at decode. */
	public static final String ELIDED_SECTIONS_TAG = "mc3:elided_sections";

	private ElidedColumnSections() {
	}

	/** One elided section: its absolute section-Y and the shared biome's namespaced key. */
	public record ElidedSection(int y, String biome) {
	}

	/**
	 * Removes the elidable sections from {@code sectionData} and returns one restore record per
	 * removed section. Returns an empty list when {@code sectionData} is empty or the level is not
	 * {@linkplain CanonicalChunkSections#isTallLevel tall}.
	 *
	 * <p>A section qualifies iff the live chunk's section at the same Y is
	 * {@linkplain CanonicalChunkSections#isCanonicalShared canonically shared}, the saved copy is all
	 * air ({@code hasOnlyAir()}) and has no light payload, and its biome is uniform with a registered
	 * key. Anything else stays in {@code sectionData}.
	 */
	public static List<ElidedSection> elideFromSectionData(ChunkAccess liveChunk,
	                                                       List<SerializableChunkData.SectionData> sectionData) {
		if (sectionData.isEmpty() || !CanonicalChunkSections.isTallLevel(liveChunk)) {
			return List.of();
		}
		LevelChunkSection[] liveSections = liveChunk.getSections();
		List<ElidedSection> out = new ArrayList<>();
		sectionData.removeIf(entry -> {
			LevelChunkSection section = entry.chunkSection();
			if (section == null || entry.blockLight() != null || entry.skyLight() != null) {
				return false;
			}
			// The live chunk's section at this Y must be the canonical shared one, not merely all air.
			int sectionIndex = liveChunk.getSectionIndexFromSectionY(entry.y());
			if (sectionIndex < 0 || sectionIndex >= liveSections.length) {
				return false;
			}
			LevelChunkSection live = liveSections[sectionIndex];
			if (live == null || !CanonicalChunkSections.isCanonicalShared(live) || !section.hasOnlyAir()) {
				return false;
			}
			Holder<Biome> biome = CanonicalChunkSections.uniformBiome(section);
			if (biome == null || biome.unwrapKey().isEmpty()) {
				return false;
			}
			out.add(new ElidedSection(entry.y(), biome.unwrapKey().orElseThrow().identifier().toString()));
			return true;
		});
		return out.isEmpty() ? List.of() : out;
	}

	/**
	 * Writes the restore marker — elisions grouped by biome as {@code [{biome, y: [..]}]} — into
	 * {@code tag}. Sections sharing one biome share one entry. A no-op when {@code elided} is empty.
	 */
	public static void writeElidedMarker(CompoundTag tag, List<ElidedSection> elided) {
		if (elided.isEmpty()) {
			return;
		}
		// Group by biome, preserving first-seen order so the marker is deterministic for a given column.
		Map<String, IntArrayList> byBiome = new LinkedHashMap<>();
		for (ElidedSection entry : elided) {
			byBiome.computeIfAbsent(entry.biome(), key -> new IntArrayList()).add(entry.y());
		}
		ListTag groups = new ListTag();
		for (Map.Entry<String, IntArrayList> group : byBiome.entrySet()) {
			CompoundTag groupTag = new CompoundTag();
			groupTag.putString("biome", group.getKey());
			groupTag.putIntArray("y", group.getValue().toIntArray());
			groups.add(groupTag);
		}
		tag.put(ELIDED_SECTIONS_TAG, groups);
	}

	/**
	 * Reads the restore marker back into one {@link ElidedSection} per y. Empty when the tag is
	 * absent. Throws {@link IllegalStateException} on a malformed group.
	 */
	public static List<ElidedSection> readElidedMarker(CompoundTag tag) {
		ListTag groups = tag.getListOrEmpty(ELIDED_SECTIONS_TAG);
		if (groups.isEmpty()) {
			return List.of();
		}
		List<ElidedSection> out = new ArrayList<>();
		for (int groupIndex = 0; groupIndex < groups.size(); groupIndex++) {
			int idx = groupIndex;
			CompoundTag group = groups.getCompound(idx).orElseThrow(
					() -> new IllegalStateException("Malformed " + ELIDED_SECTIONS_TAG + " group at index "
							+ idx));
			String biome = group.getString("biome").orElseThrow(
					() -> new IllegalStateException("Malformed " + ELIDED_SECTIONS_TAG + " group at index "
							+ idx + ": no biome"));
			int[] ys = group.getIntArray("y").orElseThrow(
					() -> new IllegalStateException("Malformed " + ELIDED_SECTIONS_TAG + " group at index "
							+ idx + ": no y array"));
			for (int y : ys) {
				out.add(new ElidedSection(y, biome));
			}
		}
		return out;
	}

	/** Initial capacity of the biome memo; a column usually resolves only a few distinct biomes. */
	private static final int BIOME_MEMO_INITIAL_CAPACITY = 8;

	/**
	 * Wraps {@code resolver} in a memo so each biome key is resolved once, for use with
	 * {@link #restoreElidedSections}. The memo is a plain {@link HashMap} and is not thread-safe.
	 */
	public static Function<String, Holder<Biome>> memoising(Function<String, Holder<Biome>> resolver) {
		Map<String, Holder<Biome>> memo = new HashMap<>(BIOME_MEMO_INITIAL_CAPACITY);
		return key -> {
			Holder<Biome> cached = memo.get(key);
			if (cached == null) {
				cached = resolver.apply(key);
				memo.put(key, cached);
			}
			return cached;
		};
	}

	/**
	 * Puts a canonical air section carrying the recorded biome back into each elided slot of
	 * {@code chunk} (the wrapped chunk for an {@link ImposterProtoChunk}). Slots outside the section
	 * range or already holding blocks are left alone. A no-op when {@code elided} is empty or the
	 * level is not tall. Holds the chunk's own intrinsic lock for the slot replacement.
	 */
	public static void restoreElidedSections(ChunkAccess chunk, List<ElidedSection> elided,
	                                         PalettedContainerFactory containerFactory,
	                                         Function<String, Holder<Biome>> resolveBiome) {
		if (elided.isEmpty() || !CanonicalChunkSections.isTallLevel(chunk)) {
			return;
		}
		ChunkAccess target = chunk instanceof ImposterProtoChunk imposter ? imposter.getWrapped() : chunk;
		LevelChunkSection[] sections = target.getSections();
		// Hold the chunk's intrinsic monitor for the slot replacement.
		synchronized (target) {
			for (ElidedSection swap : elided) {
				int index = target.getSectionIndexFromSectionY(swap.y());
				if (index < 0 || index >= sections.length) {
					continue;
				}
				LevelChunkSection live = sections[index];
				// Only an absent or all-air slot is replaced; a section holding blocks is left untouched.
				if (live != null && !live.hasOnlyAir()) {
					continue;
				}
				sections[index] = CanonicalChunkSections.canonicalAirSection(containerFactory,
						resolveBiome.apply(swap.biome()));
			}
		}
	}
}
