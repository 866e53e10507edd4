/*
 * Computes generation-time light for one 16×16×16 cube as 2048-byte nibble arrays indexed y << 8 |
 * z << 4 | x, with even indexes in the low nibble. Block light is handed to CubeLocalLightSolver,
 * with each neighbour face turned into fixed border values. Sky light is derived without
 * propagation: the sections of the cube and up to 15 cubes above it are reduced to per-column
 * opaque bit masks. Each block's sky value then depends only on its distance below the nearest
 * opaque block in its column. The static tables are filled once at class load and are only read
 * afterwards.
 */
package dev.mc3.lighting.cube;

import dev.mc3.api.cube.CubePos;
import dev.mc3.lighting.DirectSkyExposure;
import dev.mc3.profile.Mc3Profiling;

import java.util.Arrays;
import java.util.Objects;
import java.util.Optional;
import java.util.function.IntFunction;

import net.minecraft.core.Direction;
import net.minecraft.core.SectionPos;
import net.minecraft.util.Mth;
import net.minecraft.world.level.chunk.LevelChunkSection;

import org.jetbrains.annotations.Nullable;

/** Generation-time light for a single cube. */
public final class CubeGenerationLight {
    /** Vertical sky-light band depth in blocks: the cube plus the 15 cubes above it. */
    public static final int BAND_BLOCKS = 256;
    /** Vertical sky-light band depth in cubes: the cube plus the 15 cubes above it. */
    public static final int BAND_CUBES = 16;
    /**
     * Cached because Direction.values() allocates a new array on every call.
     */
    private static final Direction[] DIRECTIONS = Direction.values();
    /**
     * Every nibble is 15; this array is returned as a clone when nothing in the band is opaque.
     */
    private static final byte[] FULL_SKY = new byte[2048];
    /**
     * Sky value for each distance below an opaque block, from 0 (the opaque block itself) up to
     * 255, the largest distance a 16-cube band allows: cover 15*16+15 minus y 0.
     */
    private static final int[] SKY_BY_DEPTH = new int[BAND_BLOCKS];
    static {
        Arrays.fill(FULL_SKY, (byte) 0xFF);
        for (int depth = 0; depth < SKY_BY_DEPTH.length; depth++) {
            SKY_BY_DEPTH[depth] = skyValue(depth);
        }
    }

    private CubeGenerationLight() {
    }

    /** Supplies the block light of the neighbouring cube across a face. */
    @FunctionalInterface
    public interface NeighbourLight {
        /** Cube-local {@code y << 8 | z << 4 | x} nibbles of the neighbour, or {@code null} if there is none. */
        byte @Nullable [] blockLight(Direction face);
    }

    /**
     * Solves block light for a decorated cube, using the neighbours' block light as fixed borders.
     */
    public static byte[] solveBlockLight(CubePos position, LevelChunkSection decoratedSection,
                                         NeighbourLight neighbours) {
        Objects.requireNonNull(position, "position");
        Objects.requireNonNull(decoratedSection, "decoratedSection");
        Objects.requireNonNull(neighbours, "neighbours");
        CubeLocalLightSolver.BoundaryConditions.Builder boundaries = CubeLocalLightSolver.BoundaryConditions.builder();
        for (Direction face : DIRECTIONS) {
            byte[] neighbourLight = neighbours.blockLight(face);
            if (neighbourLight == null) {
                continue;
            }
            // 4096 nibbles, one for each block of a full 16³ cube.
            if (neighbourLight.length != 2048) {
                throw new IllegalArgumentException(
                        "Neighbour block light across " + face + " must contain exactly 2048"
                                + " bytes, got " + neighbourLight.length);
            }
            // The border function mirrors only the coordinate on the face's own axis, so on the
            // east face x = 15 reads the neighbour's x = 0 while y and z stay the same.
            boundaries.resolved(face, (x, y, z) -> {
                int neighbourX = face.getStepX() == 0 ? x : 15 - x;
                int neighbourY = face.getStepY() == 0 ? y : 15 - y;
                int neighbourZ = face.getStepZ() == 0 ? z : 15 - z;
                int border = nibble(neighbourLight, neighbourX, neighbourY, neighbourZ);
                // Every step costs at least one level, even through air, so a border of 14 becomes
                // 13 through air and 0 through a block dampening 15 or more.
                int loss = Math.max(1, decoratedSection.getBlockState(x, y, z).getLightDampening());
                return Math.max(0, border - loss);
            });
        }
        return CubeLocalLightSolver.solveBlockLight(position, decoratedSection, boundaries.build()).packedCopy();
    }

