/*
 * Generates terrain for a world built from a vertical stack of layers, each backed by its own
 * noise-based generator whose native Y range is moved into world Y by the layer's shift. Column
 * status hooks (biomes, noise, surface, carvers, structures, decoration, mob spawning) run
 * per-layer delegates on views or scratch chunks and merge the results into the shared chunk. Cube
 * entry points produce single 16-block sections from scratch chunks that cover a slice or a
 * 24-cube batch of one layer. Per-layer runtime objects are built lazily once, and initLayerStates
 * must run before generation so that per-layer random states and the container factory exist. A
 * thread-local scope narrows which layers the column hooks touch, and decoration runs as a
 * resumable session that advances one structure piece or feature placement per call.
 */
package dev.mc3.worldgen;

import com.mojang.serialization.MapCodec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import dev.mc3.Mc3;
import dev.mc3.Mc3Config;
import dev.mc3.api.cube.CubePos;
import dev.mc3.mixin.worldgen.BeardifierAccessor;
import dev.mc3.mixin.worldgen.HeightRangePlacementAccessor;
import dev.mc3.mixin.worldgen.HeightmapPlacementAccessor;
import dev.mc3.mixin.worldgen.PlacementFilterInvoker;
import dev.mc3.mixin.worldgen.RandomOffsetPlacementAccessor;
import dev.mc3.profile.Mc3Profiling;
import dev.mc3.profile.TeleportCatchupTrace;
import dev.mc3.server.CanonicalChunkSections;
import dev.mc3.server.HaloColumnScoping;
import dev.mc3.server.UnifiedClosureDecoration;
import dev.mc3.server.storage.StoredBlockEntity;
import dev.mc3.server.storage.StoredTick;

import it.unimi.dsi.fastutil.ints.IntArraySet;
import it.unimi.dsi.fastutil.ints.IntSet;
import it.unimi.dsi.fastutil.objects.ObjectArraySet;
import it.unimi.dsi.fastutil.objects.ReferenceOpenHashSet;
import it.unimi.dsi.fastutil.shorts.ShortArrayList;
import it.unimi.dsi.fastutil.shorts.ShortList;
import it.unimi.dsi.fastutil.shorts.ShortLists;

import java.lang.reflect.Field;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.BitSet;
import java.util.Collections;
import java.util.EnumSet;
import java.util.IdentityHashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.NoSuchElementException;
import java.util.Objects;
import java.util.Optional;
import java.util.OptionalInt;
import java.util.Set;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionException;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.BiConsumer;
import java.util.function.Function;
import java.util.function.Predicate;
import java.util.function.Supplier;
import java.util.function.ToIntFunction;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import net.minecraft.CrashReport;
import net.minecraft.ReportedException;
import net.minecraft.SharedConstants;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Holder;
import net.minecraft.core.HolderGetter;
import net.minecraft.core.HolderLookup;
import net.minecraft.core.HolderSet;
import net.minecraft.core.QuartPos;
import net.minecraft.core.RegistryAccess;
import net.minecraft.core.SectionPos;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.WorldGenRegion;
import net.minecraft.util.RandomSource;
import net.minecraft.util.Util;
import net.minecraft.util.random.Weighted;
import net.minecraft.util.random.WeightedList;
import net.minecraft.world.entity.MobCategory;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.LevelHeightAccessor;
import net.minecraft.world.level.NaturalSpawner;
import net.minecraft.world.level.NoiseColumn;
import net.minecraft.world.level.StructureManager;
import net.minecraft.world.level.WorldGenLevel;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.biome.BiomeGenerationSettings;
import net.minecraft.world.level.biome.BiomeManager;
import net.minecraft.world.level.biome.FeatureSorter;
import net.minecraft.world.level.biome.MobSpawnSettings;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.ChunkAccess;
import net.minecraft.world.level.chunk.ChunkGenerator;
import net.minecraft.world.level.chunk.ChunkGeneratorStructureState;
import net.minecraft.world.level.chunk.LevelChunkSection;
import net.minecraft.world.level.chunk.PalettedContainerFactory;
import net.minecraft.world.level.chunk.PalettedContainerRO;
import net.minecraft.world.level.chunk.ProtoChunk;
import net.minecraft.world.level.chunk.UpgradeData;
import net.minecraft.world.level.chunk.status.ChunkStatus;
import net.minecraft.world.level.levelgen.Beardifier;
import net.minecraft.world.level.levelgen.GenerationStep;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.level.levelgen.LegacyRandomSource;
import net.minecraft.world.level.levelgen.NoiseBasedChunkGenerator;
import net.minecraft.world.level.levelgen.NoiseGeneratorSettings;
import net.minecraft.world.level.levelgen.NoiseSettings;
import net.minecraft.world.level.levelgen.RandomState;
import net.minecraft.world.level.levelgen.RandomSupport;
import net.minecraft.world.level.levelgen.SurfaceRules;
import net.minecraft.world.level.levelgen.WorldGenerationContext;
import net.minecraft.world.level.levelgen.WorldgenRandom;
import net.minecraft.world.level.levelgen.XoroshiroRandomSource;
import net.minecraft.world.level.levelgen.blending.Blender;
import net.minecraft.world.level.levelgen.feature.ConfiguredFeature;
import net.minecraft.world.level.levelgen.feature.FeatureCountTracker;
import net.minecraft.world.level.levelgen.heightproviders.HeightProvider;
import net.minecraft.world.level.levelgen.placement.HeightRangePlacement;
import net.minecraft.world.level.levelgen.placement.InSquarePlacement;
import net.minecraft.world.level.levelgen.placement.PlacedFeature;
import net.minecraft.world.level.levelgen.placement.PlacementContext;
import net.minecraft.world.level.levelgen.placement.PlacementModifier;
import net.minecraft.world.level.levelgen.placement.RandomOffsetPlacement;
import net.minecraft.world.level.levelgen.structure.BoundingBox;
import net.minecraft.world.level.levelgen.structure.BuiltinStructures;
import net.minecraft.world.level.levelgen.structure.Structure;
import net.minecraft.world.level.levelgen.structure.StructurePiece;
import net.minecraft.world.level.levelgen.structure.StructureSet;
import net.minecraft.world.level.levelgen.structure.StructureStart;
import net.minecraft.world.level.levelgen.structure.pieces.PiecesContainer;
import net.minecraft.world.level.levelgen.structure.placement.StructurePlacement;
import net.minecraft.world.level.levelgen.structure.structures.OceanMonumentStructure;
import net.minecraft.world.level.levelgen.structure.templatesystem.StructureTemplateManager;
import net.minecraft.world.level.levelgen.synth.NormalNoise;
import net.minecraft.world.ticks.ProtoChunkTicks;

import org.jspecify.annotations.Nullable;

/**
 * Extends the server's ChunkGenerator so the stack can act as a dimension generator; the base
 * class receives the layered biome source built from the same layer list.
 */
public class LayeredChunkGenerator extends ChunkGenerator {

    /**
     * Extra blocks of context kept above and below a cube or a terrain batch so noise and surface
     * rules see nearby terrain; surfaceContextSlice and terrainBatchContextSlice clip the widened
     * range to the layer's own bounds.
     */
    static final int CUBE_SURFACE_GUARD = 32;

    /**
     * Number of vertically consecutive cubes that share one scratch terrain chunk; batches begin
     * at cube Y values that are multiples of 24, so cube Y 30 belongs to the batch starting at 24
     * and cube Y -1 to the batch starting at -24.
     */
    public static final int CUBE_TERRAIN_BATCH_SIZE = 24;
    public static final int CUBE_FEATURE_ORIGIN_VERTICAL_HALO_CUBES = 2;

    /**
     * Total attempts applyBiomeDecorationSelected makes when a decoration session fails with
     * LayerMergeConflictException; the failure on the last attempt is rethrown to the caller.
     */
    static final int MAX_DECORATION_MERGE_ATTEMPTS = 4;

    /**
     * Serialises the generator as just its layer list under "layers"; decoding goes through the
     * public constructor, so the biome source and primary index are rebuilt from the decoded
     * layers.
     */
    public static final MapCodec<LayeredChunkGenerator> CODEC = RecordCodecBuilder.mapCodec(instance -> instance.group(
            Layer.STACK_CODEC.fieldOf("layers").forGetter(LayeredChunkGenerator::layers)
    ).apply(instance, LayeredChunkGenerator::new));

    /**
     * Per-layer objects held in lists indexed in parallel with layers: the delegate generator, its
     * native height accessor, the settings it was built from, and its features sorted per
     * decoration step.
     */
    private record LayerRuntime(
            List<NoiseBasedChunkGenerator> delegates,
            List<LayerHeightAccessor> generationAccessors,
            List<NoiseGeneratorSettings> effectiveSettings,
            List<List<FeatureSorter.StepFeatureData>> featuresPerStep) {

        /**
         * Builds each layer's four entries in stack order; requireRepeatableBand runs before
         * anything else for that layer, so an invalid band fails before a delegate is constructed.
         * The lists are copied immutable before the record is returned.
         */
        private static LayerRuntime create(final List<Layer> layers) {
            List<NoiseBasedChunkGenerator> delegates = new ArrayList<>(layers.size());
            List<LayerHeightAccessor> accessors = new ArrayList<>(layers.size());
            List<NoiseGeneratorSettings> effectiveSettings = new ArrayList<>(layers.size());
            List<List<FeatureSorter.StepFeatureData>> featuresPerStep = new ArrayList<>(layers.size());
            for (Layer layer : layers) {
                layer.requireRepeatableBand();
                NoiseGeneratorSettings settings = LayeredChunkGenerator.effectiveSettings(layer);
                // Each delegate gets a biome source for its own layer and the modified settings
                // wrapped as a direct holder, so it generates in native coordinates independent of
                // other layers.
                NoiseBasedChunkGenerator delegate = new NoiseBasedChunkGenerator(new LayerBiomeSource(layer), Holder.direct(settings));
                delegates.add(delegate);
                accessors.add(new LayerHeightAccessor(layer.generationMinY(), layer.generationHeight()));
                effectiveSettings.add(settings);
                // FeatureSorter orders every decoration step's features across all biomes this
                // layer can produce; decoration later maps a placed feature to its position in
                // this order through indexMapping, so the list must be built from the same biome
                // set the layer decorates.
                featuresPerStep.add(FeatureSorter.buildFeaturesPerStep(List.copyOf(layer.biomeSource().possibleBiomes()), biome -> biome.value().getGenerationSettings().features(), true));
            }
            return new LayerRuntime(List.copyOf(delegates), List.copyOf(accessors), List.copyOf(effectiveSettings), List.copyOf(featuresPerStep));
        }
    }

    /**
     * Copies the layer's noise generator settings with two changes: the surface rule is passed
     * through withoutGeneratedBedrock and the noise bounds come from effectiveNoiseSettings; every
     * other field is taken over unchanged.
     */
    static NoiseGeneratorSettings effectiveSettings(final Layer layer) {
        NoiseGeneratorSettings source = layer.settings().value();
        SurfaceRules.RuleSource surfaceRule = SurfaceRuleMaterialFilter.withoutGeneratedBedrock(source.surfaceRule());
        NoiseSettings effectiveNoise = effectiveNoiseSettings(layer);
        return new NoiseGeneratorSettings(effectiveNoise, source.defaultBlock(), source.defaultFluid(), source.noiseRouter(), surfaceRule, source.spawnTarget(), source.seaLevel(), source.disableMobGeneration(), source.isAquifersEnabled(), source.oreVeinsEnabled(), source.useLegacyRandomSource());
    }

    /**
     * Returns noise bounds that cover the layer's padded world range expressed in generator
     * coordinates, widened outward to whole noise cells. Example: cell height 8, paddedMinY 3,
     * paddedMaxY 60, shift 0 gives 3..61 exclusive, aligned to 0..64, so minY 0 and height 64.
     */
    static NoiseSettings effectiveNoiseSettings(final Layer layer) {
        NoiseSettings source = layer.settings().value().noiseSettings();
        if (layer.verticalMode() == LayerVerticalMode.LEGACY_CLIPPED) {
            // Legacy clipped layers keep the preset's own noise bounds.
            return source;
        }

        int cellHeight = source.getCellHeight();
        // Computed in long so subtracting the shift cannot overflow; Math.toIntExact below throws
        // if the aligned bounds no longer fit an int.
        long generatorPaddedMin = (long) layer.paddedMinY() - layer.shift();
        long generatorPaddedMaxExclusive = (long) layer.paddedMaxY() + 1L - layer.shift();
        long effectiveMin = alignDown(generatorPaddedMin, cellHeight);
        long effectiveMaxExclusive = alignUp(generatorPaddedMaxExclusive, cellHeight);
        return new NoiseSettings(
                Math.toIntExact(effectiveMin),
                Math.toIntExact(effectiveMaxExclusive - effectiveMin),
                source.noiseSizeHorizontal(),
                source.noiseSizeVertical());
    }

    /**
     * Rounds toward negative infinity to a multiple of alignment: -3 with alignment 8 gives -8,
     * and 13 gives 8.
     */
    private static long alignDown(final long value, final int alignment) {
        return Math.floorDiv(value, alignment) * alignment;
    }

    /**
     * Rounds toward positive infinity by negating floorDiv of the negated value: 61 with alignment
     * 8 gives -floorDiv(-61, 8) * 8 = 64, while exact multiples such as 64 stay unchanged.
     */
    private static long alignUp(final long value, final int alignment) {
        return -Math.floorDiv(-value, alignment) * alignment;
    }

    /**
     * Immutable copy in stack order; the binary search in layerIndexForCube and the early break in
     * layerIndicesForCube rely on layers being ordered by ascending Y.
     */
    private final List<Layer> layers;
    /**
     * Kept with its concrete type so initLayerStates can hand it the per-layer samplers and cube
     * and column biome filling can sample world-positioned biomes.
     */
    private final LayeredBiomeSource layeredBiomeSource;
    /**
     * Index of the first layer flagged primary, or 0 when none is flagged.
     */
    private final int primaryIndex;
    /**
     * Holds 0..n-1 and is returned when no scope is active; callers that keep or modify the array
     * clone it first, as createBiomes and fillFromNoise do.
     */
    private final int[] allLayerIndices;
    /**
     * Innermost open LayerGenerationScope on this thread; each scope remembers the one it replaced
     * so closing restores it.
     */
    private final ThreadLocal<LayerGenerationScope> activeLayerScope = new ThreadLocal<>();
    /**
     * Cache of filled pre-surface noise shared between the column and cube paths; entries are
     * published and adopted only for unblended fills of non-repeating layers.
     */
    private final PreSurfaceNoiseShare preSurfaceNoise = new PreSurfaceNoiseShare(PreSurfaceNoiseShare.DEFAULT_CAPACITY);
    /**
     * Built on first use by layerRuntime() with double-checked locking, so the field must stay
     * volatile.
     */
    private volatile LayerRuntime layerRuntime;
    /**
     * Null until initLayerStates runs; randomStateFor falls back to the caller's state while it is
     * null.
     */
    private volatile List<RandomState> layerRandomStates;
    /**
     * Set by initLayerStates; requireContainerFactory throws while it is still null.
     */
    private volatile PalettedContainerFactory containerFactory;
    /**
     * Deduplicates terrain batch generation by TerrainBatchKey so concurrent requests for the same
     * batch receive the same future.
     */
    private final InFlightTerrainWork<TerrainBatchKey, ProtoChunk> terrainWork = new InFlightTerrainWork<>();
    /**
     * Created lazily on the first unified-mode decoration and then reused for the generator's
     * lifetime.
     */
    private final AtomicReference<UnifiedClosureDecoration> unifiedClosureDecoration = new AtomicReference<>();

    /**
     * Builds the layered biome source from the same list and passes it to the private constructor,
     * which needs it both for super and for its own field.
     */
    public LayeredChunkGenerator(List<Layer> layers) {
        this(layers, new LayeredBiomeSource(layers));
    }

    private LayeredChunkGenerator(List<Layer> layers, LayeredBiomeSource biomeSource) {
        super(biomeSource);
        this.layers = List.copyOf(layers);
        this.layeredBiomeSource = biomeSource;
        // Picks the first layer flagged primary and ignores later flags; stays 0 if no layer is
        // flagged.
        int primary = 0;
        for (int i = 0; i < this.layers.size(); i++) {
            if (this.layers.get(i).primary()) {
                primary = i;
                break;
            }
        }
        this.primaryIndex = primary;
        this.allLayerIndices = new int[this.layers.size()];
        Arrays.setAll(this.allLayerIndices, index -> index);
    }

    /**
     * Double-checked locking: a volatile read avoids the monitor once built, and the second read
     * under the lock makes concurrent first callers share one LayerRuntime instead of each
     * building their own.
     */
    private LayerRuntime layerRuntime() {
        LayerRuntime runtime = layerRuntime;
        if (runtime == null) {
            synchronized (this) {
                runtime = layerRuntime;
                if (runtime == null) {
                    runtime = LayerRuntime.create(layers);
                    layerRuntime = runtime;
                }
            }
        }
        return runtime;
    }

    @Override
    protected MapCodec<? extends ChunkGenerator> codec() {
        return CODEC;
    }

    PreSurfaceNoiseShare preSurfaceNoiseShare() {
        return preSurfaceNoise;
    }

    public List<Layer> layers() {
        return layers;
    }

    public int primaryLayerIndex() {
        return primaryIndex;
    }

    public Layer primaryLayer() {
        return layers.get(primaryIndex);
    }

    /**
     * Linear scan returning the first layer whose range contains blockY; Ys in gaps between layers
     * or outside the stack give an empty result.
     */
    public OptionalInt layerIndexAt(final int blockY) {
        for (int i = 0; i < layers.size(); i++) {
            if (layers.get(i).contains(blockY)) {
                return OptionalInt.of(i);
            }
        }
        return OptionalInt.empty();
    }

    /**
     * Exact match on the layer's stable key; the first matching layer wins.
     */
    public OptionalInt layerIndexForStableKey(final String stableKey) {
        for (int i = 0; i < layers.size(); i++) {
            if (layers.get(i).stableKey().equals(stableKey)) {
                return OptionalInt.of(i);
            }
        }
        return OptionalInt.empty();
    }

    /**
     * Collects indices of layers overlapping the inclusive range minBlockY..maxBlockY; an inverted
     * range throws rather than returning an empty set.
     */
    public IntSet layerIndicesIntersecting(final int minBlockY, final int maxBlockY) {
        if (minBlockY > maxBlockY) {
            throw new IllegalArgumentException("Minimum y must not exceed maximum y");
        }
        IntSet result = new IntArraySet();
        for (int i = 0; i < layers.size(); i++) {
            if (layers.get(i).intersects(minBlockY, maxBlockY)) {
                result.add(i);
            }
        }
        return result;
    }

    public LayerGenerationScope selectLayers(final IntSet layerIndices) {
        return selectLayers(layerIndices.toIntArray());
    }

    /**
     * Validates each index, removes duplicates through the set, sorts ascending and opens a scope
     * that takes effect on this thread at once. Example: selectLayers(2, 0, 2) yields a scope over
     * [0, 2]. The caller must close it, usually with try-with-resources, in reverse order of
     * opening.
     */
    public LayerGenerationScope selectLayers(final int... layerIndices) {
        IntSet selected = new IntArraySet();
        for (int index : layerIndices) {
            if (index < 0 || index >= layers.size()) {
                throw new IndexOutOfBoundsException("Layer index " + index + " outside 0.." + (layers.size() - 1));
            }
            selected.add(index);
        }
        int[] selectedIndices = selected.toIntArray();
        Arrays.sort(selectedIndices);
        return new LayerGenerationScope(selectedIndices);
    }

    public LayerGenerationScope selectLayersIntersecting(final int minBlockY, final int maxBlockY) {
        return selectLayers(layerIndicesIntersecting(minBlockY, maxBlockY));
    }

    /**
     * Layers the column hooks should process: the active scope's selection, or every layer when no
     * scope is open.
     */
    private int[] selectedLayerIndices() {
        LayerGenerationScope scope = activeLayerScope.get();
        return scope == null ? allLayerIndices : scope.selectedIndices;
    }

    /**
     * True when no explicit scope is open, the stack has more than one layer and halo column
     * scoping is enabled in the config; the status hooks then work on the primary layer alone.
     */
    private boolean statusPipelinePrimaryOnly() {
        return activeLayerScope.get() == null
                && layers.size() > 1
                && HaloColumnScoping.isEnabled(Mc3Config.get());
    }

    private int[] statusLayerIndices() {
        if (statusPipelinePrimaryOnly()) {
            // A fresh one-element array, so callers may keep it without affecting shared state.
            return new int[] {primaryIndex};
        }
        return selectedLayerIndices();
    }

    /**
     * Thread-bound selection of layers; constructing one pushes it onto the thread-local, and
     * close pops back to the scope that was active before.
     */
    public final class LayerGenerationScope implements AutoCloseable {
        /**
         * Records the creating thread because the thread-local belongs to it; closing from another
         * thread throws.
         */
        private final Thread owner = Thread.currentThread();
        private final int[] selectedIndices;
        private final @Nullable LayerGenerationScope previous;
        /**
         * Makes close idempotent, so a second close neither throws nor touches the thread-local.
         */
        private boolean closed;

