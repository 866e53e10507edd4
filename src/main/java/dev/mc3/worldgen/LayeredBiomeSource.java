/*
 * Serves biomes for a world made of vertically stacked layers, each with its own biome source and
 * block-Y region. A biome query picks a layer by Y, converts the quart Y into that layer's frame
 * and samples it. The sampler used is the one installed for that layer through setLayerSamplers,
 * or the caller's until then. The biome search walks a horizontal spiral and tests only Y values
 * that fall inside some layer. The possible-biome set is the union over all layers.
 */
package dev.mc3.worldgen;

import com.mojang.datafixers.util.Pair;
import com.mojang.serialization.MapCodec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import java.util.List;
import java.util.Set;
import java.util.function.Predicate;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.Holder;
import net.minecraft.core.QuartPos;
import net.minecraft.util.Mth;
import net.minecraft.world.level.LevelReader;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.biome.BiomeSource;
import net.minecraft.world.level.biome.Climate;

import org.jspecify.annotations.Nullable;

public class LayeredBiomeSource extends BiomeSource {
    public static final MapCodec<LayeredBiomeSource> CODEC = RecordCodecBuilder.mapCodec(i -> i.group(
        Layer.STACK_CODEC.fieldOf("layers").forGetter(LayeredBiomeSource::layers))
        .apply(i, LayeredBiomeSource::new));

    private final List<Layer> layers;
    /**
     * One sampler per layer, parallel to {@link #layers()}. Null until installed, in which
     * case the sampler passed to {@link #getNoiseBiome} is used.
     */
    private volatile @Nullable List<Climate.Sampler> layerSamplers;

    public LayeredBiomeSource(final List<Layer> layers) {
        // An immutable copy, so later changes to the caller's list cannot shift the layer indexes
        // that the sampler list is matched against.
        this.layers = List.copyOf(layers);
    }

    public List<Layer> layers() {
        return layers;
    }

    /** Installs the per-layer samplers (parallel to {@link #layers()}). */
    public void setLayerSamplers(final List<Climate.Sampler> samplers) {
        if (samplers.size() != this.layers.size()) {
            throw new IllegalArgumentException("Sampler count " + samplers.size()
                + " does not match layer count " + this.layers.size());
        }
        // The whole copy is published through the volatile field, so a reader sees either no
        // samplers or the full list sized to the layers.
        this.layerSamplers = List.copyOf(samplers);
    }

    @Override
    protected MapCodec<? extends BiomeSource> codec() {
        return CODEC;
    }

    @Override
    protected Stream<Holder<Biome>> collectPossibleBiomes() {
        return this.layers.stream()
            .flatMap(layer -> layer.biomeSource().possibleBiomes().stream());
    }

    @Override
    public Holder<Biome> getNoiseBiome(final int quartX, final int quartY, final int quartZ, final Climate.Sampler sampler) {
        // Route by which layer's region the quart's y falls in, into that layer's local frame, sampling with
        // that layer's own sampler; the passed-in sampler is used only until per-layer samplers are installed.
        int index = layerIndexForY(QuartPos.toBlock(quartY));
        Layer layer = this.layers.get(index);
        // Read once into a local, so the null check and the get use the same list even if
        // setLayerSamplers runs at the same time.
        List<Climate.Sampler> samplers = this.layerSamplers;
        Climate.Sampler layerSampler = samplers != null ? samplers.get(index) : sampler;
        return LayerBiomeSource.sample(layer, quartX, layer.generatorQuartY(quartY), quartZ, layerSampler);
    }

    @Override
    public @Nullable Pair<BlockPos, Holder<Biome>> findClosestBiome3d(final BlockPos origin, final int searchRadius, final int skipStep, final int skipVerticalStep, final Predicate<Holder<Biome>> predicate, final Climate.Sampler sampler, final LevelReader level) {
        final Set<Holder<Biome>> possibleBiomes = this.possibleBiomes()
            .stream()
            .filter(predicate)
            .collect(Collectors.toUnmodifiableSet());
        if (possibleBiomes.isEmpty()) return null;

        // Spiral coordinates are in steps of skipStep. For example, a radius of 6400 blocks with
        // skipStep 32 gives 200 steps each way.
        final int radiusInSteps = Math.floorDiv(searchRadius, skipStep);
        // Y values run outward from the origin's Y, between the level's bounds, in steps of
        // skipVerticalStep, so nearer heights are tried first in each column.
        final int[] ys = Mth.outFromOrigin(origin.getY(), level.getMinY() + 1, level.getMaxY() + 1, skipVerticalStep).toArray();

        for (final BlockPos.MutableBlockPos offset : BlockPos.spiralAround(BlockPos.ZERO, radiusInSteps, Direction.EAST, Direction.SOUTH)) {
            final int blockX = origin.getX() + offset.getX() * skipStep;
            final int blockZ = origin.getZ() + offset.getZ() * skipStep;
            final int quartX = QuartPos.fromBlock(blockX);
            final int quartZ = QuartPos.fromBlock(blockZ);

            for (final int blockY : ys) {
                // Without this skip, getNoiseBiome would map a Y outside all layers to the nearest
                // layer and could report a biome at a height that layer does not cover.
                if (!this.insideAnyLayer(blockY)) continue;
                final int quartY = QuartPos.fromBlock(blockY);
                final Holder<Biome> biome = this.getNoiseBiome(quartX, quartY, quartZ, sampler);
                // The first match in spiral order is returned, so the result is the first matching
                // column found outward from the origin, not the nearest point in three dimensions.
                if (possibleBiomes.contains(biome)) return Pair.of(new BlockPos(blockX, blockY, blockZ), biome);
            }
        }
        return null;
    }

    private boolean insideAnyLayer(final int blockY) {
        for (final Layer layer : this.layers) {
            if (layer.contains(blockY)) return true;
        }
        return false;
    }

    /**
     * The index of the layer whose region holds {@code blockY}. A y outside every region falls to the
     * nearest layer rather than erroring, keeping a defined biome there. Overlapping layers resolve to
     * the lowest index.
     */
    private int layerIndexForY(final int blockY) {
        int nearest = 0;
        int nearestDistance = Integer.MAX_VALUE;
        for (int i = 0; i < this.layers.size(); i++) {
            Layer layer = this.layers.get(i);
            if (layer.contains(blockY)) return i;
            // Example with layers spanning 0..63 and 128..191: y 100 is 37 above layer 0 and 28
            // below layer 1, so layer 1 is chosen. The strict comparison below keeps the lower
            // index on ties.
            int distance = blockY < layer.minY() ? layer.minY() - blockY : blockY - layer.maxY();
            if (distance < nearestDistance) {
                nearestDistance = distance;
                nearest = i;
            }
        }
        return nearest;
    }
}
