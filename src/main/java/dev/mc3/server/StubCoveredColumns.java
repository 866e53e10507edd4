package dev.mc3.server;

import dev.mc3.Mc3Config;
import dev.mc3.api.Cubic;
import dev.mc3.api.cube.CubePos;

import it.unimi.dsi.fastutil.ints.IntArrayList;
import it.unimi.dsi.fastutil.ints.IntOpenHashSet;
import it.unimi.dsi.fastutil.ints.IntSet;

import java.util.ArrayList;
import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionException;
import java.util.concurrent.Executor;
import java.util.function.Supplier;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.chunk.ChunkAccess;
import net.minecraft.world.level.chunk.ImposterProtoChunk;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraft.world.level.chunk.LevelChunkSection;
import net.minecraft.world.level.chunk.PalettedContainerFactory;
import net.minecraft.world.level.chunk.status.ChunkStatus;
import net.minecraft.world.level.chunk.storage.SerializableChunkData;

import org.jetbrains.annotations.Nullable;

/**
 * Save-time stub payloads for covered cubic columns.
 *
 * <p>When a section slot of a full-status column is backed by a resident cube, a regenerable
 * cube, a persisted cube, or is an empty windowed placeholder, the save serializes an empty stub
 * section in its place instead of the live section. Dirty resident cubes must be saved before the
 * payload-free entry is encoded, and coverage is re-verified right before encoding.
 */
public final class StubCoveredColumns {
	/** Top-level region-entry tag marking a stub-payload save (see {@link #writeStubMarker}). */
	public static final String STUB_COLUMN_TAG = "mc3:stub_column";

	/** Plan of the save currently running on this thread, if any. */
	private static final ThreadLocal<@Nullable Plan> CURRENT_PLAN = new ThreadLocal<>();

	/** Column-source probe: resident cubes, regenerable coverage, and persisted payloads. */
	public interface CoverageAuthority {
		/** The resident cube at {@code cube}, or null when none is loaded. */
		@Nullable
		ResidentCube resident(CubePos cube);

		/** Whether a persisted cube payload exists. */
		boolean isPersistedOnDisk(CubePos cube);

		/** Whether the cube can be rebuilt without a stored copy. */
		default boolean isRegenerable(CubePos cube) {
			return false;
		}

		/** Whether the column holds no stored cubes at all. */
		default boolean columnHoldsNoStoredCubes(int columnX, int columnZ) {
			return false;
		}
	}

	/**
	 * Result of the coverage scan: the covered section Y values, the covered section objects
	 * (by identity), and the dirty residents that must be saved first.
	 */
	public record StubScan(int[] sectionYs, Set<LevelChunkSection> sections, List<ResidentCube> dirtyResidents) {
		/**
		 * Whether resident cube saves must be scheduled before this chunk payload can drop its
		 * live sections.
		 */
		public boolean hasFlushWork() {
			return !dirtyResidents.isEmpty();
		}
	}

	private record Plan(ChunkAccess chunk, StubScan scan) {
	}

	private StubCoveredColumns() {}

	/**
	 * Binds the current save's plan to the calling thread, or clears it when the stub seam is
	 * inactive or nothing is covered. The plan stays until {@link #finishPlan}.
	 */
	public static void beginPlan(ServerLevel level, ChunkAccess chunk) {
		StubScan scan;
		LevelCubeRepository repository;
		Mc3Config config = Mc3Config.get();
		ChunkAccess unwrapped = chunk instanceof ImposterProtoChunk imposter ? imposter.getWrapped() : chunk;
		if (!config.stubCoveredColumnSaves
				|| !config.windowedColumnSections
				|| !Cubic.isCubic(level)
				|| !(unwrapped instanceof LevelChunk live)
				|| !CanonicalChunkSections.isTallLevel(live)
				|| !live.getPersistedStatus().isOrAfter(ChunkStatus.FULL)
				|| (repository = LevelCubeRepository.getIfPresentOrNull(level)) == null
				|| (scan = scanColumn(live, coverageAuthorityFor(repository))) == null) {
			CURRENT_PLAN.set(null);
			return;
		}
		CURRENT_PLAN.set(new Plan(chunk, scan));
	}

	/**
	 * Whether {@code live}'s payload may be swapped for an empty stub: an active plan exists for
	 * exactly this chunk and the section was covered at capture.
	 */
	public static boolean isCoveredSlot(ChunkAccess chunk, LevelChunkSection live) {
		Plan plan = CURRENT_PLAN.get();
		return plan != null && plan.chunk() == chunk && plan.scan().sections().contains(live);
	}