        private LayerGenerationScope(final int[] selectedIndices) {
            this.selectedIndices = selectedIndices;
            // Captures the scope this one replaces before installing itself, which is what lets
            // close restore it.
            this.previous = activeLayerScope.get();
            activeLayerScope.set(this);
        }

        @Override
        public void close() {
            if (closed) {
                return;
            }
            if (Thread.currentThread() != owner) {
                throw new IllegalStateException("Layer generation scope closed from a different thread");
            }
            // Only the innermost open scope may close; closing an outer one first throws and
            // leaves the thread-local unchanged.
            if (activeLayerScope.get() != this) {
                throw new IllegalStateException("Layer generation scopes must close in reverse order");
            }
            if (previous == null) {
                // remove rather than set(null), so the outermost close drops the thread-local
                // entry entirely.
                activeLayerScope.remove();
            } else {
                activeLayerScope.set(previous);
            }
            closed = true;
        }
    }

    /**
     * Creates one RandomState per layer from the effective settings and the same seed, stores them
     * with the container factory, and gives the layered biome source each layer's sampler. Returns
     * the primary layer's state for the caller to use as the world's state. Must run before
     * generation methods that call requireContainerFactory.
     */
    public RandomState initLayerStates(final HolderGetter<NormalNoise.NoiseParameters> noises, final long seed,
                                       final PalettedContainerFactory containerFactory) {
        LayerRuntime runtime = layerRuntime();
        List<RandomState> states = new ArrayList<>(layers.size());
        for (NoiseGeneratorSettings settings : runtime.effectiveSettings()) {
            states.add(RandomState.create(settings, noises, seed));
        }
        this.layerRandomStates = List.copyOf(states);
        this.containerFactory = containerFactory;
        this.layeredBiomeSource.setLayerSamplers(states.stream().map(RandomState::sampler).toList());
        return states.get(primaryIndex);
    }

    /**
     * Returns the layer's own state once initLayerStates has run, else the supplied fallback.
     */
    private RandomState randomStateFor(final int index, final RandomState fallback) {
        List<RandomState> states = layerRandomStates;
        return states != null ? states.get(index) : fallback;
    }

    private PalettedContainerFactory requireContainerFactory() {
        PalettedContainerFactory factory = containerFactory;
        if (factory == null) {
            throw new IllegalStateException("LayeredChunkGenerator was not initialized with layer states before generation");
        }
        return factory;
    }

    /**
     * Hands the layer shift to chunks that implement LayerNoiseShiftAccess; a chunk without it is
     * accepted only when the shift is 0, otherwise it throws. Returns the same chunk so
     * construction can be wrapped inline.
     */
    private static ProtoChunk setLayerNoiseShift(final ProtoChunk chunk, final Layer layer) {
        if (chunk instanceof LayerNoiseShiftAccess access) {
            access.mc3$setLayerNoiseShift(layer.shift());
        } else if (layer.shift() != 0) {
            throw new IllegalStateException("Translated layer noise requires ProtoChunkLayerNoiseShiftMixin");
        }
        return chunk;
    }

    /**
     * Builds a ProtoChunk in the layer's native coordinates over the master chunk. When the shift
     * is a multiple of 16 the native sections line up with master sections and are used directly;
     * otherwise the view is detached, with its own tracking sections filled from master rows, and
     * finishLayerView later copies changed blocks back.
     */
    private GenerationLayerView createLayerView(final ChunkAccess master, final int layerIndex, final RandomState randomState) {
        Layer layer = layers.get(layerIndex);
        // Master section index of the layer's lowest section; e.g. layer minY 64 on a master with
        // minY -64 gives 128 >> 4 = 8.
        int sectionOffset = (layer.minY() - master.getMinY()) >> 4;
        LayerHeightAccessor accessor = layerRuntime().generationAccessors().get(layerIndex);
        LevelChunkSection[] view = new LevelChunkSection[accessor.getSectionsCount()];
        // Detached when the shift has nonzero low four bits: a shift of 8 gives a detached view, a
        // shift of -32 gives (-32 & 0xF) = 0 and an aligned one.
        boolean detached = (layer.shift() & 0xF) != 0;
        if (detached) {
            LayerBiomeSource biomeSource = new LayerBiomeSource(layer);
            RandomState layerState = randomStateFor(layerIndex, randomState);
            for (int i = 0; i < view.length; i++) {
                int nativeSectionY = accessor.getSectionYFromSectionIndex(i);
                TrackingSection section = new TrackingSection(requireContainerFactory());
                // Biomes are filled from the layer's own source and random state at native section
                // Y, matching what the delegate would see in an untranslated world.
                section.fillBiomesFromNoise(
                        biomeSource,
                        layerState.sampler(),
                        QuartPos.fromBlock(master.getPos().getMinBlockX()),
                        QuartPos.fromSection(nativeSectionY),
                        QuartPos.fromBlock(master.getPos().getMinBlockZ()));
                view[i] = section;
            }
            // Copies master rows into the native sections before tracking starts, so the view
            // begins with the world's current blocks.
            copyWorldRowsToNative(master, layer, accessor, view);
            // markClean clears anything recorded during the copy and turns tracking on, so only
            // writes made by the layer stage count as dirty.
            for (LevelChunkSection section : view) {
                ((TrackingSection) section).markClean();
            }
        } else {
            for (int i = 0; i < view.length; i++) {
                // detachIfShared returns the section the master holds at that index; the view uses
                // it directly, so every write lands in the master without a copy-back.
                view[i] = CanonicalChunkSections.detachIfShared(master, i + sectionOffset);
            }
        }
        // The view gets fresh tick containers; finishLayerView carries back blocks and
        // post-processing marks but not these tick lists.
        ProtoChunk chunk = setLayerNoiseShift(new ProtoChunk(
                master.getPos(),
                UpgradeData.EMPTY,
                view,
                new ProtoChunkTicks(),
                new ProtoChunkTicks(),
                accessor,
                requireContainerFactory(),
                null), layer);
        return new GenerationLayerView(master, chunk, layer, accessor, sectionOffset, detached);
    }

    /**
     * For each native Y of the accessor, copies the 256 blocks of world row nativeY + shift from
     * the master into the matching native section, without locking the section.
     */
    private static void copyWorldRowsToNative(final ChunkAccess master, final Layer layer, final LayerHeightAccessor accessor,
                                              final LevelChunkSection[] nativeSections) {
        BlockPos.MutableBlockPos worldPos = new BlockPos.MutableBlockPos();
        int minX = master.getPos().getMinBlockX();
        int minZ = master.getPos().getMinBlockZ();
        for (int nativeY = accessor.getMinY(); nativeY <= accessor.getMaxY(); nativeY++) {
            // addExact throws instead of wrapping if the shift pushes the row outside int range.
            int worldY = Math.addExact(nativeY, layer.shift());
            LevelChunkSection target = nativeSections[accessor.getSectionIndex(nativeY)];
            // The low four bits give the Y inside the section, which is also correct for negative
            // native Y because of two's complement.
            int localY = nativeY & 15;
            for (int z = 0; z < 16; z++) {
                for (int x = 0; x < 16; x++) {
                    target.setBlockState(x, localY, z,
                            master.getBlockState(worldPos.set(minX + x, worldY, minZ + z)),
                            false);
                }
            }
        }
    }

    /**
     * Aligned views wrote straight into master sections, so only their post-processing offsets
     * need moving; detached views copy every tracked block back, checking for concurrent writes.
     */
    private static void finishLayerView(final GenerationLayerView view) {
        if (!view.detached) {
            transferPostProcessing(view.chunk, view.master, view.sectionOffset);
            return;
        }
        BlockPos.MutableBlockPos worldPos = new BlockPos.MutableBlockPos();
        int minX = view.master.getPos().getMinBlockX();
        int minZ = view.master.getPos().getMinBlockZ();
        for (int sectionIndex = 0; sectionIndex < view.chunk.getSectionsCount(); sectionIndex++) {
            TrackingSection section = (TrackingSection) view.chunk.getSection(sectionIndex);
            int nativeSectionY = view.chunk.getSectionYFromSectionIndex(sectionIndex);
            int sectionMinY = SectionPos.sectionToBlockCoord(nativeSectionY);
            // Visits tracked block indices in ascending order; nextDirtyBlock returns -1 when none
            // are left.
            for (int packed = section.nextDirtyBlock(0); packed >= 0; packed = section.nextDirtyBlock(packed + 1)) {
                // Unpacks the index written by track, which stores x in bits 0-3, z in bits 4-7
                // and y in bits 8-11.
                int x = packed & 15;
                int z = (packed >>> 4) & 15;
                int localY = (packed >>> 8) & 15;
                int nativeY = sectionMinY + localY;
                // Rows outside the accessor's build height are skipped.
                if (!view.accessor.isInsideBuildHeight(nativeY)) {
                    continue;
                }
                int worldY = Math.addExact(nativeY, view.layer.shift());
                BlockState state = section.getBlockState(x, localY, z);
                worldPos.set(minX + x, worldY, minZ + z);
                BlockState current = view.master.getBlockState(worldPos);
                // Reference comparison is enough because block states are canonical shared
                // instances; unchanged blocks are not written.
                if (state != current) {
                    // Accepts the write if the master still holds what the view started with or
                    // already holds the desired state; anything else means another writer changed
                    // the block meanwhile, and the stage fails instead of overwriting it.
                    if (!canMergeTrackedState(section.initialState(packed), current, state)) {
                        throw new IllegalStateException(
                                "Translated layer stage conflicted with a newer write at " + worldPos);
                    }
                    // Flags 0 write the block without the update side effects of higher flags.
                    view.master.setBlockState(worldPos, state, 0);
                }
            }
        }
        transferTranslatedPostProcessing(view.chunk, view.master, view.layer);
    }

    /**
     * Example: initial stone, current air, desired air merges; initial stone, current stone,
     * desired air merges; initial stone, current dirt, desired air is a conflict.
     */
    static boolean canMergeTrackedState(final BlockState initial, final BlockState current, final BlockState desired) {
        return current == initial || current == desired;
    }

    /**
     * Unpacks each native offset, moves it by the layer shift and marks it on the master only when
     * the world Y still lies inside the layer, so marks in padding rows are dropped.
     */
    private static void transferTranslatedPostProcessing(final ProtoChunk from, final ChunkAccess to, final Layer layer) {
        ShortList[] postProcessing = from.getPostProcessing();
        if (postProcessing == null) {
            return;
        }
        ChunkPos chunkPos = to.getPos();
        for (int sectionIndex = 0; sectionIndex < postProcessing.length; sectionIndex++) {
            ShortList packedPositions = postProcessing[sectionIndex];
            if (packedPositions == null || packedPositions.isEmpty()) {
                continue;
            }
            int nativeSectionY = from.getSectionYFromSectionIndex(sectionIndex);
            for (int packedIndex = 0; packedIndex < packedPositions.size(); packedIndex++) {
                short packed = packedPositions.getShort(packedIndex);
                BlockPos worldPos = translatedPostProcessingPosition(packed, nativeSectionY, chunkPos, layer);
                int worldY = worldPos.getY();
                if (layer.contains(worldY)) {
                    to.markPosForPostProcessing(worldPos);
                }
            }
        }
    }

    /**
     * Native offset to world position: a mark at local Y 2 in native section 4 is native Y 66, and
     * with shift 100 it becomes world Y 166 at the same X and Z.
     */
    static BlockPos translatedPostProcessingPosition(final short packed, final int nativeSectionY,
                                                     final ChunkPos chunkPos, final Layer layer) {
        return ProtoChunk.unpackOffsetCoordinates(packed, nativeSectionY, chunkPos).offset(0, layer.shift(), 0);
    }

    /**
     * Ties a layer view to its master; sectionOffset is used only when detached is false.
     */
    private record GenerationLayerView(ChunkAccess master, ProtoChunk chunk, Layer layer,
                                       LayerHeightAccessor accessor, int sectionOffset, boolean detached) {}

    /**
     * Chunk section that remembers, after markClean, the first state of every block written to it,
     * so finishLayerView can merge its changes into the master and detect conflicting writes.
     */
    private static final class TrackingSection extends LevelChunkSection {
        /**
         * Bits for indices 0..4095, one per block of the section.
         */
        private final BitSet dirtyBlocks = new BitSet();
        /**
         * Allocated on the first tracked write; entries exist only for indices set in dirtyBlocks.
         */
        private BlockState[] initialStates;
        /**
         * False while the section is filled from the master, so the initial copy is not tracked.
         */
        private boolean tracking;

        private TrackingSection(final PalettedContainerFactory containerFactory) {
            super(containerFactory);
        }

        @Override
        public BlockState setBlockState(final int x, final int y, final int z, final BlockState state) {
            track(x, y, z);
            return super.setBlockState(x, y, z, state);
        }

        @Override
        public BlockState setBlockState(final int x, final int y, final int z, final BlockState state,
                                        final boolean lock) {
            track(x, y, z);
            return super.setBlockState(x, y, z, state, lock);
        }

        private void markClean() {
            dirtyBlocks.clear();
            initialStates = null;
            tracking = true;
        }

        /**
         * Records the state a block held before its first tracked write; later writes of the same
         * block keep that first value, so the merge compares against the view's starting point.
         */
        private void track(final int x, final int y, final int z) {
            if (!tracking) {
                return;
            }
            // Example: x 3, y 2, z 5 packs to 3 | 80 | 512 = 595.
            int packed = x | (z << 4) | (y << 8);
            if (!dirtyBlocks.get(packed)) {
                BlockState[] initial = initialStates;
                if (initial == null) {
                    initial = new BlockState[4096];
                    initialStates = initial;
                }
                // super.getBlockState reads the value before this write replaces it.
                initial[packed] = super.getBlockState(x, y, z);
                dirtyBlocks.set(packed);
            }
        }

        private int nextDirtyBlock(final int fromIndex) {
            return dirtyBlocks.nextSetBit(fromIndex);
        }

        /**
         * Throws NullPointerException for an index that was never tracked; callers pass indices
         * taken from nextDirtyBlock.
         */
        private BlockState initialState(final int packed) {
            return Objects.requireNonNull(
                    Objects.requireNonNull(initialStates, "tracked initial block states")[packed],
                    "tracked initial block state");
        }
    }

    /**
     * For aligned views native section i is master section i + sectionOffset, so the packed
     * offsets are reused unchanged.
     */
    private static void transferPostProcessing(final ProtoChunk from, final ChunkAccess to, final int sectionOffset) {
        ShortList[] postProcessing = from.getPostProcessing();
        if (postProcessing == null) {
            return;
        }
        for (int i = 0; i < postProcessing.length; i++) {
            ShortList packed = postProcessing[i];
            if (packed != null && !packed.isEmpty()) {
                to.addPackedPostProcess(packed, i + sectionOffset);
            }
        }
    }

    /**
     * With every layer selected the base implementation fills the whole chunk; with none the chunk
     * is returned untouched. Otherwise only the sections of the selected layers are filled,
     * asynchronously on the background executor.
     */
    @Override
    public CompletableFuture<ChunkAccess> createBiomes(final RandomState randomState, final Blender blender,
                                                       final StructureManager structureManager, final ChunkAccess centerChunk) {
        // Cloned because the array is read later on another thread and may otherwise be the shared
        // all-layers array.
        int[] selected = statusLayerIndices().clone();
        if (selected.length == layers.size()) {
            return super.createBiomes(randomState, blender, structureManager, centerChunk);
        }
        if (selected.length == 0) {
            return CompletableFuture.completedFuture(centerChunk);
        }

        ChunkPos pos = centerChunk.getPos();
        int quartX = QuartPos.fromBlock(pos.getMinBlockX());
        int quartZ = QuartPos.fromBlock(pos.getMinBlockZ());
        return CompletableFuture.supplyAsync(() -> {
            for (int layerIndex : selected) {
                Layer layer = layers.get(layerIndex);
                // Sections from the layer's minY up to its generation maximum, including the
                // padding rows generated above maxY.
                int firstWorldSectionY = SectionPos.blockToSectionCoord(layer.minY());
                int sectionCount = generatedWorldSectionCount(layer);
                for (int section = 0; section < sectionCount; section++) {
                    int masterSection = centerChunk.getSectionIndexFromSectionY(firstWorldSectionY + section);
                    // Uses the layered source with world section Y, unlike the native-Y fill in
                    // detached views.
                    CanonicalChunkSections.detachIfShared(centerChunk, masterSection).fillBiomesFromNoise(
                            layeredBiomeSource,
                            randomState.sampler(),
                            quartX,
                            QuartPos.fromSection(centerChunk.getSectionYFromSectionIndex(masterSection)),
                            quartZ);
                }
            }
            return centerChunk;
        }, Util.backgroundExecutor().forName("init_biomes"));
    }

    /**
     * Counts world sections from minY to generationMaxY inclusive; e.g. minY 0 and
     * generationHeight 100 give generation max 99, sections 0..6, so 7. Exact arithmetic throws on
     * overflow.
     */
    static int generatedWorldSectionCount(final Layer layer) {
        return Math.addExact(
                Math.subtractExact(
                        SectionPos.blockToSectionCoord(generationMaxY(layer)),
                        SectionPos.blockToSectionCoord(layer.minY())),
                1);
    }

    private record PendingLayerNoise(Layer layer, CompletableFuture<ProtoChunk> future) {}

    /**
     * Inclusive world Y range that one layer contributes to one cube; construction rejects
     * negative indices and empty ranges.
     */
    record CubeLayerSlice(int layerIndex, int minWorldY, int maxWorldY) {
        CubeLayerSlice {
            if (layerIndex < 0) {
                throw new IllegalArgumentException("Layer index must be non-negative");
            }
            if (minWorldY > maxWorldY) {
                throw new IllegalArgumentException("Cube layer slice must not be empty");
            }
        }
    }

    /**
     * Generator-space range a scratch chunk covers, with a positive height.
     */
    record ScratchNoiseRange(int minGeneratorY, int height) {
        ScratchNoiseRange {
            if (height <= 0) {
                throw new IllegalArgumentException("Scratch noise height must be positive");
            }
        }

        /**
         * Inclusive top, e.g. min 96 and height 24 give 119.
         */
        int maxGeneratorY() {
            return Math.addExact(minGeneratorY, height - 1);
        }
    }

    private record PendingCubeLayerNoise(CubeLayerSlice slice, CompletableFuture<ProtoChunk> future) {}

    /**
     * Identity of one shared terrain batch. The cube Y itself is not stored, so every cube of a
     * batch maps to the same key. Blender, random state and structure manager are compared by
     * reference, so only requests using the same objects share work.
     */
    private static final class TerrainBatchKey {
        private final int chunkX;
        private final int chunkZ;
        private final int layerIndex;
        private final int batchMinCubeY;
        private final boolean runCarvers;
        private final long biomeZoomSeed;
        private final long worldSeed;
        private final Blender blender;
        private final RandomState randomState;
        private final StructureManager structureManager;

        private TerrainBatchKey(final CubePos cube, final int layerIndex, final int batchMinCubeY,
                                final boolean runCarvers, final long biomeZoomSeed, final long worldSeed,
                                final Blender blender, final RandomState randomState,
                                final StructureManager structureManager) {
            this.chunkX = cube.x();
            this.chunkZ = cube.z();
            this.layerIndex = layerIndex;
            this.batchMinCubeY = batchMinCubeY;
            this.runCarvers = runCarvers;
            this.biomeZoomSeed = biomeZoomSeed;
            this.worldSeed = worldSeed;
            this.blender = blender;
            this.randomState = randomState;
            this.structureManager = structureManager;
        }

        @Override
        public boolean equals(final Object other) {
            if (this == other) {
                return true;
            }
            return other instanceof TerrainBatchKey that
                    && chunkX == that.chunkX
                    && chunkZ == that.chunkZ
                    && layerIndex == that.layerIndex
                    && batchMinCubeY == that.batchMinCubeY
                    && runCarvers == that.runCarvers
                    && biomeZoomSeed == that.biomeZoomSeed
                    && worldSeed == that.worldSeed
                    && blender == that.blender
                    && randomState == that.randomState
                    && structureManager == that.structureManager;
        }

        /**
         * Uses identity hashes for the three reference-compared fields, consistent with equals.
         */
        @Override
        public int hashCode() {
            int result = chunkX;
            result = 31 * result + chunkZ;
            result = 31 * result + layerIndex;
            result = 31 * result + batchMinCubeY;
            result = 31 * result + Boolean.hashCode(runCarvers);
            result = 31 * result + Long.hashCode(biomeZoomSeed);
            result = 31 * result + Long.hashCode(worldSeed);
            result = 31 * result + System.identityHashCode(blender);
            result = 31 * result + System.identityHashCode(randomState);
            return 31 * result + System.identityHashCode(structureManager);
        }
    }

    /**
     * One generated cube section with its post-processing marks. The marks are copied into an
     * unmodifiable list, and a status earlier than NOISE is rejected. A layerIndex of -1 means no
     * layer intersects the cube.
     */
    public record GeneratedNoiseCube(CubePos position, int layerIndex, LevelChunkSection section,
                                     ShortList postProcessing, ChunkStatus status) {
        public GeneratedNoiseCube {
            postProcessing = ShortLists.unmodifiable(new ShortArrayList(postProcessing));
            Objects.requireNonNull(status, "status");
            if (status.isBefore(ChunkStatus.NOISE)) {
                throw new IllegalArgumentException("Cube generation result must be at least NOISE, got " + status);
            }
        }

        /**
         * Convenience form for plain noise results at NOISE status.
         */
        public GeneratedNoiseCube(CubePos position, int layerIndex, LevelChunkSection section, ShortList postProcessing) {
            this(position, layerIndex, section, postProcessing, ChunkStatus.NOISE);
        }

        public boolean isConfigured() {
            return layerIndex >= 0;
        }
    }

