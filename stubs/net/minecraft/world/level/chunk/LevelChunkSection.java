// Stand-in for Minecraft's net.minecraft.world.level.chunk.LevelChunkSection (not the real class): only what dev.mc3 calls.
package net.minecraft.world.level.chunk;

import java.util.function.Predicate;

import net.minecraft.core.Holder;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.biome.BiomeResolver;
import net.minecraft.world.level.biome.Climate;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.material.FluidState;

/** 16x16x16 block states and 4x4x4 biomes, counting its non-air blocks. */
public class LevelChunkSection {
    private short nonEmptyBlockCount;
    private short fluidCount;
    private final PalettedContainer<BlockState> states;
    private PalettedContainerRO<Holder<Biome>> biomes;

    public LevelChunkSection(PalettedContainer<BlockState> states, PalettedContainerRO<Holder<Biome>> biomes) {
        this.states = states;
        this.biomes = biomes;
        recalcBlockCounts();
    }

    public LevelChunkSection(PalettedContainerFactory containerFactory) {
        this.states = containerFactory.createForBlockStates();
        this.biomes = containerFactory.createForBiomes();
    }

    public BlockState getBlockState(int x, int y, int z) {
        return states.get(x, y, z);
    }

    public FluidState getFluidState(int x, int y, int z) {
        return states.get(x, y, z).getFluidState();
    }

    public void acquire() {
        states.acquire();
    }

    public void release() {
        states.release();
    }

    public BlockState setBlockState(int x, int y, int z, BlockState state) {
        return setBlockState(x, y, z, state, true);
    }

    /**
     * Counts non-air blocks and blocks holding any fluid, but keeps no count of randomly ticking
     * blocks, here or in recalcBlockCounts, unlike Minecraft's section, which tracks that count
     * alongside these two.
     */
    public BlockState setBlockState(int x, int y, int z, BlockState state, boolean checkThreading) {
        BlockState previous = checkThreading ? states.getAndSet(x, y, z, state) : states.getAndSetUnchecked(x, y, z, state);
        if (!previous.isAir()) {
            nonEmptyBlockCount--;
        }
        if (!previous.getFluidState().isEmpty()) {
            fluidCount--;
        }
        if (!state.isAir()) {
            nonEmptyBlockCount++;
        }
        if (!state.getFluidState().isEmpty()) {
            fluidCount++;
        }
        return previous;
    }

    public boolean hasOnlyAir() {
        return nonEmptyBlockCount == 0;
    }

    public boolean maybeHas(Predicate<BlockState> predicate) {
        return states.maybeHas(predicate);
    }

    public void recalcBlockCounts() {
        int[] counts = new int[2];
        states.count((state, count) -> {
            if (!state.isAir()) {
                counts[0] += count;
            }
            if (!state.getFluidState().isEmpty()) {
                counts[1] += count;
            }
        });
        nonEmptyBlockCount = (short) counts[0];
        fluidCount = (short) counts[1];
    }

    public PalettedContainer<BlockState> getStates() {
        return states;
    }

    public PalettedContainerRO<Holder<Biome>> getBiomes() {
        return biomes;
    }

    public Holder<Biome> getNoiseBiome(int x, int y, int z) {
        return biomes.get(x, y, z);
    }

    /** Samples every 4x4x4 biome cell from the resolver, at quart coordinates from the given origin. */
    public void fillBiomesFromNoise(BiomeResolver resolver, Climate.Sampler sampler, int quartMinX, int quartMinY, int quartMinZ) {
        PalettedContainer<Holder<Biome>> filled = biomes.recreate();
        for (int x = 0; x < 4; x++) {
            for (int y = 0; y < 4; y++) {
                for (int z = 0; z < 4; z++) {
                    filled.getAndSetUnchecked(x, y, z,
                            resolver.getNoiseBiome(quartMinX + x, quartMinY + y, quartMinZ + z, sampler));
                }
            }
        }
        biomes = filled;
    }

    public void write(FriendlyByteBuf buf) {
        buf.writeShort(nonEmptyBlockCount);
        states.write(buf);
        biomes.write(buf);
    }

    public void read(FriendlyByteBuf buf) {
        nonEmptyBlockCount = buf.readShort();
        states.read(buf);
        PalettedContainer<Holder<Biome>> readBiomes = biomes.recreate();
        readBiomes.read(buf);
        biomes = readBiomes;
        recalcBlockCounts();
    }

    public LevelChunkSection copy() {
        return new LevelChunkSection(states.copy(), biomes.copy());
    }
}
