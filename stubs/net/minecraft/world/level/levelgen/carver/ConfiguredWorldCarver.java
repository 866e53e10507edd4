// Stand-in for Minecraft's net.minecraft.world.level.levelgen.carver.ConfiguredWorldCarver (not the real class): only what dev.mc3 calls.
package net.minecraft.world.level.levelgen.carver;

import java.util.function.Function;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Holder;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.chunk.CarvingMask;
import net.minecraft.world.level.chunk.ChunkAccess;
import net.minecraft.world.level.levelgen.Aquifer;

/**
 * A carver with its configuration: whether it starts in a chunk, and carving out of the chunk what it reaches from
 * its source chunk. Stand-in: the one kind is the plain {@link CaveWorldCarver} of the stand-in biomes.
 */
public abstract class ConfiguredWorldCarver<WC> {

    public abstract boolean isStartChunk(RandomSource random);

    public abstract boolean carve(CarvingContext context, ChunkAccess chunk, Function<BlockPos, Holder<Biome>> biomeGetter,
                                  RandomSource random, Aquifer aquifer, ChunkPos sourceChunkPos, CarvingMask mask);
}
