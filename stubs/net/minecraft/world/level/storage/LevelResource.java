// Stand-in for Minecraft's net.minecraft.world.level.storage.LevelResource: only what the mod uses.
package net.minecraft.world.level.storage;

/** A place inside a world's folder, as a path relative to it. */
public record LevelResource(String id) {
    /** The world folder itself. */
    public static final LevelResource ROOT = new LevelResource(".");
}
