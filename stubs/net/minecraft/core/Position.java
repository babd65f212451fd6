// Stand-in for Minecraft's net.minecraft.core.Position: only what the mod uses.
package net.minecraft.core;

/** A point in the world with double coordinates. */
public interface Position {
    /** The x coordinate. */
    double x();

    /** The y coordinate. */
    double y();

    /** The z coordinate. */
    double z();
}
