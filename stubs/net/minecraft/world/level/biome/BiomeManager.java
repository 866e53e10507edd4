// Stand-in for Minecraft's net.minecraft.world.level.biome.BiomeManager (not the real class): only what dev.mc3 calls.
package net.minecraft.world.level.biome;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Holder;
import net.minecraft.core.QuartPos;

/**
 * Biome lookups at block positions over a quart-resolution source. Stand-in: a block reads the biome of the quart
 * cell holding it (the real manager's seeded zoom jitter is not rebuilt).
 */
public class BiomeManager {
    private final NoiseBiomeSource noiseBiomeSource;
    private final long biomeZoomSeed;

    public BiomeManager(final NoiseBiomeSource noiseBiomeSource, final long biomeZoomSeed) {
        this.noiseBiomeSource = noiseBiomeSource;
        this.biomeZoomSeed = biomeZoomSeed;
    }

    /** The first eight bytes (little-endian) of the SHA-256 of the seed's little-endian bytes. */
    public static long obfuscateSeed(final long seed) {
        try {
            byte[] input = ByteBuffer.allocate(Long.BYTES).order(ByteOrder.LITTLE_ENDIAN).putLong(seed).array();
            byte[] digest = MessageDigest.getInstance("SHA-256").digest(input);
            return ByteBuffer.wrap(digest, 0, Long.BYTES).order(ByteOrder.LITTLE_ENDIAN).getLong();
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException("SHA-256 unavailable", e);
        }
    }

    public BiomeManager withDifferentSource(final NoiseBiomeSource source) {
        return new BiomeManager(source, biomeZoomSeed);
    }

    public Holder<Biome> getBiome(final BlockPos pos) {
        return noiseBiomeSource.getNoiseBiome(
                QuartPos.fromBlock(pos.getX()), QuartPos.fromBlock(pos.getY()), QuartPos.fromBlock(pos.getZ()));
    }

    public Holder<Biome> getNoiseBiomeAtQuart(final int quartX, final int quartY, final int quartZ) {
        return noiseBiomeSource.getNoiseBiome(quartX, quartY, quartZ);
    }

    public interface NoiseBiomeSource {
        Holder<Biome> getNoiseBiome(int quartX, int quartY, int quartZ);
    }
}