    /**
     * Full cube payload; light arrays are cloned when present and stay null when absent, and the
     * lists are copied immutable, so later changes by the caller don't reach the record.
     */
    public record GeneratedFullCube(
            CubePos position,
            int layerIndex,
            LevelChunkSection section,
            ShortList postProcessing,
            @Nullable byte[] skyLight,
            @Nullable byte[] blockLight,
            List<StoredBlockEntity> blockEntities,
            List<StoredTick> blockTicks,
            List<StoredTick> fluidTicks,
            ChunkStatus status) {
        public GeneratedFullCube {
            Objects.requireNonNull(position, "position");
            Objects.requireNonNull(section, "section");
            postProcessing = ShortLists.unmodifiable(new ShortArrayList(
                    Objects.requireNonNull(postProcessing, "postProcessing")));
            skyLight = skyLight == null ? null : skyLight.clone();
            blockLight = blockLight == null ? null : blockLight.clone();
            blockEntities = List.copyOf(Objects.requireNonNull(blockEntities, "blockEntities"));
            blockTicks = List.copyOf(Objects.requireNonNull(blockTicks, "blockTicks"));
            fluidTicks = List.copyOf(Objects.requireNonNull(fluidTicks, "fluidTicks"));
            Objects.requireNonNull(status, "status");
        }

        public boolean isConfigured() {
            return layerIndex >= 0;
        }
    }

    /**
     * Binary search on the cube's bottom block Y returning the layer containing it, or -1. A cube
     * whose bottom is in a gap still gets -1 even if higher blocks reach a layer; e.g. layers
     * 0..63 and 100..199 and cube Y 6 (blocks 96..111) give -1, while layerIndicesForCube returns
     * [1].
     */
    public int layerIndexForCube(final CubePos cube) {
        int blockY = cube.minBlockY();
        int low = 0;
        int high = layers.size() - 1;
        while (low <= high) {
            int middle = (low + high) >>> 1;
            Layer layer = layers.get(middle);
            if (blockY < layer.minY()) {
                high = middle - 1;
            } else if (blockY > layer.maxY()) {
                low = middle + 1;
            } else {
                return middle;
            }
        }
        return -1;
    }

    /**
     * Scans in stack order and stops at the first layer starting above the cube, returning every
     * layer that overlaps any of its 16 rows, in ascending order.
     */
    public List<Integer> layerIndicesForCube(final CubePos cube) {
        int cubeMinY = cube.minBlockY();
        int cubeMaxY = cube.maxBlockY();
        List<Integer> result = new ArrayList<>();
        for (int i = 0; i < layers.size(); i++) {
            Layer layer = layers.get(i);
            if (layer.minY() > cubeMaxY) {
                break;
            }
            if (layer.intersects(cubeMinY, cubeMaxY)) {
                result.add(i);
            }
        }
        return List.copyOf(result);
    }

    /**
     * For each intersecting layer, intersects the layer's writable bounds for this cube Y with its
     * generated range minY..minY + generationHeight - 1; layers whose intersection is empty are
     * dropped.
     */
    List<CubeLayerSlice> cubeLayerSlices(final CubePos cube) {
        List<CubeLayerSlice> result = new ArrayList<>();
        for (int layerIndex : layerIndicesForCube(cube)) {
            Layer layer = layers.get(layerIndex);
            long generatedMax = (long) layer.minY() + layer.generationHeight() - 1L;
            int minWritableY = layer.minWritableY(cube.y());
            int maxWritableY = (int) Math.min(layer.maxWritableY(cube.y()), generatedMax);
            if (minWritableY <= maxWritableY) {
                result.add(new CubeLayerSlice(layerIndex, minWritableY, maxWritableY));
            }
        }
        return List.copyOf(result);
    }

    /**
     * Converts the slice to generator Y, widens it outward to whole noise cells and throws if the
     * result leaves the layer's effective noise bounds. Example: cell height 8 and a slice mapping
     * to generator 100..115 give 100..116 exclusive, aligned to 96..120, so min 96 and height 24.
     */
    static ScratchNoiseRange scratchNoiseRange(final Layer layer, final CubeLayerSlice slice,
                                               final NoiseSettings effectiveNoise) {
        int cellHeight = effectiveNoise.getCellHeight();
        long minGeneratorY = layer.generatorY(slice.minWorldY());
        long maxGeneratorYExclusive = layer.generatorY(slice.maxWorldY()) + 1L;
        long scratchMin = alignDown(minGeneratorY, cellHeight);
        long scratchMaxExclusive = alignUp(maxGeneratorYExclusive, cellHeight);
        long effectiveMaxExclusive = (long) effectiveNoise.minY() + effectiveNoise.height();
        if (scratchMin < effectiveNoise.minY() || scratchMaxExclusive > effectiveMaxExclusive) {
            throw new IllegalStateException("Scratch noise range " + scratchMin + ".." + (scratchMaxExclusive - 1L)
                    + " escapes effective layer geometry " + effectiveNoise.minY() + ".." + (effectiveMaxExclusive - 1L));
        }
        return new ScratchNoiseRange(Math.toIntExact(scratchMin), Math.toIntExact(scratchMaxExclusive - scratchMin));
    }

    /**
     * Cube range widened by 32 blocks each way and clamped to the layer's minY and to the lower of
     * maxY and the generated top. Example: layer 0..255 with generationHeight 256 and cube Y 0
     * give context 0..47.
     */
    static CubeLayerSlice surfaceContextSlice(final Layer layer, final int layerIndex, final CubePos cube) {
        long generatedMax = Math.min(layer.maxY(), (long) layer.minY() + layer.generationHeight() - 1L);
        int contextMinY = (int) Math.max(layer.minY(), cube.minBlockY() - (long) CUBE_SURFACE_GUARD);
        int contextMaxY = (int) Math.min(generatedMax, cube.maxBlockY() + (long) CUBE_SURFACE_GUARD);
        return new CubeLayerSlice(layerIndex, contextMinY, contextMaxY);
    }

    /**
     * floorDiv keeps negative cubes in the batch below zero: 30 gives 24, -1 gives -24.
     */
    public static int terrainBatchMinCubeY(final int cubeY) {
        return Math.floorDiv(cubeY, CUBE_TERRAIN_BATCH_SIZE) * CUBE_TERRAIN_BATCH_SIZE;
    }

    /**
     * Covers all 24 cubes of the batch (384 blocks) plus the guard, clamped to the layer. Example:
     * batch 0 covers blocks 0..383, so the context runs from max(minY, -32) to min(generated top,
     * 415).
     */
    static CubeLayerSlice terrainBatchContextSlice(final Layer layer, final int layerIndex, final CubePos cube) {
        int batchMinCubeY = terrainBatchMinCubeY(cube.y());
        long batchMinBlockY = ((long) batchMinCubeY) << 4;
        long batchMaxBlockY = ((long) batchMinCubeY + CUBE_TERRAIN_BATCH_SIZE) * 16L - 1L;
        long generatedMax = Math.min(layer.maxY(), (long) layer.minY() + layer.generationHeight() - 1L);
        int contextMinY = (int) Math.max(layer.minY(), batchMinBlockY - CUBE_SURFACE_GUARD);
        int contextMaxY = (int) Math.min(generatedMax, batchMaxBlockY + CUBE_SURFACE_GUARD);
        return new CubeLayerSlice(layerIndex, contextMinY, contextMaxY);
    }

    /**
     * Noise-only cube path: for each slice, fills a scratch chunk covering just the aligned slice
     * range, stamps any repeating band, then copies the slice rows into one output section
     * translated to world Y. Biomes come from the layered source after all slices are copied.
     */
    public CompletableFuture<GeneratedNoiseCube> fillCubeFromNoise(final Blender blender,
                                                                   final RandomState randomState,
                                                                   final StructureManager structureManager,
                                                                   final CubePos cube) {
        PalettedContainerFactory factory = requireContainerFactory();
        LevelChunkSection output = new LevelChunkSection(factory);
        List<Integer> intersectingLayers = layerIndicesForCube(cube);
        // The first intersecting layer is reported even when no slice is writable.
        int firstLayerIndex = intersectingLayers.isEmpty() ? -1 : intersectingLayers.getFirst();
        List<CubeLayerSlice> slices = cubeLayerSlices(cube);
        // No writable slice gives an air section that still carries biomes.
        if (slices.isEmpty()) {
            fillCubeBiomes(output, cube, randomState);
            return CompletableFuture.completedFuture(new GeneratedNoiseCube(cube, firstLayerIndex, output, ShortList.of()));
        }

        ChunkPos chunkPos = new ChunkPos(cube.x(), cube.z());
        LayerRuntime runtime = layerRuntime();
        List<PendingCubeLayerNoise> pending = new ArrayList<>(slices.size());
        for (CubeLayerSlice slice : slices) {
            int layerIndex = slice.layerIndex();
            Layer layer = layers.get(layerIndex);
            NoiseSettings effectiveNoise = runtime.effectiveSettings().get(layerIndex).noiseSettings();
            ScratchNoiseRange scratchRange = scratchNoiseRange(layer, slice, effectiveNoise);
            LayerHeightAccessor accessor = new LayerHeightAccessor(
                    scratchRange.minGeneratorY(),
                    scratchRange.height());
            ProtoChunk scratch = setLayerNoiseShift(new CubeNoiseProtoChunk(
                    chunkPos,
                    accessor,
                    factory,
                    null), layer);
            RandomState layerState = randomStateFor(layerIndex, randomState);
            CompletableFuture<ProtoChunk> future = runtime.delegates().get(layerIndex)
                    .fillFromNoise(blender, layerState, structureManager, scratch)
                    .thenCompose(generated -> stampRepeatingBand(
                            blender,
                            layerState,
                            structureManager,
                            layerIndex,
                            chunkPos,
                            scratch,
                            factory));
            pending.add(new PendingCubeLayerNoise(slice, future));
        }

        CompletableFuture<?>[] futures = pending.stream()
                .map(PendingCubeLayerNoise::future)
                .toArray(CompletableFuture[]::new);
        // allOf completes only after every slice future, so the join calls inside do not block.
        return CompletableFuture.allOf(futures).thenApply(ignored -> {
            ShortArrayList postProcessing = new ShortArrayList();
            for (PendingCubeLayerNoise layerNoise : pending) {
                ProtoChunk generated = layerNoise.future().join();
                Layer layer = layers.get(layerNoise.slice().layerIndex());
                copyCubeSlice(generated, layer, layerNoise.slice(), output);
                copyCubePostProcessing(generated, layer, layerNoise.slice(), postProcessing);
            }
            fillCubeBiomes(output, cube, randomState);
            return new GeneratedNoiseCube(cube, firstLayerIndex, output, postProcessing);
        });
    }

    /**
     * Batch path stopping after surface; with runCarvers false the world seed takes no part in
     * generation, so 0 is passed.
     */
    public CompletableFuture<GeneratedNoiseCube> fillCubeThroughSurface(final Blender blender,
                                                                        final RandomState randomState,
                                                                        final StructureManager structureManager,
                                                                        final CubePos cube,
                                                                        final long biomeZoomSeed) {
        return fillCubeThroughTerrain(blender, randomState, structureManager, cube, biomeZoomSeed, false, 0L);
    }

    public CompletableFuture<GeneratedNoiseCube> fillCubeThroughCarvers(final Blender blender,
                                                                        final RandomState randomState,
                                                                        final StructureManager structureManager,
                                                                        final CubePos cube,
                                                                        final long biomeZoomSeed,
                                                                        final long worldSeed) {
        return fillCubeThroughTerrain(
                blender, randomState, structureManager, cube, biomeZoomSeed, true, worldSeed);
    }

    /**
     * Produces all 24 cubes of the batch that contains cube, each at CARVERS status. Each needed
     * layer's batch is generated once, shared through terrainWork, and the layers are started one
     * after another; the harvest then cuts every row from the generated chunks.
     */
    public CompletableFuture<List<GeneratedNoiseCube>> fillCubeBatchThroughCarvers(
            final Blender blender,
            final RandomState randomState,
            final StructureManager structureManager,
            final CubePos cube,
            final long biomeZoomSeed,
            final long worldSeed) {
        PalettedContainerFactory factory = requireContainerFactory();
        int batchMinCubeY = terrainBatchMinCubeY(cube.y());
        CubePos anchor = CubePos.of(cube.x(), batchMinCubeY, cube.z());
        List<List<CubeLayerSlice>> rowSlices = new ArrayList<>(CUBE_TERRAIN_BATCH_SIZE);
        Set<Integer> batchLayers = new LinkedHashSet<>();
        // Precomputes each row's slices and the layers the batch needs, in first-seen order.
        for (int row = 0; row < CUBE_TERRAIN_BATCH_SIZE; row++) {
            List<CubeLayerSlice> slices = cubeLayerSlices(CubePos.of(
                    cube.x(), batchMinCubeY + row, cube.z()));
            rowSlices.add(slices);
            for (CubeLayerSlice slice : slices) {
                batchLayers.add(slice.layerIndex());
            }
        }
        // Filled from stages chained one after another, so no two puts overlap, and read in the
        // harvest stage after the whole chain has completed.
        Map<Integer, ProtoChunk> generated = new LinkedHashMap<>();
        CompletableFuture<Void> chain = CompletableFuture.completedFuture(null);
        for (int layerIndex : batchLayers) {
            Layer layer = layers.get(layerIndex);
            RandomState layerState = randomStateFor(layerIndex, randomState);
            CubeLayerSlice contextSlice = terrainBatchContextSlice(layer, layerIndex, anchor);
            // Keyed by the batch anchor with carvers enabled, so single-cube carver requests in
            // the same batch share this work.
            TerrainBatchKey key = new TerrainBatchKey(anchor, layerIndex, batchMinCubeY,
                    true, biomeZoomSeed, worldSeed, blender, layerState, structureManager);
            chain = chain.thenCompose(ignored -> terrainWork.share(key,
                            () -> generateTerrainBatch(key, contextSlice, factory))
                    .thenAccept(chunk -> generated.put(layerIndex, chunk)));
        }
        return chain.thenApply(ignored -> {
            long harvestStarted = Mc3Profiling.begin();
            List<GeneratedNoiseCube> result = new ArrayList<>(CUBE_TERRAIN_BATCH_SIZE);
            for (int row = 0; row < CUBE_TERRAIN_BATCH_SIZE; row++) {
                CubePos rowCube = CubePos.of(cube.x(), batchMinCubeY + row, cube.z());
                LevelChunkSection output = null;
                ShortArrayList postProcessing = new ShortArrayList();
                List<CubeLayerSlice> rowLayerSlices = rowSlices.get(row);
                for (CubeLayerSlice rowSlice : rowLayerSlices) {
                    ProtoChunk chunk = generated.get(rowSlice.layerIndex());
                    Layer rowLayer = layers.get(rowSlice.layerIndex());
                    // Fast path only when the row has a single slice and wholeSectionSource finds
                    // a generator section that maps onto the cube exactly.
                    LevelChunkSection whole = output == null && rowLayerSlices.size() == 1
                            ? wholeSectionSource(chunk, rowLayer, rowSlice, rowCube)
                            : null;
                    if (whole != null) {
                        output = new LevelChunkSection(
                                whole.getStates().copy(), factory.createForBiomes());
                    } else {
                        if (output == null) {
                            output = new LevelChunkSection(factory);
                        }
                        copyCubeSlice(chunk, rowLayer, rowSlice, output);
                    }
                    copyCubePostProcessing(chunk, rowLayer, rowSlice, postProcessing);
                }
                // Rows with no slice become empty sections that still get biomes.
                if (output == null) {
                    output = new LevelChunkSection(factory);
                }
                fillCubeBiomes(output, rowCube, randomState);
                List<Integer> intersectingLayers = layerIndicesForCube(rowCube);
                // Rows touching no layer report -1, matching fillCubeFromNoise.
                result.add(new GeneratedNoiseCube(rowCube,
                        intersectingLayers.isEmpty() ? -1 : intersectingLayers.getFirst(),
                        output, postProcessing, ChunkStatus.CARVERS));
            }
            Mc3Profiling.record(Mc3Profiling.Metric.WORLDGEN_BATCH_HARVEST, harvestStarted, result.size(), null);
            return List.copyOf(result);
        });
    }

    /**
     * Single-cube form of the batch path: the cube's layers each get their shared batch (keyed by
     * column and batch start, not the cube's own Y), and only this cube's slices are copied out.
     * The status reports SURFACE or CARVERS depending on runCarvers.
     */
    private CompletableFuture<GeneratedNoiseCube> fillCubeThroughTerrain(
            final Blender blender,
            final RandomState randomState,
            final StructureManager structureManager,
            final CubePos cube,
            final long biomeZoomSeed,
            final boolean runCarvers,
            final long worldSeed) {
        PalettedContainerFactory factory = requireContainerFactory();
        LevelChunkSection output = new LevelChunkSection(factory);
        List<Integer> intersectingLayers = layerIndicesForCube(cube);
        int firstLayerIndex = intersectingLayers.isEmpty() ? -1 : intersectingLayers.getFirst();
        List<CubeLayerSlice> requestedSlices = cubeLayerSlices(cube);
        ChunkStatus resultStatus = runCarvers ? ChunkStatus.CARVERS : ChunkStatus.SURFACE;
        if (requestedSlices.isEmpty()) {
            fillCubeBiomes(output, cube, randomState);
            return CompletableFuture.completedFuture(
                    new GeneratedNoiseCube(cube, firstLayerIndex, output, ShortList.of(), resultStatus));
        }

        List<PendingCubeLayerNoise> pending = new ArrayList<>(requestedSlices.size());
        CompletableFuture<Void> previousSlice = CompletableFuture.completedFuture(null);
        for (CubeLayerSlice requestedSlice : requestedSlices) {
            int layerIndex = requestedSlice.layerIndex();
            Layer layer = layers.get(layerIndex);
            RandomState layerState = randomStateFor(layerIndex, randomState);
            int batchMinCubeY = terrainBatchMinCubeY(cube.y());
            CubeLayerSlice contextSlice = terrainBatchContextSlice(layer, layerIndex, cube);
            TerrainBatchKey key = new TerrainBatchKey(cube, layerIndex, batchMinCubeY,
                    runCarvers, biomeZoomSeed, worldSeed, blender, layerState, structureManager);
            // Each layer's batch request starts only after the previous layer's batch finished, so
            // one cube never drives two batch generations at once.
            CompletableFuture<ProtoChunk> future = previousSlice.thenCompose(
                    ignored -> terrainWork.share(key,
                            () -> generateTerrainBatch(key, contextSlice, factory)));
            pending.add(new PendingCubeLayerNoise(requestedSlice, future));
            previousSlice = future.thenApply(ignored -> null);
        }

        CompletableFuture<?>[] futures = pending.stream()
                .map(PendingCubeLayerNoise::future)
                .toArray(CompletableFuture[]::new);
        return CompletableFuture.allOf(futures).thenApply(ignored -> {
            ShortArrayList postProcessing = new ShortArrayList();
            for (PendingCubeLayerNoise layerNoise : pending) {
                ProtoChunk generated = layerNoise.future().join();
                Layer layer = layers.get(layerNoise.slice().layerIndex());
                copyCubeSlice(generated, layer, layerNoise.slice(), output);
                copyCubePostProcessing(generated, layer, layerNoise.slice(), postProcessing);
            }
            fillCubeBiomes(output, cube, randomState);
            return new GeneratedNoiseCube(cube, firstLayerIndex, output, postProcessing, resultStatus);
        });
    }

