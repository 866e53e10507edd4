package dev.mc3.worldgen;

import dev.mc3.Mc3;
import dev.mc3.api.cube.CubePos;

import it.unimi.dsi.fastutil.shorts.ShortList;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.BitSet;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.BiConsumer;
import java.util.function.Predicate;

import net.minecraft.core.BlockPos;
import net.minecraft.core.RegistryAccess;
import net.minecraft.core.SectionPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.StructureManager;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.ChunkAccess;
import net.minecraft.world.level.chunk.LevelChunkSection;
import net.minecraft.world.level.chunk.PalettedContainerFactory;
import net.minecraft.world.level.chunk.ProtoChunk;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.level.levelgen.LegacyRandomSource;
import net.minecraft.world.level.levelgen.RandomState;
import net.minecraft.world.level.levelgen.RandomSupport;
import net.minecraft.world.level.levelgen.WorldgenRandom;
import net.minecraft.world.level.levelgen.structure.BoundingBox;
import net.minecraft.world.level.material.Fluid;
import net.minecraft.world.ticks.ScheduledTick;

import org.jspecify.annotations.Nullable;

/**
 * Decorates spans of cubes in a column (or a group of columns) inside a vertical window that
 * extends the span by a halo of cubes, and harvests what the decoration wrote into the span.
 */
public class CubeDecorationKernel {
	private final LayeredChunkGenerator generator;
	private final RegistryAccess registryAccess;
	private final CubeWorldGenRegion.TerrainSource terrain;
	private final StructureManagerFactory structureManagers;
	private final RandomState fallbackRandomState;
	private final long worldSeed;
	private final PalettedContainerFactory containerFactory;
	private final @Nullable ServerLevel level;

	/**
	 * One column's harvested result: the sections/block entities/ticks/entities the regional
	 * decoration wrote inside {@code [minCubeY, maxCubeY]}, the sections of the whole window,
	 * plus the out-of-window write audit and the region's section copy count.
	 */
	public record DecoratedCubeSpan(
		ChunkPos column,
		int minCubeY,
		int maxCubeY,
		Map<Integer, LevelChunkSection> sections,
		Map<Integer, LevelChunkSection> windowSections,
		Map<BlockPos, BlockEntity> blockEntities,
		Map<BlockPos, CompoundTag> blockEntityNbts,
		List<ScheduledTick<Block>> blockTicks,
		List<ScheduledTick<Fluid>> fluidTicks,
		List<Entity> entities,
		Map<Integer, short[]> postProcessing,
		List<CubeWorldGenRegion.SwallowedWrite> swallowedWrites,
		long sectionCopies
	) {
	}

	/**
	 * Structure lookup for one decoration pass, created for the decorated column (or group anchor)
	 * and its cube window.
	 */
	@FunctionalInterface
	public interface StructureManagerFactory {
		StructureManager create(ChunkPos column, int windowMinCubeY, int windowMaxCubeY);
	}

	private Map<Object, int[]> pristineHeightmaps = new ConcurrentHashMap<>();

	private record PristineHeightmapKey(String layerKey, int chunkX, int chunkZ, Heightmap.Types type) {
	}

	public CubeDecorationKernel(
		LayeredChunkGenerator generator,
		RegistryAccess registryAccess,
		CubeWorldGenRegion.TerrainSource terrain,
		StructureManager structureManager,
		RandomState fallbackRandomState,
		long worldSeed,
		PalettedContainerFactory containerFactory,
		@Nullable ServerLevel level
	) {
		this(generator, registryAccess, terrain, (column, windowMinCubeY, windowMaxCubeY) -> structureManager,
			fallbackRandomState, worldSeed, containerFactory, level);
	}

	/**
	 * Shares one pristine-heightmap cache, keyed by layer key, chunk and heightmap type, with other
	 * kernels.
	 */
	public CubeDecorationKernel sharingHeightmaps(Map<Object, int[]> shared) {
		this.pristineHeightmaps = Objects.requireNonNull(shared, "shared");
		return this;
	}

