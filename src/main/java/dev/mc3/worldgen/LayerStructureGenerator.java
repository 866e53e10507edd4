/*
 * Serves one layer to structure pieces placed in world space: heights and block columns are taken
 * from the layer's noise generator in its native frame and then raised by the layer shift, sea
 * level is raised the same way, and biomes come from the layered biome source handed to the
 * superclass. Every query ignores the caller's height accessor and random state and uses the
 * layer's own, because the delegate only answers correctly in its native frame. The generation
 * steps throw, so the object is only for answering placement questions.
 */
package dev.mc3.worldgen;

import com.mojang.serialization.DataResult;
import com.mojang.serialization.MapCodec;

import java.util.List;
import java.util.concurrent.CompletableFuture;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.WorldGenRegion;
import net.minecraft.world.level.LevelHeightAccessor;
import net.minecraft.world.level.NoiseColumn;
import net.minecraft.world.level.StructureManager;
import net.minecraft.world.level.biome.BiomeManager;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.ChunkAccess;
import net.minecraft.world.level.chunk.ChunkGenerator;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.level.levelgen.NoiseBasedChunkGenerator;
import net.minecraft.world.level.levelgen.RandomState;
import net.minecraft.world.level.levelgen.blending.Blender;

/**
 * One layer seen in world coordinates, handed to structure pieces that are placed in world space:
 * heights, columns and sea level come from the layer's generator moved up by the layer shift, and
 * biomes from the whole layered world. It only answers questions; it generates nothing.
 */
final class LayerStructureGenerator extends ChunkGenerator {
    /** Never registered: it writes its layer and cannot be read back on its own. */
    private static final MapCodec<LayerStructureGenerator> CODEC = Layer.CODEC.fieldOf("layer").flatXmap(
            layer -> DataResult.error(() -> "A layer structure generator is built by its layered generator, not decoded"),
            generator -> DataResult.success(generator.layer));

    /**
     * The layer whose shift, minimum Y and generation height turn native answers into world
     * answers.
     */
    private final Layer layer;
    /**
     * The layer's own noise generator, which every height, column, sea level and debug query is
     * forwarded to.
     */
    private final NoiseBasedChunkGenerator delegate;
    /**
     * The layer's native vertical range, passed to the delegate in place of any accessor the
     * caller gives.
     */
    private final LayerHeightAccessor generationAccessor;
    /**
     * The layer's own random state, used in place of the caller's so the noise matches what the
     * layer generated.
     */
    private final RandomState layerRandomState;

    LayerStructureGenerator(final LayeredBiomeSource layeredBiomeSource, final Layer layer,
                            final NoiseBasedChunkGenerator delegate, final LayerHeightAccessor generationAccessor,
                            final RandomState layerRandomState) {
        // Biome lookups go through the superclass, so they see the whole layered world and not the
        // delegate's biome source.
        super(layeredBiomeSource);
        this.layer = layer;
        this.delegate = delegate;
        this.generationAccessor = generationAccessor;
        this.layerRandomState = layerRandomState;
    }

    @Override
    protected MapCodec<? extends ChunkGenerator> codec() {
        return CODEC;
    }

    /**
     * Carving, surface building, mob spawning and noise filling are never run through this
     * generator, so each of them throws.
     */
    public void applyCarvers(final WorldGenRegion region, final long seed, final RandomState randomState,
                             final BiomeManager biomeManager, final StructureManager structureManager,
                             final ChunkAccess chunk) {
        throw placementOnly();
    }

    public void buildSurface(final WorldGenRegion region, final StructureManager structureManager,
                             final RandomState randomState, final ChunkAccess chunk) {
        throw placementOnly();
    }

    public void spawnOriginalMobs(final WorldGenRegion region) {
        throw placementOnly();
    }

    public CompletableFuture<ChunkAccess> fillFromNoise(final Blender blender, final RandomState randomState,
                                                        final StructureManager structureManager,
                                                        final ChunkAccess chunk) {
        throw placementOnly();
    }

    private static UnsupportedOperationException placementOnly() {
        return new UnsupportedOperationException("A layer structure generator only serves structure placement");
    }

    @Override
    public int getGenDepth() {
        // The generation depth is the layer's generation height, not the delegate's, so placement
        // code measures the layer's range.
        return layer.generationHeight();
    }

    @Override
    public int getSeaLevel() {
        // The delegate's sea level is in native Ys, so the shift is added; with a native sea level
        // of 63 and a shift of 384, pieces see 447.
        return delegate.getSeaLevel() + layer.shift();
    }

    @Override
    public int getMinY() {
        return layer.minY();
    }

    @Override
    public int getBaseHeight(final int x, final int z, final Heightmap.Types type, final LevelHeightAccessor heightAccessor,
                             final RandomState randomState) {
        // Asks the delegate with the layer's accessor and random state, then moves the native
        // height into world space; a native height of 70 with a shift of 384 becomes 454.
        return delegate.getBaseHeight(x, z, type, generationAccessor, layerRandomState) + layer.shift();
    }

    @Override
    public NoiseColumn getBaseColumn(final int x, final int z, final LevelHeightAccessor heightAccessor,
                                     final RandomState randomState) {
        // States are copied index by index from the native minimum Y upward, so states[0] holds
        // the native block at that minimum Y.
        NoiseColumn nativeColumn = delegate.getBaseColumn(x, z, generationAccessor, layerRandomState);
        int height = generationAccessor.getHeight();
        int generatorMinY = generationAccessor.getMinY();
        BlockState[] states = new BlockState[height];
        for (int i = 0; i < height; i++) {
            states[i] = nativeColumn.getBlock(generatorMinY + i);
        }
        // Only the start Y of the column moves: with a native minimum of -64 and a shift of 320,
        // states[0] is reported at world Y 256 while every state keeps its place.
        return new NoiseColumn(generatorMinY + layer.shift(), states);
    }

    @Override
    public void addDebugScreenInfo(final List<String> result, final RandomState randomState, final BlockPos feetPos) {
        // The player's world position is moved down by the shift into the native frame, the
        // reverse of the other queries, before the delegate reads it.
        delegate.addDebugScreenInfo(result, layerRandomState, feetPos.offset(0, -layer.shift(), 0));
    }
}
