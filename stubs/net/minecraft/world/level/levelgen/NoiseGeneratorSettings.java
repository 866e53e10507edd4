// Stand-in for Minecraft's net.minecraft.world.level.levelgen.NoiseGeneratorSettings (not the real class): only what dev.mc3 calls.
package net.minecraft.world.level.levelgen;

import com.mojang.serialization.Codec;
import com.mojang.serialization.DataResult;

import java.util.List;

import net.minecraft.core.Holder;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.level.biome.Climate;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;

/**
 * Settings of a noise generator. Loading this class registers the stand-in overworld settings (Y -64..319, sea level
 * 63, stone and water) in the noise-settings registry; settings are named in data by their registry id.
 */
public record NoiseGeneratorSettings(
        NoiseSettings noiseSettings,
        BlockState defaultBlock,
        BlockState defaultFluid,
        NoiseRouter noiseRouter,
        SurfaceRules.RuleSource surfaceRule,
        List<Climate.ParameterPoint> spawnTarget,
        int seaLevel,
        boolean disableMobGeneration,
        boolean aquifersEnabled,
        boolean oreVeinsEnabled,
        boolean useLegacyRandomSource) {

    public static final ResourceKey<NoiseGeneratorSettings> OVERWORLD = key("overworld");
    /**
     * Only OVERWORLD is registered below, so decoding any of these other ids fails with the
     * unknown-noise-settings error.
     */
    public static final ResourceKey<NoiseGeneratorSettings> LARGE_BIOMES = key("large_biomes");
    public static final ResourceKey<NoiseGeneratorSettings> AMPLIFIED = key("amplified");
    public static final ResourceKey<NoiseGeneratorSettings> END = key("end");
    public static final ResourceKey<NoiseGeneratorSettings> CAVES = key("caves");
    public static final ResourceKey<NoiseGeneratorSettings> FLOATING_ISLANDS = key("floating_islands");

    /** A registered settings id, resolved in the noise-settings registry. */
    public static final Codec<Holder<NoiseGeneratorSettings>> CODEC = Identifier.CODEC.comapFlatMap(
            id -> BuiltInRegistries.NOISE_SETTINGS.get(ResourceKey.create(Registries.NOISE_SETTINGS, id))
                    .<DataResult<Holder<NoiseGeneratorSettings>>>map(DataResult::success)
                    .orElseGet(() -> DataResult.error(() -> "Unknown noise settings: " + id)),
            holder -> holder.unwrapKey()
                    .orElseThrow(() -> new IllegalStateException("Unregistered noise settings cannot be encoded"))
                    .identifier());

    static {
        // Registers into a static registry when the class loads, with no surface rule and an empty
        // spawn target. Minecraft instead fills a data-driven worldgen registry from its bootstrap
        // and data packs, its overworld settings carry surface rules and spawn targets, and its
        // codec also reads settings written inline, where this one decodes only registered ids.
        BuiltInRegistries.NOISE_SETTINGS.register(OVERWORLD, new NoiseGeneratorSettings(
                new NoiseSettings(-64, 384, 1, 2),
                Blocks.STONE.defaultBlockState(),
                Blocks.WATER.defaultBlockState(),
                new NoiseRouter(
                        new DensityFunction.NoiseHolder(Noises.TEMPERATURE_HOLDER),
                        new DensityFunction.NoiseHolder(Noises.VEGETATION_HOLDER),
                        new DensityFunction.NoiseHolder(Noises.CONTINENTALNESS_HOLDER),
                        new DensityFunction.NoiseHolder(Noises.EROSION_HOLDER),
                        new DensityFunction.NoiseHolder(Noises.RIDGE_HOLDER)),
                SurfaceRules.NONE,
                List.of(),
                63,
                false,
                true,
                true,
                false));
    }

    private static ResourceKey<NoiseGeneratorSettings> key(final String name) {
        return ResourceKey.create(Registries.NOISE_SETTINGS, Identifier.fromNamespaceAndPath("minecraft", name));
    }

    public boolean isAquifersEnabled() {
        return aquifersEnabled;
    }
}