	public CubeDecorationKernel(
		LayeredChunkGenerator generator,
		RegistryAccess registryAccess,
		CubeWorldGenRegion.TerrainSource terrain,
		StructureManagerFactory structureManagers,
		RandomState fallbackRandomState,
		long worldSeed,
		PalettedContainerFactory containerFactory,
		@Nullable ServerLevel level
	) {
		this.generator = Objects.requireNonNull(generator, "generator");
		this.registryAccess = Objects.requireNonNull(registryAccess, "registryAccess");
		this.terrain = Objects.requireNonNull(terrain, "terrain");
		this.structureManagers = Objects.requireNonNull(structureManagers, "structureManagers");
		this.fallbackRandomState = Objects.requireNonNull(fallbackRandomState, "fallbackRandomState");
		this.worldSeed = worldSeed;
		this.containerFactory = Objects.requireNonNull(containerFactory, "containerFactory");
		this.level = level;
	}

	/**
	 * Extra cubes added to the window on each vertical side of the requested span, so that feature
	 * origins near the span edges see their surroundings. Negative values are treated as zero.
	 */
	protected int verticalOriginHaloCubes(@Nullable Identifier feature) {
		return 2;
	}

	/**
	 * @param minCubeY inclusive lower edge of the span this pass harvests
	 * @param maxCubeY inclusive upper edge of the span this pass harvests
	 */
	public DecoratedCubeSpan decorate(ChunkPos column, int minCubeY, int maxCubeY) {
		Objects.requireNonNull(column, "column");
		if (minCubeY > maxCubeY) throw new IllegalArgumentException("Empty cube span [" + minCubeY + ", " + maxCubeY + "]");
		int halo = Math.max(0, verticalOriginHaloCubes(null));
		int windowMinCubeY = Math.max(CubePos.MIN_COORDINATE, minCubeY - halo);
		int windowMaxCubeY = Math.min(CubePos.MAX_COORDINATE, maxCubeY + halo);
		int[] selected = selectedLayers(column, minCubeY, maxCubeY);
		CubeWorldGenRegion region = new CubeWorldGenRegion(
			column, minCubeY, maxCubeY,
			windowMinCubeY, windowMaxCubeY,
			windowTerrain(selected, windowMinCubeY, windowMaxCubeY), worldSeed, registryAccess, containerFactory,
			generator.getSeaLevel(),
			new WorldgenRandom(new LegacyRandomSource(regionRandomSeed(worldSeed, column))),
			level
		);
		StructureManager structureManager = structureManagers.create(column, windowMinCubeY, windowMaxCubeY);

		Map<Integer, LayeredChunkGenerator.CubeLayerWindow> layerWindows = new LinkedHashMap<>();
		for (int layerIndex : selected) {
			Layer layer = generator.layers().get(layerIndex);
			layerWindows.put(layerIndex, layerWindow(layer, windowMinCubeY, windowMaxCubeY, region::recordOutOfWindowWrite));
		}
		LayeredChunkGenerator.CubeDecoration profile = new LayeredChunkGenerator.CubeDecoration(
			column,
			minCubeY,
			maxCubeY,
			windowMinCubeY,
			windowMaxCubeY,
			this::verticalOriginHaloCubes,
			Map.copyOf(layerWindows),
			null
		);

		int minOriginX = Math.max(CubePos.MIN_COORDINATE, column.x() - 1);
		int maxOriginX = Math.min(CubePos.MAX_COORDINATE, column.x() + 1);
		int minOriginZ = Math.max(CubePos.MIN_COORDINATE, column.z() - 1);
		int maxOriginZ = Math.min(CubePos.MAX_COORDINATE, column.z() + 1);
		for (int originX = minOriginX; originX <= maxOriginX; originX++) {
			for (int originZ = minOriginZ; originZ <= maxOriginZ; originZ++) {
				ChunkAccess originChunk = region.getChunk(originX, originZ);
				try (LayeredChunkGenerator.DecorationSession session =
						 generator.beginIncrementalBiomeDecoration(region, originChunk, structureManager, fallbackRandomState, selected, profile)) {
					while (!session.runNextUnit()) {
						// Finish every unit of this origin before moving to the next one.
					}
				}
			}
		}

		Map<Integer, LevelChunkSection> sections = new LinkedHashMap<>();
		Map<Integer, short[]> postProcessing = new LinkedHashMap<>();
		for (int cubeY = minCubeY; cubeY <= maxCubeY; cubeY++) {
			sections.put(cubeY, region.section(cubeY));
			short[] packed = region.postProcessing(cubeY);
			if (packed != null) postProcessing.put(cubeY, packed);
		}
		Map<Integer, LevelChunkSection> windowSections = new LinkedHashMap<>();
		for (int cubeY = windowMinCubeY; cubeY <= windowMaxCubeY; cubeY++) {
			windowSections.put(cubeY, region.section(cubeY));
		}
		// Keep only block entities inside the target span whose harvested block still hosts one;
		// the rest are dropped with a warning.
		Map<BlockPos, BlockEntity> blockEntities = new LinkedHashMap<>();
		region.placedBlockEntities().forEach((pos, blockEntity) -> {
			if (insideTarget(column, pos, minCubeY, maxCubeY)) {
				if (hostsBlockEntity(sections, pos)) {
					blockEntities.put(pos, blockEntity);
				} else {
					Mc3.LOGGER.warn("Cube decoration of {} [{}, {}] dropped a block entity at {} whose harvested block does not host one", column, minCubeY, maxCubeY, pos);
				}
			}
		});
		Map<BlockPos, CompoundTag> blockEntityNbts = new LinkedHashMap<>();
		region.placedBlockEntityNbts().forEach((pos, tag) -> {
			if (insideTarget(column, pos, minCubeY, maxCubeY)) {
				if (hostsBlockEntity(sections, pos)) {
					blockEntityNbts.put(pos, tag);
				} else {
					Mc3.LOGGER.warn("Cube decoration of {} [{}, {}] dropped block-entity NBT at {} whose harvested block does not host one", column, minCubeY, maxCubeY, pos);
				}
			}
		});
		List<ScheduledTick<Block>> blockTicks = region.scheduledBlockTicks().stream()
			.filter(tick -> insideTarget(column, tick.pos(), minCubeY, maxCubeY)).toList();
		List<ScheduledTick<Fluid>> fluidTicks = region.scheduledFluidTicks().stream()
			.filter(tick -> insideTarget(column, tick.pos(), minCubeY, maxCubeY)).toList();
		List<Entity> entities = region.freshEntities().stream()
			.filter(entity -> insideTarget(column, entity.blockPosition(), minCubeY, maxCubeY)).toList();
		return new DecoratedCubeSpan(
			column,
			minCubeY,
			maxCubeY,
			Map.copyOf(sections),
			Map.copyOf(windowSections),
			Map.copyOf(blockEntities),
			Map.copyOf(blockEntityNbts),
			blockTicks,
			fluidTicks,
			entities,
			Map.copyOf(postProcessing),
			region.swallowedWrites(),
			region.sectionCopies()
		);
	}

