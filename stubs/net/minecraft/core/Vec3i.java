// Stand-in for Minecraft's net.minecraft.core.Vec3i: only what the mod uses.
package net.minecraft.core;

/** An immutable integer vector; the base of {@link BlockPos}. */
public class Vec3i {
    protected int x;
    protected int y;
    protected int z;

    /** A vector at the given coordinates. */
    public Vec3i(int x, int y, int z) {
        this.x = x;
        this.y = y;
        this.z = z;
    }

    /** The x coordinate. */
    public int getX() {
        return x;
    }

    /** The y coordinate. */
    public int getY() {
        return y;
    }

    /** The z coordinate. */
    public int getZ() {
        return z;
    }

    /** Squared euclidean distance to another vector. */
    public double distSqr(Vec3i other) {
        double dx = x - other.getX();
        double dy = y - other.getY();
        double dz = z - other.getZ();
        return dx * dx + dy * dy + dz * dz;
    }

    /** The coordinates as {@code "x, y, z"}. */
    public String toShortString() {
        return x + ", " + y + ", " + z;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof Vec3i v && v.getX() == x && v.getY() == y && v.getZ() == z;
    }

    @Override
    public int hashCode() {
        return (y + z * 31) * 31 + x;
    }

    @Override
    public String toString() {
        return getClass().getSimpleName() + "{x=" + x + ", y=" + y + ", z=" + z + "}";
    }
}
