// Stand-in for Minecraft's net.minecraft.world.entity.player.Abilities: only what the mod uses.
package net.minecraft.world.entity.player;

/** A player's game-mode abilities. */
public class Abilities {
    /** Creative building: used items are not consumed. */
    public boolean instabuild;
}
