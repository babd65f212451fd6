// Stand-in for Minecraft's net.minecraft.world.entity.Relative: only what the stand-in uses.
package net.minecraft.world.entity;

/** The coordinates and angles of a teleport that are offsets from the current ones. */
public enum Relative {
    X,
    Y,
    Z,
    Y_ROT,
    X_ROT
}
