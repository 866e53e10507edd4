/*
 * Ranks cubes around a camera by whether they lie near the terrain surface and in front of the
 * horizontal look direction. Surface heights come from a probe, by default the generator's
 * primary-layer noise at each column centre, and land in a synchronized per-column cache. With the
 * shared pool, probes run asynchronously, so a height reads as UNKNOWN until its probe finishes.
 * classify, cameraAboveSurface and the shell builders all read heights through top. Instances are
 * kept one per level in a weak map.
 */
package dev.mc3.server;

import dev.mc3.api.cube.CubePos;
import dev.mc3.worldgen.LayeredChunkGenerator;

import it.unimi.dsi.fastutil.longs.Long2IntMap;
import it.unimi.dsi.fastutil.longs.Long2IntMaps;
import it.unimi.dsi.fastutil.longs.Long2IntOpenHashMap;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.WeakHashMap;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executor;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.function.IntBinaryOperator;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.level.levelgen.RandomState;
import net.minecraft.world.phys.Vec3;

import org.jetbrains.annotations.Nullable;

public final class VisibleSurface {
	public static final int SURFACE_AHEAD = 0;
	public static final int SURFACE_BEHIND = 1;
	public static final int AIR_AHEAD = 2;
	public static final int OTHER = 3;

	/**
	 * The surface band spans blocks from top-1-4 up to top-1+7, widened to whole cubes; for top 70
	 * that is floorDiv(65,16)=4 to floorDiv(76,16)=4.
	 */
	static final int BAND_BELOW = 4;
	static final int BAND_ABOVE = 7;
	static final int ALWAYS_AHEAD_RADIUS = 2;
	private static final int UNKNOWN = Integer.MIN_VALUE;
	private static final int MAX_CACHED_COLUMNS = 32768;
	static final int MAX_QUEUED_PROBES = 4096;
	private static final Executor PROBE_EXECUTOR = probeExecutor();
	/**
	 * Enabled unless the property is set to "false" in any case; an unset property enables it.
	 */
	private static final boolean ENABLED = !"false".equalsIgnoreCase(System.getProperty("mc3.visibilityOrder"));
	/**
	 * Weak keys let a level be collected once nothing else holds it; of() also locks the map so
	 * check-and-create is atomic.
	 */
	private static final Map<ServerLevel, VisibleSurface> BY_LEVEL = Collections.synchronizedMap(new WeakHashMap<>());

	private final IntBinaryOperator probe;
	private final Executor executor;
	private final Long2IntMap tops;
	/**
	 * Keys with a probe queued or running; prevents duplicate submissions for a column and caps
	 * outstanding probes.
	 */
	private final Set<Long> inFlight = ConcurrentHashMap.newKeySet();

	private VisibleSurface(LayeredChunkGenerator generator, RandomState randomState) {
		this(noiseProbe(generator, randomState), PROBE_EXECUTOR);
	}

	VisibleSurface(IntBinaryOperator probe) {
		// Running the probe inline means top returns the computed height on its first call.
		this(probe, Runnable::run);
	}

	VisibleSurface(IntBinaryOperator probe, Executor executor) {
		this.probe = probe;
		this.executor = executor;
		Long2IntOpenHashMap map = new Long2IntOpenHashMap();
		// The default return value makes get double as the miss test, so a probe returning
		// Integer.MIN_VALUE reads as unknown.
		map.defaultReturnValue(UNKNOWN);
		this.tops = Long2IntMaps.synchronize(map);
	}

	private static Executor probeExecutor() {
		// One thread per eight processors, clamped to 1..2: 8 cores give 1, 24 give 2.
		int threads = Math.clamp(Runtime.getRuntime().availableProcessors() / 8, 1, 2);
		// AbortPolicy throws once the bounded queue is full; top catches that and drops the
		// request.
		ThreadPoolExecutor executor = new ThreadPoolExecutor(threads, threads, 30L, TimeUnit.SECONDS,
				new ArrayBlockingQueue<>(MAX_QUEUED_PROBES),
				runnable -> {
					Thread thread = new Thread(runnable, "MC3 visible-surface probe");
					thread.setDaemon(true);
					thread.setPriority(Thread.MIN_PRIORITY);
					return thread;
				},
				new ThreadPoolExecutor.AbortPolicy());
		// Lets even core threads exit after 30 idle seconds.
		executor.allowCoreThreadTimeOut(true);
		return executor;
	}

	private static IntBinaryOperator noiseProbe(LayeredChunkGenerator generator, RandomState randomState) {
		int primaryIndex = generator.primaryLayerIndex();
		// Samples the middle block of the 16-wide column on the WORLD_SURFACE heightmap.
		return (cubeX, cubeZ) -> generator.layerNoiseTop(primaryIndex,
				cubeX * 16 + 8, cubeZ * 16 + 8, Heightmap.Types.WORLD_SURFACE, randomState);
	}

	public static boolean enabled() {
		return ENABLED;
	}

	@Nullable
    public static VisibleSurface of(ServerLevel level) {
		// Levels whose generator is not layered get null, so callers must handle that.
		if (!(level.getChunkSource().getGenerator() instanceof LayeredChunkGenerator layered)) {
			return null;
		}
		synchronized (BY_LEVEL) {
			return BY_LEVEL.computeIfAbsent(level, key -> {
				RandomState randomState = key.getChunkSource().randomState();
				return new VisibleSurface(layered, randomState);
			});
		}
	}

