package dev.mc3.server.storage;

import dev.mc3.Mc3;
import dev.mc3.api.cube.CubePos;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.channels.FileChannel;
import java.nio.file.AccessDeniedException;
import java.nio.file.AtomicMoveNotSupportedException;
import java.nio.file.DirectoryIteratorException;
import java.nio.file.DirectoryNotEmptyException;
import java.nio.file.DirectoryStream;
import java.nio.file.FileSystemException;
import java.nio.file.Files;
import java.nio.file.NoSuchFileException;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.nio.file.StandardOpenOption;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.locks.ReentrantLock;
import java.util.concurrent.locks.ReentrantReadWriteLock;
import java.util.function.BooleanSupplier;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.NbtAccounter;
import net.minecraft.nbt.NbtIo;

import org.jetbrains.annotations.Nullable;

/**
 * Stores every cube at its stable coordinate-derived path.
 */
public final class CubeDiskStore {
	private static final long MAX_UNCOMPRESSED_NBT_BYTES = 33554432L;
	private static final long MAX_COMPRESSED_NBT_BYTES = 33554432L;
	private static final int SHARD_DEPTH = 3;
	/** Sidecar file name suffix of a fast-save write. */
	private static final String FAST_SIDE_SUFFIX = ".fast";

	private final Path levelRoot;
	private final Path cubeRoot;
	private final StoredCubeNbtCodec codec;
	private final SaveDurability saveDurability;
	private final BooleanSupplier fastSavesEnabled;
	private final AtomicBoolean fastSavesActivationLogged = new AtomicBoolean();
	private final ConcurrentMap<CubePos, PositionLock> positionLocks = new ConcurrentHashMap<>();
	private final ReentrantReadWriteLock directoryTreeLock = new ReentrantReadWriteLock();
	private final Set<Path> durableDirectories = ConcurrentHashMap.newKeySet();
	private final Set<Path> pendingDirectoryForces = ConcurrentHashMap.newKeySet();
	/** Fast-save sidecars written but not yet promoted to authoritative names. */
	private final Set<CubePos> pendingFastSides = ConcurrentHashMap.newKeySet();
	private final ConcurrentMap<Integer, ShardIndex> shardIndexes = new ConcurrentHashMap<>();
	private final Set<Path> knownLeafDirectories = ConcurrentHashMap.newKeySet();
	private static volatile boolean directoryForceDenied;
	private final ReentrantLock batchStateLock = new ReentrantLock();
	private final ReentrantLock batchDrainLock = new ReentrantLock();
	private int durabilityBatchDepth;

	/** Opens the cube directory of one level. */
	public CubeDiskStore(Path levelRoot) {
		this(levelRoot, new StoredCubeNbtCodec(), SaveDurability.system());
	}

	/**
	 * Constant fast-save gate: {@code true} defers the per-save durability work of saves made
	 * outside a batch — see {@link #save}.
	 */
	public CubeDiskStore(Path levelRoot, boolean fastSaves) {
		this(levelRoot, new StoredCubeNbtCodec(), SaveDurability.system(), fastSaves);
	}

	/**
	 * Fast-save gate read through the supplier on every use, so the decision is not frozen at
	 * construction.
	 */
	public CubeDiskStore(Path levelRoot, BooleanSupplier fastSavesEnabled) {
		this(levelRoot, new StoredCubeNbtCodec(), SaveDurability.system(), fastSavesEnabled);
	}

	/** Opens a level with an explicit codec. */
	CubeDiskStore(Path levelRoot, StoredCubeNbtCodec codec) {
		this(levelRoot, codec, SaveDurability.system());
	}

	CubeDiskStore(Path levelRoot, StoredCubeNbtCodec codec, SaveDurability saveDurability) {
		this(levelRoot, codec, saveDurability, false);
	}

	CubeDiskStore(Path levelRoot, StoredCubeNbtCodec codec, SaveDurability saveDurability, boolean fastSaves) {
		this(levelRoot, codec, saveDurability, () -> fastSaves);
	}

