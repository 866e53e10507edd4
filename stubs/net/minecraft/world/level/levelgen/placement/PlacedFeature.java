// Stand-in for Minecraft's net.minecraft.world.level.levelgen.placement.PlacedFeature (not the real class): only what dev.mc3 calls.
package net.minecraft.world.level.levelgen.placement;

import com.mojang.serialization.Codec;
import com.mojang.serialization.DataResult;

import java.util.List;
import java.util.Optional;
import java.util.stream.Stream;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Holder;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.WorldGenLevel;
import net.minecraft.world.level.chunk.ChunkGenerator;
import net.minecraft.world.level.levelgen.feature.ConfiguredFeature;

/** A configured feature and the placement steps that choose where it is tried. */
public record PlacedFeature(Holder<ConfiguredFeature<?, ?>> feature, List<PlacementModifier> placement) {
    /** A registered placed-feature id, resolved in the placed-feature registry. */
    public static final Codec<Holder<PlacedFeature>> CODEC = Identifier.CODEC.comapFlatMap(
            id -> BuiltInRegistries.PLACED_FEATURE.get(ResourceKey.create(Registries.PLACED_FEATURE, id))
                    .<DataResult<Holder<PlacedFeature>>>map(DataResult::success)
                    .orElseGet(() -> DataResult.error(() -> "Unknown placed feature: " + id)),
            holder -> holder.unwrapKey()
                    .orElseThrow(() -> new IllegalStateException("Unregistered placed feature cannot be encoded"))
                    .identifier());

    public PlacedFeature {
        placement = List.copyOf(placement);
    }

    /** Places through the placement steps, with this feature as the one biome filters check. */
    public boolean placeWithBiomeCheck(final WorldGenLevel level, final ChunkGenerator generator,
                                       final RandomSource random, final BlockPos origin) {
        return placeWithContext(new PlacementContext(level, generator, Optional.of(this)), random, origin);
    }

    private boolean placeWithContext(final PlacementContext context, final RandomSource random,
                                     final BlockPos origin) {
        Stream<BlockPos> positions = Stream.of(origin);
        for (PlacementModifier modifier : placement) {
            positions = positions.flatMap(pos -> modifier.getPositions(context, random, pos));
        }
        ConfiguredFeature<?, ?> configured = feature.value();
        boolean[] placed = new boolean[1];
        positions.forEach(pos -> {
            if (configured.place(context.getLevel(), context.generator(), random, pos)) {
                placed[0] = true;
            }
        });
        return placed[0];
    }
}