    /**
     * Fills a scratch chunk covering the context slice: noise (adopted from the shared cache when
     * possible), repeating-band stamping, surface with a cached biome lookup, and optionally
     * carvers. Returns the scratch chunk itself, so every caller sharing the key sees the same
     * instance.
     */
    private CompletableFuture<ProtoChunk> generateTerrainBatch(
            final TerrainBatchKey key,
            final CubeLayerSlice contextSlice,
            final PalettedContainerFactory factory) {
        LayerRuntime runtime = layerRuntime();
        Layer layer = layers.get(key.layerIndex);
        NoiseSettings effectiveNoise = runtime.effectiveSettings().get(key.layerIndex).noiseSettings();
        ScratchNoiseRange scratchRange = scratchNoiseRange(layer, contextSlice, effectiveNoise);
        LayerHeightAccessor accessor = new LayerHeightAccessor(
                scratchRange.minGeneratorY(),
                scratchRange.height());
        CubeCarvingProtoChunk scratch = (CubeCarvingProtoChunk) setLayerNoiseShift(new CubeCarvingProtoChunk(
                new ChunkPos(key.chunkX, key.chunkZ),
                accessor,
                factory,
                null), layer);
        NoiseBasedChunkGenerator delegate = runtime.delegates().get(key.layerIndex);
        CubePos batchAnchor = CubePos.of(key.chunkX, key.batchMinCubeY, key.chunkZ);

        long batchStarted = Mc3Profiling.begin();
        long noiseFillStarted = Mc3Profiling.begin();
        CompletableFuture<ChunkAccess> noiseFill;
        // Only unblended fills of layers without a repeating band are shared.
        boolean shareable = key.blender == Blender.empty() && !layer.repeatsNativeBand();
        // tryFill returns true when a previously published entry for this layer and random state
        // filled scratch, which skips the delegate's noise fill.
        if (shareable && preSurfaceNoise.tryFill(key.layerIndex, key.randomState, scratch, factory)) {
            // Adopted noise still needs the worldgen heightmaps primed before surface and carvers.
            Heightmap.primeHeightmaps(scratch, EnumSet.of(
                    Heightmap.Types.OCEAN_FLOOR_WG, Heightmap.Types.WORLD_SURFACE_WG));
            noiseFill = CompletableFuture.completedFuture(scratch);
        } else {
            noiseFill = delegate
                    .fillFromNoise(key.blender, key.randomState, key.structureManager, scratch)
                    .thenApply(filled -> {
                        Mc3Profiling.record(Mc3Profiling.Metric.WORLDGEN_NOISE_FILL, noiseFillStarted, 1L, null);
                        if (shareable) {
                            // Published only after this fill, so later requests with the same
                            // layer and random state can adopt it.
                            preSurfaceNoise.publish(key.layerIndex, key.randomState, scratch);
                        }
                        return filled;
                    });
        }
        return noiseFill
                .thenCompose(generated -> stampRepeatingBand(
                        key.blender,
                        key.randomState,
                        key.structureManager,
                        key.layerIndex,
                        new ChunkPos(key.chunkX, key.chunkZ),
                        scratch,
                        factory))
                .thenApply(stamped -> {
            // Probe captures are taken after each stage so noise, surface and carver output can be
            // inspected separately.
            TerrainStageProbe.captureCube(TerrainStageProbe.Stage.NOISE_AQUIFER,
                    key.layerIndex, layer, key.batchMinCubeY, scratch);
            // Surface rules sample biomes through a cache over the delegate's biome source at
            // native quart coordinates, zoomed with the supplied seed.
            BiomeManager biomeManager = new BiomeManager(new BatchBiomeCache(
                    (quartX, quartY, quartZ) -> delegate.getBiomeSource().getNoiseBiome(
                            quartX, quartY, quartZ, key.randomState.sampler())), key.biomeZoomSeed);
            long surfaceStarted = Mc3Profiling.begin();
            // The generation context uses the layer's scratch accessor, so surface rules see the
            // scratch range as the world height.
            delegate.buildSurface(
                    scratch,
                    new WorldGenerationContext(delegate, accessor),
                    key.randomState,
                    key.structureManager,
                    biomeManager,
                    key.blender,
                    Set.copyOf(layer.biomeSource().possibleBiomes()));
            Mc3Profiling.record(Mc3Profiling.Metric.WORLDGEN_SURFACE_FILL, surfaceStarted, 1L, null);
            TerrainStageProbe.captureCube(TerrainStageProbe.Stage.SURFACE,
                    key.layerIndex, layer, key.batchMinCubeY, scratch);
            if (key.runCarvers) {
                // The debug flag skips carving but still records the CARVERS probe.
                if (!SharedConstants.DEBUG_DISABLE_CARVERS) {
                    long carversStarted = Mc3Profiling.begin();
                    // The carver receives the layer's full native accessor in addition to the
                    // scratch chunk covering only the batch context.
                    CubeCarver.apply(
                            delegate,
                            key.structureManager.registryAccess(),
                            runtime.generationAccessors().get(key.layerIndex),
                            runtime.effectiveSettings().get(key.layerIndex),
                            key.randomState,
                            key.worldSeed,
                            key.biomeZoomSeed,
                            scratch);
                    Mc3Profiling.record(Mc3Profiling.Metric.WORLDGEN_CARVERS, carversStarted, 1L, batchAnchor);
                }
                TerrainStageProbe.captureCube(TerrainStageProbe.Stage.CARVERS,
                        key.layerIndex, layer, key.batchMinCubeY, scratch);
            }
            Mc3Profiling.record(Mc3Profiling.Metric.WORLDGEN_TERRAIN_BATCH, batchStarted, 1L, null);
            return scratch;
        });
    }

    /**
     * Fixed-size open-addressed cache from quart coordinates to biomes with linear probing; when a
     * full scan finds neither a match nor an empty slot, it clears everything and stores the new
     * entry. It uses plain arrays without synchronisation, and each generateTerrainBatch call
     * makes its own.
     */
    static final class BatchBiomeCache implements BiomeManager.NoiseBiomeSource {
        /**
         * Must stay a power of two because indices are reduced with MASK.
         */
        static final int CAPACITY = 2048;
        private static final int MASK = CAPACITY - 1;
        private final BiomeManager.NoiseBiomeSource source;
        private final int[] quartX = new int[CAPACITY];
        private final int[] quartY = new int[CAPACITY];
        private final int[] quartZ = new int[CAPACITY];
        private final Object[] values = new Object[CAPACITY];

        BatchBiomeCache(final BiomeManager.NoiseBiomeSource source) {
            this.source = source;
        }

        @Override
        public Holder<Biome> getNoiseBiome(final int x, final int y, final int z) {
            int slot = hashIndex(x, y, z);
            for (int probes = 0; probes < CAPACITY; probes++) {
                Object value = values[slot];
                // An empty slot ends the probe: entries are never removed one by one, so the key
                // cannot sit further along.
                if (value == null) {
                    Holder<Biome> biome = source.getNoiseBiome(x, y, z);
                    quartX[slot] = x;
                    quartY[slot] = y;
                    quartZ[slot] = z;
                    values[slot] = biome;
                    return biome;
                }
                if (quartX[slot] == x && quartY[slot] == y && quartZ[slot] == z) {
                    return (Holder<Biome>) value;
                }
                // Wraps to slot 0 after the last slot.
                slot = (slot + 1) & MASK;
            }
            // After CAPACITY probes the slot is back where it started; clearing values empties the
            // table because null marks free slots, so the stale coordinate arrays are harmless to
            // keep.
            Arrays.fill(values, null);
            Holder<Biome> biome = source.getNoiseBiome(x, y, z);
            quartX[slot] = x;
            quartY[slot] = y;
            quartZ[slot] = z;
            values[slot] = biome;
            return biome;
        }

        /**
         * Mixes the three coordinates with multiplications, rotations and a high-bit fold, then
         * masks to 0..2047.
         */
        static int hashIndex(final int x, final int y, final int z) {
            int hash = x * 0x9E3779B9;
            hash = Integer.rotateLeft(hash ^ (y * 0x85EB_CA6B), 13);
            hash = Integer.rotateLeft(hash ^ (z * 0xC2B2_AE35), 17);
            hash ^= hash >>> 16;
            return hash & MASK;
        }
    }

    /**
     * For layers that repeat their native band, replaces every scratch section at or above the
     * band end with a copy of the template section at the matching band position. Layers without a
     * band, and scratch chunks ending below the band end, come back unchanged.
     */
    private CompletableFuture<ProtoChunk> stampRepeatingBand(final Blender blender,
                                                             final RandomState layerState,
                                                             final StructureManager structureManager,
                                                             final int layerIndex,
                                                             final ChunkPos chunkPos,
                                                             final ProtoChunk scratch,
                                                             final PalettedContainerFactory factory) {
        Layer layer = layers.get(layerIndex);
        if (!layer.repeatsNativeBand()) {
            return CompletableFuture.completedFuture(scratch);
        }
        int bandEndSectionY = layer.repeatBandEndSectionY();
        // The scratch top is below the band end, so no section needs stamping.
        if (SectionPos.blockToSectionCoord(scratch.getMaxY()) < bandEndSectionY) {
            return CompletableFuture.completedFuture(scratch);
        }
        CompletableFuture<ProtoChunk> templateFuture;
        // The template cache key holds only layer and column, so blended requests build their own
        // template instead of reading or storing a cached one.
        if (blender == Blender.empty()) {
            templateFuture = bandTemplate(chunkPos, layerIndex, layer, layerState, structureManager, factory);
        } else {
            templateFuture = fillBandTemplate(chunkPos, layerIndex, layer,
                    blender, layerState, structureManager, factory);
        }
        return templateFuture.thenApply(filledTemplate -> {
            LevelChunkSection[] scratchSections = scratch.getSections();
            for (int i = 0; i < scratchSections.length; i++) {
                int sectionY = scratch.getSectionYFromSectionIndex(i);
                if (sectionY < bandEndSectionY) {
                    continue;
                }
                int bandSectionY = SectionPos.blockToSectionCoord(
                        layer.repeatBandY(SectionPos.sectionToBlockCoord(sectionY)));
                scratchSections[i] = filledTemplate
                        .getSection(filledTemplate.getSectionIndexFromSectionY(bandSectionY))
                        .copy();
            }
            return scratch;
        });
    }

    private record BandTemplateKey(int layerIndex, long packedChunkPos) {}

    /**
     * Insertion-ordered map holding templates for at most 128 layer-column pairs and evicting the
     * oldest inserted; all access is synchronized on the map.
     */
    private final Map<BandTemplateKey, CompletableFuture<ProtoChunk>> bandTemplateCache =
            new LinkedHashMap<>() {
                @Override
                protected boolean removeEldestEntry(final Map.Entry<BandTemplateKey, CompletableFuture<ProtoChunk>> eldest) {
                    return size() > 128;
                }
            };

    static final String FEATURE_CONTENT_SEED_ID = "mc3:feature_content_seed/v2";
    /**
     * XORed into the content seed by cubeLevelRandomSeed so the level's feature random differs
     * from the content random seeded with the same value.
     */
    private static final long CUBE_LEVEL_RANDOM_SALT = 0x9e3779b97f4a7c15L;

    /**
     * Returns the cached template future for this layer and column or creates one; a future that
     * fails is removed if it is still the mapped one, so a later call retries, while successful
     * ones stay until evicted.
     */
    private CompletableFuture<ProtoChunk> bandTemplate(final ChunkPos chunkPos, final int layerIndex,
                                                       final Layer layer, final RandomState layerState,
                                                       final StructureManager structureManager,
                                                       final PalettedContainerFactory factory) {
        BandTemplateKey key = new BandTemplateKey(layerIndex, chunkPos.pack());
        synchronized (bandTemplateCache) {
            CompletableFuture<ProtoChunk> existing = bandTemplateCache.get(key);
            if (existing != null) {
                return existing;
            }
            CompletableFuture<ProtoChunk> created = fillBandTemplate(chunkPos, layerIndex, layer,
                    Blender.empty(), layerState, structureManager, factory);
            created.whenComplete((template, failure) -> {
                if (failure != null) {
                    synchronized (bandTemplateCache) {
                        bandTemplateCache.remove(key, created);
                    }
                }
            });
            bandTemplateCache.put(key, created);
            return created;
        }
    }

    /**
     * Fills a chunk covering the layer's native height from generationMinY at the given column;
     * the future completes with that chunk.
     */
    private CompletableFuture<ProtoChunk> fillBandTemplate(final ChunkPos chunkPos, final int layerIndex,
                                                           final Layer layer, final Blender blender,
                                                           final RandomState layerState,
                                                           final StructureManager structureManager,
                                                           final PalettedContainerFactory factory) {
        LayerHeightAccessor bandAccessor = new LayerHeightAccessor(
                layer.generationMinY(), layer.nativeHeight());
        ProtoChunk template = setLayerNoiseShift(new CubeNoiseProtoChunk(
                chunkPos, bandAccessor, factory, null), layer);
        return layerRuntime().delegates().get(layerIndex)
                .fillFromNoise(blender, layerState, structureManager, template)
                .thenApply(filled -> template);
    }

    /**
     * Returns the generator section when the shift is a multiple of 16 and the slice spans the
     * whole cube, since only then does one generator section map onto the cube block for block;
     * otherwise null.
     */
    private static @Nullable LevelChunkSection wholeSectionSource(final ProtoChunk generated,
                                                                  final Layer layer,
                                                                  final CubeLayerSlice slice,
                                                                  final CubePos cube) {
        if ((layer.shift() & 15) != 0
                || slice.minWorldY() != cube.minBlockY() || slice.maxWorldY() != cube.maxBlockY()) {
            return null;
        }
        return generated.getSection(generated.getSectionIndex(layer.generatorY(slice.minWorldY())));
    }

    /**
     * Copies the slice row by row, 256 blocks per row, reading generator Y and writing world Y;
     * when the shift is not a multiple of 16 the source and output local Y differ.
     */
    private static void copyCubeSlice(final ProtoChunk generated, final Layer layer,
                                      final CubeLayerSlice slice, final LevelChunkSection output) {
        for (int worldY = slice.minWorldY(); worldY <= slice.maxWorldY(); worldY++) {
            int generatorY = layer.generatorY(worldY);
            LevelChunkSection source = generated.getSection(generated.getSectionIndex(generatorY));
            int sourceLocalY = generatorY & 15;
            int outputLocalY = worldY & 15;
            for (int z = 0; z < 16; z++) {
                for (int x = 0; x < 16; x++) {
                    output.setBlockState(x, outputLocalY, z,
                            source.getBlockState(x, sourceLocalY, z), false);
                }
            }
        }
    }

    /**
     * Keeps marks whose world Y falls inside the slice and rebases them to the cube's local Y, so
     * marks from context rows outside the cube are dropped.
     */
    private static void copyCubePostProcessing(final ProtoChunk generated, final Layer layer,
                                               final CubeLayerSlice slice, final ShortArrayList output) {
        ShortList[] sections = generated.getPostProcessing();
        if (sections == null) {
            return;
        }
        for (int sectionIndex = 0; sectionIndex < sections.length; sectionIndex++) {
            ShortList packedOffsets = sections[sectionIndex];
            if (packedOffsets == null || packedOffsets.isEmpty()) {
                continue;
            }
            int generatorSectionY = generated.getSectionYFromSectionIndex(sectionIndex);
            for (int offsetIndex = 0; offsetIndex < packedOffsets.size(); offsetIndex++) {
                short packed = packedOffsets.getShort(offsetIndex);
                // Y is stored in bits 4-7 of a packed offset.
                int generatorY = (generatorSectionY << 4) + ((packed >>> 4) & 15);
                int worldY = Math.addExact(generatorY, layer.shift());
                if (worldY < slice.minWorldY() || worldY > slice.maxWorldY()) {
                    continue;
                }
                output.add(rebasePostProcessingOffset(packed, worldY));
            }
        }
    }

    /**
     * Keeps x (bits 0-3) and z (bits 8-11) and replaces y with worldY & 15. Example: 0x0235 (x 5,
     * y 3, z 2) with worldY 70 becomes 0x0265.
     */
    static short rebasePostProcessingOffset(final short packed, final int worldY) {
        return (short) ((packed & 0x0F00) | ((worldY & 15) << 4) | (packed & 0x000F));
    }

    /**
     * Biomes use world quart coordinates and the layered source, so a cube shows the biome of its
     * world position rather than its native one.
     */
    private void fillCubeBiomes(final LevelChunkSection section, final CubePos cube, final RandomState randomState) {
        section.fillBiomesFromNoise(
                layeredBiomeSource,
                randomState.sampler(),
                QuartPos.fromBlock(cube.minBlockX()),
                QuartPos.fromSection(cube.y()),
                QuartPos.fromBlock(cube.minBlockZ()));
    }

    /**
     * Result for cubes no layer touches: an air section with biomes at FULL status and layer -1.
     * Passing a cube that any layer intersects throws.
     */
    public GeneratedFullCube emptyFullGap(final CubePos cube, final RandomState randomState) {
        Objects.requireNonNull(cube, "cube");
        Objects.requireNonNull(randomState, "randomState");
        if (!layerIndicesForCube(cube).isEmpty()) {
            throw new IllegalArgumentException(
                    "Configured cube " + cube + " cannot use the unconfigured FULL gap path");
        }
        LevelChunkSection output = new LevelChunkSection(requireContainerFactory());
        fillCubeBiomes(output, cube, randomState);
        return new GeneratedFullCube(cube, -1, output, ShortList.of(),
                null, null, List.of(), List.of(), List.of(), ChunkStatus.FULL);
    }


    /**
     * Column noise path: each selected layer fills its own native chunk (just the native band for
     * repeating layers), reusing shared noise where allowed; the results are merged into the
     * master's sections, post-processing is moved, and the worldgen heightmaps are primed.
     */
    public CompletableFuture<ChunkAccess> fillFromNoise(final Blender blender, final RandomState randomState,
                                                        final StructureManager structureManager,
                                                        final ChunkAccess centerChunk) {
        // Cloned because the array is captured by a later stage and may otherwise be the shared
        // all-layers array.
        int[] selected = statusLayerIndices().clone();
        if (selected.length == 0) {
            return CompletableFuture.completedFuture(centerChunk);
        }
        long noiseStarted = Mc3Profiling.begin();
        ChunkPos pos = centerChunk.getPos();
        TeleportCatchupTrace.noteWork("col-noise", pos.x(), pos.z());
        PalettedContainerFactory factory = requireContainerFactory();
        LayerRuntime runtime = layerRuntime();
        List<PendingLayerNoise> layerChunks = new ArrayList<>(selected.length);
        int sectionCount = 0;
        for (int i : selected) {
            Layer layer = layers.get(i);
            // Repeating layers generate only their native band; mergeLayerNoiseSections repeats it
            // upward into the world.
            LayerHeightAccessor accessor = layer.repeatsNativeBand()
                    ? new LayerHeightAccessor(layer.generationMinY(), layer.nativeHeight())
                    : runtime.generationAccessors().get(i);
            int layerSectionCount = accessor.getSectionsCount();
            sectionCount += layerSectionCount;
            ProtoChunk layerChunk = setLayerNoiseShift(new ProtoChunk(
                    pos,
                    UpgradeData.EMPTY,
                    accessor,
                    factory,
                    null), layer);
            RandomState layerState = randomStateFor(i, randomState);
            long layerStarted = Mc3Profiling.begin();
            // Only unblended, non-repeating columns without structure terrain adaptation reuse shared noise.
            int layerIndex = i;
            // Sharing also requires that no structure in this column adapts terrain, because the
            // delegate's noise would then depend on those structures.
            boolean shareable = blender == Blender.empty()
                    && !layer.repeatsNativeBand()
                    && hasNoTerrainAdaptation(structureManager, pos);
            CompletableFuture<ProtoChunk> future;
            if (shareable && preSurfaceNoise.tryFill(layerIndex, layerState, layerChunk, factory)) {
                future = CompletableFuture.completedFuture(layerChunk);
            } else {
                future = runtime.delegates().get(i)
                        .fillFromNoise(blender, layerState, structureManager, layerChunk)
                        .thenApply(filled -> {
                            Mc3Profiling.record(Mc3Profiling.Metric.WORLDGEN_LAYER_NOISE,
                                    layerStarted, layerSectionCount, layer);
                            if (shareable) {
                                preSurfaceNoise.publish(layerIndex, layerState, layerChunk);
                            }
                            return layerChunk;
                        });
            }
            layerChunks.add(new PendingLayerNoise(layer, future));
        }
        int attemptedSections = sectionCount;
        return CompletableFuture
                .allOf(layerChunks.stream().map(PendingLayerNoise::future).toArray(CompletableFuture[]::new))
                .thenApply(done -> {
                    int generatedSections = 0;
                    for (PendingLayerNoise pending : layerChunks) {
                        Layer layer = pending.layer();
                        ProtoChunk layerChunk = pending.future().join();
                        generatedSections += mergeLayerNoiseSections(
                                layer, layerChunk, centerChunk, randomState);
                        // Aligned layers move post-processing section by section; translated ones
                        // move each mark individually.
                        if ((layer.shift() & 15) == 0) {
                            transferPostProcessing(layerChunk, centerChunk,
                                    (layer.minY() - centerChunk.getMinY()) >> 4);
                        } else {
                            transferTranslatedPostProcessing(layerChunk, centerChunk, layer);
                        }
                    }
                    // Heightmaps are primed once after every layer is merged, so they reflect the
                    // combined column.
                    Heightmap.primeHeightmaps(
                            centerChunk,
                            EnumSet.of(
                                    Heightmap.Types.OCEAN_FLOOR_WG,
                                    Heightmap.Types.WORLD_SURFACE_WG));
                    TerrainStageProbe.captureColumn(TerrainStageProbe.Stage.NOISE_AQUIFER, centerChunk);
                    // Metrics are recorded only when begin returned a nonzero start.
                    if (noiseStarted != 0L) {
                        Mc3Profiling.count(Mc3Profiling.Metric.WORLDGEN_GENERATED_SECTIONS,
                                generatedSections, pos);
                        Mc3Profiling.record(Mc3Profiling.Metric.WORLDGEN_NOISE, noiseStarted,
                                attemptedSections, pos);
                    }
                    return centerChunk;
                });
    }