	CubeDiskStore(
			Path levelRoot,
			StoredCubeNbtCodec codec,
			SaveDurability saveDurability,
			BooleanSupplier fastSavesEnabled
	) {
		Path root = Objects.requireNonNull(levelRoot, "levelRoot").toAbsolutePath().normalize();
		this.levelRoot = root;
		this.cubeRoot = root.resolve("mc3").resolve("cubes").normalize();
		this.codec = Objects.requireNonNull(codec, "codec");
		this.saveDurability = Objects.requireNonNull(saveDurability, "saveDurability");
		this.fastSavesEnabled = Objects.requireNonNull(fastSavesEnabled, "fastSavesEnabled");
		if (!this.cubeRoot.startsWith(root)) {
			throw new IllegalArgumentException("Cube storage root escapes the level directory");
		}
	}

	// Reads the gate on every call; the first time it answers true, the activation is logged once
	// per store.
	private boolean fastSavesActive() {
		boolean enabled = fastSavesEnabled.getAsBoolean();
		if (enabled && fastSavesActivationLogged.compareAndSet(false, true)) {
			Mc3.LOGGER.info(
					"MC3 fast saves active for {}: in-play cube saves defer authoritative promotion to"
							+ " save barriers (docs/FAST_SAVES.md)",
					this.levelRoot
			);
		}
		return enabled;
	}

	/**
	 * Loads the compressed cube at {@code position} when its authoritative file exists.
	 * When fast saves are active or a sidecar is pending, an existing sidecar is the newer
	 * content and is read instead.
	 */
	public Optional<StoredCube> load(CubePos position) throws IOException {
		CubePos requiredPosition = Objects.requireNonNull(position, "position");
		PositionLock positionLock = acquire(requiredPosition);
		try {
			if (!mayExist(requiredPosition)) {
				return Optional.empty();
			}
			Path target = pathFor(requiredPosition);
			Path readable = target;
			if (fastSavesActive() || this.pendingFastSides.contains(requiredPosition)) {
				Path side = fastSidePath(target);
				if (Files.exists(side)) {
					readable = side;
				}
			}
			if (!Files.exists(readable)) {
				return Optional.empty();
			}
			if (!Files.isRegularFile(readable)) {
				throw new IOException("Cube path is not a regular file: " + readable);
			}
			long compressedSize = Files.size(readable);
			if (compressedSize > MAX_COMPRESSED_NBT_BYTES) {
				throw new IOException("Compressed cube file exceeds " + MAX_COMPRESSED_NBT_BYTES + " bytes: " + readable);
			}
			CompoundTag tag = NbtIo.readCompressed(readable, NbtAccounter.create(MAX_UNCOMPRESSED_NBT_BYTES));
			StoredCube cube = codec.decode(tag);
			if (!cube.position().equals(requiredPosition)) {
				throw new IOException("Cube coordinate mismatch: requested " + requiredPosition + " but file contains "
						+ cube.position());
			}
			return Optional.of(cube);
		} finally {
			release(requiredPosition, positionLock);
		}
	}

	/**
	 * Drops the cube files at {@code position} — authoritative and fast-save sidecar — after an
	 * {@link IOException} that is not a filesystem fault, so the position regenerates.
	 *
	 * @return whether any file was dropped
	 */
	public boolean discardUnreadable(CubePos position, IOException failure) {
		Objects.requireNonNull(position, "position");
		Objects.requireNonNull(failure, "failure");
		if (failure instanceof FileSystemException) {
			return false;
		}
		PositionLock positionLock = acquire(position);
		try {
			try {
				Path target = pathFor(position);
				boolean dropped = false;
				if (Files.exists(target)) {
					Files.delete(target);
					dropped = true;
				}
				if (this.fastSavesActive() || this.pendingFastSides.contains(position)) {
					Path side = fastSidePath(target);
					if (Files.exists(side)) {
						Files.delete(side);
						dropped = true;
					}
				}
				if (dropped) {
					shardIndexFor(position).remove(position);
					Mc3.LOGGER.warn(
							"Dropped unreadable cube file for {} after {} ({}); the position will regenerate",
							position,
							failure.getClass().getSimpleName(),
							failure.getMessage()
					);
				}
				return dropped;
			} catch (IOException discardFailure) {
				failure.addSuppressed(discardFailure);
				return false;
			}
		} finally {
			release(position, positionLock);
		}
	}

