// Stand-in for Minecraft's net.minecraft.core.registries.BuiltInRegistries (not the real class): only what dev.mc3
// and the stand-ins call. Each registry loads the class that fills it on its first lookup. The stand-in keeps the
// world-generation data (biomes, noises, noise settings, structures, placed features) here too, as fixed content.
package net.minecraft.core.registries;

import java.util.List;
import java.util.Map;
import java.util.function.Function;
import java.util.stream.Collectors;

import com.mojang.serialization.MapCodec;

import org.jetbrains.annotations.Nullable;

import net.minecraft.core.MappedRegistry;
import net.minecraft.core.Registry;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.TicketType;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.biome.BiomeSource;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.chunk.ChunkGenerator;
import net.minecraft.world.level.levelgen.NoiseGeneratorSettings;
import net.minecraft.world.level.levelgen.placement.PlacedFeature;
import net.minecraft.world.level.levelgen.structure.Structure;
import net.minecraft.world.level.levelgen.structure.StructureSet;
import net.minecraft.world.level.levelgen.synth.NormalNoise;
import net.minecraft.world.level.material.Fluid;

public final class BuiltInRegistries {
    public static final Registry<Block> BLOCK =
            new MappedRegistry<>(Registries.BLOCK, "net.minecraft.world.level.block.Blocks");
    public static final Registry<Fluid> FLUID =
            new MappedRegistry<>(Registries.FLUID, "net.minecraft.world.level.material.Fluids");
    public static final Registry<BlockEntityType<?>> BLOCK_ENTITY_TYPE =
            new MappedRegistry<>(Registries.BLOCK_ENTITY_TYPE, "net.minecraft.world.level.block.entity.BlockEntityType");
    public static final Registry<EntityType<?>> ENTITY_TYPE =
            new MappedRegistry<>(Registries.ENTITY_TYPE, "net.minecraft.world.entity.EntityType");
    public static final Registry<TicketType> TICKET_TYPE =
            new MappedRegistry<>(Registries.TICKET_TYPE, "net.minecraft.server.level.TicketType");
    public static final Registry<MapCodec<? extends ChunkGenerator>> CHUNK_GENERATOR =
            new MappedRegistry<>(Registries.CHUNK_GENERATOR, "net.minecraft.world.level.chunk.ChunkGenerators");
    public static final Registry<MapCodec<? extends BiomeSource>> BIOME_SOURCE =
            new MappedRegistry<>(Registries.BIOME_SOURCE, "net.minecraft.world.level.biome.BiomeSources");
    public static final Registry<Biome> BIOME =
            new MappedRegistry<>(Registries.BIOME, "net.minecraft.world.level.biome.Biomes");
    public static final Registry<NormalNoise.NoiseParameters> NOISE =
            new MappedRegistry<>(Registries.NOISE, "net.minecraft.world.level.levelgen.Noises");
    public static final Registry<NoiseGeneratorSettings> NOISE_SETTINGS =
            new MappedRegistry<>(Registries.NOISE_SETTINGS, "net.minecraft.world.level.levelgen.NoiseGeneratorSettings");
    public static final Registry<Structure> STRUCTURE =
            new MappedRegistry<>(Registries.STRUCTURE, "net.minecraft.world.level.levelgen.structure.BuiltinStructures");
    public static final Registry<StructureSet> STRUCTURE_SET = new MappedRegistry<>(Registries.STRUCTURE_SET);
    public static final Registry<PlacedFeature> PLACED_FEATURE =
            new MappedRegistry<>(Registries.PLACED_FEATURE, "net.minecraft.world.level.biome.Biomes");

    private static final Map<ResourceKey<?>, Registry<?>> BY_KEY = List.<Registry<?>>of(BLOCK, FLUID,
                    BLOCK_ENTITY_TYPE, ENTITY_TYPE, TICKET_TYPE, CHUNK_GENERATOR, BIOME_SOURCE, BIOME, NOISE,
                    NOISE_SETTINGS, STRUCTURE, STRUCTURE_SET, PLACED_FEATURE).stream()
            .collect(Collectors.toUnmodifiableMap(Registry::key, Function.identity()));

    private BuiltInRegistries() {
    }

    /** The built-in registry under {@code key}, or null; the fallback of {@link net.minecraft.core.RegistryAccess}. */
    public static @Nullable Registry<?> byKey(ResourceKey<?> key) {
        // Minecraft's BuiltInRegistries has no byKey; it reaches its registries through the
        // REGISTRY registry. Here only the thirteen registries in BY_KEY are found, and any other
        // key gives null.
        return BY_KEY.get(key);
    }
}
