package dev.mc3.compat.dh;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.core.Holder;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.DataLayer;
import net.minecraft.world.level.chunk.LevelChunkSection;

import org.jetbrains.annotations.Nullable;

/**
 * Turns a stack of cube sections into a top-down list of constant-state runs for one (x, z)
 * column, clipped to the window Distant Horizons is shown. Long stretches of identical blocks
 * collapse into a single run. Pure data in, pure data out.
 */
public final class DhColumnBuilder {
    /** One cube section slice of the column. Null light arrays fall back to computed defaults. */
    public record CubeSlice(int minY, LevelChunkSection section, byte @Nullable [] skyLight, byte @Nullable [] blockLight) {}

    /** A vertical run: blocks in {@code [bottom, topExclusive)} share state, biome, and light. */
    public record Run(int bottom, int topExclusive, BlockState state, Holder<Biome> biome, int skyLight, int blockLight) {}

    private static final class Acc {
        int bottom;
        final int topExclusive;
        final BlockState state;
        final Holder<Biome> biome;
        final int skyLight;
        final int blockLight;

        Acc(int bottom, int topExclusive, BlockState state, Holder<Biome> biome, int skyLight, int blockLight) {
            this.bottom = bottom;
            this.topExclusive = topExclusive;
            this.state = state;
            this.biome = biome;
            this.skyLight = skyLight;
            this.blockLight = blockLight;
        }

        Run freeze() {
            return new Run(this.bottom, this.topExclusive, this.state, this.biome, this.skyLight, this.blockLight);
        }
    }

    private static final BlockState AIR = Blocks.AIR.defaultBlockState();

    private DhColumnBuilder() {
    }

    /**
     * Builds the column's runs, ordered top-down, covering the window contiguously (the bottom
     * run extends to 0). Gaps not covered by cubes are filled with synthetic air: skylight 15
     * in skylit levels, 0 otherwise.
     *
     * @param windowMinY inclusive low edge of the clip window, usually {@link DistantHorizonsCompat#windowMinY()}
     */
    public static List<Run> buildColumn(List<CubeSlice> cubes, int x, int z, int windowMinY,
                                        boolean skylit, Holder<Biome> fallbackBiome) {
        int windowMaxY = DistantHorizonsCompat.windowMaxY(windowMinY);
        List<CubeSlice> ordered = new ArrayList<>(cubes);
        ordered.sort((a, b) -> Integer.compare(b.minY(), a.minY()));
        List<Acc> runs = new ArrayList<>();
        int cursor = windowMaxY;
        // Air gaps take the biome of the last block read above them.
        Holder<Biome> airBiome = fallbackBiome;
        int airSky = skylit ? 15 : 0;
        for (CubeSlice cube : ordered) {
            int cubeTop = cube.minY() + 16;
            if (cube.minY() >= windowMaxY || cubeTop <= windowMinY) {
                continue; // disjoint from the window
            }
            int top = Math.min(cubeTop, windowMaxY);
            int bottom = Math.max(cube.minY(), windowMinY);
            if (top > cursor) {
                continue; // overlaps a higher cube already emitted: skip it entirely (not even its biome reads)
            }
            if (top < cursor) {
                append(runs, cursor - windowMinY, top - windowMinY, AIR, airBiome, airSky, 0);
            }
            LevelChunkSection section = cube.section();
            if (section.hasOnlyAir()) {
                append(runs, top - windowMinY, bottom - windowMinY, AIR, airBiome, airSky, 0);
            } else {
                DataLayer sky = cube.skyLight() == null ? null : new DataLayer(cube.skyLight());
                DataLayer block = cube.blockLight() == null ? null : new DataLayer(cube.blockLight());
                for (int absY = top - 1; absY >= bottom; absY--) {
                    int ly = absY - cube.minY();
                    BlockState state = section.getBlockState(x, ly, z);
                    Holder<Biome> biome = section.getNoiseBiome(x >> 2, ly >> 2, z >> 2);
                    airBiome = biome;
                    int skyLevel = sky != null ? sky.get(x, ly, z) : (skylit && state.isAir() ? 15 : 0);
                    int blockLevel = block != null ? block.get(x, ly, z) : 0;
                    append(runs, absY + 1 - windowMinY, absY - windowMinY, state, biome, skyLevel, blockLevel);
                }
            }
            cursor = bottom;
        }
        if (runs.isEmpty()) {
            return List.of(new Run(0, DistantHorizonsCompat.WINDOW_HEIGHT, AIR, fallbackBiome, airSky, 0));
        }
        // Contiguous window, bottom-anchored.
        runs.getLast().bottom = 0;
        Acc first = runs.getFirst();
        if (first.topExclusive < DistantHorizonsCompat.WINDOW_HEIGHT) {
            runs.addFirst(new Acc(first.topExclusive, DistantHorizonsCompat.WINDOW_HEIGHT, AIR, first.biome, airSky, 0));
        }
        List<Run> frozen = new ArrayList<>(runs.size());
        for (Acc r : runs) {
            frozen.add(r.freeze());
        }
        return frozen;
    }

    private static void append(List<Acc> runs, int top, int bottom, BlockState state, Holder<Biome> biome, int sky, int block) {
        if (top <= bottom) {
            return;
        }
        if (!runs.isEmpty()) {
            Acc previous = runs.getLast();
            if (previous.bottom == top && previous.state == state && previous.biome == biome
                && previous.skyLight == sky && previous.blockLight == block) {
                previous.bottom = bottom; // coalesce identical neighbors
                return;
            }
        }
        runs.add(new Acc(bottom, top, state, biome, sky, block));
    }
}
