/*
 * Maps each decoration strategy to the vertical range of cubes a column is decorated over, and to
 * its command-line key. HALO uses just the cube. BATCH_GROUP and SPILL share the band helpers,
 * which split world cube Y into runs of BAND_CUBES cubes offset by BAND_ALIGN and clamp them to
 * fixed world limits. tileAnchor groups chunks into 3x3 tiles, and key() and parse() convert
 * between the constants and their string keys in both directions.
 */
package dev.mc3.worldgen;

import dev.mc3.api.cube.CubePos;

import net.minecraft.world.level.ChunkPos;

/**
 * Decoration strategy, selected by its key through {@link #parse(String)}.
 * HALO decorates each column at its own cube; BATCH_GROUP and SPILL decorate
 * over the {@code BAND_CUBES}-tall band containing the cube.
 */
public enum DecorationStrategy {
    /**
     * Decorates a column over its own cube only.
     */
    HALO {
        @Override
        public int decorationMinCubeY(final int cubeY) {
            return cubeY;
        }
        @Override
        public int decorationMaxCubeY(final int cubeY) {
            return cubeY;
        }
    },

    /**
     * Orientation-grouped strategy, decorating over the band containing the cube.
     */
    BATCH_GROUP {
        @Override
        public int decorationMinCubeY(final int cubeY) {
            return bandMinCubeY(cubeY);
        }
        @Override
        public int decorationMaxCubeY(final int cubeY) {
            return bandMaxCubeY(cubeY);
        }
    },

    /**
     * Tile-anchored spill, decorating over the {@code BAND_CUBES}-tall band containing the cube.
     */
    SPILL {
        @Override
        public int decorationMinCubeY(final int cubeY) {
            return bandMinCubeY(cubeY);
        }
        @Override
        public int decorationMaxCubeY(final int cubeY) {
            return bandMaxCubeY(cubeY);
        }
    };

    /** A region is three chunks per side; a 3x3 block of chunks is one region. */
    public static final int GROUP_SIZE = 3;

    /**
     * Height of a band in cubes. Default 3; override with {@code -Dmc3.bandCubes=N}.
     */
    public static final int BAND_CUBES = Integer.getInteger("mc3.bandCubes", 3);

    /** The world-absolute cubeY about which each {@code BAND_CUBES}-tall band is aligned. Default 0. */
    public static final int BAND_ALIGN = Integer.getInteger("mc3.bandAlign", 0);

    /** The bottom cubeY of the {@code BAND_CUBES}-tall band (aligned to {@code BAND_ALIGN}) containing {@code cubeY}, clamped to the world floor. */
    public static int bandMinCubeY(final int cubeY) {
        // floorDiv rounds toward negative infinity, so bands stay aligned below zero. With the
        // defaults, cubeY -1 gives floorDiv(-1, 3) = -1, so the band starts at -3, and cubeY 4
        // gives a start of 3. With BAND_ALIGN 1, cubeY 4 gives floorDiv(5, 3) * 3 - 1 = 2, a band
        // of 2..4.
        int aligned = Math.floorDiv(cubeY + BAND_ALIGN, BAND_CUBES) * BAND_CUBES - BAND_ALIGN;
        return Math.max(CubePos.MIN_COORDINATE, aligned);
    }

    /** The top cubeY of the {@code BAND_CUBES}-tall band (aligned to {@code BAND_ALIGN}) containing {@code cubeY}, clamped to the world ceiling. */
    public static int bandMaxCubeY(final int cubeY) {
        // The top is the bottom plus BAND_CUBES - 1, so the default band from -3 ends at -1, and
        // cubeY 3, 4 and 5 all report 5.
        return Math.min(CubePos.MAX_COORDINATE, bandMinCubeY(cubeY) + BAND_CUBES - 1);
    }

    /**
     * The lowest cubeY a column at {@code cubeY} is decorated over: the cube itself for
     * HALO, the bottom of its band otherwise.
     */
    public abstract int decorationMinCubeY(int cubeY);

    /** See {@link #decorationMinCubeY(int)}. */
    public abstract int decorationMaxCubeY(int cubeY);

    /**
     * The 3x3 tile anchor (tile centre) for a column, whose x/z are of the form
     * {@code 3k+1}. Chunks sharing an anchor form a tile.
     */
    public static ChunkPos tileAnchor(final ChunkPos column) {
        // Example: chunk x -1 gives floorDiv(-1, 3) * 3 + 1 = -2, which x -3, -2 and -1 share; x 5
        // gives 4, which 3, 4 and 5 share.
        return new ChunkPos(Math.floorDiv(column.x(), GROUP_SIZE) * GROUP_SIZE + 1,
            Math.floorDiv(column.z(), GROUP_SIZE) * GROUP_SIZE + 1);
    }

    /** The canonical {@code -Dmc3.decorationStrategy} key for this strategy. */
    public String key() {
        return switch (this) {
            case HALO -> "halo";
            case BATCH_GROUP -> "batch";
            case SPILL -> "spill";
        };
    }

    /**
     * Parses a {@code -Dmc3.decorationStrategy} value, failing fast on null, empty or an
     * unknown value so a typo is not silently ignored.
     */
    public static DecorationStrategy parse(final String raw) {
        // A null raw is switched on as the empty string, because switching on null would throw
        // NullPointerException. It then reaches the default branch, and the message shows it as
        // null.
        return switch (raw == null ? "" : raw) {
            case "halo" -> HALO;
            case "batch" -> BATCH_GROUP;
            case "spill" -> SPILL;
            default -> throw new IllegalArgumentException(
                "Unknown decorationStrategy \"" + raw + "\" (expected halo | batch | spill)");
        };
    }
}
