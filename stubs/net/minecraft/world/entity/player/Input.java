// Stand-in for Minecraft's net.minecraft.world.entity.player.Input: only what the mod uses.
package net.minecraft.world.entity.player;

/** The movement keys a client last sent: WASD, jump, sneak and sprint. */
public record Input(boolean forward, boolean backward, boolean left, boolean right,
                    boolean jump, boolean shift, boolean sprint) {
    /** No key held. */
    public static final Input EMPTY = new Input(false, false, false, false, false, false, false);
}