    /**
     * True when the column's beardifier is EMPTY or has no affected box. The accessor mixin is
     * tried first and reflection second; any reflective failure counts as adapted terrain, which
     * disables noise sharing for that column.
     */
    private static boolean hasNoTerrainAdaptation(final StructureManager structureManager, final ChunkPos pos) {
        Beardifier beardifier = Beardifier.forStructuresInChunk(structureManager, pos);
        if (beardifier == Beardifier.EMPTY) {
            return true;
        }
        if (beardifier instanceof BeardifierAccessor access) {
            return access.mc3$getAffectedBox() == null;
        }
        try {
            Field box = Beardifier.class.getDeclaredField("affectedBox");
            box.setAccessible(true);
            return box.get(beardifier) == null;
        } catch (ReflectiveOperationException | RuntimeException failure) {
            return false;
        }
    }

    /**
     * Walks every world section from the layer's minY to its generation top. Repeating regions
     * copy a band section or band rows; aligned full sections adopt the layer section; partial or
     * misaligned sections get rows copied into the master section. All-air sources are skipped.
     * Returns how many sections changed and refills their biomes.
     */
    int mergeLayerNoiseSections(final Layer layer, final ProtoChunk layerChunk,
                                final ChunkAccess centerChunk, final RandomState randomState) {
        LevelChunkSection[] masterSections = centerChunk.getSections();
        ChunkPos pos = centerChunk.getPos();
        int shift = layer.shift();
        boolean repeat = layer.repeatsNativeBand();
        int minSectionY = SectionPos.blockToSectionCoord(layer.minY());
        int maxSectionY = SectionPos.blockToSectionCoord(generationMaxY(layer));
        int merged = 0;
        for (int sectionY = minSectionY; sectionY <= maxSectionY; sectionY++) {
            int worldSectionMinY = SectionPos.sectionToBlockCoord(sectionY);
            int masterSection = centerChunk.getSectionIndexFromSectionY(sectionY);
            // Generator section of the world section's bottom row after removing the shift.
            int generatorSectionY = SectionPos.blockToSectionCoord(worldSectionMinY - shift);
            boolean changed;
            if (repeat && generatorSectionY >= layer.repeatBandEndSectionY()) {
                // Whole aligned sections inside the layer take the band section in one copy.
                if ((shift & 15) == 0
                        && layer.minY() <= worldSectionMinY && layer.maxY() >= worldSectionMinY + 15) {
                    int bandSectionY = SectionPos.blockToSectionCoord(
                            layer.repeatBandY(worldSectionMinY - shift));
                    LevelChunkSection bandSource = layerChunk.getSection(
                            layerChunk.getSectionIndexFromSectionY(bandSectionY));
                    if (bandSource.hasOnlyAir()) {
                        continue;
                    }
                    // Copied because the same band section can fill many world sections.
                    masterSections[masterSection] = bandSource.copy();
                    changed = true;
                } else {
                    masterSections[masterSection] = CanonicalChunkSections.detachIfShared(
                            centerChunk, masterSection);
                    changed = copyLayerNoiseRows(layer, layerChunk,
                            masterSections[masterSection], worldSectionMinY);
                }
            } else if ((shift & 15) == 0
                    && layer.minY() <= worldSectionMinY && layer.maxY() >= worldSectionMinY + 15) {
                LevelChunkSection layerSection = layerChunk.getSection(
                        layerChunk.getSectionIndexFromSectionY(generatorSectionY));
                if (layerSection.hasOnlyAir()) {
                    continue;
                }
                // The layer section is placed by reference, without a copy.
                masterSections[masterSection] = layerSection;
                changed = true;
            } else {
                masterSections[masterSection] = CanonicalChunkSections.detachIfShared(
                        centerChunk, masterSection);
                changed = copyLayerNoiseRows(layer, layerChunk,
                        masterSections[masterSection], worldSectionMinY);
            }
            if (changed) {
                merged++;
                // Only changed sections get biomes refilled; untouched sections keep what they
                // had.
                masterSections[masterSection].fillBiomesFromNoise(
                        layeredBiomeSource,
                        randomState.sampler(),
                        QuartPos.fromBlock(pos.getMinBlockX()),
                        QuartPos.fromSection(sectionY),
                        QuartPos.fromBlock(pos.getMinBlockZ()));
            }
        }
        return merged;
    }

    /**
     * Writes non-air states only, so master blocks under air rows of this layer are kept; returns
     * whether any block was written.
     */
    private static boolean copyLayerNoiseRows(final Layer layer, final ProtoChunk layerChunk,
                                              final LevelChunkSection master, final int worldSectionMinY) {
        boolean repeat = layer.repeatsNativeBand();
        int minWorldY = Math.max(worldSectionMinY, layer.minY());
        int maxWorldY = Math.min(worldSectionMinY + 15, generationMaxY(layer));
        boolean changed = false;
        for (int worldY = minWorldY; worldY <= maxWorldY; worldY++) {
            int nativeY = Math.subtractExact(worldY, layer.shift());
            if (repeat) {
                // Repeating layers fold the native Y back into the band before reading.
                nativeY = layer.repeatBandY(nativeY);
            }
            LevelChunkSection source = layerChunk.getSection(layerChunk.getSectionIndex(nativeY));
            if (source.hasOnlyAir()) {
                continue;
            }
            int sourceY = nativeY & 15;
            int targetY = worldY & 15;
            for (int z = 0; z < 16; z++) {
                for (int x = 0; x < 16; x++) {
                    BlockState state = source.getBlockState(x, sourceY, z);
                    if (!state.isAir()) {
                        master.setBlockState(x, targetY, z, state, false);
                        changed = true;
                    }
                }
            }
        }
        return changed;
    }

    /**
     * Skips debug void columns and a disabled surface stage; otherwise builds each selected
     * layer's surface with the region's blender and a per-layer biome set gathered from
     * neighbouring chunks.
     */
    public void buildSurface(final WorldGenRegion region, final StructureManager structureManager,
                             final RandomState randomState, final ChunkAccess protoChunk) {
        if (SharedConstants.debugVoidTerrain(protoChunk.getPos()) || SharedConstants.DEBUG_DISABLE_SURFACE) {
            return;
        }
        int[] selected = statusLayerIndices();
        if (selected.length == 0) {
            return;
        }
        long surfaceStarted = Mc3Profiling.begin();
        TeleportCatchupTrace.noteWork("col-surface", protoChunk.getPos().x(), protoChunk.getPos().z());
        buildSurfaceLayers(
                protoChunk,
                structureManager,
                randomState,
                Blender.of(region),
                region.getBiomeManager(),
                selected,
                layer -> collectPossibleBiomes(region, layer));
        TerrainStageProbe.captureColumn(TerrainStageProbe.Stage.SURFACE, protoChunk);
        Mc3Profiling.record(Mc3Profiling.Metric.WORLDGEN_SURFACE, surfaceStarted, selected.length, protoChunk.getPos());
    }

    /**
     * Runs layers in parallel when there is more than one and no two adjacent selected layers
     * share a world section; views are built concurrently and then finished in selection order on
     * the calling thread.
     */
    void buildSurfaceLayers(final ChunkAccess protoChunk,
                            final StructureManager structureManager,
                            final RandomState randomState,
                            final Blender blender,
                            final BiomeManager biomeManager,
                            final int[] selected,
                            final Function<Layer, Set<Holder<Biome>>> possibleBiomes) {
        // A single layer or overlapping sections go sequential, because overlapping layers would
        // have two views reading and writing the same master section.
        if (selected.length == 1 || selectedBandSectionsOverlap(selected)) {
            buildSurfaceLayersSequentially(
                    protoChunk, structureManager, randomState, blender, biomeManager, selected, possibleBiomes);
            return;
        }

        List<CompletableFuture<GenerationLayerView>> pending = new ArrayList<>(selected.length);
        for (int i : selected) {
            pending.add(SurfaceLayerDispatcher.SHARED.supplyBounded(() -> buildLayerSurface(
                    protoChunk, structureManager, randomState, blender, biomeManager, possibleBiomes, i)));
        }
        // Waits for every layer before finishing any; exceptionally keeps this join from throwing,
        // so failures surface per future in awaitLayerSurface.
        CompletableFuture.allOf(pending.toArray(CompletableFuture[]::new)).exceptionally(ignored -> null).join();
        for (CompletableFuture<GenerationLayerView> future : pending) {
            finishLayerView(awaitLayerSurface(future));
        }
    }

    /**
     * Finishes each layer before building the next view, so a later layer sees earlier layers'
     * merged writes.
     */
    void buildSurfaceLayersSequentially(final ChunkAccess protoChunk,
                                        final StructureManager structureManager,
                                        final RandomState randomState,
                                        final Blender blender,
                                        final BiomeManager biomeManager,
                                        final int[] selected,
                                        final Function<Layer, Set<Holder<Biome>>> possibleBiomes) {
        for (int i : selected) {
            finishLayerView(buildLayerSurface(
                    protoChunk, structureManager, randomState, blender, biomeManager, possibleBiomes, i));
        }
    }

    /**
     * Creates the layer view, primes its worldgen heightmaps sparsely, and wraps the biome manager
     * so native quart Y is converted to world quart Y before the region is read.
     */
    private GenerationLayerView buildLayerSurface(final ChunkAccess protoChunk,
                                                  final StructureManager structureManager,
                                                  final RandomState randomState,
                                                  final Blender blender,
                                                  final BiomeManager biomeManager,
                                                  final Function<Layer, Set<Holder<Biome>>> possibleBiomes,
                                                  final int layerIndex) {
        Layer layer = layers.get(layerIndex);
        GenerationLayerView generatedView = createLayerView(protoChunk, layerIndex, randomState);
        ProtoChunk layerView = generatedView.chunk();
        SparseHeightmapPrimer.prime(layerView, EnumSet.of(
                Heightmap.Types.OCEAN_FLOOR_WG, Heightmap.Types.WORLD_SURFACE_WG));
        BiomeManager worldYBiomeManager = biomeManager.withDifferentSource((quartX, quartY, quartZ) ->
                biomeManager.getNoiseBiomeAtQuart(quartX, layer.worldQuartY(quartY), quartZ));
        NoiseBasedChunkGenerator delegate = layerRuntime().delegates().get(layerIndex);
        delegate.buildSurface(layerView, new WorldGenerationContext(delegate, layerView),
                randomStateFor(layerIndex, randomState), structureManager, worldYBiomeManager, blender,
                possibleBiomes.apply(layer));
        return generatedView;
    }

    /**
     * Expects the selection in ascending order, as selectLayers produces. Example: a lower layer
     * with generation top 70 (section 4) and an upper layer starting at 72 (section 4) overlap.
     */
    boolean selectedBandSectionsOverlap(final int[] selected) {
        for (int i = 1; i < selected.length; i++) {
            Layer below = layers.get(selected[i - 1]);
            Layer above = layers.get(selected[i]);
            if (SectionPos.blockToSectionCoord(generationMaxY(below)) >= SectionPos.blockToSectionCoord(above.minY())) {
                return true;
            }
        }
        return false;
    }

    /**
     * Unwraps CompletionException so callers see the original RuntimeException or Error; other
     * causes are rethrown still wrapped.
     */
    private static GenerationLayerView awaitLayerSurface(final CompletableFuture<GenerationLayerView> pending) {
        try {
            return pending.join();
        } catch (CompletionException e) {
            if (e.getCause() instanceof RuntimeException cause) {
                throw cause;
            }
            if (e.getCause() instanceof Error cause) {
                throw cause;
            }
            throw e;
        }
    }

    /**
     * Unions the biomes stored in the 3x3 chunks around the region centre over the layer's section
     * range, then keeps only biomes the layer's source can produce.
     */
    private static Set<Holder<Biome>> collectPossibleBiomes(final WorldGenRegion region, final Layer layer) {
        Set<Holder<Biome>> set = new ReferenceOpenHashSet<>();
        ChunkPos center = region.getCenter();
        int minSectionY = SectionPos.blockToSectionCoord(layer.minY());
        int maxSectionY = SectionPos.blockToSectionCoord(generationMaxY(layer));
        for (int z = center.z() - 1; z <= center.z() + 1; z++) {
            for (int x = center.x() - 1; x <= center.x() + 1; x++) {
                ChunkAccess chunk = region.getChunk(x, z);
                // Clamped to each chunk's own sections, so neighbours with a smaller height cannot
                // be indexed out of range.
                int first = Math.max(minSectionY, chunk.getMinSectionY());
                int last = Math.min(maxSectionY, chunk.getMaxSectionY());
                for (int sectionY = first; sectionY <= last; sectionY++) {
                    chunk.getSection(chunk.getSectionIndexFromSectionY(sectionY)).getBiomes().getAll(set::add);
                }
            }
        }
        set.retainAll(layer.biomeSource().possibleBiomes());
        return set;
    }

    /**
     * Carves each selected layer in turn on its own view inside a LayerCarverContext scope,
     * finishing the view before the next layer starts.
     */
    public void applyCarvers(final WorldGenRegion region, final long seed, final RandomState randomState,
                             final BiomeManager biomeManager, final StructureManager structureManager,
                             final ChunkAccess chunk) {

        if (SharedConstants.DEBUG_DISABLE_CARVERS) {
            return;
        }
        int[] selected = statusLayerIndices();
        if (selected.length == 0) {
            return;
        }
        long carversStarted = Mc3Profiling.begin();
        ChunkPos pos = chunk.getPos();
        for (int i : selected) {
            GenerationLayerView generatedView = createLayerView(chunk, i, randomState);
            ProtoChunk layerView = generatedView.chunk();
            try (LayerCarverContext.Scope ignored = LayerCarverContext.enter()) {
                layerRuntime().delegates().get(i).applyCarvers(
                        region, seed, randomStateFor(i, randomState), biomeManager, structureManager, layerView);
            }
            finishLayerView(generatedView);
        }
        TerrainStageProbe.captureColumn(TerrainStageProbe.Stage.CARVERS, chunk);
        Mc3Profiling.record(Mc3Profiling.Metric.WORLDGEN_CARVERS, carversStarted, selected.length, pos);
    }

    /**
     * Per structure set: skip if any of its structures already has a valid start here, skip if the
     * column is not a structure chunk, try single-entry sets directly, and pick weighted entries
     * from larger sets without replacement until one generates.
     */
    public void createStructures(final RegistryAccess registryAccess, final ChunkGeneratorStructureState state,
                                 final StructureManager structureManager, final ChunkAccess centerChunk,
                                 final StructureTemplateManager structureTemplateManager,
                                 final ResourceKey<Level> level) {
        if (SharedConstants.DEBUG_DISABLE_STRUCTURES) {
            return;
        }
        long structuresStarted = Mc3Profiling.begin();
        int generatedStarts = 0;

        ChunkPos sourceChunkPos = centerChunk.getPos();
        SectionPos sectionPos = SectionPos.bottomOf(centerChunk);

        try {
            structureSetLoop:
            for (Holder<StructureSet> set : state.possibleStructureSets()) {
                StructurePlacement placement = set.value().placement();
                List<StructureSet.StructureSelectionEntry> structures = set.value().structures();

                for (StructureSet.StructureSelectionEntry entry : structures) {
                    StructureStart existing = structureManager.getStartForStructure(
                            sectionPos,
                            entry.structure().value(),
                            centerChunk
                    );
                    if (existing != null && existing.isValid()) {
                        continue structureSetLoop;
                    }
                }

                if (!placement.isStructureChunk(state, sourceChunkPos.x(), sourceChunkPos.z())) {
                    continue;
                }

                if (structures.size() == 1) {
                    if (tryGenerateLayeredStructure(
                            structures.getFirst(),
                            structureManager,
                            registryAccess,
                            structureTemplateManager,
                            state.getLevelSeed(),
                            centerChunk,
                            sourceChunkPos,
                            sectionPos,
                            level,
                            state.randomState()
                    )) {
                        generatedStarts++;
                    }
                    continue;
                }

                ArrayList<StructureSet.StructureSelectionEntry> options = new ArrayList<>(structures);
                // The selection random depends on the level seed and the column, not on any layer.
                WorldgenRandom random = new WorldgenRandom(new LegacyRandomSource(0L));
                random.setLargeFeatureSeed(state.getLevelSeed(), sourceChunkPos.x(), sourceChunkPos.z());
                int totalWeight = options.stream()
                        .mapToInt(StructureSet.StructureSelectionEntry::weight)
                        .sum();

                while (!options.isEmpty()) {
                    // Example: weights [3, 1] and choice 2 give 2 - 3 < 0, index 0; choice 3 gives
                    // 0 then -1, index 1.
                    int choice = random.nextInt(totalWeight);
                    int selectedIndex = 0;
                    for (StructureSet.StructureSelectionEntry option : options) {
                        choice -= option.weight();
                        if (choice < 0) {
                            break;
                        }
                        selectedIndex++;
                    }

                    StructureSet.StructureSelectionEntry selected = options.get(selectedIndex);
                    if (tryGenerateLayeredStructure(
                            selected,
                            structureManager,
                            registryAccess,
                            structureTemplateManager,
                            state.getLevelSeed(),
                            centerChunk,
                            sourceChunkPos,
                            sectionPos,
                            level,
                            state.randomState()
                    )) {
                        generatedStarts++;
                        break;
                    }

                    // The failed option and its weight are removed so it cannot be drawn again;
                    // the loop ends when every option has failed.
                    options.remove(selectedIndex);
                    totalWeight -= selected.weight();
                }
            }
        } finally {
            // Recorded in finally so a throwing structure still reports the starts made so far.
            Mc3Profiling.record(
                    Mc3Profiling.Metric.WORLDGEN_STRUCTURE_GENERATION,
                    structuresStarted,
                    generatedStarts,
                    sourceChunkPos);
        }
    }

    /**
     * Generates a start in the first compatible layer where it fits and stores it for the column;
     * the reference count comes from any previous start for this structure, or 0.
     */
    private boolean tryGenerateLayeredStructure(final StructureSet.StructureSelectionEntry selected,
                                                final StructureManager structureManager,
                                                final RegistryAccess registryAccess,
                                                final StructureTemplateManager structureTemplateManager,
                                                final long seed, final ChunkAccess centerChunk,
                                                final ChunkPos sourceChunkPos,
                                                final SectionPos sectionPos,
                                                final ResourceKey<Level> level,
                                                final RandomState fallbackRandomState) {

        Structure structure = selected.structure().value();
        int references = fetchReferences(structureManager, centerChunk, sectionPos, structure);
        Optional<GeneratedLayeredStart> generated = generateLayeredStart(
                selected, registryAccess, structureTemplateManager,
                seed, sourceChunkPos, references, level, fallbackRandomState);
        if (generated.isEmpty()) {
            return false;
        }

        structureManager.setStartForStructure(sectionPos, structure, generated.get().start(), centerChunk);
        return true;
    }

    public record GeneratedLayeredStart(StructureStart start, Identifier structure, int layerIndex) {}

    /**
     * Tries compatible layers in structureLayerOrder with the primary first. Each layer's delegate
     * generates in native coordinates, the pieces are moved up by the shift, and the start is
     * accepted only if its translated bounds lie within the layer's minY and generation top; the
     * first fitting layer wins.
     */
    public Optional<GeneratedLayeredStart> generateLayeredStart(
            final StructureSet.StructureSelectionEntry selected,
            final RegistryAccess registryAccess,
            final StructureTemplateManager structureTemplateManager,
            final long seed,
            final ChunkPos sourceChunkPos,
            final int references,
            final ResourceKey<Level> level,
            final RandomState fallbackRandomState) {
        Structure structure = selected.structure().value();
        // Uses the holder's key when present, else looks the structure up in the registry.
        Identifier structureId = selected.structure().unwrapKey()
                .map(ResourceKey::identifier)
                .orElseGet(() -> registryAccess.lookupOrThrow(Registries.STRUCTURE).getKey(structure));
        Predicate<Holder<Biome>> validBiome = structure.biomes()::contains;
        LayerRuntime runtime = layerRuntime();
        for (int layerIndex : structureLayerOrder(structure, structureId)) {
            Layer layer = layers.get(layerIndex);
            // Ocean monuments are generated only in unshifted layers.
            if (layer.shift() != 0 && structure instanceof OceanMonumentStructure) {
                continue;
            }
            NoiseBasedChunkGenerator delegate = runtime.delegates().get(layerIndex);
            RandomState layerRandomState = randomStateFor(layerIndex, fallbackRandomState);
            StructureStart start = structure.generate(
                    selected.structure(),
                    level,
                    registryAccess,
                    delegate,
                    delegate.getBiomeSource(),
                    layerRandomState,
                    structureTemplateManager,
                    seed,
                    sourceChunkPos,
                    references,
                    runtime.generationAccessors().get(layerIndex),
                    validBiome);
            if (!start.isValid()) {
                continue;
            }
            for (StructurePiece piece : start.getPieces()) {
                // Moves the pieces of this start in place; a start rejected below is discarded.
                piece.move(0, layer.shift(), 0);
            }

            BoundingBox bounds = start.getBoundingBox();
            if (bounds.minY() >= layer.minY() && bounds.maxY() <= generationMaxY(layer)) {
                return Optional.of(new GeneratedLayeredStart(start, structureId, layerIndex));
            }
        }
        return Optional.empty();
    }