	/** Reports whether a completed cube file can be found for the requested coordinate. */
	public boolean exists(CubePos position) {
		CubePos requiredPosition = Objects.requireNonNull(position, "position");
		if (!mayExist(requiredPosition)) {
			return false;
		}
		PositionLock positionLock = acquire(requiredPosition);
		try {
			Path target = pathFor(requiredPosition);
			if (Files.exists(target)) {
				return true;
			}
			boolean side = (this.fastSavesActive() || this.pendingFastSides.contains(requiredPosition))
					&& Files.exists(fastSidePath(target));
			// Drop a stale index entry when neither the file nor its sidecar exists.
			if (!side && !Files.exists(fastSidePath(target))) {
				shardIndexFor(requiredPosition).remove(requiredPosition);
			}
			return side;
		} finally {
			release(requiredPosition, positionLock);
		}
	}

	/**
	 * Whether any cube is stored anywhere in the column {@code (x, z)}.
	 * Answers from the in-memory shard index (seeded once per shard), without a directory walk
	 * per query.
	 */
	public boolean hasAnyCubeInColumn(int x, int z) {
		return shardIndexFor(x, z).containsColumn(x, z);
	}

	/** Checks the in-memory shard index before any filesystem probe. */
	private boolean mayExist(CubePos position) {
		return shardIndexFor(position).contains(position);
	}

	private void ensureLeafDirectory(Path leaf) throws IOException {
		if (!this.knownLeafDirectories.contains(leaf)) {
			if (!Files.isDirectory(leaf)) {
				Files.createDirectories(leaf);
			}
			this.knownLeafDirectories.add(leaf);
		}
	}

	private ShardIndex shardIndexFor(CubePos position) {
		return shardIndexFor(position.x(), position.z());
	}

	private ShardIndex shardIndexFor(int columnX, int columnZ) {
		int key = (columnX & 0xFF) << 8 | columnZ & 0xFF;
		ShardIndex existing = this.shardIndexes.get(key);
		if (existing != null) {
			return existing;
		}
		return this.shardIndexes.computeIfAbsent(key, ignored -> new ShardIndex(
				this.cubeRoot.resolve("x" + hexadecimal(columnX).substring(6))
						.resolve("z" + hexadecimal(columnZ).substring(6))
		));
	}

	/**
	 * Writes {@code cube} with a same-directory temporary and atomic replacement.
	 *
	 * <p>When fast saves are active and no batch is open, the cube's bytes go to a sidecar next to
	 * the authoritative name instead, and its directory force is deferred; the sidecar is a complete
	 * cube file and is renamed onto the authoritative name by {@link #promoteDeferredFastSaves()}.
	 * Later authoritative writes of the same cube replace a pending sidecar.
	 */
	public void save(StoredCube cube) throws IOException {
		Objects.requireNonNull(cube, "cube");
		CubePos position = cube.position();
		PositionLock positionLock = acquire(position);
		this.directoryTreeLock.readLock().lock();
		try {
			Path target = pathFor(position);
			Path parent = target.getParent();
			ShardIndex leaf = shardIndexFor(position);
			ensureLeafDirectory(parent);
			// Mark presence before any overwrite becomes externally visible, not after completion.
			leaf.add(position);
			boolean fastPath = fastSavesActive() && !batchOpen();
			boolean cadenceDeferred = !fastPath && !requiresContentDurabilityForce(cube);
			Path destination = fastPath ? fastSidePath(target) : target;
			Path temporary;
			try {
				temporary = Files.createTempFile(parent, "." + destination.getFileName(), ".tmp");
			} catch (NoSuchFileException directoryVanished) {
				this.knownLeafDirectories.remove(parent);
				ensureLeafDirectory(parent);
				temporary = Files.createTempFile(parent, "." + destination.getFileName(), ".tmp");
			}
			boolean moved = false;
			try {
				try (OutputStream output = Files.newOutputStream(temporary)) {
					NbtIo.writeCompressed(this.codec.encode(cube), output);
				}
				if (fastPath || !cadenceDeferred) {
					saveDurability.forceTemporaryFile(temporary);
				}
				try {
					saveDurability.moveAtomically(temporary, destination);
				} catch (AtomicMoveNotSupportedException failure) {
					throw new IOException("Cube storage requires atomic rename support for " + destination, failure);
				}
				moved = true;
				if (fastPath) {
					this.pendingFastSides.add(position);
					deferDirectoryForce(parent);
				} else {
					afterAuthoritativeMove(position, fastSidePath(target), parent, cadenceDeferred);
				}
			} finally {
				if (!moved) {
					Files.deleteIfExists(temporary);
					if (!Files.exists(target) && !Files.exists(fastSidePath(target))) {
						leaf.remove(position);
					}
				}
			}
		} finally {
			this.directoryTreeLock.readLock().unlock();
			release(position, positionLock);
		}
	}