	// Returns the cached surface height of the column, or UNKNOWN while an asynchronous probe is pending.
	int top(int cubeX, int cubeZ) {
		// Packs x into the high 32 bits and z into the low; masking stops a negative z from
		// sign-extending over x, so (1,-1) gives 0x00000001FFFFFFFF.
		long key = ((long) cubeX << 32) ^ (cubeZ & 0xFFFFFFFFL);
		int cached = tops.get(key);
		if (cached != UNKNOWN) {
			return cached;
		}
		// The size test and add are separate steps, so concurrent callers can briefly exceed the
		// cap.
		if (inFlight.size() < MAX_QUEUED_PROBES && inFlight.add(key)) {
			try {
				executor.execute(() -> {
					try {
						int top = probe.applyAsInt(cubeX, cubeZ);
						synchronized (tops) {
							// Bound the cache by dropping everything once it is full.
							if (tops.size() >= MAX_CACHED_COLUMNS) {
								tops.clear();
							}
							tops.put(key, top);
						}
					} finally {
						inFlight.remove(key);
					}
				});
			} catch (RejectedExecutionException full) {
				// Freeing the key lets a later call retry the probe.
				inFlight.remove(key);
			}
		}
		// Re-reads because an inline executor has already stored the height; with the pool this is
		// usually still UNKNOWN.
		return tops.get(key);
	}

	int queuedProbes() {
		return inFlight.size();
	}

	private static int bandMin(int top) {
		// top-1 is the highest block counted by the heightmap.
		return Math.floorDiv(top - 1 - BAND_BELOW, 16);
	}

	private static int bandMax(int top) {
		return Math.floorDiv(top - 1 + BAND_ABOVE, 16);
	}

	int bandMinCube(int cubeX, int cubeZ) {
		return bandMin(top(cubeX, cubeZ));
	}

	int bandMaxCube(int cubeX, int cubeZ) {
		return bandMax(top(cubeX, cubeZ));
	}

	public int classify(CubePos cube, CubePos camera, @Nullable Vec3 look) {
		// Cubes at the camera's height within Chebyshev distance 2 always come first.
		if (cube.y() == camera.y() && Math.max(Math.abs(cube.x() - camera.x()), Math.abs(cube.z() - camera.z())) <= ALWAYS_AHEAD_RADIUS) {
			return SURFACE_AHEAD;
		}
		boolean ahead = isAhead(cube, camera, look);
		int top = top(cube.x(), cube.z());
		if (top == UNKNOWN) {
			// Unknown columns are treated as surface so they are not deprioritised while probing.
			return ahead ? SURFACE_AHEAD : SURFACE_BEHIND;
		}
		int bandMin = bandMin(top);
		int bandMax = bandMax(top);
		if (cube.y() >= bandMin && cube.y() <= bandMax) {
			return ahead ? SURFACE_AHEAD : SURFACE_BEHIND;
		}
		// Above the band and ahead is open air; above it behind, or below it, falls to OTHER.
		if (cube.y() > bandMax && ahead) {
			return AIR_AHEAD;
		}
		return OTHER;
	}

	public boolean cameraAboveSurface(CubePos camera) {
		int top = top(camera.x(), camera.z());
		// An unknown height counts as not above.
		return top != UNKNOWN && camera.y() > bandMax(top);
	}

	static boolean isAhead(CubePos cube, CubePos camera, @Nullable Vec3 look) {
		int dx = cube.x() - camera.x();
		int dz = cube.z() - camera.z();
		if (look == null || Math.max(Math.abs(dx), Math.abs(dz)) <= ALWAYS_AHEAD_RADIUS) {
			return true;
		}
		// Sign of the dot product of the horizontal offset and look; perpendicular columns count
		// as ahead.
		return dx * look.x + dz * look.z >= 0;
	}

    public List<CubePos> surfaceShell(CubePos camera, @Nullable Vec3 look, int radius) {
		List<CubePos> shell = surfaceShellOrNull(camera, look, radius, false);
		return shell == null ? List.of() : shell;
	}

	@Nullable
	public List<CubePos> completeSurfaceShell(CubePos camera, @Nullable Vec3 look, int radius) {
		return surfaceShellOrNull(camera, look, radius, true);
	}

	@Nullable
	private List<CubePos> surfaceShellOrNull(CubePos camera, @Nullable Vec3 look, int radius, boolean requireComplete) {
		boolean complete = true;
		double len = look == null ? 0 : Math.hypot(look.x, look.z);
		List<CubePos> shell = new ArrayList<>();
		for (int dx = -radius; dx <= radius; dx++) {
			for (int dz = -radius; dz <= radius; dz++) {
				boolean near = Math.max(Math.abs(dx), Math.abs(dz)) <= ALWAYS_AHEAD_RADIUS;
				// Outside the near ring, keep only columns within 60 degrees of the horizontal look direction.
				if (!near && len > 1.0e-6) {
					double distance = Math.hypot(dx, dz);
					// Example with look (1,0): offset (3,3) gives 3/4.24=0.71 and is kept; (1,3)
					// gives 0.32 and is skipped.
					if ((dx * look.x + dz * look.z) / (distance * len) < 0.5) {
						continue;
					}
				}
				int x = camera.x() + dx;
				int z = camera.z() + dz;
				int top = top(x, z);
				if (top == UNKNOWN) {
					complete = false;
					continue;
				}
				// The cube that contains block top-1.
				int surfaceCube = Math.floorDiv(top - 1, 16);
				if (surfaceCube >= bandMin(top) && surfaceCube <= bandMax(top)) {
					shell.add(CubePos.of(x, surfaceCube, z));
				}
			}
		}
		// Without requireComplete a partial shell is returned; otherwise any unknown column yields
		// null.
		return complete || !requireComplete ? shell : null;
	}
}