    /**
     * Looser check than generateLayeredStart: any compatible layer with a valid generation point
     * counts, and translated bounds are not checked.
     */
    public boolean canGenerateLayeredStructure(final RegistryAccess registryAccess,
                                               final RandomState fallbackRandomState,
                                               final StructureTemplateManager structureTemplateManager,
                                               final long seed, final ChunkPos pos,
                                               final Structure structure) {
        Identifier structureId = registryAccess.lookupOrThrow(Registries.STRUCTURE).getKey(structure);
        Predicate<Holder<Biome>> validBiome = structure.biomes()::contains;
        LayerRuntime runtime = layerRuntime();
        for (int layerIndex : structureLayerOrder(structure, structureId)) {
            Layer layer = layers.get(layerIndex);
            if (layer.shift() != 0 && structure instanceof OceanMonumentStructure) {
                continue;
            }
            NoiseBasedChunkGenerator delegate = runtime.delegates().get(layerIndex);
            Structure.GenerationContext context = new Structure.GenerationContext(
                    registryAccess,
                    delegate,
                    delegate.getBiomeSource(),
                    randomStateFor(layerIndex, fallbackRandomState),
                    structureTemplateManager,
                    seed,
                    pos,
                    runtime.generationAccessors().get(layerIndex),
                    validBiome);
            if (structure.findValidGenerationPoint(context).isPresent()) {
                return true;
            }
        }
        return false;
    }

    /**
     * Primary first if compatible, then the other compatible layers in ascending order.
     */
    private List<Integer> structureLayerOrder(final Structure structure, final @Nullable Identifier structureId) {
        ArrayList<Integer> compatible = new ArrayList<>(layers.size());
        if (layerCanGenerate(structure, structureId, layers.get(primaryIndex))) {
            compatible.add(primaryIndex);
        }
        for (int i = 0; i < layers.size(); i++) {
            if (i != primaryIndex && layerCanGenerate(structure, structureId, layers.get(i))) {
                compatible.add(i);
            }
        }
        return compatible;
    }

    /**
     * True when the layer's rules allow the structure and at least one of its possible biomes is
     * among the structure's biomes.
     */
    private boolean layerCanGenerate(final Structure structure, final @Nullable Identifier structureId, final Layer layer) {
        if (!allowsStructure(layer, structureId)) {
            return false;
        }
        for (Holder<Biome> biome : layer.biomeSource().possibleBiomes()) {
            if (structure.biomes().contains(biome)) {
                return true;
            }
        }
        return false;
    }

    /**
     * A structure without an identifier is allowed only when structure rules are enabled with an
     * empty include list.
     */
    private static boolean allowsStructure(final Layer layer, final @Nullable Identifier structureId) {
        LayerRules.Structures rules = layer.rules().structures();
        return structureId != null
                ? rules.allows(structureId)
                : rules.enabled() && rules.include().isEmpty();
    }

    private static int fetchReferences(final StructureManager structureManager, final ChunkAccess centerChunk,
                                       final SectionPos sectionPos, final Structure structure) {
        StructureStart previous = structureManager.getStartForStructure(sectionPos, structure, centerChunk);
        return previous != null ? previous.getReferences() : 0;
    }

    /**
     * Under primary-only mode, opens a scope over the primary layer so the selected path decorates
     * that layer alone.
     */
    @Override
    public void applyBiomeDecoration(final WorldGenLevel level, final ChunkAccess chunk, final StructureManager structureManager) {
        TeleportCatchupTrace.noteWork("col-features", chunk.getPos().x(), chunk.getPos().z());
        if (statusPipelinePrimaryOnly()) {
            try (LayerGenerationScope ignored = selectLayers(primaryIndex)) {
                applyBiomeDecorationSelected(level, chunk, structureManager);
            }
            return;
        }
        applyBiomeDecorationSelected(level, chunk, structureManager);
    }

    /**
     * Region levels decorate the selected layers, through the unified closure in "unified" mode or
     * through an incremental session otherwise; other levels fall back to the base implementation.
     */
    private void applyBiomeDecorationSelected(final WorldGenLevel level, final ChunkAccess chunk,
                                              final StructureManager structureManager) {
        if (level instanceof WorldGenRegion region) {
            if (selectedLayerIndices().length == 0) {
                return;
            }
            if ("unified".equals(Mc3Config.get().generationMode())) {
                if (SharedConstants.debugVoidTerrain(chunk.getPos())) {
                    return;
                }
                // The span is null when no layer is selected, in which case nothing runs.
                int[] spanCubes = unifiedDecorationSpanCubes();
                if (spanCubes != null) {
                    unifiedClosureDecoration(region.getLevel())
                            .run(region, chunk, spanCubes[0], spanCubes[1]);
                }
                return;
            }
            // Each attempt builds a fresh session from the current world, so a retry after a merge
            // conflict starts over rather than resuming.
            for (int attempt = 1;; attempt++) {
                try {
                    try (DecorationSession session = beginIncrementalBiomeDecoration(
                            region, chunk, structureManager)) {
                        while (!session.runNextUnit()) {
                            // Run every unit until the session finishes.
                        }
                    }
                    return;
                } catch (LayerMergeConflictException merge) {
                    if (attempt >= MAX_DECORATION_MERGE_ATTEMPTS) {
                        throw merge;
                    }
                    Mc3.LOGGER.warn(
                            "Decoration of {} raced a concurrent feature merge ({}); restarting from a fresh snapshot (attempt {}/{})",
                            chunk.getPos(), merge.getMessage(), attempt + 1, MAX_DECORATION_MERGE_ATTEMPTS);
                    // Waits before retrying so the competing merge can finish.
                    DecorationMergeBackoff.park(attempt);
                }
            }
        }
        super.applyBiomeDecoration(level, chunk, structureManager);
    }

    /**
     * World section range from the lowest selected minY to the highest generation top, clamped to
     * CubePos limits; null when nothing is selected.
     */
    private int @Nullable [] unifiedDecorationSpanCubes() {
        int minY = Integer.MAX_VALUE;
        int maxY = Integer.MIN_VALUE;
        for (int layerIndex : selectedLayerIndices()) {
            Layer layer = layers.get(layerIndex);
            minY = Math.min(minY, layer.minY());
            maxY = Math.max(maxY, generationMaxY(layer));
        }
        if (minY > maxY) {
            return null;
        }
        return new int[] {
                Math.max(CubePos.MIN_COORDINATE, SectionPos.blockToSectionCoord(minY)),
                Math.min(CubePos.MAX_COORDINATE, SectionPos.blockToSectionCoord(maxY))
        };
    }

    private UnifiedClosureDecoration unifiedClosureDecoration(final ServerLevel level) {
        UnifiedClosureDecoration existing = unifiedClosureDecoration.get();
        if (existing != null) {
            return existing;
        }
        UnifiedClosureDecoration created = UnifiedClosureDecoration.forLevel(level, this);
        // If two threads race, the loser's instance is dropped and the winner's returned, so one
        // instance serves the generator.
        return unifiedClosureDecoration.compareAndSet(null, created)
                ? created : unifiedClosureDecoration.get();
    }

    public UnifiedClosureDecoration.@Nullable AdmissionMetrics unifiedClosureAdmissionMetrics() {
        UnifiedClosureDecoration existing = unifiedClosureDecoration.get();
        return existing == null ? null : existing.admissionMetrics();
    }

    /**
     * Debug void columns get an empty selection, so every structure start and feature finds no
     * layer and the session completes without placing anything.
     */
    public DecorationSession beginIncrementalBiomeDecoration(final WorldGenRegion region,
                                                             final ChunkAccess chunk,
                                                             final StructureManager structureManager) {
        ChunkPos centerPos = chunk.getPos();
        int[] selected = SharedConstants.debugVoidTerrain(centerPos) ? new int[0] : selectedLayerIndices();
        return beginIncrementalBiomeDecoration(region, chunk, structureManager,
                region.getLevel().getChunkSource().randomState(), selected, null);
    }

    /**
     * Builds per-layer decoration state: a LayerWorldGenLevel (windowed when cube decoration is
     * given), a structure generator, sorted feature lists, possible biomes and a seeded random.
     * Levels already created are closed if setup fails.
     */
    public DecorationSession beginIncrementalBiomeDecoration(final WorldGenLevel level,
                                                             final ChunkAccess chunk,
                                                             final StructureManager structureManager,
                                                             final RandomState fallbackRandomState,
                                                             final int[] selected,
                                                             final @Nullable CubeDecoration cube) {
        ChunkPos centerPos = chunk.getPos();
        LayerRuntime runtime = layerRuntime();
        PalettedContainerFactory factory = requireContainerFactory();
        List<LayerDecorationState> layerStates = new ArrayList<>(selected.length);
        try {
            int featureStepCount = 0;
            for (int i : selected) {
                Layer layer = layers.get(i);
                RandomState layerRandomState = randomStateFor(i, fallbackRandomState);
                CubeLayerWindow window = cube == null ? null : cube.layerWindows().get(i);
                // Cube decoration must provide a window for every selected layer.
                if (cube != null && window == null) {
                    throw new IllegalStateException("Cube decoration profile has no window for layer " + i);
                }
                LayerWorldGenLevel layerLevel = new LayerWorldGenLevel(
                        level,
                        layer,
                        window != null
                                ? window.windowAccessor()
                                : runtime.generationAccessors().get(i),
                        runtime.delegates().get(i),
                        layerRandomState,
                        factory,
                        window != null ? window.heightmapScan() : null,
                        window != null ? window.dropRecorder() : null);
                LayerStructureGenerator structureGenerator = new LayerStructureGenerator(
                        layeredBiomeSource,
                        layer,
                        runtime.delegates().get(i),
                        runtime.generationAccessors().get(i),
                        layerRandomState);
                List<FeatureSorter.StepFeatureData> features = runtime.featuresPerStep().get(i);
                // Biomes gathered through the layer level, then restricted to those the delegate's
                // source can produce.
                Set<Holder<Biome>> possibleBiomes = collectPossibleBiomes(layerLevel, centerPos);
                possibleBiomes.retainAll(layerLevel.generator().getBiomeSource().possibleBiomes());
                // The unique seed is overwritten at once by setDecorationSeed, which reseeds from
                // the level seed and column, so the starting seed does not affect results.
                WorldgenRandom random = new WorldgenRandom(new XoroshiroRandomSource(RandomSupport.generateUniqueSeed()));
                long decorationSeed = random.setDecorationSeed(
                        layerLevel.getSeed(), centerPos.getMinBlockX(), centerPos.getMinBlockZ());
                layerStates.add(new LayerDecorationState(
                        layerLevel, structureGenerator, features, possibleBiomes, random, decorationSeed));
                featureStepCount = Math.max(featureStepCount, features.size());
            }

            DecorationRegistryMaps registryMaps = decorationRegistryMaps(level.registryAccess());
            Map<Structure, ResourceKey<Structure>> structureKeys = registryMaps.structureKeys();
            Map<Integer, List<Structure>> structuresByStep = registryMaps.structuresByStep();
            Map<PlacedFeature, ResourceKey<PlacedFeature>> featureKeys = registryMaps.featureKeys();
            SectionPos sectionPos = SectionPos.of(centerPos, level.getMinSectionY());
            WorldgenRandom structureRandom = new WorldgenRandom(new XoroshiroRandomSource(RandomSupport.generateUniqueSeed()));
            long structureDecorationSeed = structureRandom.setDecorationSeed(
                    level.getSeed(), centerPos.getMinBlockX(), centerPos.getMinBlockZ());
            // At least the base decoration step count, more if any layer's feature list is longer.
            int generationSteps = Math.max(GenerationStep.Decoration.values().length, featureStepCount);
            return new DecorationSession(level, chunk, structureManager, centerPos, List.copyOf(layerStates),
                    structureKeys, Map.copyOf(structuresByStep), featureKeys, sectionPos,
                    structureRandom, structureDecorationSeed, generationSteps, cube);
        } catch (RuntimeException | Error failure) {
            // Close failures are attached as suppressed exceptions so the original failure is the
            // one thrown.
            for (LayerDecorationState layerState : layerStates) {
                try {
                    layerState.level().close();
                } catch (RuntimeException closeFailure) {
                    failure.addSuppressed(closeFailure);
                }
            }
            throw failure;
        }
    }

    /**
     * Cube decoration profile: target cubes in one column, a wider window of cubes, a per-feature
     * origin halo in cubes, per-layer windows and the box structures may write into. A null group
     * box defaults to the target column over the target Y range.
     */
    public record CubeDecoration(
            ChunkPos targetColumn,
            int targetMinCubeY,
            int targetMaxCubeY,
            int windowMinCubeY,
            int windowMaxCubeY,
            ToIntFunction<@Nullable Identifier> originHaloCubes,
            Map<Integer, CubeLayerWindow> layerWindows,
            @Nullable BoundingBox groupTargetBox) {

        public CubeDecoration {
            if (groupTargetBox == null) {
                groupTargetBox = new BoundingBox(
                        targetColumn.getMinBlockX(), targetMinWorldY(), targetColumn.getMinBlockZ(),
                        targetColumn.getMaxBlockX(), targetMaxWorldY(), targetColumn.getMaxBlockZ());
            }
        }

        /**
         * Example: targetMinCubeY -2 gives -32, and targetMaxWorldY for cube 3 gives 63.
         */
        public int targetMinWorldY() {
            return targetMinCubeY << 4;
        }

        public int targetMaxWorldY() {
            return (targetMaxCubeY << 4) + 15;
        }

        public int windowMinWorldY() {
            return windowMinCubeY << 4;
        }

        public int windowMaxWorldY() {
            return (windowMaxCubeY << 4) + 15;
        }
    }

    public record CubeLayerWindow(LayerHeightAccessor windowAccessor,
            LayerWorldGenLevel.OutsideWindowHeightmapScan heightmapScan,
            BiConsumer<BlockPos, BlockState> dropRecorder) {}

    /**
     * Expands a placement modifier chain into origins lazily. Modifiers are classed as MAP
     * (computed directly), UNIT (filters and heightmap moves that keep or drop one position) or
     * FALLBACK (anything else, expanded through getPositions streams). Without fallback stages the
     * chain yields at most one position; with them, all positions are collected on the first
     * hasNext.
     */
    static final class PlacementCursor implements Iterator<BlockPos>, AutoCloseable {
        private static final int MAP = 0;
        private static final int UNIT = 1;
        private static final int FALLBACK = 2;

        private final Stage[] stages;
        private final BlockPos origin;
        private final boolean hasFallbackStage;
        /**
         * Streams open during a walk; close() closes any still open if the walk threw partway.
         */
        private @Nullable ArrayDeque<OpenChild> openChildren;
        private @Nullable ArrayList<BlockPos> results;
        private @Nullable BlockPos single;
        private boolean singleComputed;
        private int served;
        private boolean closed;

        PlacementCursor(
                final PlacementContext context,
                final RandomSource random,
                final BlockPos origin,
                final List<PlacementModifier> modifiers) {
            this.origin = origin;
            Stage[] staged = new Stage[modifiers.size()];
            boolean fallback = false;
            for (int i = 0; i < staged.length; i++) {
                staged[i] = new Stage(modifiers.get(i), context, random);
                fallback |= staged[i].kind == FALLBACK;
            }
            this.stages = staged;
            this.hasFallbackStage = fallback;
        }

        @Override
        public boolean hasNext() {
            ensureOpen();
            // The chain is evaluated once, on the first hasNext.
            if (results == null && !singleComputed) {
                if (hasFallbackStage) {
                    ArrayList<BlockPos> computed = new ArrayList<>();
                    walk(0, origin, computed);
                    results = computed;
                } else {
                    single = walkSingle(origin);
                    singleComputed = true;
                }
            }
            // A single result is served at most once, tracked by served.
            return results != null ? served < results.size() : singleComputed && single != null && served == 0;
        }

        @Override
        public BlockPos next() {
            ensureOpen();
            if (!hasNext()) {
                throw new NoSuchElementException();
            }
            if (results != null) {
                return results.get(served++);
            }
            // Marks the single result consumed.
            served = 1;
            return single;
        }

        @Override
        public void close() {
            if (closed) {
                return;
            }
            closed = true;
            // Closes every stream left open whose close has not yet been attempted.
            while (openChildren != null && !openChildren.isEmpty()) {
                OpenChild open = openChildren.pop();
                if (!open.closeAttempted) {
                    open.closeAttempted = true;
                    open.stream.close();
                }
            }
        }

        /**
         * Straight walk for chains without fallback stages; a UNIT stage rejecting the position
         * ends it with null.
         */
        private @Nullable BlockPos walkSingle(final BlockPos element) {
            BlockPos current = element;
            for (Stage stage : stages) {
                if (stage.kind == MAP) {
                    current = directPosition(stage.modifier, stage.context, stage.random, current);
                    continue;
                }
                current = stage.applyUnit(current);
                if (current == null) {
                    return null;
                }
            }
            return current;
        }

        private void ensureOpen() {
            if (closed) {
                throw new IllegalStateException("Placement cursor is closed");
            }
        }

        /**
         * Depth-first expansion: MAP and UNIT stages transform the position in place, and a
         * fallback stage opens a stream and recurses into the remaining stages for each element,
         * appending surviving positions to out.
         */
        private void walk(int stageIndex, BlockPos current, final ArrayList<BlockPos> out) {
            int index = stageIndex;
            while (index < stages.length) {
                Stage stage = stages[index];
                if (stage.kind == MAP) {
                    current = directPosition(stage.modifier, stage.context, stage.random, current);
                    index++;
                    continue;
                }
                if (stage.kind == UNIT) {
                    current = stage.applyUnit(current);
                    if (current == null) {
                        return;
                    }
                    index++;
                    continue;
                }
                Stream<BlockPos> child = stage.modifier.getPositions(stage.context, stage.random, current);
                OpenChild open = new OpenChild(child);
                if (openChildren == null) {
                    openChildren = new ArrayDeque<>();
                }
                openChildren.push(open);
                Iterator<BlockPos> childIterator = child.iterator();
                while (childIterator.hasNext()) {
                    walk(index + 1, childIterator.next(), out);
                }
                // Marked before close so a close that throws is not retried from the cursor's
                // close().
                open.closeAttempted = true;
                child.close();
                openChildren.pop();
                return;
            }
            out.add(current);
        }

        /**
         * InSquare adds 0..15 to X then Z; HeightRange samples a new Y; anything else is treated
         * as RandomOffset, sampling X, Y and Z spreads in that order.
         */
        private static BlockPos directPosition(final PlacementModifier modifier,
                                               final PlacementContext context,
                                               final RandomSource random,
                                               final BlockPos current) {
            if (modifier.getClass() == InSquarePlacement.class) {
                return new BlockPos(current.getX() + random.nextInt(16), current.getY(),
                        current.getZ() + random.nextInt(16));
            }
            if (modifier.getClass() == HeightRangePlacement.class) {
                HeightProvider height = ((HeightRangePlacementAccessor) modifier).mc3$getHeight();
                return current.atY(height.sample(random, context));
            }
            RandomOffsetPlacement offset = (RandomOffsetPlacement) modifier;
            return new BlockPos(
                    current.getX() + ((RandomOffsetPlacementAccessor) offset).mc3$getXzSpread().sample(random),
                    current.getY() + ((RandomOffsetPlacementAccessor) offset).mc3$getYSpread().sample(random),
                    current.getZ() + ((RandomOffsetPlacementAccessor) offset).mc3$getXzSpread().sample(random));
        }

        /**
         * Exact class matches, so subclasses take the other paths; HeightRange and RandomOffset
         * count as direct only when their accessor mixins are present.
         */
        private static boolean isDirect(final PlacementModifier modifier) {
            return modifier.getClass() == InSquarePlacement.class
                    || modifier.getClass() == HeightRangePlacement.class
                        && modifier instanceof HeightRangePlacementAccessor
                    || modifier.getClass() == RandomOffsetPlacement.class
                        && modifier instanceof RandomOffsetPlacementAccessor;
        }

        private static final class Stage {
            final PlacementModifier modifier;
            final PlacementContext context;
            final RandomSource random;
            final int kind;
            final Heightmap.@Nullable Types heightmap;

            Stage(final PlacementModifier modifier,
                  final PlacementContext context,
                  final RandomSource random) {
                this.modifier = modifier;
                this.context = context;
                this.random = random;
                if (isDirect(modifier)) {
                    this.kind = MAP;
                    this.heightmap = null;
                } else if (modifier instanceof PlacementFilterInvoker) {
                    this.kind = UNIT;
                    this.heightmap = null;
                } else if (modifier instanceof HeightmapPlacementAccessor) {
                    this.kind = UNIT;
                    this.heightmap = ((HeightmapPlacementAccessor) modifier).mc3$heightmap();
                } else {
                    this.kind = FALLBACK;
                    this.heightmap = null;
                }
            }

            /**
             * Heightmap stages move to the surface height and drop the position when the height is
             * not above the context's min Y; filter stages keep or drop the position unchanged.
             */
            private @Nullable BlockPos applyUnit(final BlockPos current) {
                if (heightmap != null) {
                    int height = context.getHeight(heightmap, current.getX(), current.getZ());
                    return height > context.getMinY()
                            ? new BlockPos(current.getX(), height, current.getZ()) : null;
                }
                return ((PlacementFilterInvoker) modifier).mc3$shouldPlace(context, random, current)
                        ? current : null;
            }
        }

        private static final class OpenChild {
            final Stream<BlockPos> stream;
            boolean closeAttempted;

            OpenChild(final Stream<BlockPos> stream) {
                this.stream = stream;
            }
        }
    }