	private boolean requiresContentDurabilityForce(StoredCube cube) {
		if (batchOpen()) {
			return true;
		}
		return !cube.terrainProvenance().isGeneratedOnly();
	}

	/**
	 * Renames pending fast-save sidecars onto their authoritative names and forces their
	 * directories, together with any deferred directory forces. A failed rename keeps its
	 * sidecar pending so a later call retries it.
	 */
	public void promoteDeferredFastSaves() throws IOException {
		if (this.pendingFastSides.isEmpty()) {
			return;
		}
		List<CubePos> claimed = new ArrayList<>();
		for (CubePos position : this.pendingFastSides) {
			if (this.pendingFastSides.remove(position)) {
				claimed.add(position);
			}
		}
		if (claimed.isEmpty()) {
			return;
		}
		List<Path> promotedDirectories = new ArrayList<>();
		IOException renameFailure = null;
		for (CubePos position : claimed) {
			PositionLock positionLock = acquire(position);
			try {
				Path target = pathFor(position);
				Path side = fastSidePath(target);
				if (!Files.exists(side)) {
					// The sidecar is already gone; nothing to promote.
					continue;
				}
				try {
					saveDurability.moveAtomically(side, target);
				} catch (NoSuchFileException ignored) {
					// The sidecar vanished between the existence probe and the rename.
					continue;
				} catch (IOException | RuntimeException failure) {
					// Unpromoted work stays observable as a sidecar and is retried on the next call.
					this.pendingFastSides.add(position);
					if (renameFailure == null) {
						renameFailure = failure instanceof IOException io
								? io : new IOException("Fast-save promotion failed for " + target, failure);
					} else {
						renameFailure.addSuppressed(failure);
					}
					continue;
				}
				promotedDirectories.add(target.getParent().toAbsolutePath().normalize());
			} finally {
				release(position, positionLock);
			}
		}
		this.batchDrainLock.lock();
		try {
			List<Path> pending;
			this.batchStateLock.lock();
			try {
				pending = new ArrayList<>(this.pendingDirectoryForces);
				this.pendingDirectoryForces.clear();
			} finally {
				this.batchStateLock.unlock();
			}
			pending.addAll(promotedDirectories);
			this.directoryTreeLock.readLock().lock();
			try {
				if (!pending.isEmpty()) {
					forceDirectoryPlan(buildDirectoryForcePlan(pending));
				}
			} catch (IOException | RuntimeException drainFailure) {
				this.batchStateLock.lock();
				try {
					this.pendingDirectoryForces.addAll(pending);
				} finally {
					this.batchStateLock.unlock();
				}
				if (renameFailure != null) {
					drainFailure.addSuppressed(renameFailure);
				}
				throw drainFailure;
			} finally {
				this.directoryTreeLock.readLock().unlock();
			}
		} finally {
			this.batchDrainLock.unlock();
		}
		if (renameFailure != null) {
			throw renameFailure;
		}
	}

	/** Defers durable directory forces until {@link #endBatch()} for one caller-owned batch. */
	public void beginBatch() {
		this.batchStateLock.lock();
		try {
			this.durabilityBatchDepth++;
		} finally {
			this.batchStateLock.unlock();
		}
	}

