// Stand-in for Minecraft's net.minecraft.world.InteractionHand: only what the mod uses.
package net.minecraft.world;

/** The hand a player or mob uses. */
public enum InteractionHand {
    MAIN_HAND,
    OFF_HAND
}
