// Stand-in for Minecraft's net.minecraft.world.Container: only what the mod uses.
package net.minecraft.world;

import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;

/** A fixed number of item slots: chests, vehicle holds, a player's inventory. */
public interface Container {

    /** The number of slots. */
    int getContainerSize();

    /** True when every slot is empty. */
    boolean isEmpty();

    /** The stack in a slot (the live stack, not a copy). */
    ItemStack getItem(int slot);

    /** Takes up to {@code amount} items out of a slot and returns them. */
    ItemStack removeItem(int slot, int amount);

    /** Puts a stack into a slot, replacing what was there. */
    void setItem(int slot, ItemStack stack);

    /** Marks the contents as changed so they are saved. */
    void setChanged();

    /** Empties every slot. */
    void clearContent();

    /** Whether the player may still use this container; open menus close when it turns false. */
    default boolean stillValid(Player player) {
        return true;
    }

    /** Called when a player opens a menu over this container. */
    default void startOpen(Player player) {
    }

    /** Called when a player closes a menu over this container. */
    default void stopOpen(Player player) {
    }

    /** The most items one slot takes, whatever the item. */
    default int getMaxStackSize() {
        return 99;
    }
}