	/** Forces the deferred directories once the outermost batch ends. */
	public void endBatch() throws IOException {
		boolean nestedBatch;
		this.batchStateLock.lock();
		try {
			if (this.durabilityBatchDepth > 0) {
				this.durabilityBatchDepth--;
			}
			nestedBatch = this.durabilityBatchDepth > 0;
		} finally {
			this.batchStateLock.unlock();
		}
		if (nestedBatch) {
			return;
		}
		this.batchDrainLock.lock();
		try {
			List<Path> pending;
			this.batchStateLock.lock();
			try {
				pending = new ArrayList<>(this.pendingDirectoryForces);
				this.pendingDirectoryForces.clear();
			} finally {
				this.batchStateLock.unlock();
			}
			if (pending.isEmpty()) {
				return;
			}
			this.directoryTreeLock.readLock().lock();
			try {
				forceDirectoryPlan(buildDirectoryForcePlan(pending));
			} catch (IOException | RuntimeException failure) {
				this.batchStateLock.lock();
				try {
					this.pendingDirectoryForces.addAll(pending);
				} finally {
					this.batchStateLock.unlock();
				}
				throw failure;
			} finally {
				this.directoryTreeLock.readLock().unlock();
			}
		} finally {
			this.batchDrainLock.unlock();
		}
	}

	/** Deletes the cube file and its sidecar and prunes only shard directories that are now empty. */
	public boolean delete(CubePos position) throws IOException {
		CubePos requiredPosition = Objects.requireNonNull(position, "position");
		PositionLock positionLock = acquire(requiredPosition);
		this.directoryTreeLock.writeLock().lock();
		try {
			Path target = pathFor(requiredPosition);
			boolean sideRemoved;
			if (this.pendingFastSides.remove(requiredPosition)) {
				sideRemoved = Files.deleteIfExists(fastSidePath(target));
			} else if (this.fastSavesActive()) {
				// Under fast saves a sidecar may exist that this store does not track as pending.
				sideRemoved = Files.deleteIfExists(fastSidePath(target));
			} else {
				sideRemoved = false;
			}
			boolean targetRemoved = Files.deleteIfExists(target);
			shardIndexFor(requiredPosition).remove(requiredPosition);
			if (!targetRemoved && !sideRemoved) {
				return false;
			}
			Path parent = target.getParent();
			forceDirectory(parent);
			pruneEmptyShards(parent);
			return true;
		} finally {
			this.directoryTreeLock.writeLock().unlock();
			release(requiredPosition, positionLock);
		}
	}

	/** Returns the authoritative path of the cube file at {@code position}. */
	public Path pathFor(CubePos position) {
		Objects.requireNonNull(position, "position");
		String x = hexadecimal(position.x());
		String y = hexadecimal(position.y());
		String z = hexadecimal(position.z());
		Path result = this.cubeRoot
				.resolve("x" + x.substring(x.length() - 2))
				.resolve("z" + z.substring(z.length() - 2))
				.resolve("y" + y.substring(y.length() - 2))
				.resolve("c." + x + "." + y + "." + z + ".nbt")
				.normalize();
		if (!result.startsWith(this.cubeRoot)) {
			throw new IllegalStateException("Cube path escapes storage root: " + result);
		}
		return result;
	}

	/** The fast-save sidecar of a cube's authoritative path. */
	private Path fastSidePath(Path target) {
		return target.resolveSibling(target.getFileName().toString() + FAST_SIDE_SUFFIX);
	}

	private boolean batchOpen() {
		this.batchStateLock.lock();
		try {
			return this.durabilityBatchDepth > 0;
		} finally {
			this.batchStateLock.unlock();
		}
	}

	private void deferDirectoryForce(Path parent) {
		this.batchStateLock.lock();
		try {
			this.pendingDirectoryForces.add(parent.toAbsolutePath().normalize());
		} finally {
			this.batchStateLock.unlock();
		}
	}