    /**
     * Resumable decoration state machine: each runNextUnit places at most one structure piece, one
     * afterPlace or one feature placement and returns false, and returns true once every step is
     * done, closing itself. Within each step all structures run before the features of each layer.
     */
    public final class DecorationSession implements AutoCloseable {
        private final WorldGenLevel level;
        private final ChunkAccess chunk;
        private final StructureManager structureManager;
        private final ChunkPos centerPos;
        private final List<LayerDecorationState> layerStates;
        private final Map<Structure, ResourceKey<Structure>> structureKeys;
        private final Map<Integer, List<Structure>> structuresByStep;
        private final Map<PlacedFeature, ResourceKey<PlacedFeature>> featureKeys;
        private final SectionPos sectionPos;
        private final WorldgenRandom structureRandom;
        private final long structureDecorationSeed;
        private final int generationSteps;
        private int stepIndex;
        private int structureIndex;
        private @Nullable Structure currentStructure;
        private @Nullable Supplier<String> currentStructureName;
        private List<StructureStart> currentStructureStarts = List.of();
        private int structureStartIndex;
        private @Nullable StructureStart currentStructureStart;
        private @Nullable LayerDecorationState currentStructureLayer;
        private List<StructurePiece> currentStructurePieces = List.of();
        private @Nullable BoundingBox currentStructureWritableArea;
        private @Nullable BlockPos currentStructureReferencePos;
        private int structurePieceIndex;
        private int layerStateIndex;
        /**
         * Sorted feature indices for the current layer and step; null until first computed.
         */
        private int @Nullable [] featureIndices;
        private int featureCursor;
        private @Nullable ConfiguredFeature<?, ?> currentConfiguredFeature;
        private @Nullable PlacedFeature currentPlacedFeature;
        private @Nullable Supplier<String> currentFeatureName;
        private @Nullable PlacementContext currentPlacementContext;
        private @Nullable PlacementCursor currentPlacementCursor;
        /**
         * Further full passes of the current feature after the one in progress.
         */
        private int currentFeatureRepeatsRemaining;
        private final @Nullable CubeDecoration cube;
        private int currentFeatureIndex;
        /**
         * World Y window for feature origins in cube mode, set per feature from the halo.
         */
        private int currentOriginWindowMinY;
        private int currentOriginWindowMaxY;
        /**
         * Created on first use and reseeded for each placement.
         */
        private @Nullable WorldgenRandom cubeContentRandom;
        private boolean finished;
        private boolean closed;

        private DecorationSession(
                final WorldGenLevel level,
                final ChunkAccess chunk,
                final StructureManager structureManager,
                final ChunkPos centerPos,
                final List<LayerDecorationState> layerStates,
                final Map<Structure, ResourceKey<Structure>> structureKeys,
                final Map<Integer, List<Structure>> structuresByStep,
                final Map<PlacedFeature, ResourceKey<PlacedFeature>> featureKeys,
                final SectionPos sectionPos,
                final WorldgenRandom structureRandom,
                final long structureDecorationSeed,
                final int generationSteps,
                final @Nullable CubeDecoration cube) {
            this.level = level;
            this.chunk = chunk;
            this.structureManager = structureManager;
            this.centerPos = centerPos;
            this.layerStates = layerStates;
            this.structureKeys = structureKeys;
            this.structuresByStep = structuresByStep;
            this.featureKeys = featureKeys;
            this.sectionPos = sectionPos;
            this.structureRandom = structureRandom;
            this.structureDecorationSeed = structureDecorationSeed;
            this.generationSteps = generationSteps;
            this.cube = cube;
        }

        /**
         * Any failure closes the session; merge conflicts are rethrown unchanged so the caller can
         * retry, other failures are wrapped in a crash report. The finally block clears the
         * currently-generating marker in every case.
         */
        public boolean runNextUnit() {
            if (finished) {
                return true;
            }
            if (closed) {
                throw new IllegalStateException("Decoration session is closed");
            }
            try {
                // Structures first, then features; the step advances only when both report nothing
                // left.
                while (stepIndex < generationSteps) {
                    if (runNextStructureStart()) {
                        return false;
                    }
                    if (runNextFeature()) {
                        return false;
                    }
                    advanceStep();
                }
                if (SharedConstants.DEBUG_FEATURE_COUNT) {
                    FeatureCountTracker.chunkDecorated(level.getLevel());
                }
                finished = true;
                close();
                return true;
            } catch (Exception failure) {
                close();
                if (failure instanceof LayerMergeConflictException) {
                    throw (LayerMergeConflictException) failure;
                }
                CrashReport report = CrashReport.forThrowable(failure, "Biome decoration");
                report.addCategory("Generation")
                        .setDetail("CenterX", centerPos.x())
                        .setDetail("CenterZ", centerPos.z());
                throw new ReportedException(report);
            } finally {
                level.setCurrentlyGenerating(null);
            }
        }

        /**
         * Iterates the structures of the current step; for each, collects its starts in this
         * column, picks a layer per start, post-processes one intersecting piece per call and then
         * runs afterPlace as its own unit.
         */
        private boolean runNextStructureStart() {
            if (!structureManager.shouldGenerateStructures()) {
                return false;
            }
            List<Structure> structures = structuresByStep.getOrDefault(stepIndex, Collections.emptyList());
            while (structureIndex < structures.size()) {
                if (currentStructure == null) {
                    currentStructure = structures.get(structureIndex);
                    Structure structure = currentStructure;
                    currentStructureName = () -> Optional.ofNullable(structureKeys.get(structure))
                            .map(Object::toString).orElseGet(structure::toString);
                    // Seeded by structure index and step before any piece of that structure runs.
                    structureRandom.setFeatureSeed(structureDecorationSeed, structureIndex, stepIndex);
                    List<StructureStart> starts = new ArrayList<>();
                    for (StructureStart start : structureManager.startsForStructure(sectionPos, structure)) {
                        starts.add(start);
                    }
                    currentStructureStarts = List.copyOf(starts);
                    structureStartIndex = 0;
                }
                if (structureStartIndex < currentStructureStarts.size()) {
                    if (currentStructureStart == null) {
                        startStructure(currentStructureStarts.get(structureStartIndex));
                        // Starts with no fitting layer or no pieces are skipped without using a
                        // unit.
                        if (currentStructureLayer == null || currentStructurePieces.isEmpty()) {
                            finishStructureStart();
                            continue;
                        }
                    }
                    while (structurePieceIndex < currentStructurePieces.size()) {
                        StructurePiece piece = currentStructurePieces.get(structurePieceIndex++);
                        // Pieces outside the writable area are skipped without using a unit.
                        if (!piece.getBoundingBox().intersects(currentStructureWritableArea)) {
                            continue;
                        }
                        if (cube != null) {
                            // In cube mode the random is reseeded from fixed inputs and the piece
                            // index, so a piece's randomness does not depend on how many draws
                            // earlier pieces used.
                            reseedCubeStructureRandom(structurePieceIndex - 1);
                        }
                        long started = Mc3Profiling.begin();
                        try (LayerStructurePlacementContext.Scope ignored =
                                LayerStructurePlacementContext.push(currentStructureLayer.level())) {
                            level.setCurrentlyGenerating(currentStructureName);
                            piece.postProcess(level, structureManager, currentStructureLayer.structureGenerator(),
                                    structureRandom, currentStructureWritableArea, centerPos, currentStructureReferencePos);
                        } catch (Exception failure) {
                            throw structureFailure(failure);
                        } finally {
                            Mc3Profiling.record(Mc3Profiling.Metric.WORLDGEN_STRUCTURE_PLACEMENT,
                                    started, 0L, currentStructureName.get());
                        }
                        // One piece per call.
                        return true;
                    }

                    long started = Mc3Profiling.begin();
                    try (LayerStructurePlacementContext.Scope ignored =
                            LayerStructurePlacementContext.push(currentStructureLayer.level())) {
                        level.setCurrentlyGenerating(currentStructureName);
                        if (cube != null) {
                            // Index -1 gives afterPlace a seed distinct from every piece.
                            reseedCubeStructureRandom(-1);
                        }
                        currentStructureStart.getStructure().afterPlace(
                                level, structureManager, currentStructureLayer.structureGenerator(),
                                structureRandom, currentStructureWritableArea, centerPos, new PiecesContainer(currentStructurePieces));
                    } catch (Exception failure) {
                        throw structureFailure(failure);
                    } finally {
                        Mc3Profiling.record(Mc3Profiling.Metric.WORLDGEN_STRUCTURE_PLACEMENT,
                                started, 1L, currentStructureName.get());
                    }
                    finishStructureStart();
                    return true;
                }
                // All starts of this structure are done; reset and move to the next structure.
                currentStructure = null;
                currentStructureName = null;
                currentStructureStarts = List.of();
                structureStartIndex = 0;
                clearStructureStart();
                structureIndex++;
            }
            return false;
        }

        /**
         * Assigns the first selected layer whose rules allow the structure and whose range
         * contains the start's bounds. The reference position is the centre of the first piece's
         * bounds at its minimum Y.
         */
        private void startStructure(StructureStart start) {
            currentStructureStart = start;
            BoundingBox bounds = start.getBoundingBox();
            ResourceKey<Structure> structureKey = structureKeys.get(start.getStructure());
            Identifier structureId = structureKey == null ? null : structureKey.identifier();
            for (LayerDecorationState layerState : layerStates) {
                Layer layer = layerState.level().layer();
                if (allowsStructure(layer, structureId)
                        && bounds.minY() >= layer.minY()
                        && bounds.maxY() <= generationMaxY(layer)) {
                    currentStructureLayer = layerState;
                    break;
                }
            }
            if (currentStructureLayer == null) {
                return;
            }
            currentStructurePieces = start.getPieces();
            if (currentStructurePieces.isEmpty()) {
                return;
            }
            currentStructureWritableArea = writableArea(chunk, currentStructureLayer.level().layer());
            BoundingBox firstBounds = currentStructurePieces.getFirst().getBoundingBox();
            BlockPos centre = firstBounds.getCenter();
            currentStructureReferencePos = new BlockPos(centre.getX(), firstBounds.minY(), centre.getZ());
            structurePieceIndex = 0;
        }

        /**
         * Mixes decoration seed, structure index and step, start column, reference position and
         * piece index into one seed, applied to the structure random, the layer level's feature
         * random and, for cube regions, the region random.
         */
        private void reseedCubeStructureRandom(final int pieceIndex) {
            long seed = structureDecorationSeed + structureIndex + 10000L * stepIndex;
            ChunkPos startColumn = currentStructureStart.getChunkPos();
            seed = RandomSupport.mixStafford13(seed ^ startColumn.x());
            seed = RandomSupport.mixStafford13(seed ^ startColumn.z());
            seed = RandomSupport.mixStafford13(seed ^ currentStructureReferencePos.getX());
            seed = RandomSupport.mixStafford13(seed ^ currentStructureReferencePos.getY());
            seed = RandomSupport.mixStafford13(seed ^ currentStructureReferencePos.getZ());
            seed = RandomSupport.mixStafford13(seed ^ pieceIndex);
            structureRandom.setSeed(seed);
            currentStructureLayer.level().reseedFeatureRandom(seed);
            if (level instanceof CubeWorldGenRegion cubeRegion) {
                cubeRegion.reseedRandom(seed);
            }
        }

        /**
         * Column mode covers the chunk from layer minY + 1 to the generation top; cube mode uses
         * the group box horizontally with Y clamped to both the cube window and the layer.
         */
        private BoundingBox writableArea(final ChunkAccess chunk, final Layer layer) {
            if (cube == null) {
                return getWritableArea(chunk, layer);
            }
            BoundingBox groupBox = cube.groupTargetBox();
            if (groupBox != null) {
                return new BoundingBox(
                        groupBox.minX(), Math.max(layer.minY() + 1, cube.windowMinWorldY()), groupBox.minZ(),
                        groupBox.maxX(), Math.min(generationMaxY(layer), cube.windowMaxWorldY()), groupBox.maxZ());
            }
            ChunkPos target = cube.targetColumn();
            return new BoundingBox(
                    target.getMinBlockX(), Math.max(layer.minY() + 1, cube.windowMinWorldY()), target.getMinBlockZ(),
                    target.getMaxBlockX(), Math.min(generationMaxY(layer), cube.windowMaxWorldY()), target.getMaxBlockZ());
        }

        private void finishStructureStart() {
            structureStartIndex++;
            clearStructureStart();
        }

        private void clearStructureStart() {
            currentStructureStart = null;
            currentStructureLayer = null;
            currentStructurePieces = List.of();
            currentStructureWritableArea = null;
            currentStructureReferencePos = null;
            structurePieceIndex = 0;
        }

        private ReportedException structureFailure(Exception failure) {
            CrashReport report = CrashReport.forThrowable(failure, "Feature placement");
            report.addCategory("Feature").setDetail("Description", currentStructureName::get);
            return new ReportedException(report);
        }

        /**
         * For each layer in order: compute its possible feature indices for the step, start each
         * feature, then take placements one at a time from the cursor, placing those inside the
         * window with a reseeded random; an exhausted cursor is reopened for remaining repeats
         * before the feature is closed.
         */
        private boolean runNextFeature() {
            while (layerStateIndex < layerStates.size()) {
                LayerDecorationState layerState = layerStates.get(layerStateIndex);
                // A layer with fewer feature steps has nothing for this step.
                if (stepIndex >= layerState.features().size()) {
                    layerStateIndex++;
                    continue;
                }
                if (featureIndices == null) {
                    featureIndices = possibleFeatureIndices(layerState, stepIndex);
                    featureCursor = 0;
                }
                if (currentPlacementCursor == null) {
                    if (featureCursor >= featureIndices.length) {
                        featureIndices = null;
                        featureCursor = 0;
                        layerStateIndex++;
                        continue;
                    }
                    // Features rejected by rules or given zero attempts are skipped.
                    if (!startFeature(layerState, featureIndices[featureCursor++])) {
                        continue;
                    }
                }
                try (LayerFeatureContext.Scope ignored = LayerFeatureContext.push(layerState.level())) {
                    level.setCurrentlyGenerating(currentFeatureName);
                    BlockPos position = nextPlacementInWindow(layerState);
                    if (position != null) {
                        long started = Mc3Profiling.begin();
                        int placed = 0;
                        try {
                            WorldgenRandom contentRandom = cubeContentRandom();
                            // The seed depends on the origin, so a feature's content does not
                            // depend on earlier placements.
                            long contentSeed = cubeFeatureContentSeed(
                                    layerState.decorationSeed(), currentFeatureIndex, stepIndex, position);
                            contentRandom.setSeed(contentSeed);
                            // The level's random gets a salted variant of the content seed, so it
                            // differs from the content random.
                            layerState.level().reseedFeatureRandom(cubeLevelRandomSeed(contentSeed));
                            if (currentConfiguredFeature.place(
                                    currentPlacementContext.getLevel(),
                                    currentPlacementContext.generator(),
                                    contentRandom,
                                    position)) {
                                placed = 1;
                                if (SharedConstants.DEBUG_FEATURE_COUNT) {
                                    FeatureCountTracker.featurePlaced(
                                            currentPlacementContext.getLevel().getLevel(),
                                            currentConfiguredFeature,
                                            currentPlacementContext.topFeature());
                                }
                            }
                        } catch (Exception failure) {
                            CrashReport report = CrashReport.forThrowable(failure, "Feature placement");
                            report.addCategory("Feature").setDetail("Description", currentFeatureName::get);
                            throw new ReportedException(report);
                        } finally {
                            Mc3Profiling.record(Mc3Profiling.Metric.WORLDGEN_DECORATION, started, placed,
                                    currentFeatureName.get());
                        }
                        // One placement per call, whether or not the feature placed anything.
                        return true;
                    }
                } catch (Exception failure) {
                    CrashReport report = CrashReport.forThrowable(failure, "Feature placement");
                    report.addCategory("Feature").setDetail("Description", currentFeatureName::get);
                    throw new ReportedException(report);
                }
                // Repeats reopen the cursor while the layer random continues from where the
                // previous pass left it, since the feature seed is not reset.
                if (currentFeatureRepeatsRemaining > 0) {
                    currentFeatureRepeatsRemaining--;
                    openFeaturePlacements(layerState);
                    continue;
                }
                closeCurrentFeature();
            }
            return false;
        }

        /**
         * Column mode takes the next origin; cube mode skips origins whose world Y (native Y plus
         * shift) falls outside the origin window.
         */
        private @Nullable BlockPos nextPlacementInWindow(final LayerDecorationState layerState) {
            while (currentPlacementCursor.hasNext()) {
                BlockPos position = currentPlacementCursor.next();
                if (cube == null) {
                    return position;
                }
                int worldY = position.getY() + layerState.level().layer().shift();
                if (worldY >= currentOriginWindowMinY && worldY <= currentOriginWindowMaxY) {
                    return position;
                }
            }
            return null;
        }

        private WorldgenRandom cubeContentRandom() {
            if (cubeContentRandom == null) {
                cubeContentRandom = new WorldgenRandom(new XoroshiroRandomSource(RandomSupport.generateUniqueSeed()));
            }
            return cubeContentRandom;
        }

        /**
         * Applies the layer's feature rules (allow, attempts multiplier, replacement), sets the
         * cube origin window, seeds the layer random and draws the pass count. Returns false,
         * leaving no current feature, when the feature is disallowed or draws zero passes.
         */
        private boolean startFeature(final LayerDecorationState layerState, final int featureIndex) {
            FeatureSorter.StepFeatureData stepData = layerState.features().get(stepIndex);
            PlacedFeature sourceFeature = stepData.features().get(featureIndex);
            ResourceKey<PlacedFeature> featureKey = featureKeys.get(sourceFeature);
            Identifier featureId = featureKey == null ? null : featureKey.identifier();
            LayerRules.Features rules = layerState.level().layer().rules().features();
            // A feature without an identifier is allowed only when rules are enabled with an empty
            // include list, and then uses a multiplier of 1.
            boolean allowed = featureId != null ? rules.allows(featureId) : rules.enabled() && rules.include().isEmpty();
            double multiplier = featureId != null ? rules.attemptsMultiplier(featureId) : allowed ? 1.0 : 0.0;
            if (!allowed || multiplier == 0.0) {
                return false;
            }
            // A replacement supplies both the configured feature and the placement chain; the
            // placement context still names the source feature as the top feature.
            Holder<PlacedFeature> replacement = featureId != null ? rules.replacements().get(featureId) : null;
            PlacedFeature feature = replacement != null ? replacement.value() : sourceFeature;
            currentConfiguredFeature = feature.feature().value();
            currentPlacedFeature = feature;
            currentFeatureName = featureName(sourceFeature, feature, replacement);
            currentFeatureIndex = featureIndex;
            if (cube != null) {
                // Halo in cubes from the profile, negative values treated as 0, converted to
                // blocks; e.g. 2 cubes widen the window by 32 blocks each way.
                int haloBlocks = Math.max(0, cube.originHaloCubes().applyAsInt(featureId))
                        * 16;
                currentOriginWindowMinY = cube.targetMinWorldY() - haloBlocks;
                currentOriginWindowMaxY = cube.targetMaxWorldY() + haloBlocks;
            }
            // Seeded before the pass count is drawn, so the count is the first draw after seeding.
            layerState.random().setFeatureSeed(layerState.decorationSeed(), featureIndex, stepIndex);
            int repeats = attemptCount(multiplier, layerState.random());
            if (repeats == 0) {
                currentConfiguredFeature = null;
                currentPlacedFeature = null;
                currentFeatureName = null;
                return false;
            }
            currentPlacementContext = new PlacementContext(layerState.level(), layerState.level().generator(), Optional.of(sourceFeature));
            // The first pass is counted here, so 3 passes leave 2 remaining.
            currentFeatureRepeatsRemaining = repeats - 1;
            openFeaturePlacements(layerState);
            return true;
        }

        /**
         * Names are built once as strings; the supplier returns "source -> replacement" when a
         * replacement is used.
         */
        private Supplier<String> featureName(final PlacedFeature source, final PlacedFeature effective,
                                             final @Nullable Holder<PlacedFeature> replacement) {
            String sourceName = Optional.ofNullable(featureKeys.get(source))
                    .map(Object::toString).orElseGet(source::toString);
            if (replacement == null) {
                return () -> sourceName;
            }
            String replacementName = replacement.unwrapKey()
                    .map(key -> key.identifier().toString())
                    .orElseGet(effective::toString);
            return () -> sourceName + " -> " + replacementName;
        }

        /**
         * Closes the previous cursor before opening a new one at the layer level's origin for the
         * centre column.
         */
        private void openFeaturePlacements(final LayerDecorationState layerState) {
            if (currentPlacementCursor != null) {
                currentPlacementCursor.close();
            }
            currentPlacementCursor = new PlacementCursor(
                    currentPlacementContext,
                    layerState.random(),
                    layerState.level().origin(centerPos),
                    Objects.requireNonNull(currentPlacedFeature, "currentPlacedFeature").placement());
        }

        private void closeCurrentFeature() {
            if (currentPlacementCursor != null) {
                currentPlacementCursor.close();
            }
            currentConfiguredFeature = null;
            currentPlacedFeature = null;
            currentFeatureName = null;
            currentPlacementContext = null;
            currentPlacementCursor = null;
            currentFeatureRepeatsRemaining = 0;
        }

