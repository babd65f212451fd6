// Stand-in for Minecraft's net.minecraft.client.player.LocalPlayer: only what the mod uses.
package net.minecraft.client.player;

import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;

/** The client's own player. */
public class LocalPlayer extends Player {
    protected LocalPlayer(Level level, String name) {
        super(level, name);
    }
}