    /**
     * All nibbles are zero, and each call returns a fresh array, so callers may write into it.
     */
    public static byte[] emptyBlockLight() {
        return new byte[2048];
    }

    /**
     * Derives a cube's sky light from the opaque blocks of the cube and the cubes above it, or
     * returns empty if one of those sections is not available.
     */
    public static Optional<byte[]> deriveSkyLight(CubePos cube,
                                                  IntFunction<@Nullable LevelChunkSection> bandSections) {
        // Uses a ceiling of 1874999 and no cache; the four-argument overload validates that
        // ceiling against the cube.
        return deriveSkyLight(cube, CubePos.MAX_COORDINATE, bandSections, null);
    }

    /**
     * Like {@link #deriveSkyLight(CubePos, IntFunction)}, but reads no section above {@code maxCubeY},
     * which must be a legal cube coordinate at or above the cube.
     */
    public static Optional<byte[]> deriveSkyLight(CubePos cube, int maxCubeY,
                                                  IntFunction<@Nullable LevelChunkSection> bandSections) {
        return deriveSkyLight(cube, maxCubeY, bandSections, null);
    }

    /**
     * Like {@link #deriveSkyLight(CubePos, IntFunction)}, taking the opaque covers from the given
     * profile cache when present.
     */
    public static Optional<byte[]> deriveSkyLight(CubePos cube,
                                                  IntFunction<@Nullable LevelChunkSection> bandSections,
                                                  @Nullable SkyCoverProfiles coverProfiles) {
        return deriveSkyLight(cube, CubePos.MAX_COORDINATE, bandSections, coverProfiles);
    }

    /**
     * {@link #deriveSkyLight(CubePos, int, IntFunction)} taking the opaque covers from the given
     * profile cache when present.
     */
    public static Optional<byte[]> deriveSkyLight(CubePos cube, int maxCubeY,
                                                  IntFunction<@Nullable LevelChunkSection> bandSections,
                                                  @Nullable SkyCoverProfiles coverProfiles) {
        Objects.requireNonNull(cube, "cube");
        Objects.requireNonNull(bandSections, "bandSections");
        // The ceiling is checked before any section is read, so a bad ceiling throws an exception
        // rather than returning empty.
        if (!CubePos.isCubeCoordinate(maxCubeY) || maxCubeY < cube.y()) {
            throw new IllegalArgumentException(
                    "Sky-light ceiling must be a legal cube at or above " + cube + ", got " + maxCubeY);
        }
        LevelChunkSection[] band = new LevelChunkSection[BAND_CUBES];
        long bandStarted = Mc3Profiling.begin();
        // bandSections receives the offset above the cube (0 for the cube itself), not an absolute
        // cube y.
        for (int index = 0; index < BAND_CUBES; index++) {
            // Widened to long so that cube.y() + index cannot overflow an int.
            long y = (long) cube.y() + index;
            if (y > maxCubeY) {
                // Rows above the ceiling stay null in band and are treated as having no opaque
                // blocks; for example, with the cube at y 4 and a ceiling of 6, only offsets 0 to
                // 2 are read.
                break;
            }
            LevelChunkSection section = bandSections.apply(index);
            if (section == null) {
                // Any missing section at or below the ceiling aborts the whole derivation, and the
                // band timing is not recorded in that case.
                return Optional.empty();
            }
            band[index] = section;
        }
        Mc3Profiling.record(Mc3Profiling.Metric.WORLDGEN_SKY_BAND, bandStarted, 1L, null);
        long walkStarted = Mc3Profiling.begin();
        byte[] sky = walkCoverBand(cube, band, coverProfiles);
        Mc3Profiling.record(Mc3Profiling.Metric.WORLDGEN_SKY_WALK, walkStarted, 1L, null);
        return Optional.of(sky);
    }

