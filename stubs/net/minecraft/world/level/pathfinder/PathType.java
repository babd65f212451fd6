// Stand-in for Minecraft's net.minecraft.world.level.pathfinder.PathType: only what the mod uses.
package net.minecraft.world.level.pathfinder;

/** Kinds of block a path can cross. */
public enum PathType {
    DOOR_WOOD_CLOSED,
    DOOR_OPEN
}
