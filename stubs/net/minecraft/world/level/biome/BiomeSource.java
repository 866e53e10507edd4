// Stand-in for Minecraft's net.minecraft.world.level.biome.BiomeSource (not the real class): only what dev.mc3 calls.
package net.minecraft.world.level.biome;

import com.mojang.datafixers.util.Pair;
import com.mojang.serialization.Codec;
import com.mojang.serialization.DataResult;
import com.mojang.serialization.MapCodec;

import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.Set;
import java.util.function.Function;
import java.util.function.Predicate;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.Holder;
import net.minecraft.core.QuartPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.Identifier;
import net.minecraft.util.Mth;
import net.minecraft.world.level.LevelReader;

import org.jspecify.annotations.Nullable;

/**
 * Minecraft's BiomeSource also offers getBiomesWithin and findBiomeHorizontal, which this stub
 * does not have; only the 3D closest-biome search is kept.
 */
public abstract class BiomeSource implements BiomeResolver {
    /** A biome source as {@code {"type": <registered biome source type>, ...its fields}}. */
    public static final Codec<BiomeSource> CODEC = Identifier.CODEC.<MapCodec<? extends BiomeSource>>comapFlatMap(
            id -> {
                MapCodec<? extends BiomeSource> codec = BuiltInRegistries.BIOME_SOURCE.getValue(id);
                return codec != null ? DataResult.success(codec)
                        : DataResult.error(() -> "Unknown biome source type: " + id);
            },
            codec -> {
                Identifier id = BuiltInRegistries.BIOME_SOURCE.getKey(codec);
                if (id == null) {
                    // Encoding a source whose type is not registered throws here, whereas
                    // Minecraft's registry name codec reports that case as an error result.
                    throw new IllegalStateException("Unregistered biome source type " + codec);
                }
                return id;
            })
            .dispatch("type", BiomeSource::codec, Function.identity());

    private volatile @Nullable Set<Holder<Biome>> possibleBiomes;

    protected BiomeSource() {
    }

    protected abstract MapCodec<? extends BiomeSource> codec();

    protected abstract Stream<Holder<Biome>> collectPossibleBiomes();

    /** Every biome this source can return, in first-seen order; computed once. */
    public Set<Holder<Biome>> possibleBiomes() {
        Set<Holder<Biome>> biomes = possibleBiomes;
        if (biomes == null) {
            Set<Holder<Biome>> collected = new LinkedHashSet<>();
            collectPossibleBiomes().forEach(collected::add);
            biomes = Collections.unmodifiableSet(collected);
            possibleBiomes = biomes;
        }
        return biomes;
    }

    @Override
    public abstract Holder<Biome> getNoiseBiome(int quartX, int quartY, int quartZ, Climate.Sampler sampler);

    /**
     * The first position, in a horizontal spiral of {@code skipStep} steps around {@code origin} and heights running
     * outward from the origin's Y, whose biome matches; null when none within {@code searchRadius}.
     */
    public @Nullable Pair<BlockPos, Holder<Biome>> findClosestBiome3d(final BlockPos origin, final int searchRadius,
                                                                       final int skipStep, final int skipVerticalStep,
                                                                       final Predicate<Holder<Biome>> predicate,
                                                                       final Climate.Sampler sampler,
                                                                       final LevelReader level) {
        Set<Holder<Biome>> candidates = possibleBiomes().stream().filter(predicate)
                .collect(Collectors.toUnmodifiableSet());
        if (candidates.isEmpty()) {
            return null;
        }
        int radiusInSteps = Math.floorDiv(searchRadius, skipStep);
        int[] ys = Mth.outFromOrigin(origin.getY(), level.getMinY() + 1, level.getMaxY() + 1, skipVerticalStep)
                .toArray();
        for (BlockPos.MutableBlockPos offset : BlockPos.spiralAround(BlockPos.ZERO, radiusInSteps, Direction.EAST,
                Direction.SOUTH)) {
            int blockX = origin.getX() + offset.getX() * skipStep;
            int blockZ = origin.getZ() + offset.getZ() * skipStep;
            for (int blockY : ys) {
                Holder<Biome> biome = getNoiseBiome(QuartPos.fromBlock(blockX), QuartPos.fromBlock(blockY),
                        QuartPos.fromBlock(blockZ), sampler);
                if (candidates.contains(biome)) {
                    return Pair.of(new BlockPos(blockX, blockY, blockZ), biome);
                }
            }
        }
        return null;
    }
}
