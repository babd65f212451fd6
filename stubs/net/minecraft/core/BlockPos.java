// Stand-in for Minecraft's net.minecraft.core.BlockPos: only what the mod uses.
package net.minecraft.core;

import com.mojang.serialization.Codec;
import java.util.Iterator;
import java.util.List;
import java.util.NoSuchElementException;
import net.minecraft.util.Mth;
import net.minecraft.world.phys.Vec3;

/** An immutable block position. */
public class BlockPos extends Vec3i {
    /** The origin. */
    public static final BlockPos ZERO = new BlockPos(0, 0, 0);
    /** Stored as a list of three ints. */
    public static final Codec<BlockPos> CODEC = Codec.INT.listOf().xmap(
            l -> new BlockPos(l.get(0), l.get(1), l.get(2)),
            p -> List.of(p.getX(), p.getY(), p.getZ()));

    private static final int XZ_BITS = 26;
    private static final int Y_BITS = 12;

    /** A position at the given coordinates. */
    public BlockPos(int x, int y, int z) {
        super(x, y, z);
    }

    /** The block containing the given point. */
    public static BlockPos containing(double x, double y, double z) {
        return new BlockPos(Mth.floor(x), Mth.floor(y), Mth.floor(z));
    }

    /** The block containing the given point. */
    public static BlockPos containing(Position pos) {
        return containing(pos.x(), pos.y(), pos.z());
    }

    /** Packs the position into a long (26 bits x, 26 bits z, 12 bits y). */
    public long asLong() {
        return asLong(x, y, z);
    }

    /** Packs coordinates into a long. */
    public static long asLong(int x, int y, int z) {
        long mask = (1L << XZ_BITS) - 1;
        return ((x & mask) << (XZ_BITS + Y_BITS)) | ((z & mask) << Y_BITS) | (y & ((1L << Y_BITS) - 1));
    }

    /** Unpacks a position packed by {@link #asLong()}. */
    public static BlockPos of(long packed) {
        int x = (int) (packed >> (XZ_BITS + Y_BITS));
        int z = (int) (packed << (64 - XZ_BITS - Y_BITS) >> (64 - XZ_BITS));
        int y = (int) (packed << (64 - Y_BITS) >> (64 - Y_BITS));
        return new BlockPos(x, y, z);
    }

    /** This position moved by the given amounts. */
    public BlockPos offset(int dx, int dy, int dz) {
        return dx == 0 && dy == 0 && dz == 0 ? this : new BlockPos(getX() + dx, getY() + dy, getZ() + dz);
    }

    /** This position moved by a vector. */
    public BlockPos offset(Vec3i v) {
        return offset(v.getX(), v.getY(), v.getZ());
    }

    /** One block up. */
    public BlockPos above() {
        return offset(0, 1, 0);
    }

    /** {@code n} blocks up. */
    public BlockPos above(int n) {
        return offset(0, n, 0);
    }

    /** One block down. */
    public BlockPos below() {
        return offset(0, -1, 0);
    }

    /** {@code n} blocks down. */
    public BlockPos below(int n) {
        return offset(0, -n, 0);
    }

    /** One block in a direction. */
    public BlockPos relative(Direction d) {
        return relative(d, 1);
    }

    /** {@code n} blocks in a direction. */
    public BlockPos relative(Direction d, int n) {
        return offset(d.getStepX() * n, d.getStepY() * n, d.getStepZ() * n);
    }

    /** The centre of the block. */
    public Vec3 getCenter() {
        return new Vec3(getX() + 0.5, getY() + 0.5, getZ() + 0.5);
    }

    /** An immutable copy (this, for an immutable position). */
    public BlockPos immutable() {
        return this;
    }

    /** A mutable copy. */
    public MutableBlockPos mutable() {
        return new MutableBlockPos(getX(), getY(), getZ());
    }

    /**
     * Every position in the box spanned by two corners, x fastest, then y, then z. As in the game,
     * the iterator hands out one mutable position: call {@link #immutable()} to keep one.
     */
    public static Iterable<BlockPos> betweenClosed(BlockPos a, BlockPos b) {
        int minX = Math.min(a.getX(), b.getX()), minY = Math.min(a.getY(), b.getY()), minZ = Math.min(a.getZ(), b.getZ());
        int maxX = Math.max(a.getX(), b.getX()), maxY = Math.max(a.getY(), b.getY()), maxZ = Math.max(a.getZ(), b.getZ());
        return () -> new Iterator<>() {
            private final MutableBlockPos cursor = new MutableBlockPos();
            private long index;
            private final long total = (long) (maxX - minX + 1) * (maxY - minY + 1) * (maxZ - minZ + 1);

            @Override
            public boolean hasNext() {
                return index < total;
            }

            @Override
            public BlockPos next() {
                if (!hasNext()) throw new NoSuchElementException();
                long sx = maxX - minX + 1, sy = maxY - minY + 1;
                long i = index++;
                return cursor.set(minX + (int) (i % sx), minY + (int) (i / sx % sy), minZ + (int) (i / (sx * sy)));
            }
        };
    }

    /** A block position that can be moved in place. */
    public static class MutableBlockPos extends BlockPos {
        /** A cursor at the origin. */
        public MutableBlockPos() {
            this(0, 0, 0);
        }

        /** A cursor at the given coordinates. */
        public MutableBlockPos(int x, int y, int z) {
            super(x, y, z);
        }

        /** Moves the cursor to the given coordinates. */
        public MutableBlockPos set(int x, int y, int z) {
            this.x = x;
            this.y = y;
            this.z = z;
            return this;
        }

        /** Moves the cursor to a position. */
        public MutableBlockPos set(Vec3i v) {
            return set(v.getX(), v.getY(), v.getZ());
        }

        /** Moves the cursor one block in a direction. */
        public MutableBlockPos move(Direction d) {
            return move(d, 1);
        }

        /** Moves the cursor {@code n} blocks in a direction. */
        public MutableBlockPos move(Direction d, int n) {
            return set(x + d.getStepX() * n, y + d.getStepY() * n, z + d.getStepZ() * n);
        }

        /** Moves the cursor by the given amounts. */
        public MutableBlockPos move(int dx, int dy, int dz) {
            return set(x + dx, y + dy, z + dz);
        }

        /** As in the game, offsets of a cursor are immutable positions. */
        @Override
        public BlockPos offset(int dx, int dy, int dz) {
            return super.offset(dx, dy, dz).immutable();
        }

        @Override
        public BlockPos immutable() {
            return new BlockPos(x, y, z);
        }
    }
}
