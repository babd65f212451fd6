// Stand-in for Minecraft's net.minecraft.client.gui.screens.Screen: only what the mod uses.
package net.minecraft.client.gui.screens;

import net.minecraft.network.chat.Component;

/** A screen of the client; the stand-in draws nothing and keeps only its title. */
public abstract class Screen {
    protected final Component title;

    protected Screen(Component title) {
        this.title = title;
    }

    public Component getTitle() {
        return title;
    }
}
