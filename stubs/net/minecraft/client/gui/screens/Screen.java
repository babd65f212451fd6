// Stand-in for Minecraft's net.minecraft.client.gui.screens.Screen: only what the mod uses.
package net.minecraft.client.gui.screens;

import net.minecraft.client.Minecraft;
import net.minecraft.network.chat.Component;

/** A screen of the client; the stand-in draws nothing. */
public abstract class Screen {
    protected final Component title;
    /** The client, set when it shows the screen; the stand-in shows none, so it stays null. */
    protected Minecraft minecraft;

    protected Screen(Component title) {
        this.title = title;
    }

    public Component getTitle() {
        return title;
    }

    /** The mouse wheel turned over the screen; true when the screen used it. */
    public boolean mouseScrolled(double mouseX, double mouseY, double scrollX, double scrollY) {
        return false;
    }
}