	/**
	 * Decorates a group of columns in one region, with decoration origins in the five-by-five grid
	 * around the anchor, and harvests every member column from that same pass.
	 */
	public Map<ChunkPos, DecoratedCubeSpan> decorateGroup(
		ChunkPos anchor,
		Collection<ChunkPos> groupColumns,
		int minCubeY,
		int maxCubeY
	) {
		Objects.requireNonNull(anchor, "anchor");
		Objects.requireNonNull(groupColumns, "groupColumns");
		if (groupColumns.isEmpty()) throw new IllegalArgumentException("empty group");
		if (minCubeY > maxCubeY) throw new IllegalArgumentException("Empty cube span [" + minCubeY + ", " + maxCubeY + "]");
		int halo = Math.max(0, verticalOriginHaloCubes(null));
		int windowMinCubeY = Math.max(CubePos.MIN_COORDINATE, minCubeY - halo);
		int windowMaxCubeY = Math.min(CubePos.MAX_COORDINATE, maxCubeY + halo);
		int[] selected = selectedLayers(anchor, minCubeY, maxCubeY);
		CubeWorldGenRegion region = new CubeWorldGenRegion(
			anchor, minCubeY, maxCubeY,
			windowMinCubeY, windowMaxCubeY,
			windowTerrain(selected, windowMinCubeY, windowMaxCubeY), worldSeed, registryAccess, containerFactory,
			generator.getSeaLevel(),
			new WorldgenRandom(new LegacyRandomSource(regionRandomSeed(worldSeed, anchor))),
			level
		);
		StructureManager structureManager = structureManagers.create(anchor, windowMinCubeY, windowMaxCubeY);
		Map<Integer, LayeredChunkGenerator.CubeLayerWindow> layerWindows = new LinkedHashMap<>();
		for (int layerIndex : selected) {
			Layer layer = generator.layers().get(layerIndex);
			layerWindows.put(layerIndex, layerWindow(layer, windowMinCubeY, windowMaxCubeY, region::recordOutOfWindowWrite));
		}
		int minX = Integer.MAX_VALUE, minZ = Integer.MAX_VALUE, maxX = Integer.MIN_VALUE, maxZ = Integer.MIN_VALUE;
		for (ChunkPos column : groupColumns) {
			minX = Math.min(minX, column.getMinBlockX());
			maxX = Math.max(maxX, column.getMaxBlockX());
			minZ = Math.min(minZ, column.getMinBlockZ());
			maxZ = Math.max(maxZ, column.getMaxBlockZ());
		}
		BoundingBox groupBox = new BoundingBox(minX, minCubeY << 4, minZ, maxX, (maxCubeY << 4) + 15, maxZ);
		LayeredChunkGenerator.CubeDecoration profile = new LayeredChunkGenerator.CubeDecoration(
			anchor, minCubeY, maxCubeY, windowMinCubeY, windowMaxCubeY,
			this::verticalOriginHaloCubes, Map.copyOf(layerWindows), groupBox
		);
		// Decoration origins cover the five-by-five grid of columns around the anchor.
		int minOriginX = Math.max(CubePos.MIN_COORDINATE, anchor.x() - 2);
		int maxOriginX = Math.min(CubePos.MAX_COORDINATE, anchor.x() + 2);
		int minOriginZ = Math.max(CubePos.MIN_COORDINATE, anchor.z() - 2);
		int maxOriginZ = Math.min(CubePos.MAX_COORDINATE, anchor.z() + 2);
		for (int originX = minOriginX; originX <= maxOriginX; originX++) {
			for (int originZ = minOriginZ; originZ <= maxOriginZ; originZ++) {
				ChunkAccess originChunk = region.getChunk(originX, originZ);
				try (LayeredChunkGenerator.DecorationSession session =
						 generator.beginIncrementalBiomeDecoration(region, originChunk, structureManager, fallbackRandomState, selected, profile)) {
					while (!session.runNextUnit()) {
					}
				}
			}
		}
		Map<ChunkPos, DecoratedCubeSpan> result = new LinkedHashMap<>();
		for (ChunkPos column : groupColumns) {
			result.put(column, harvestColumn(region, column, minCubeY, maxCubeY));
		}
		return Map.copyOf(result);
	}

