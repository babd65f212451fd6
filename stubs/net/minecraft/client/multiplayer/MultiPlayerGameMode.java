// Stand-in for Minecraft's net.minecraft.client.multiplayer.MultiPlayerGameMode: only what the mod uses.
package net.minecraft.client.multiplayer;

/** Sends the player's actions to the server; networking is inert in the stand-in, so it sends nothing. */
public class MultiPlayerGameMode {
    /** Would send a menu-button click, on which the server's menu runs {@code clickMenuButton}. */
    public void handleInventoryButtonClick(int containerId, int buttonId) {
    }
}