	/** Retrieve and clear any active plan for {@code chunk}. */
	@Nullable
	public static StubScan finishPlan(ChunkAccess chunk) {
		Plan plan = CURRENT_PLAN.get();
		CURRENT_PLAN.remove();
		return plan != null && plan.chunk() == chunk ? plan.scan() : null;
	}

	/**
	 * Swap each covered section slot in the serialized data for an empty stub carrying the live
	 * biomes (see {@link WindowedColumnSections#createSnapshotStubSection}).
	 *
	 * @return the number of slots swapped
	 */
	public static int replaceCoveredSections(
			PalettedContainerFactory containerFactory,
			List<SerializableChunkData.SectionData> sectionData,
			int[] coveredYs) {
		if (coveredYs.length == 0) {
			return 0;
		}
		IntSet covered = new IntOpenHashSet(coveredYs);
		int replaced = 0;
		for (int index = 0; index < sectionData.size(); index++) {
			SerializableChunkData.SectionData entry = sectionData.get(index);
			LevelChunkSection section = entry.chunkSection();
			if (section == null || !covered.contains(entry.y())) {
				continue;
			}
			sectionData.set(index, new SerializableChunkData.SectionData(
					entry.y(),
					WindowedColumnSections.createSnapshotStubSection(containerFactory, section),
					entry.blockLight(),
					entry.skyLight()));
			replaced++;
		}
		// A mismatch means the snapshot diverged from the planned sections; refuse the save
		// rather than write a live section where a stub was planned.
		if (replaced != coveredYs.length) {
			throw new IllegalStateException(
					"Stub plan covered " + coveredYs.length + " slots but the snapshot held "
							+ replaced + " matching entries; refusing to leak a live section into the save");
		}
		return replaced;
	}

	/**
	 * Requests saves of the dirty resident cubes that must complete before this stub payload may
	 * omit its live sections.
	 */
	public static List<CompletableFuture<Void>> scheduleCubeSaves(LevelCubeRepository repository, StubScan scan) {
		if (!scan.hasFlushWork()) {
			return List.of();
		}
		List<CompletableFuture<Void>> saves = new ArrayList<>(scan.dirtyResidents().size());
		for (ResidentCube resident : scan.dirtyResidents()) {
			try {
				saves.add(repository.save(resident));
			} catch (IllegalArgumentException rejected) {
				// The repository rejected this resident: its save fails, and so does the barrier.
				saves.add(CompletableFuture.failedFuture(rejected));
			}
		}
		return saves;
	}

	/**
	 * Composite gate over the scheduled cube saves. A failed save runs the reminder and fails
	 * the barrier, so the payload-free entry is not committed.
	 */
	public static CompletableFuture<Void> cubeSaveBarrier(
			List<CompletableFuture<Void>> cubeSaves,
			ChunkPos pos,
			Runnable unsavedReminder) {
		if (cubeSaves.isEmpty()) {
			return CompletableFuture.completedFuture(null);
		}
		return CompletableFuture.allOf(cubeSaves.toArray(CompletableFuture[]::new))
				.handle((ignored, failure) -> {
					if (failure == null) {
						return null;
					}
					unsavedReminder.run();
					throw new IllegalStateException("Stub-covered column save of " + pos
							+ " could not flush its dirty content cubes first;"
							+ " refusing to commit a payload-free region entry", failure);
				});
	}

	/** Runs the encode on {@code executor}, after the barrier when one is given. */
	public static <T> CompletableFuture<T> encodeAfterSaveBarrier(
			@Nullable CompletableFuture<Void> barrier,
			Supplier<T> supplier,
			Executor executor) {
		if (barrier == null) {
			return CompletableFuture.supplyAsync(supplier, executor);
		}
		return barrier.thenApplyAsync(ignored -> supplier.get(), executor);
	}

	/**
	 * Re-checks immediately before serialization that every cube save has completed
	 * successfully; a pending or failed save runs the reminder and aborts.
	 */
	public static void requireCubeSavesComplete(
			List<CompletableFuture<Void>> cubeSaves,
			ChunkPos pos,
			Runnable unsavedReminder) {
		if (cubeSaves.isEmpty()) {
			return;
		}
		try {
			for (CompletableFuture<Void> cubeSave : cubeSaves) {
				if (!cubeSave.isDone()) {
					throw new IllegalStateException("durability barrier is still pending");
				}
				cubeSave.join();
			}
		} catch (CompletionException | IllegalStateException failure) {
			unsavedReminder.run();
			throw new IllegalStateException("Stub-covered column save of " + pos
					+ " reached encoding before its content cubes were durable;"
					+ " refusing to commit a payload-free region entry", failure);
		}
	}

