// Stand-in for Minecraft's net.minecraft.client.Minecraft: only what the mod uses.
package net.minecraft.client;

import net.minecraft.client.multiplayer.MultiPlayerGameMode;
import net.minecraft.client.player.LocalPlayer;

/** The client. The stand-in client is inert: no screen is shown, so none is given one. */
public class Minecraft {
    /** The client's own player, while in a world. */
    public LocalPlayer player;
    /** The player's actions sent to the server, while in a world. */
    public MultiPlayerGameMode gameMode;
}