	private DecoratedCubeSpan harvestColumn(CubeWorldGenRegion region, ChunkPos column, int minCubeY, int maxCubeY) {
		ProtoChunk columnChunk = (ProtoChunk) region.getChunk(column.x(), column.z());
		int halo = Math.max(0, verticalOriginHaloCubes(null));
		int windowMinCubeY = Math.max(CubePos.MIN_COORDINATE, minCubeY - halo);
		int windowMaxCubeY = Math.min(CubePos.MAX_COORDINATE, maxCubeY + halo);
		Map<Integer, LevelChunkSection> sections = new LinkedHashMap<>();
		Map<Integer, short[]> postProcessing = new LinkedHashMap<>();
		for (int cubeY = minCubeY; cubeY <= maxCubeY; cubeY++) {
			sections.put(cubeY, columnChunk.getSection(cubeY - windowMinCubeY));
			ShortList packed = columnChunk.getPostProcessing()[cubeY - windowMinCubeY];
			if (packed != null && !packed.isEmpty()) {
				short[] copy = new short[packed.size()];
				for (int i = 0; i < packed.size(); i++) copy[i] = packed.getShort(i);
				postProcessing.put(cubeY, copy);
			}
		}
		Map<Integer, LevelChunkSection> windowSections = new LinkedHashMap<>();
		for (int cubeY = windowMinCubeY; cubeY <= windowMaxCubeY; cubeY++) {
			windowSections.put(cubeY, columnChunk.getSection(cubeY - windowMinCubeY));
		}
		Map<BlockPos, BlockEntity> blockEntities = new LinkedHashMap<>();
		columnChunk.getBlockEntities().forEach((pos, be) -> {
			if (insideTarget(column, pos, minCubeY, maxCubeY) && hostsBlockEntity(sections, pos)) blockEntities.put(pos, be);
		});
		Map<BlockPos, CompoundTag> blockEntityNbts = new LinkedHashMap<>();
		columnChunk.getBlockEntityNbts().forEach((pos, tag) -> {
			if (insideTarget(column, pos, minCubeY, maxCubeY) && hostsBlockEntity(sections, pos)) blockEntityNbts.put(pos, tag);
		});
		List<ScheduledTick<Block>> blockTicks = region.scheduledBlockTicks().stream()
			.filter(tick -> insideTarget(column, tick.pos(), minCubeY, maxCubeY)).toList();
		List<ScheduledTick<Fluid>> fluidTicks = region.scheduledFluidTicks().stream()
			.filter(tick -> insideTarget(column, tick.pos(), minCubeY, maxCubeY)).toList();
		List<Entity> entities = region.freshEntities().stream()
			.filter(entity -> insideTarget(column, entity.blockPosition(), minCubeY, maxCubeY)).toList();
		return new DecoratedCubeSpan(
			column, minCubeY, maxCubeY,
			Map.copyOf(sections), Map.copyOf(windowSections),
			Map.copyOf(blockEntities), Map.copyOf(blockEntityNbts),
			blockTicks, fluidTicks, entities,
			Map.copyOf(postProcessing), region.swallowedWrites(), region.sectionCopies()
		);
	}

