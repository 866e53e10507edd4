// Stand-in for Minecraft's net.minecraft.world.level.biome.Biomes (not the real class): only what dev.mc3 calls.
package net.minecraft.world.level.biome;

import java.util.List;

import net.minecraft.core.Holder;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.util.RandomSource;
import net.minecraft.util.valueproviders.IntProvider;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.MobCategory;
import net.minecraft.world.level.levelgen.GenerationStep;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.level.levelgen.VerticalAnchor;
import net.minecraft.world.level.levelgen.carver.CaveWorldCarver;
import net.minecraft.world.level.levelgen.feature.ConfiguredFeature;
import net.minecraft.world.level.levelgen.feature.Feature;
import net.minecraft.world.level.levelgen.feature.configurations.NoneFeatureConfiguration;
import net.minecraft.world.level.levelgen.placement.BiomeFilter;
import net.minecraft.world.level.levelgen.placement.HeightRangePlacement;
import net.minecraft.world.level.levelgen.placement.HeightmapPlacement;
import net.minecraft.world.level.levelgen.placement.InSquarePlacement;
import net.minecraft.world.level.levelgen.placement.PlacedFeature;
import net.minecraft.world.level.levelgen.placement.RandomOffsetPlacement;
import net.minecraft.world.level.levelgen.placement.RarityFilter;

/**
 * Biome keys. Loading this class registers the stand-in biome, {@code minecraft:plains}, and its two placed
 * features: {@code minecraft:trees_plains} (one tree a chunk: in-square, onto the ocean-floor heightmap, biome
 * filter) and {@code minecraft:flower_plains} (every other chunk: in-square, a height between Y 48 and 112, a random
 * offset of up to 3 blocks sideways, biome filter; the flower then falls onto the ground below). Pigs and zombies
 * spawn there.
 */
public final class Biomes {
    /**
     * Loading this class registers content here, unlike Minecraft, where Biomes only declares keys
     * and the plains biome and its placed features come from the data-driven registries.
     */
    public static final ResourceKey<Biome> PLAINS = key("plains");

    public static final ResourceKey<PlacedFeature> TREES_PLAINS = placedKey("trees_plains");
    public static final ResourceKey<PlacedFeature> FLOWER_PLAINS = placedKey("flower_plains");

    static {
        Holder<ConfiguredFeature<?, ?>> tree =
                Holder.direct(new ConfiguredFeature<>(Feature.TREE, NoneFeatureConfiguration.INSTANCE));
        Holder<ConfiguredFeature<?, ?>> flower =
                Holder.direct(new ConfiguredFeature<>(Feature.FLOWER, NoneFeatureConfiguration.INSTANCE));
        Holder<PlacedFeature> trees = BuiltInRegistries.PLACED_FEATURE.register(TREES_PLAINS, new PlacedFeature(tree,
                List.of(InSquarePlacement.spread(),
                        HeightmapPlacement.onHeightmap(Heightmap.Types.OCEAN_FLOOR),
                        BiomeFilter.biome())));
        Holder<PlacedFeature> flowers = BuiltInRegistries.PLACED_FEATURE.register(FLOWER_PLAINS, new PlacedFeature(flower,
                List.of(RarityFilter.onAverageOnceEvery(2),
                        InSquarePlacement.spread(),
                        HeightRangePlacement.uniform(VerticalAnchor.absolute(48), VerticalAnchor.absolute(112)),
                        RandomOffsetPlacement.of(uniform(-3, 3), uniform(0, 0)),
                        BiomeFilter.biome())));
        BuiltInRegistries.BIOME.register(PLAINS, new Biome.BiomeBuilder()
                .hasPrecipitation(true)
                .temperature(0.8F)
                .downfall(0.4F)
                .specialEffects(new BiomeSpecialEffects(0x3F76E4))
                .generationSettings(new BiomeGenerationSettings.PlainBuilder()
                        .addCarver(Holder.direct(new CaveWorldCarver()))
                        .addFeature(GenerationStep.Decoration.VEGETAL_DECORATION, trees)
                        .addFeature(GenerationStep.Decoration.VEGETAL_DECORATION, flowers)
                        .build())
                .mobSpawnSettings(new MobSpawnSettings.Builder()
                        .addSpawn(MobCategory.CREATURE, 10, new MobSpawnSettings.SpawnerData(EntityType.PIG, 2, 4))
                        .addSpawn(MobCategory.MONSTER, 100, new MobSpawnSettings.SpawnerData(EntityType.ZOMBIE, 1, 4))
                        .build())
                .build());
    }

    private Biomes() {
    }

    private static ResourceKey<Biome> key(final String name) {
        return ResourceKey.create(Registries.BIOME, Identifier.fromNamespaceAndPath("minecraft", name));
    }

    private static ResourceKey<PlacedFeature> placedKey(final String name) {
        return ResourceKey.create(Registries.PLACED_FEATURE, Identifier.fromNamespaceAndPath("minecraft", name));
    }

    /** An integer drawn uniformly from [min, max]. */
    private static IntProvider uniform(final int min, final int max) {
        return new IntProvider() {
            @Override
            public int sample(final RandomSource random) {
                return min + random.nextInt(max - min + 1);
            }
        };
    }
}
