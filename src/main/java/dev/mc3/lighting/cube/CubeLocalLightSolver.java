/*
 * Floods block light through one 16×16×16 cube. Sources are the blocks that emit light and the
 * cells on the cube's faces, whose entering light the boundary conditions give. Each step into a
 * neighbouring cell costs that cell's light dampening, and at least one level. Cells are processed
 * from the brightest level down, so each cell is expanded once, at its final value.
 */
package dev.mc3.lighting.cube;

import dev.mc3.api.cube.CubePos;

import it.unimi.dsi.fastutil.ints.IntArrayList;

import java.util.EnumMap;
import java.util.Map;
import java.util.Objects;

import net.minecraft.core.Direction;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.LevelChunkSection;

/** Block light inside one cube, with fixed light entering across its faces. */
public final class CubeLocalLightSolver {
    private static final Direction[] DIRECTIONS = Direction.values();

    private CubeLocalLightSolver() {
    }

    /** Light entering the cube at a cube-local cell on one face, already reduced by that cell. */
    @FunctionalInterface
    public interface FaceLight {
        int lightAt(int x, int y, int z);
    }

    /** The light entering each face of the cube; a face without one lets no light in. */
    public static final class BoundaryConditions {
        private final Map<Direction, FaceLight> faces;

        private BoundaryConditions(final Map<Direction, FaceLight> faces) {
            this.faces = faces;
        }

        public static Builder builder() {
            return new Builder();
        }

        public static final class Builder {
            private final EnumMap<Direction, FaceLight> faces = new EnumMap<>(Direction.class);

            private Builder() {
            }

            /** Fixes the light entering across {@code face}. */
            public Builder resolved(final Direction face, final FaceLight light) {
                faces.put(Objects.requireNonNull(face, "face"), Objects.requireNonNull(light, "light"));
                return this;
            }

            public BoundaryConditions build() {
                return new BoundaryConditions(new EnumMap<>(faces));
            }
        }
    }

    /** The solved light of a cube: nibbles indexed {@code y << 8 | z << 4 | x}, even indexes low. */
    public static final class Result {
        private final byte[] packed;

        private Result(final byte[] packed) {
            this.packed = packed;
        }

        public byte[] packedCopy() {
            return packed.clone();
        }
    }

    public static Result solveBlockLight(final CubePos position, final LevelChunkSection section,
                                         final BoundaryConditions boundaries) {
        Objects.requireNonNull(position, "position");
        Objects.requireNonNull(section, "section");
        Objects.requireNonNull(boundaries, "boundaries");
        int[] light = new int[4096];
        IntArrayList[] buckets = new IntArrayList[16];
        boolean onlyAir = section.hasOnlyAir();
        if (!onlyAir) {
            for (int index = 0; index < 4096; index++) {
                int emission = section.getBlockState(index & 15, index >>> 8, (index >>> 4) & 15).getLightEmission();
                if (emission > 0) {
                    raise(light, buckets, index, Math.min(15, emission));
                }
            }
        }
        for (Map.Entry<Direction, FaceLight> face : boundaries.faces.entrySet()) {
            seedFace(face.getKey(), face.getValue(), light, buckets);
        }
        for (int level = 15; level > 1; level--) {
            IntArrayList bucket = buckets[level];
            if (bucket == null) {
                continue;
            }
            for (int i = 0; i < bucket.size(); i++) {
                int index = bucket.getInt(i);
                if (light[index] != level) {
                    continue;
                }
                int x = index & 15;
                int y = index >>> 8;
                int z = (index >>> 4) & 15;
                for (Direction direction : DIRECTIONS) {
                    int nx = x + direction.getStepX();
                    int ny = y + direction.getStepY();
                    int nz = z + direction.getStepZ();
                    if ((nx | ny | nz) < 0 || nx > 15 || ny > 15 || nz > 15) {
                        continue;
                    }
                    int neighbour = ny << 8 | nz << 4 | nx;
                    int loss = onlyAir ? 1 : Math.max(1, dampening(section.getBlockState(nx, ny, nz)));
                    int reached = level - loss;
                    if (reached > light[neighbour]) {
                        raise(light, buckets, neighbour, reached);
                    }
                }
            }
            buckets[level] = null;
        }
        return new Result(pack(light));
    }

    private static void seedFace(final Direction face, final FaceLight border, final int[] light,
                                 final IntArrayList[] buckets) {
        for (int a = 0; a < 16; a++) {
            for (int b = 0; b < 16; b++) {
                int x;
                int y;
                int z;
                if (face.getStepX() != 0) {
                    x = face.getStepX() > 0 ? 15 : 0;
                    y = a;
                    z = b;
                } else if (face.getStepY() != 0) {
                    x = a;
                    y = face.getStepY() > 0 ? 15 : 0;
                    z = b;
                } else {
                    x = a;
                    y = b;
                    z = face.getStepZ() > 0 ? 15 : 0;
                }
                int entering = Math.min(15, border.lightAt(x, y, z));
                int index = y << 8 | z << 4 | x;
                if (entering > light[index]) {
                    raise(light, buckets, index, entering);
                }
            }
        }
    }

    private static void raise(final int[] light, final IntArrayList[] buckets, final int index, final int value) {
        light[index] = value;
        IntArrayList bucket = buckets[value];
        if (bucket == null) {
            bucket = new IntArrayList();
            buckets[value] = bucket;
        }
        bucket.add(index);
    }

    private static int dampening(final BlockState state) {
        return state.getLightDampening();
    }

    private static byte[] pack(final int[] light) {
        byte[] packed = new byte[2048];
        for (int index = 0; index < 4096; index++) {
            int value = light[index] & 0xF;
            if ((index & 1) == 0) {
                packed[index >> 1] |= (byte) value;
            } else {
                packed[index >> 1] |= (byte) (value << 4);
            }
        }
        return packed;
    }
}
