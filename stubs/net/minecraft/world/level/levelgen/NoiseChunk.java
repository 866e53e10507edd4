// Stand-in for Minecraft's net.minecraft.world.level.levelgen.NoiseChunk (not the real class): only what dev.mc3 calls.
package net.minecraft.world.level.levelgen;

import it.unimi.dsi.fastutil.longs.Long2DoubleOpenHashMap;
import it.unimi.dsi.fastutil.longs.Long2IntFunction;
import it.unimi.dsi.fastutil.longs.Long2IntMap;
import it.unimi.dsi.fastutil.longs.Long2IntOpenHashMap;

import net.minecraft.core.QuartPos;
import net.minecraft.world.level.biome.Climate;
import net.minecraft.world.level.chunk.ChunkAccess;
import net.minecraft.world.level.levelgen.blending.Blender;

import org.jspecify.annotations.Nullable;

/**
 * Per-chunk noise sampling state of a noise generator. Stand-in: the density-function terrain is not rebuilt; a noise
 * chunk evaluates the plain height field of {@link NoiseBasedChunkGenerator} and carries the chunk's aquifer, which
 * fills as its fluid picker says.
 *
 * <p>The height field: at the corners of the {@link NoiseSettings} cells the climate sampler's continentalness and
 * erosion give a surface height around sea level ({@code seaLevel + 4 + 48·continentalness − 12·erosion}); columns in
 * between interpolate bilinearly. The preliminary surface level of a column is the Y just above its top default
 * block.
 */
public class NoiseChunk {
    private static final double AMPLITUDE = 48.0;

    private final NoiseGeneratorSettings settings;
    private final RandomState randomState;
    private final Aquifer aquifer;
    private final Long2IntMap preliminarySurfaceLevel = new Long2IntOpenHashMap();
    private final Long2DoubleOpenHashMap cornerHeights = new Long2DoubleOpenHashMap();

    private NoiseChunk(final NoiseGeneratorSettings settings, final RandomState randomState, final Aquifer aquifer) {
        this.settings = settings;
        this.randomState = randomState;
        this.aquifer = aquifer;
    }

    /** A noise chunk for {@code chunk}; the stand-in reads nothing of the chunk, so single-column queries pass null. */
    public static NoiseChunk forChunk(final @Nullable ChunkAccess chunk, final RandomState randomState,
                                      final Beardifier beardifier, final NoiseGeneratorSettings settings,
                                      final Aquifer.FluidPicker fluidPicker, final Blender blender) {
        return new NoiseChunk(settings, randomState, Aquifer.createDisabled(fluidPicker));
    }

    public Aquifer aquifer() {
        return aquifer;
    }

    /** The Y just above the top default block of the column at ({@code blockX}, {@code blockZ}). */
    public int preliminarySurfaceLevel(final int blockX, final int blockZ) {
        long column = (blockX & 0xFFFFFFFFL) | (blockZ & 0xFFFFFFFFL) << 32;
        synchronized (preliminarySurfaceLevel) {
            return preliminarySurfaceLevel.computeIfAbsent(column, (Long2IntFunction) this::computePreliminarySurfaceLevel);
        }
    }

    private int computePreliminarySurfaceLevel(final long column) {
        int blockX = (int) column;
        int blockZ = (int) (column >>> 32);
        int cellWidth = Math.max(1, settings.noiseSettings().getCellWidth());
        int x0 = Math.floorDiv(blockX, cellWidth) * cellWidth;
        int z0 = Math.floorDiv(blockZ, cellWidth) * cellWidth;
        double fx = (blockX - x0) / (double) cellWidth;
        double fz = (blockZ - z0) / (double) cellWidth;
        double h00 = cornerHeight(x0, z0);
        double h10 = cornerHeight(x0 + cellWidth, z0);
        double h01 = cornerHeight(x0, z0 + cellWidth);
        double h11 = cornerHeight(x0 + cellWidth, z0 + cellWidth);
        double top = h00 + fx * (h10 - h00);
        double bottom = h01 + fx * (h11 - h01);
        return (int) Math.floor(top + fz * (bottom - top));
    }

    private double cornerHeight(final int blockX, final int blockZ) {
        long corner = (blockX & 0xFFFFFFFFL) | (blockZ & 0xFFFFFFFFL) << 32;
        synchronized (cornerHeights) {
            if (cornerHeights.containsKey(corner)) {
                return cornerHeights.get(corner);
            }
        }
        Climate.TargetPoint climate = randomState.sampler().sample(
                QuartPos.fromBlock(blockX), QuartPos.fromBlock(settings.seaLevel()), QuartPos.fromBlock(blockZ));
        double height = settings.seaLevel() + 4.0
                + Climate.unquantizeCoord(climate.continentalness()) * AMPLITUDE
                - Climate.unquantizeCoord(climate.erosion()) * AMPLITUDE * 0.25;
        synchronized (cornerHeights) {
            cornerHeights.put(corner, height);
        }
        return height;
    }
}
