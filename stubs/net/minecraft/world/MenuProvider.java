// Stand-in for Minecraft's net.minecraft.world.MenuProvider: only what the mod uses.
package net.minecraft.world;

import net.minecraft.network.chat.Component;
import net.minecraft.world.inventory.MenuConstructor;

/** Something that opens a menu for a player, under a title. */
public interface MenuProvider extends MenuConstructor {
    /** The menu's title. */
    Component getDisplayName();
}