	private void afterAuthoritativeMove(CubePos position, Path side, Path parent, boolean cadenceDeferred)
			throws IOException {
		// The authoritative write supersedes any sidecar, pending, being promoted or left by an earlier run.
		this.pendingFastSides.remove(position);
		Files.deleteIfExists(side);
		boolean deferDirectoryForce;
		this.batchStateLock.lock();
		try {
			deferDirectoryForce = this.durabilityBatchDepth > 0;
			if (deferDirectoryForce) {
				this.pendingDirectoryForces.add(parent.toAbsolutePath().normalize());
			}
		} finally {
			this.batchStateLock.unlock();
		}
		if (!deferDirectoryForce && !cadenceDeferred) {
			if (this.durableDirectories.contains(parent)) {
				saveDurability.forceDirectory(parent);
			} else {
				forceDirectoryChain(parent);
			}
		}
	}

	private void pruneEmptyShards(Path first) throws IOException {
		Path current = first;
		for (int index = 0; index < SHARD_DEPTH && !current.equals(this.cubeRoot); index++, current = current.getParent()) {
			try {
				Files.deleteIfExists(current);
			} catch (DirectoryNotEmptyException ignored) {
				break;
			}
			if (index == 0) {
				// Forget the removed leaf so the next save into it recreates the directory.
				this.knownLeafDirectories.remove(current);
			}
			this.durableDirectories.remove(current);
		}
	}

	private void forceDirectoryChain(Path first) throws IOException {
		forceDirectoryPlan(buildDirectoryForcePlan(List.of(first)));
	}

	/**
	 * Orders leaf-first all uncached ancestors needed to persist the requested directories' entries.
	 */
	private List<Path> buildDirectoryForcePlan(List<Path> firstDirectories) throws IOException {
		Set<Path> plan = new HashSet<>();
		for (Path first : firstDirectories) {
			Path current = Objects.requireNonNull(first, "first").toAbsolutePath().normalize();
			if (!current.startsWith(this.levelRoot)) {
				throw new IOException("Cube directory escapes the level root: " + current);
			}
			while (true) {
				plan.add(current);
				if (current.equals(this.levelRoot) || this.durableDirectories.contains(current)) {
					break;
				}
				current = Objects.requireNonNull(current.getParent(), "Directory below level root has no parent");
			}
		}
		List<Path> ordered = new ArrayList<>(plan);
		ordered.sort(Comparator.comparingInt(Path::getNameCount).reversed()
				.thenComparing(Path::toString));
		return ordered;
	}

	/** Marks every planned directory durable only after its metadata force succeeds. */
	private void forceDirectoryPlan(List<Path> plan) throws IOException {
		for (Path directory : plan) {
			saveDurability.forceDirectory(directory);
		}
		this.durableDirectories.addAll(plan);
	}

	private PositionLock acquire(CubePos position) {
		PositionLock positionLock = this.positionLocks.compute(position, (ignored, existing) -> {
			PositionLock result = existing == null ? new PositionLock() : existing;
			result.users++;
			return result;
		});
		positionLock.lock.lock();
		return positionLock;
	}

	private void release(CubePos position, PositionLock positionLock) {
		positionLock.lock.unlock();
		this.positionLocks.compute(position, (ignored, existing) -> {
			if (existing != positionLock) {
				throw new IllegalStateException("Cube position lock ownership changed for " + position);
			}
			existing.users--;
			return existing.users == 0 ? null : existing;
		});
	}

	private static void forceDirectory(Path directory) throws IOException {
		if (directoryForceDenied) {
			return;
		}
		try (FileChannel channel = FileChannel.open(directory, StandardOpenOption.READ)) {
			channel.force(true);
		} catch (UnsupportedOperationException ignored) {
			// Some filesystems do not expose directory handles; the atomic rename remains in effect.
		} catch (AccessDeniedException ignored) {
			// Directory handles are refused here; stop trying for the rest of the process.
			directoryForceDenied = true;
		}
	}

	private static String hexadecimal(int coordinate) {
		String hex = Integer.toHexString(coordinate);
		return hex.length() == 8 ? hex : "0".repeat(8 - hex.length()) + hex;
	}