	/** Region placement RNG seed: mixStafford13(worldSeed ^ packed(chunkX, chunkZ)). */
	static long regionRandomSeed(long worldSeed, ChunkPos column) {
		return RandomSupport.mixStafford13(worldSeed ^ ChunkPos.pack(column.x(), column.z()));
	}

	static boolean insideTarget(ChunkPos column, BlockPos pos, int minCubeY, int maxCubeY) {
		int cubeY = pos.getY() >> 4;
		return SectionPos.blockToSectionCoord(pos.getX()) == column.x()
			&& SectionPos.blockToSectionCoord(pos.getZ()) == column.z()
			&& cubeY >= minCubeY
			&& cubeY <= maxCubeY;
	}

	/** Does the harvested span still host the block entity at {@code pos}? */
	private static boolean hostsBlockEntity(Map<Integer, LevelChunkSection> sections, BlockPos pos) {
		LevelChunkSection section = sections.get(pos.getY() >> 4);
		return section != null
			&& section.getBlockState(pos.getX() & 15, pos.getY() & 15, pos.getZ() & 15).hasBlockEntity();
	}

	/**
	 * Terrain source for one pass: any window cube that the {@code selected} layers' shifted
	 * generation ranges reach delegates to the real terrain; all other window cubes serve one
	 * shared air section. Cubes outside the window always use the real terrain.
	 */
	private CubeWorldGenRegion.TerrainSource windowTerrain(int[] selected, int windowMinCubeY, int windowMaxCubeY) {
		int rows = windowMaxCubeY - windowMinCubeY + 1;
		boolean[] needed = new boolean[rows];
		for (int layerIndex : selected) {
			Layer layer = generator.layers().get(layerIndex);
			int shift = layer.shift();
			int generationMinY = layer.generationMinY();
			int generationMaxY = generationMinY + layer.generationHeight() - 1;
			// Native range of this layer that maps onto the window.
			int nativeMin = Math.max(generationMinY, (windowMinCubeY << 4) - shift);
			int nativeMax = Math.min(generationMaxY, (windowMaxCubeY << 4) + 15 - shift);
			if (nativeMax < nativeMin) continue; // this layer writes nothing into the window
			// Widen to whole native sections, then shift back to world Y.
			int worldMin = ((nativeMin >> 4) << 4) + shift;
			int worldMax = (((nativeMax >> 4) << 4) + 15) + shift;
			for (int row = 0; row < rows; row++) {
				int cubeMin = (windowMinCubeY + row) << 4;
				if (cubeMin + 15 < worldMin || cubeMin > worldMax) continue;
				needed[row] = true;
			}
		}
		boolean all = true;
		for (boolean flag : needed) all &= flag;
		if (all) return terrain;
		LevelChunkSection air = new LevelChunkSection(containerFactory);
		return (chunkX, chunkZ, sectionY) -> {
			int sectionRow = sectionY - windowMinCubeY;
			return sectionRow < 0 || sectionRow >= rows || needed[sectionRow] ? terrain.section(chunkX, chunkZ, sectionY) : air;
		};
	}