    private static byte[] walkCoverBand(CubePos cube, LevelChunkSection[] band,
                                        @Nullable SkyCoverProfiles coverProfiles) {
        // Per band row, one opaque bit mask per column; rows above the ceiling stay null.
        short @Nullable [][] rowBits = new short[BAND_CUBES][];
        // allClear relies on identity: extract returns the shared CLEAR array for sections without
        // opaque blocks, and the cache stores that same array, so only those sections keep this
        // true. A computed all-zero array just takes the slower per-column walk and gives the same
        // result.
        boolean allClear = true;
        for (int index = 0; index < BAND_CUBES; index++) {
            LevelChunkSection section = band[index];
            if (section != null) {
                short[] bits = coverProfiles == null
                        ? SkyCoverProfiles.extract(section)
                        : coverProfiles.columns(SectionPos.asLong(cube.x(), cube.y() + index, cube.z()),
                        section);
                rowBits[index] = bits;
                if (bits != SkyCoverProfiles.CLEAR) {
                    allClear = false;
                }
            }
        }
        if (allClear) {
            // Cloned so callers never write into the shared table.
            return FULL_SKY.clone();
        }
        // Must start zeroed because setSky ORs nibbles into it.
        byte[] sky = new byte[2048];
        for (int z = 0; z < 16; z++) {
            for (int x = 0; x < 16; x++) {
                fillSkyColumn(sky, x, z, rowBits);
            }
        }
        return sky;
    }

    private static void fillSkyColumn(byte[] sky, int x, int z, short @Nullable [][] rowBits) {
        // Uses the same column index layout as SkyCoverProfiles uses for its masks.
        int column = x | (z << 4);
        // Lowest opaque block in the cubes above, in blocks above this cube's bottom; -1 if none.
        int above = -1;
        // Starts at row 1, because row 0 is the cube itself and is handled below.
        for (int row = 1; row < BAND_CUBES; row++) {
            short bits = rowBits[row] == null ? 0 : rowBits[row][column];
            if (bits != 0) {
                // Row offset times 16 plus the lowest set bit; an opaque block at y 5 of the
                // second cube above gives above = 2*16 + 5 = 37.
                above = (row << 4) + Integer.numberOfTrailingZeros(bits);
                break;
            }
        }
        // A mask with bit 15 set is a negative short and sign-extends here, but only bits 0 to 15
        // are tested below, so the extra high bits never matter.
        int candidate = rowBits[0] == null ? 0 : rowBits[0][column];
        if (candidate == 0 && above < 0) {
            for (int y = 0; y < 16; y++) {
                setSky(sky, x, y, z, 0xF);
            }
            return;
        }
        int cover = above;
        // Walking downward keeps cover at the nearest opaque block at or above y: with an opaque
        // block at y 10 and above = 37, y 15 gets depth 22, y 10 gets depth 0 and y 3 gets depth
        // 7.
        for (int y = 15; y >= 0; y--) {
            if (((candidate >>> y) & 1) != 0) {
                cover = y;
            }
            setSky(sky, x, y, z, cover < 0 ? 0xF : SKY_BY_DEPTH[cover - y]);
        }
    }

    private static int skyValue(int depth) {
        if (depth < 0) {
            return 0xF;
        }
        // Scales the exposure factor for this depth to a 0–15 level, rounding and clamping so the
        // result always fits in a nibble.
        return Mth.clamp(Math.round(15.0F * DirectSkyExposure.factorForDepth(depth)), 0, 15);
    }

    private static void setSky(byte[] sky, int x, int y, int z, int value) {
        // Even indexes go into the low nibble and odd indexes into the high nibble of byte index
        // >> 1; because values are ORed in, the array must start zeroed and each nibble be written
        // only once.
        int index = y << 8 | z << 4 | x;
        int packed = value & 0xF;
        if ((index & 1) == 0) {
            sky[index >> 1] |= (byte) packed;
        } else {
            sky[index >> 1] |= (byte) (packed << 4);
        }
    }

    private static int nibble(byte[] data, int x, int y, int z) {
        int index = y << 8 | z << 4 | x;
        // Masked to 0..255 so the high-nibble shift does not carry the byte's sign.
        int packed = data[index >> 1] & 0xFF;
        return (index & 1) == 0 ? (packed & 0xF) : (packed >> 4);
    }
}
