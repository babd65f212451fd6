// Stand-in for Minecraft's com.mojang.math.Axis: only what the mod uses.
package com.mojang.math;

import org.joml.Quaternionf;

/** A turn about one of the world's axes. */
@FunctionalInterface
public interface Axis {
    /** About +Y: counter-clockwise seen from above. */
    Axis YP = radians -> new Quaternionf().rotationY(radians);

    Quaternionf rotation(float radians);

    default Quaternionf rotationDegrees(float degrees) {
        return rotation((float) Math.toRadians(degrees));
    }
}