	private int[] selectedLayers(ChunkPos column, int minCubeY, int maxCubeY) {
		List<Integer> selected = new ArrayList<>();
		for (int cubeY = minCubeY; cubeY <= maxCubeY; cubeY++) {
			for (int layerIndex : generator.layerIndicesForCube(CubePos.of(column.x(), cubeY, column.z()))) {
				if (!selected.contains(layerIndex)) selected.add(layerIndex);
			}
		}
		return selected.stream().sorted().mapToInt(Integer::intValue).toArray();
	}

	LayeredChunkGenerator.CubeLayerWindow layerWindow(
		Layer layer,
		int windowMinCubeY,
		int windowMaxCubeY,
		BiConsumer<BlockPos, BlockState> dropRecorder
	) {
		int shift = layer.shift();
		int generationMinY = layer.generationMinY();
		int generationMaxY = generationMinY + layer.generationHeight() - 1;
		int nativeMin = Math.max(generationMinY, (windowMinCubeY << 4) - shift);
		int nativeMax = Math.min(generationMaxY, (windowMaxCubeY << 4) + 15 - shift);
		if (nativeMax < nativeMin) {
			// empty window: fall back to a stub at the bottom of the layer's generation range
			nativeMin = generationMinY;
			nativeMax = generationMinY;
		}
		int nativeSectionMin = nativeMin >> 4;
		int nativeSectionMax = nativeMax >> 4;
		LayerHeightAccessor windowAccessor = new LayerHeightAccessor(
			nativeSectionMin << 4,
			(nativeSectionMax - nativeSectionMin + 1) << 4
		);
		return new LayeredChunkGenerator.CubeLayerWindow(windowAccessor, heightmapScan(layer), dropRecorder);
	}

	/** Layer-local top-block Y per column for the whole-layer pristine scan of one chunk. */
	private LayerWorldGenLevel.OutsideWindowHeightmapScan heightmapScan(Layer layer) {
		int shift = layer.shift();
		int layerWorldMax = layer.minY() + layer.generationHeight() - 1;
		return (chunkX, chunkZ, type, out) -> {
			if (!CubePos.isInBounds(chunkX, 0, chunkZ)) {
				Arrays.fill(out, layer.generationMinY() - 1);
				return;
			}
			// cached per layer key, chunk and heightmap type
			int[] cached = pristineHeightmaps.computeIfAbsent(
				new PristineHeightmapKey(layer.stableKey(), chunkX, chunkZ, type),
				ignored -> {
					int[] computed = new int[256];
					Arrays.fill(computed, layer.generationMinY() - 1);
					Predicate<BlockState> opaque = type.isOpaque();
					BitSet found = new BitSet(256);
					scanHeightmapRange(chunkX, chunkZ, opaque, layer.minY(), layerWorldMax, shift, computed, found);
					return computed;
				}
			);
			System.arraycopy(cached, 0, out, 0, 256);
		};
	}