	interface SaveDurability {
		void forceTemporaryFile(Path temporary) throws IOException;
		void moveAtomically(Path temporary, Path target) throws IOException;
		void forceDirectory(Path directory) throws IOException;

		static SaveDurability system() {
			return SystemSaveDurability.INSTANCE;
		}
	}

	private enum SystemSaveDurability implements SaveDurability {
		INSTANCE;

		@Override
		public void forceTemporaryFile(Path temporary) throws IOException {
			try (FileChannel channel = FileChannel.open(temporary, StandardOpenOption.WRITE)) {
				channel.force(true);
			}
		}

		@Override
		public void moveAtomically(Path temporary, Path target) throws IOException {
			Files.move(temporary, target, StandardCopyOption.ATOMIC_MOVE, StandardCopyOption.REPLACE_EXISTING);
		}

		@Override
		public void forceDirectory(Path directory) throws IOException {
			CubeDiskStore.forceDirectory(directory);
		}
	}

	/** Tracks which cubes an x/z shard directory holds; seeded from disk once, then kept up to date by updates. */
	private static final class ShardIndex {
		private final Path directory;
		private Set<CubePos> positions;
		/** Cube count per packed column coordinate; only occupied columns have entries. */
		private final Map<Long, Integer> columnCounts = new HashMap<>();
		private boolean seeded;

		private ShardIndex(Path directory) {
			this.directory = directory;
		}

		synchronized boolean contains(CubePos position) {
			seed();
			return this.positions != null && this.positions.contains(position);
		}

		synchronized boolean containsColumn(int x, int z) {
			seed();
			return this.columnCounts.containsKey(columnKey(x, z));
		}

		synchronized void add(CubePos position) {
			seed();
			if (this.positions == null) {
				this.positions = new HashSet<>();
			}
			track(position);
		}

		synchronized void remove(CubePos position) {
			seed();
			if (this.positions != null && this.positions.remove(position)) {
				this.columnCounts.merge(columnKey(position.x(), position.z()), -1,
						(count, change) -> count + change == 0 ? null : count + change);
			}
		}

		private void track(CubePos position) {
			if (this.positions.add(position)) {
				this.columnCounts.merge(columnKey(position.x(), position.z()), 1, Integer::sum);
			}
		}

		private static long columnKey(int x, int z) {
			return (long) x << 32 ^ (z & 0xffffffffL);
		}

		// Lazy scan: the index builds from disk on the first question asked of this shard, then
		// updates incrementally; read failures leave whatever was found so far.
		private void seed() {
			if (this.seeded) {
				return;
			}
			this.seeded = true;
			if (!Files.isDirectory(this.directory)) {
				return;
			}
			try (DirectoryStream<Path> leaves = Files.newDirectoryStream(this.directory)) {
				for (Path leaf : leaves) {
					try (DirectoryStream<Path> entries = Files.newDirectoryStream(leaf, "c.*.nbt*")) {
						for (Path entry : entries) {
							CubePos parsed = parse(entry.getFileName().toString());
							if (parsed != null) {
								if (this.positions == null) {
									this.positions = new HashSet<>();
								}
								track(parsed);
							}
						}
					} catch (IOException | DirectoryIteratorException ignored) {
					}
				}
			} catch (IOException | DirectoryIteratorException ignored) {
			}
		}

		@Nullable
		private static CubePos parse(String name) {
			String[] parts = name.split("\\.");
			// A length-6 name is a fast-save sidecar of this position: it equally "may exist",
			// and counts once together with the authoritative name.
			if (parts.length < 5 || parts.length > 6 || !parts[0].equals("c") || !parts[4].equals("nbt")
					|| parts.length == 6 && !parts[5].equals("fast")) {
				return null;
			}
			try {
				return CubePos.of(
						Integer.parseUnsignedInt(parts[1], 16),
						Integer.parseUnsignedInt(parts[2], 16),
						Integer.parseUnsignedInt(parts[3], 16)
				);
			} catch (NumberFormatException notACube) {
				return null;
			}
		}
	}

	private static final class PositionLock {
		private final ReentrantLock lock = new ReentrantLock();
		private int users;
	}
}