	/**
	 * Re-verifies, immediately before encoding, that every covered section Y still resolves to
	 * a resident, regenerable or persisted cube.
	 */
	public static void verifyCovered(
			ChunkPos pos,
			int[] coveredYs,
			@Nullable CoverageAuthority authority,
			Runnable unsavedReminder) {
		for (int sectionY : coveredYs) {
			CubePos cube = CubePos.of(pos.x(), sectionY, pos.z());
			boolean covered = authority != null
					&& (authority.resident(cube) != null
							|| authority.isRegenerable(cube)
							|| authority.isPersistedOnDisk(cube));
			if (!covered) {
				unsavedReminder.run();
				throw new IllegalStateException("Stub-covered column save of " + pos
						+ " cannot resolve cube " + cube
						+ " (no resident, no persisted file);"
						+ " refusing to drop its section payload");
			}
		}
	}

	/** Coverage authority backed by a cube repository. */
	public static CoverageAuthority coverageAuthorityFor(LevelCubeRepository repository) {
		return new CoverageAuthority() {
			@Override
			@Nullable
			public ResidentCube resident(CubePos cube) {
				return repository.getIfLoaded(cube).orElse(null);
			}

			@Override
			public boolean isPersistedOnDisk(CubePos cube) {
				return repository.isPersistedOnDisk(cube);
			}

			@Override
			public boolean isRegenerable(CubePos cube) {
				return repository.isRegenerableWithoutStoreCopy(cube);
			}

			@Override
			public boolean columnHoldsNoStoredCubes(int columnX, int columnZ) {
				return repository.columnHoldsNoStoredCubes(columnX, columnZ);
			}
		};
	}

	@Nullable
	public static CoverageAuthority coverageAuthorityFor(ServerLevel level) {
		LevelCubeRepository repository = LevelCubeRepository.getIfPresentOrNull(level);
		return repository == null ? null : coverageAuthorityFor(repository);
	}

	/** The marker written into a committed stub payload's region-entry tag. */
	public static void writeStubMarker(CompoundTag tag) {
		tag.putBoolean(STUB_COLUMN_TAG, true);
	}

	/** Whether a region-entry tag carries a stub-payload marker. */
	public static boolean readStubMarker(CompoundTag tag) {
		return tag.getBooleanOr(STUB_COLUMN_TAG, false);
	}

	/**
	 * Scans a column's current sections for coverage. Returns null when no section is covered.
	 */
	@Nullable
	static StubScan scanColumn(ChunkAccess chunk, CoverageAuthority authority) {
		LevelChunkSection[] sections = chunk.getSections();
		ChunkPos pos = chunk.getPos();
		IntArrayList ys = null;
		Set<LevelChunkSection> covered = null;
		List<ResidentCube> dirtyResidents = null;
		for (int index = 0; index < sections.length; index++) {
			LevelChunkSection section = sections[index];
			if (section == null || CanonicalChunkSections.isCanonicalShared(section)) {
				continue;
			}
			// Empty non-placeholder sections need no stub.
			boolean windowedPlaceholder = CanonicalChunkSections.isWindowedPlaceholder(section);
			if (!windowedPlaceholder && section.hasOnlyAir()) {
				continue;
			}
			// Empty windowed placeholders are covered as they are; anything with content needs
			// a backing cube.
			ResidentCube dirtyResident = null;
			if (!windowedPlaceholder || !section.hasOnlyAir()) {
				if (!windowedPlaceholder && CanonicalChunkSections.canonicalAcquireCount(section) > 0) {
					continue;
				}
				CubePos cube = CubePos.of(pos.x(), chunk.getSectionYFromSectionIndex(index), pos.z());
				ResidentCube resident = authority.resident(cube);
				if (resident != null) {
					// Dirty residents that need durability must be saved before the stub commits.
					if (resident.isDirty() && resident.requiresDurability()) {
						dirtyResident = resident;
					}
				} else if (!authority.isRegenerable(cube) && !authority.isPersistedOnDisk(cube)) {
					continue;
				}
			}
			if (ys == null) {
				ys = new IntArrayList();
				covered = Collections.newSetFromMap(new IdentityHashMap<>());
			}
			ys.add(chunk.getSectionYFromSectionIndex(index));
			covered.add(section);
			if (dirtyResident != null) {
				if (dirtyResidents == null) {
					dirtyResidents = new ArrayList<>();
				}
				dirtyResidents.add(dirtyResident);
			}
		}
		return ys == null ? null : new StubScan(
				ys.toIntArray(), covered, dirtyResidents == null ? List.of() : dirtyResidents);
	}

}
