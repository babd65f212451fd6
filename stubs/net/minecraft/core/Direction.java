// Stand-in for Minecraft's net.minecraft.core.Direction: only what the mod uses.
package net.minecraft.core;

import java.util.Locale;
import net.minecraft.util.Mth;
import net.minecraft.util.StringRepresentable;

/** The six block faces; the horizontal ones run south, west, north, east with the yaw. */
public enum Direction implements StringRepresentable {
    DOWN(0, -1, 0, -1),
    UP(0, 1, 0, -1),
    NORTH(0, 0, -1, 2),
    SOUTH(0, 0, 1, 0),
    WEST(-1, 0, 0, 1),
    EAST(1, 0, 0, 3);

    private static final Direction[] BY_2D = {SOUTH, WEST, NORTH, EAST};

    private final int stepX;
    private final int stepY;
    private final int stepZ;
    private final int data2d;

    Direction(int stepX, int stepY, int stepZ, int data2d) {
        this.stepX = stepX;
        this.stepY = stepY;
        this.stepZ = stepZ;
        this.data2d = data2d;
    }

    /** The x step of this face. */
    public int getStepX() {
        return stepX;
    }

    /** The y step of this face. */
    public int getStepY() {
        return stepY;
    }

    /** The z step of this face. */
    public int getStepZ() {
        return stepZ;
    }

    /** The opposite face. */
    public Direction getOpposite() {
        return switch (this) {
            case DOWN -> UP;
            case UP -> DOWN;
            case NORTH -> SOUTH;
            case SOUTH -> NORTH;
            case WEST -> EAST;
            case EAST -> WEST;
        };
    }

    /** The next horizontal face clockwise seen from above; fails for UP and DOWN. */
    public Direction getClockWise() {
        if (data2d < 0) throw new IllegalStateException("Unable to get Y-rotated facing of " + this);
        return BY_2D[(data2d + 1) % 4];
    }

    /** The next horizontal face counter-clockwise seen from above; fails for UP and DOWN. */
    public Direction getCounterClockWise() {
        if (data2d < 0) throw new IllegalStateException("Unable to get Y-rotated facing of " + this);
        return BY_2D[(data2d + 3) % 4];
    }

    /** The yaw that faces this way (south 0, west 90, north 180, east 270). */
    public float toYRot() {
        return (data2d & 3) * 90.0F;
    }

    /** The horizontal face nearest to a yaw. */
    public static Direction fromYRot(double yRot) {
        return BY_2D[Mth.floor(yRot / 90.0 + 0.5) & 3];
    }

    /** The lower-case name. */
    public String getName() {
        return name().toLowerCase(Locale.ROOT);
    }

    @Override
    public String getSerializedName() {
        return getName();
    }
}
