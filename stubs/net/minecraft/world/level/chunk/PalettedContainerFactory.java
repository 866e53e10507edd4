// Stand-in for Minecraft's net.minecraft.world.level.chunk.PalettedContainerFactory (not the real class): only what dev.mc3 calls.
package net.minecraft.world.level.chunk;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Function;

import com.mojang.serialization.Codec;

import net.minecraft.core.Holder;
import net.minecraft.core.HolderLookup;
import net.minecraft.core.RegistryAccess;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;

/** Makes block-state and biome containers (air, and plains or the first biome) with their wire ids and codecs. */
public final class PalettedContainerFactory {
    private final PalettedContainer.Strategy<BlockState> blockStrategy;
    private final PalettedContainer.Strategy<Holder<Biome>> biomeStrategy;
    private final Holder<Biome> defaultBiome;
    private final Codec<PalettedContainer<BlockState>> blockStatesCodec;
    private final Codec<PalettedContainerRO<Holder<Biome>>> biomeCodec;

    private PalettedContainerFactory(PalettedContainer.Strategy<Holder<Biome>> biomeStrategy, Holder<Biome> defaultBiome,
                                     Function<String, Holder<Biome>> biomeByName) {
        this.blockStrategy = new PalettedContainer.Strategy<>(4, Block::getId, Block.BLOCK_STATE_REGISTRY::byId);
        this.biomeStrategy = biomeStrategy;
        this.defaultBiome = defaultBiome;
        BlockState air = Blocks.AIR.defaultBlockState();
        // Each state is saved by its block's name alone and read back as that block's default
        // state, so properties are lost. The game saves the full state with its properties.
        this.blockStatesCodec = PalettedContainer.codec(blockStrategy, air,
                state -> String.valueOf(BuiltInRegistries.BLOCK.getKey(state.getBlock())),
                name -> {
                    Identifier id = Identifier.tryParse(name);
                    Block block = id == null ? null : BuiltInRegistries.BLOCK.getValue(id);
                    return block == null ? null : block.defaultBlockState();
                });
        this.biomeCodec = PalettedContainer.codec(biomeStrategy, defaultBiome,
                biome -> biome.unwrapKey().map(key -> key.identifier().toString()).orElse(""),
                biomeByName).xmap(container -> container, container -> (PalettedContainer<Holder<Biome>>) container);
    }

    public static PalettedContainerFactory create(RegistryAccess registryAccess) {
        HolderLookup.RegistryLookup<Biome> biomes = registryAccess.lookupOrThrow(Registries.BIOME);
        List<Holder<Biome>> byId = List.copyOf(biomes.listElements().map(h -> (Holder<Biome>) h).toList());
        Map<Holder<Biome>, Integer> ids = new HashMap<>();
        for (int i = 0; i < byId.size(); i++) {
            ids.put(byId.get(i), i);
        }
        // When plains is missing, this falls back to the first listed biome. The game requires the
        // plains biome to exist.
        Holder<Biome> plains = biomes.get(ResourceKey.create(Registries.BIOME, Identifier.fromNamespaceAndPath("minecraft", "plains")))
                .<Holder<Biome>>map(h -> h)
                .orElseGet(() -> byId.getFirst());
        Map<String, Holder<Biome>> byName = new HashMap<>();
        for (Holder<Biome> biome : byId) {
            biome.unwrapKey().ifPresent(key -> byName.put(key.identifier().toString(), biome));
        }
        return new PalettedContainerFactory(new PalettedContainer.Strategy<>(2, h -> ids.getOrDefault(h, 0), byId::get),
                plains, byName::get);
    }

    public PalettedContainer<BlockState> createForBlockStates() {
        return new PalettedContainer<>(blockStrategy, Blocks.AIR.defaultBlockState());
    }

    public PalettedContainer<Holder<Biome>> createForBiomes() {
        return new PalettedContainer<>(biomeStrategy, defaultBiome);
    }

    public Codec<PalettedContainer<BlockState>> blockStatesContainerCodec() {
        return blockStatesCodec;
    }

    public Codec<PalettedContainerRO<Holder<Biome>>> biomeContainerCodec() {
        return biomeCodec;
    }
}
