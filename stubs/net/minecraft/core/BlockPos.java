// Stand-in for Minecraft's net.minecraft.core.BlockPos (not the real class): only what dev.mc3 calls.
package net.minecraft.core;

import java.util.Iterator;
import java.util.NoSuchElementException;

import net.minecraft.util.Mth;

public class BlockPos extends Vec3i {
    public static final BlockPos ZERO = new BlockPos(0, 0, 0);

    private static final int PACKED_XZ_BITS = 26;
    private static final int PACKED_Y_BITS = 12;
    private static final long PACKED_X_MASK = (1L << PACKED_XZ_BITS) - 1L;
    private static final long PACKED_Y_MASK = (1L << PACKED_Y_BITS) - 1L;
    private static final long PACKED_Z_MASK = (1L << PACKED_XZ_BITS) - 1L;
    private static final int Z_OFFSET = PACKED_Y_BITS;
    private static final int X_OFFSET = PACKED_Y_BITS + PACKED_XZ_BITS;

    public BlockPos(int x, int y, int z) {
        super(x, y, z);
    }

    public static BlockPos containing(double x, double y, double z) {
        return new BlockPos(Mth.floor(x), Mth.floor(y), Mth.floor(z));
    }

    public static BlockPos containing(Position pos) {
        return containing(pos.x(), pos.y(), pos.z());
    }

    public BlockPos offset(int dx, int dy, int dz) {
        return dx == 0 && dy == 0 && dz == 0 ? this : new BlockPos(getX() + dx, getY() + dy, getZ() + dz);
    }

    public BlockPos above() {
        return offset(0, 1, 0);
    }

    public BlockPos below() {
        return offset(0, -1, 0);
    }

    public BlockPos atY(int y) {
        return new BlockPos(getX(), y, getZ());
    }

    public BlockPos immutable() {
        return this;
    }

    /**
     * Walks outwards in square rings around {@code center} in the plane spanned by the two directions,
     * yielding one shared mutable position: the centre first, then each ring up to {@code radius}.
     */
    public static Iterable<MutableBlockPos> spiralAround(BlockPos center, int radius, Direction first, Direction second) {
        // Unlike Minecraft, which rejects two directions on the same axis, this stub accepts any
        // pair; with both on one axis, different ring offsets can land on the same position.
        return () -> new Iterator<>() {
            private final MutableBlockPos cursor = new MutableBlockPos();
            private int ring;
            private int index;

            @Override
            public boolean hasNext() {
                return ring <= radius;
            }

            @Override
            public MutableBlockPos next() {
                if (!hasNext()) throw new NoSuchElementException();
                int a;
                int b;
                if (ring == 0) {
                    a = 0;
                    b = 0;
                } else {
                    int side = ring * 2;
                    int leg = index / side;
                    int step = index % side;
                    switch (leg) {
                        case 0 -> { a = -ring + step; b = -ring; }
                        case 1 -> { a = ring; b = -ring + step; }
                        case 2 -> { a = ring - step; b = ring; }
                        default -> { a = -ring; b = ring - step; }
                    }
                }
                cursor.set(center.getX() + first.getStepX() * a + second.getStepX() * b,
                        center.getY() + first.getStepY() * a + second.getStepY() * b,
                        center.getZ() + first.getStepZ() * a + second.getStepZ() * b);
                index++;
                if (index >= Math.max(1, ring * 8)) {
                    ring++;
                    index = 0;
                }
                return cursor;
            }
        };
    }

    public static class MutableBlockPos extends BlockPos {
        public MutableBlockPos() {
            this(0, 0, 0);
        }

        public MutableBlockPos(int x, int y, int z) {
            super(x, y, z);
        }

        public MutableBlockPos set(int x, int y, int z) {
            this.x = x;
            this.y = y;
            this.z = z;
            return this;
        }

        @Override
        public BlockPos offset(int dx, int dy, int dz) {
            return new BlockPos(getX() + dx, getY() + dy, getZ() + dz);
        }

        @Override
        public BlockPos immutable() {
            return new BlockPos(getX(), getY(), getZ());
        }
    }
}
