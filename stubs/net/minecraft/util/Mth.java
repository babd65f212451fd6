// Stand-in for Minecraft's net.minecraft.util.Mth: only what the mod uses.
package net.minecraft.util;

/** Math helpers. */
public final class Mth {
    /** Degrees to radians. */
    public static final float DEG_TO_RAD = (float) (Math.PI / 180.0);
    /** Radians to degrees. */
    public static final float RAD_TO_DEG = (float) (180.0 / Math.PI);

    private Mth() {
    }

    /** The largest int not above {@code v}. */
    public static int floor(double v) {
        return (int) Math.floor(v);
    }

    /** The smallest int not below {@code v}. */
    public static int ceil(double v) {
        return (int) Math.ceil(v);
    }

    /** {@code v} held within {@code [min, max]}. */
    public static int clamp(int v, int min, int max) {
        return Math.min(Math.max(v, min), max);
    }

    /** {@code v} held within {@code [min, max]}. */
    public static long clamp(long v, long min, long max) {
        return Math.min(Math.max(v, min), max);
    }

    /** {@code v} held within {@code [min, max]}. */
    public static float clamp(float v, float min, float max) {
        return v < min ? min : Math.min(v, max);
    }

    /** {@code v} held within {@code [min, max]}. */
    public static double clamp(double v, double min, double max) {
        return v < min ? min : Math.min(v, max);
    }

    /** Sine of an angle in radians. */
    public static float sin(double rad) {
        return (float) Math.sin(rad);
    }

    /** Cosine of an angle in radians. */
    public static float cos(double rad) {
        return (float) Math.cos(rad);
    }

    /** The angle of the point (x, y) from the x axis, in radians. */
    public static double atan2(double y, double x) {
        return Math.atan2(y, x);
    }

    /** An angle in degrees wrapped into {@code [-180, 180)}. */
    public static float wrapDegrees(float deg) {
        float d = deg % 360.0F;
        if (d >= 180.0F) d -= 360.0F;
        if (d < -180.0F) d += 360.0F;
        return d;
    }

    /** An angle in degrees wrapped into {@code [-180, 180)}. */
    public static double wrapDegrees(double deg) {
        double d = deg % 360.0;
        if (d >= 180.0) d -= 360.0;
        if (d < -180.0) d += 360.0;
        return d;
    }

    /** An angle in degrees wrapped into {@code [-180, 180)}. */
    public static int wrapDegrees(int deg) {
        int d = deg % 360;
        if (d >= 180) d -= 360;
        if (d < -180) d += 360;
        return d;
    }
}