	/**
	 * Top-down block scan of [worldMinY..worldMaxY] recording only first hits not already in
	 * {@code found}; layer-local Y = world Y - {@code shift}, entries without a hit keep their
	 * prefilled value. All-air sections are skipped.
	 */
	private void scanHeightmapRange(
		int chunkX,
		int chunkZ,
		Predicate<BlockState> opaque,
		int worldMinY,
		int worldMaxY,
		int shift,
		int[] out,
		BitSet found
	) {
		if (worldMaxY < worldMinY) return;
		for (int sectionY = worldMaxY >> 4; sectionY >= (worldMinY >> 4) && found.cardinality() < 256; sectionY--) {
			LevelChunkSection section = terrain.section(chunkX, chunkZ, sectionY);
			if (section.hasOnlyAir()) continue;
			int sectionMinY = sectionY << 4;
			for (int localY = 15; localY >= 0; localY--) {
				int worldY = sectionMinY + localY;
				if (worldY < worldMinY || worldY > worldMaxY) continue;
				for (int z = 0; z < 16; z++) {
					for (int x = 0; x < 16; x++) {
						int index = x | (z << 4);
						if (found.get(index)) continue;
						if (opaque.test(section.getBlockState(x, localY, z))) {
							out[index] = worldY - shift;
							found.set(index);
						}
					}
				}
			}
		}
	}

	/**
	 * Folds a decorated section into the current one over {@code [minLocalY, maxLocalY]}: a
	 * decorated non-air block wins only where the current block differs and is air or a
	 * replaceable block holding fluid. Returns whether the current section changed.
	 */
	public static boolean mergeDecoratedSection(LevelChunkSection current, LevelChunkSection decorated, int minLocalY, int maxLocalY) {
		boolean changed = false;
		for (int localY = minLocalY; localY <= maxLocalY; localY++) {
			for (int z = 0; z < 16; z++) {
				for (int x = 0; x < 16; x++) {
					BlockState replacement = decorated.getBlockState(x, localY, z);
					if (replacement.isAir()) continue;
					BlockState resident = current.getBlockState(x, localY, z);
					if (resident != replacement && canMergeInto(resident)) {
						current.setBlockState(x, localY, z, replacement, false);
						changed = true;
					}
				}
			}
		}
		return changed;
	}

	/** Air, or a replaceable block holding fluid. */
	private static boolean canMergeInto(BlockState resident) {
		return resident.isAir() || resident.canBeReplaced() && !resident.getFluidState().isEmpty();
	}

	/**
	 * After {@link #mergeDecoratedSection} the merged section is ground truth: keep a harvested
	 * block entity only where the merged section still holds the exact decorated state and that
	 * state hosts a block entity.
	 */
	public static Map<BlockPos, BlockEntity> mergeableBlockEntities(
		LevelChunkSection merged,
		LevelChunkSection decorated,
		Map<BlockPos, BlockEntity> harvested
	) {
		Map<BlockPos, BlockEntity> result = new LinkedHashMap<>();
		harvested.forEach((pos, blockEntity) -> {
			if (matchesHarvestedState(merged, decorated, pos)) result.put(pos, blockEntity);
		});
		return Map.copyOf(result);
	}

	/** Same rule as {@link #mergeableBlockEntities}, for block-entity NBT. */
	public static Map<BlockPos, CompoundTag> mergeableBlockEntityNbts(
		LevelChunkSection merged,
		LevelChunkSection decorated,
		Map<BlockPos, CompoundTag> harvested
	) {
		Map<BlockPos, CompoundTag> result = new LinkedHashMap<>();
		harvested.forEach((pos, tag) -> {
			if (matchesHarvestedState(merged, decorated, pos)) result.put(pos, tag);
		});
		return Map.copyOf(result);
	}

	/** Merged section still holds the exact harvested state there, and that state hosts a block entity. */
	private static boolean matchesHarvestedState(LevelChunkSection merged, LevelChunkSection decorated, BlockPos pos) {
		int localX = pos.getX() & 15;
		int localY = pos.getY() & 15;
		int localZ = pos.getZ() & 15;
		BlockState applied = merged.getBlockState(localX, localY, localZ);
		return applied == decorated.getBlockState(localX, localY, localZ) && applied.hasBlockEntity();
	}
}