        /**
         * Closes the current feature and resets every per-step cursor before the next step.
         */
        private void advanceStep() {
            closeCurrentFeature();
            stepIndex++;
            structureIndex = 0;
            currentStructure = null;
            currentStructureName = null;
            currentStructureStarts = List.of();
            structureStartIndex = 0;
            clearStructureStart();
            layerStateIndex = 0;
            featureIndices = null;
            featureCursor = 0;
        }

        /**
         * Idempotent; closes the cursor and every layer level the session owns.
         */
        @Override
        public void close() {
            if (closed) {
                return;
            }
            closed = true;
            level.setCurrentlyGenerating(null);
            closeCurrentFeature();
            for (LayerDecorationState layerState : layerStates) {
                layerState.level().close();
            }
        }
    }

    /**
     * Floor of the multiplier plus one extra pass with probability equal to the fraction: 2.5
     * gives 2 or 3, 0.3 gives 0 or 1, and a whole multiplier draws no random.
     */
    private static int attemptCount(final double multiplier, final WorldgenRandom random) {
        int whole = (int) Math.floor(multiplier);
        double fraction = multiplier - whole;
        return fraction > 0.0 && random.nextDouble() < fraction ? whole + 1 : whole;
    }

    static long cubeLevelRandomSeed(final long contentSeed) {
        return RandomSupport.mixStafford13(contentSeed ^ CUBE_LEVEL_RANDOM_SALT);
    }

    static void setCubeFeatureContentSeed(final WorldgenRandom random, final long decorationSeed,
                                          final int featureIndex, final int stepIndex,
                                          final BlockPos nativePosition) {
        random.setSeed(cubeFeatureContentSeed(decorationSeed, featureIndex, stepIndex, nativePosition));
    }

    /**
     * Same base form as the structure reseed (decoration seed + index + 10000 × step), then the
     * native origin's X, Y and Z are mixed in one at a time.
     */
    static long cubeFeatureContentSeed(final long decorationSeed, final int featureIndex,
                                       final int stepIndex, final BlockPos nativePosition) {
        long seed = decorationSeed + featureIndex + 10_000L * stepIndex;
        seed = RandomSupport.mixStafford13(seed ^ nativePosition.getX());
        seed = RandomSupport.mixStafford13(seed ^ nativePosition.getY());
        seed = RandomSupport.mixStafford13(seed ^ nativePosition.getZ());
        return seed;
    }

    /**
     * Union of indices of the step's features across the layer's possible biomes, mapped through
     * the layer's sorted list and sorted ascending, so features run in sorted order.
     */
    private static int[] possibleFeatureIndices(final LayerDecorationState layerState, final int stepIndex) {
        FeatureSorter.StepFeatureData stepData = layerState.features().get(stepIndex);
        IntSet set = new IntArraySet();
        for (Holder<Biome> biome : layerState.possibleBiomes()) {
            BiomeGenerationSettings settings = layerState.level().generator().getBiomeGenerationSettings(biome);
            List<HolderSet<PlacedFeature>> featuresInBiome = settings.features();
            if (stepIndex < featuresInBiome.size()) {
                featuresInBiome.get(stepIndex).stream()
                        .map(Holder::value)
                        .forEach(feature -> set.add(stepData.indexMapping().applyAsInt(feature)));
            }
        }
        int[] indices = set.toIntArray();
        Arrays.sort(indices);
        return indices;
    }

    private record DecorationRegistryMaps(
            HolderLookup.Provider access,
            Map<Structure, ResourceKey<Structure>> structureKeys,
            Map<Integer, List<Structure>> structuresByStep,
            Map<PlacedFeature, ResourceKey<PlacedFeature>> featureKeys) {}

    /**
     * Single-slot cache keyed by provider identity; a different provider rebuilds it, and
     * concurrent misses may each build a map, with the last write kept.
     */
    private volatile @Nullable DecorationRegistryMaps cachedRegistryMaps;

    private DecorationRegistryMaps decorationRegistryMaps(final HolderLookup.Provider access) {
        DecorationRegistryMaps cached = cachedRegistryMaps;
        if (cached != null && cached.access() == access) {
            return cached;
        }
        HolderLookup.RegistryLookup<Structure> structures = access.lookupOrThrow(Registries.STRUCTURE);
        Map<Structure, ResourceKey<Structure>> structureKeys = new IdentityHashMap<>();
        // Identity maps because structures and features are looked up by instance.
        structures.listElements().forEach(reference -> structureKeys.put(reference.value(), reference.key()));
        // Structures grouped by decoration step ordinal, each list following the registry's
        // listing order.
        Map<Integer, List<Structure>> structuresByStep = Map.copyOf(structures.listElements()
                .map(Holder.Reference::value)
                .collect(Collectors.groupingBy(structure -> structure.step().ordinal())));
        HolderLookup.RegistryLookup<PlacedFeature> featureLookup = access.lookupOrThrow(Registries.PLACED_FEATURE);
        Map<PlacedFeature, ResourceKey<PlacedFeature>> featureKeys = new IdentityHashMap<>();
        featureLookup.listElements().forEach(reference -> featureKeys.put(reference.value(), reference.key()));
        DecorationRegistryMaps built = new DecorationRegistryMaps(access, structureKeys, structuresByStep, featureKeys);
        cachedRegistryMaps = built;
        return built;
    }

    /**
     * Unions biomes from every section of the 3x3 chunks around the centre, read through the layer
     * level; containers are deduplicated by identity so shared ones are scanned once.
     */
    private static Set<Holder<Biome>> collectPossibleBiomes(final LayerWorldGenLevel level, final ChunkPos center) {
        Set<Holder<Biome>> set = new ObjectArraySet<>();
        Set<Object> visited = Collections.newSetFromMap(new IdentityHashMap<>());
        for (int z = center.z() - 1; z <= center.z() + 1; z++) {
            for (int x = center.x() - 1; x <= center.x() + 1; x++) {
                ChunkAccess chunk = level.getChunk(x, z);
                for (LevelChunkSection section : chunk.getSections()) {
                    PalettedContainerRO<Holder<Biome>> container = section.getBiomes();
                    if (visited.add(container)) {
                        container.getAll(set::add);
                    }
                }
            }
        }
        return set;
    }

    /**
     * Column writable area from layer minY + 1 to the generation top.
     */
    private static BoundingBox getWritableArea(final ChunkAccess chunk, final Layer layer) {
        ChunkPos pos = chunk.getPos();
        return new BoundingBox(
                pos.getMinBlockX(),
                layer.minY() + 1,
                pos.getMinBlockZ(),
                pos.getMaxBlockX(),
                generationMaxY(layer),
                pos.getMaxBlockZ());
    }

    /**
     * Top Y the layer generates, including padding rows; e.g. minY 64 and generationHeight 128
     * give 191.
     */
    private static int generationMaxY(final Layer layer) {
        return layer.minY() + layer.generationHeight() - 1;
    }

    private record LayerDecorationState(
            LayerWorldGenLevel level,
            LayerStructureGenerator structureGenerator,
            List<FeatureSorter.StepFeatureData> features,
            Set<Holder<Biome>> possibleBiomes,
            WorldgenRandom random,
            long decorationSeed) {}

    /**
     * Takes the base spawn list and filters it by the spawn rules of the layer containing pos.
     */
    @Override
    public WeightedList<MobSpawnSettings.SpawnerData> getMobsAt(final Holder<Biome> biome,
                                                                final StructureManager structureManager,
                                                                final MobCategory mobCategory,
                                                                final BlockPos pos) {
        WeightedList<MobSpawnSettings.SpawnerData> inherited = super.getMobsAt(biome, structureManager, mobCategory, pos);
        return filterLayerMobsAt(inherited, mobCategory, pos);
    }

    /**
     * Positions outside every layer keep the inherited list unchanged.
     */
    public WeightedList<MobSpawnSettings.SpawnerData> filterLayerMobsAt(final WeightedList<MobSpawnSettings.SpawnerData> inherited,
                                                                        final MobCategory mobCategory,
                                                                        final BlockPos pos) {
        OptionalInt layerIndex = layerIndexAt(pos.getY());
        if (layerIndex.isEmpty()) {
            return inherited;
        }
        LayerRules.Spawning rules = layers.get(layerIndex.getAsInt()).rules().spawning();
        return applySpawnRules(inherited, rules, mobCategory);
    }

    /**
     * False outside every layer; otherwise true when the layer uses original mobs and could
     * generate a fortress.
     */
    public boolean allowsNetherFortressSpawnsAt(final int blockY, final Structure fortress) {
        Objects.requireNonNull(fortress, "fortress");
        OptionalInt layerIndex = layerIndexAt(blockY);
        if (layerIndex.isEmpty()) {
            return false;
        }
        Layer layer = layers.get(layerIndex.getAsInt());
        return layer.rules().spawning().usesOriginalMobs()
                && layerCanGenerate(fortress, BuiltinStructures.FORTRESS.identifier(), layer);
    }

    /**
     * Equality and hash by identity of the inherited list and rules, plus the category, matching
     * the lists the server reuses.
     */
    private record SpawnRuleKey(WeightedList<MobSpawnSettings.SpawnerData> inherited, LayerRules.Spawning rules,
                                MobCategory category) {
        @Override
        public boolean equals(final Object other) {
            return other instanceof SpawnRuleKey key
                    && key.inherited == inherited && key.rules == rules && key.category == category;
        }

        @Override
        public int hashCode() {
            return 31 * (31 * System.identityHashCode(inherited) + System.identityHashCode(rules)) + category.ordinal();
        }
    }

    /**
     * Shared across generators; cleared completely once it reaches 512 entries, and concurrent
     * puts may briefly exceed that.
     */
    private static final ConcurrentHashMap<SpawnRuleKey, WeightedList<MobSpawnSettings.SpawnerData>> SPAWN_RULE_CACHE =
            new ConcurrentHashMap<>();

    private static final int SPAWN_RULE_CACHE_LIMIT = 512;

    private static WeightedList<MobSpawnSettings.SpawnerData> applySpawnRules(
            final WeightedList<MobSpawnSettings.SpawnerData> inherited,
            final LayerRules.Spawning rules,
            final MobCategory mobCategory) {
        SpawnRuleKey key = new SpawnRuleKey(inherited, rules, mobCategory);
        WeightedList<MobSpawnSettings.SpawnerData> cached = SPAWN_RULE_CACHE.get(key);
        if (cached != null) {
            return cached;
        }
        WeightedList<MobSpawnSettings.SpawnerData> computed = computeSpawnRules(inherited, rules, mobCategory);
        if (SPAWN_RULE_CACHE.size() >= SPAWN_RULE_CACHE_LIMIT) {
            SPAWN_RULE_CACHE.clear();
        }
        SPAWN_RULE_CACHE.put(key, computed);
        return computed;
    }

    private static WeightedList<MobSpawnSettings.SpawnerData> computeSpawnRules(
            final WeightedList<MobSpawnSettings.SpawnerData> inherited,
            final LayerRules.Spawning rules,
            final MobCategory mobCategory) {
        // Disabled spawning yields an empty list.
        if (!rules.enabled()) {
            return WeightedList.of();
        }

        WeightedList.Builder<MobSpawnSettings.SpawnerData> result = WeightedList.builder();
        if (rules.usesOriginalMobs()) {
            for (Weighted<MobSpawnSettings.SpawnerData> entry : inherited.unwrap()) {
                MobSpawnSettings.SpawnerData data = entry.value();
                // Weights are scaled and dropped when they round to 0: weight 10 with multiplier
                // 0.25 gives 3, with 0.04 gives 0 and is dropped.
                int weight = scaledWeight(entry.weight(), rules.weightMultiplier(data.type()));
                if (weight > 0) {
                    result.add(data, weight);
                }
            }
        }

        // Additions apply only to the requested category and to entity types the rules allow.
        for (LayerRules.SpawnAddition addition : rules.additions()) {
            if (addition.category() == mobCategory && rules.allows(addition.entityType())) {
                int weight = scaledWeight(addition.weight(), rules.weightMultiplier(addition.entityType()));
                if (weight > 0) {
                    result.add(new MobSpawnSettings.SpawnerData(
                            addition.entityType(), addition.minCount(), addition.maxCount()), weight);
                }
            }
        }
        return result.build();
    }

    /**
     * Builds a direct biome copy whose creature spawns are the filtered list, carrying over
     * precipitation, temperature, attributes, effects, generation settings and creature
     * probability; it is passed only to chunk-generation spawning.
     */
    private static Holder<Biome> withChunkGenerationMobs(
            final Holder<Biome> source,
            final WeightedList<MobSpawnSettings.SpawnerData> creatures) {
        MobSpawnSettings original = source.value().getMobSettings();
        MobSpawnSettings.Builder spawns = new MobSpawnSettings.Builder()
                .creatureGenerationProbability(original.getCreatureProbability());
        for (Weighted<MobSpawnSettings.SpawnerData> entry : creatures.unwrap()) {
            spawns.addSpawn(MobCategory.CREATURE, entry.weight(), entry.value());
        }
        Biome replacement = new Biome.BiomeBuilder()
                .hasPrecipitation(source.value().hasPrecipitation())
                .temperature(source.value().getBaseTemperature())
                .downfall(0.0F)
                .putAttributes(source.value().getAttributes())
                .specialEffects(source.value().getSpecialEffects())
                .generationSettings(source.value().getGenerationSettings())
                .mobSpawnSettings(spawns.build())
                .build();
        return Holder.direct(replacement);
    }

    /**
     * Rounds and caps at Integer.MAX_VALUE so large multipliers don't overflow the cast.
     */
    private static int scaledWeight(final int weight, final double multiplier) {
        long scaled = Math.round(weight * multiplier);
        return scaled >= Integer.MAX_VALUE ? Integer.MAX_VALUE : (int) scaled;
    }

    /**
     * For each selected layer with spawning enabled and a supported preset, samples the biome at
     * the column's top in layer space, filters its creatures and runs chunk-generation spawning in
     * the layer level with a per-layer seeded random.
     */
    public void spawnOriginalMobs(final WorldGenRegion region) {
        int[] selected = statusLayerIndices();
        if (selected.length == 0) {
            return;
        }
        long mobsStarted = Mc3Profiling.begin();
        int spawnedLayers = 0;
        ChunkPos center = region.getCenter();
        LayerRuntime runtime = layerRuntime();
        RandomState fallbackState = region.getLevel().getChunkSource().randomState();
        PalettedContainerFactory factory = requireContainerFactory();
        try {
            for (int i : selected) {
                Layer layer = layers.get(i);
                LayerRules.Spawning rules = layer.rules().spawning();
                if (!rules.enabled() || !supportsOriginalMobSpawning(layer)) {
                    continue;
                }
                try (LayerWorldGenLevel layerLevel = new LayerWorldGenLevel(
                        region,
                        layer,
                        runtime.generationAccessors().get(i),
                        runtime.delegates().get(i),
                        randomStateFor(i, fallbackState),
                        factory)) {
                    Holder<Biome> biome = layerLevel.getBiome(center.getWorldPosition().atY(layerLevel.getMaxY()));
                    WeightedList<MobSpawnSettings.SpawnerData> creatures = applySpawnRules(biome.value().getMobSettings().getMobs(MobCategory.CREATURE),
                            rules, MobCategory.CREATURE);
                    if (creatures.isEmpty()) {
                        continue;
                    }
                    // The unique seed is overwritten by setDecorationSeed, so spawning depends on
                    // the level seed and column.
                    WorldgenRandom random = new WorldgenRandom(new LegacyRandomSource(RandomSupport.generateUniqueSeed()));
                    long decorationSeed = random.setDecorationSeed(region.getSeed(), center.getMinBlockX(), center.getMinBlockZ());
                    random.setFeatureSeed(decorationSeed, i, 0);
                    // The level's feature random is offset by layer index so layers do not share
                    // it.
                    layerLevel.reseedFeatureRandom(decorationSeed + i);
                    NaturalSpawner.spawnMobsForChunkGeneration(layerLevel, withChunkGenerationMobs(biome, creatures), center, random);
                    spawnedLayers++;
                }
            }
        } finally {
            Mc3Profiling.record(Mc3Profiling.Metric.WORLDGEN_ORIGINAL_MOBS, mobsStarted, spawnedLayers, center);
        }
    }

    /**
     * Only the listed built-in presets qualify, and only when mob generation is not disabled in
     * their settings.
     */
    private static boolean supportsOriginalMobSpawning(final Layer layer) {
        if (layer.settings().value().disableMobGeneration()) {
            return false;
        }
        return layer.settings().is(NoiseGeneratorSettings.OVERWORLD)
                || layer.settings().is(NoiseGeneratorSettings.LARGE_BIOMES)
                || layer.settings().is(NoiseGeneratorSettings.AMPLIFIED)
                || layer.settings().is(NoiseGeneratorSettings.END)
                || layer.settings().is(NoiseGeneratorSettings.CAVES)
                || layer.settings().is(NoiseGeneratorSettings.FLOATING_ISLANDS);
    }

    /**
     * Spans from the first layer's minY to the last layer's maxY inclusive, gaps included: layers
     * 0..63 and 100..199 give 200.
     */
    @Override
    public int getGenDepth() {
        return layers.getLast().maxY() - layers.getFirst().minY() + 1;
    }

    @Override
    public int getMinY() {
        return layers.getFirst().minY();
    }

    @Override
    public int getSeaLevel() {
        // The primary layer's native sea level moved into world Y by its shift.
        Layer primary = primaryLayer();
        return primary.settings().value().seaLevel() + primary.shift();
    }

    @Override
    public int getSpawnHeight(final LevelHeightAccessor heightAccessor) {
        return getSeaLevel();
    }

    public int capSpawnSearchTop(final int topY) {
        return Math.min(topY, primaryLayer().maxY());
    }

    public int spawnDiagnosticNoiseTop(final int layerIndex, final int x, final int z, final RandomState randomState) {
        return layerNoiseTop(layerIndex, x, z, Heightmap.Types.OCEAN_FLOOR, randomState);
    }

    /**
     * Native base height from the layer's delegate moved into world Y by the shift.
     */
    public int layerNoiseTop(final int layerIndex, final int x, final int z, final Heightmap.Types type,
                             final RandomState randomState) {
        LayerRuntime runtime = layerRuntime();
        int nativeTop = runtime.delegates().get(layerIndex).getBaseHeight(
                x, z, type, runtime.generationAccessors().get(layerIndex), randomStateFor(layerIndex, randomState));
        return nativeTop + layers.get(layerIndex).shift();
    }

    /**
     * Uses the primary layer with its own native accessor, so the heightAccessor argument does not
     * affect the result.
     */
    @Override
    public int getBaseHeight(final int x, final int z, final Heightmap.Types type, final LevelHeightAccessor heightAccessor,
                             final RandomState randomState) {
        int index = primaryIndex;
        LayerRuntime runtime = layerRuntime();
        int nativeHeight = runtime.delegates().get(index).getBaseHeight(
                x, z, type, runtime.generationAccessors().get(index), randomStateFor(index, randomState));
        return nativeHeight + layers.get(index).shift();
    }

    /**
     * Rebuilds a column of generationHeight states read from native generationMinY upward and
     * places its bottom at generationMinY + shift in world Y.
     */
    @Override
    public NoiseColumn getBaseColumn(final int x, final int z, final LevelHeightAccessor heightAccessor, final RandomState randomState) {
        int index = primaryIndex;
        Layer layer = layers.get(index);
        LayerRuntime runtime = layerRuntime();
        NoiseColumn nativeColumn = runtime.delegates().get(index).getBaseColumn(
                x, z, runtime.generationAccessors().get(index), randomStateFor(index, randomState));
        int height = layer.generationHeight();
        BlockState[] states = new BlockState[height];
        int generatorMinY = layer.generationMinY();
        for (int i = 0; i < height; i++) {
            states[i] = nativeColumn.getBlock(generatorMinY + i);
        }
        return new NoiseColumn(generatorMinY + layer.shift(), states);
    }

    /**
     * Reports the layer at or nearest the feet and lets its delegate add its lines using the
     * native feet position.
     */
    @Override
    public void addDebugScreenInfo(final List<String> result, final RandomState randomState, final BlockPos feetPos) {
        int index = layerIndexAtOrNearest(feetPos.getY());
        Layer layer = layers.get(index);
        String settingsName = layer.settings().unwrapKey()
                .map(key -> key.identifier().toString())
                .orElse("<custom>");
        result.add("MC3 current biome band " + index + (index == primaryIndex ? " (primary)" : "")
                + ": " + settingsName + " y " + layer.minY() + ".." + layer.maxY());
        layerRuntime().delegates().get(index).addDebugScreenInfo(
                result,
                randomStateFor(index, randomState),
                feetPos.offset(0, -layer.shift(), 0));
    }

    /**
     * Returns the containing layer, else the nearest by block distance, with ties going to the
     * lower index.
     */
    public int layerIndexAtOrNearest(final int blockY) {
        int nearest = 0;
        int nearestDistance = Integer.MAX_VALUE;
        for (int i = 0; i < layers.size(); i++) {
            Layer layer = layers.get(i);
            if (layer.contains(blockY)) {
                return i;
            }
            int distance = blockY < layer.minY() ? layer.minY() - blockY : blockY - layer.maxY();
            if (distance < nearestDistance) {
                nearestDistance = distance;
                nearest = i;
            }
        }
        return nearest;
    }
}
