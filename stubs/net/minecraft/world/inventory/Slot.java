// Stand-in for Minecraft's net.minecraft.world.inventory.Slot: only what the mod uses.
package net.minecraft.world.inventory;

import net.minecraft.world.Container;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;

/** One slot of a menu, showing one slot of a container at a screen position. */
public class Slot {
    /** The container slot this menu slot shows. */
    private final int slot;
    /** The container behind the slot. */
    public final Container container;
    /** The slot's index in its menu. */
    public int index;
    /** Screen position. */
    public final int x;
    public final int y;

    public Slot(Container container, int slot, int x, int y) {
        this.container = container;
        this.slot = slot;
        this.x = x;
        this.y = y;
    }

    /** The stack in the slot (the live stack). */
    public ItemStack getItem() {
        return container.getItem(slot);
    }

    /** Whether the slot holds anything. */
    public boolean hasItem() {
        return !getItem().isEmpty();
    }

    /** Puts a stack into the slot. */
    public void set(ItemStack stack) {
        container.setItem(slot, stack);
        setChanged();
    }

    /** Marks the container changed. */
    public void setChanged() {
        container.setChanged();
    }

    /** Whether a stack may be put here. */
    public boolean mayPlace(ItemStack stack) {
        return true;
    }

    /** The most of {@code stack} this slot holds. */
    public int getMaxStackSize(ItemStack stack) {
        return Math.min(container.getMaxStackSize(), stack.getMaxStackSize());
    }

    /** Called after a player took {@code stack} out of the slot. */
    public void onTake(Player player, ItemStack stack) {
        setChanged();
    }
}
