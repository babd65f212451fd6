// Stand-in for Minecraft's net.minecraft.world.phys.Vec3: only what the mod uses.
package net.minecraft.world.phys;

import net.minecraft.core.Position;

/** An immutable double vector. */
public class Vec3 implements Position {
    /** The zero vector. */
    public static final Vec3 ZERO = new Vec3(0.0, 0.0, 0.0);

    public final double x;
    public final double y;
    public final double z;

    /** A vector with the given coordinates. */
    public Vec3(double x, double y, double z) {
        this.x = x;
        this.y = y;
        this.z = z;
    }

    @Override
    public double x() {
        return x;
    }

    @Override
    public double y() {
        return y;
    }

    @Override
    public double z() {
        return z;
    }

    /** This vector plus the given amounts. */
    public Vec3 add(double dx, double dy, double dz) {
        return new Vec3(x + dx, y + dy, z + dz);
    }

    /** This vector plus another. */
    public Vec3 add(Vec3 v) {
        return add(v.x, v.y, v.z);
    }

    /** This vector rotated about the y axis by {@code rad} radians. */
    public Vec3 yRot(float rad) {
        double cos = Math.cos(rad), sin = Math.sin(rad);
        return new Vec3(x * cos + z * sin, y, z * cos - x * sin);
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof Vec3 v && v.x == x && v.y == y && v.z == z;
    }

    @Override
    public int hashCode() {
        return Double.hashCode(x) * 961 + Double.hashCode(y) * 31 + Double.hashCode(z);
    }

    @Override
    public String toString() {
        return "(" + x + ", " + y + ", " + z + ")";
    }
}
