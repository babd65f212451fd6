// Stand-in for Minecraft's net.minecraft.world.entity.MoverType: only what the mod uses.
package net.minecraft.world.entity;

/** What is moving an entity through {@link Entity#move}. */
public enum MoverType {
    SELF,
    PLAYER
}
