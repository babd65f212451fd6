// Stand-in for Minecraft's net.minecraft.world.entity.player.Inventory: only what the mod uses.
// Stand-in shape: 36 slots (0-8 the hotbar), no armour or off-hand slots.
package net.minecraft.world.entity.player;

import net.minecraft.core.NonNullList;
import net.minecraft.world.Container;
import net.minecraft.world.ContainerHelper;
import net.minecraft.world.item.ItemStack;

/** A player's 36 item slots; the selected hotbar slot is the main hand. */
public class Inventory implements Container {
    /** Slots in the main inventory, hotbar included. */
    public static final int INVENTORY_SIZE = 36;
    /** Slots in the hotbar. */
    private static final int HOTBAR_SIZE = 9;

    /** The player who carries it. */
    public final Player player;
    private final NonNullList<ItemStack> items = NonNullList.withSize(INVENTORY_SIZE, ItemStack.EMPTY);
    private int selected;

    public Inventory(Player player) {
        this.player = player;
    }

    /** The selected hotbar slot, 0 to 8. */
    public int getSelectedSlot() {
        return selected;
    }

    /** Selects a hotbar slot. */
    public void setSelectedSlot(int slot) {
        if (slot < 0 || slot >= HOTBAR_SIZE) throw new IllegalArgumentException("Invalid selected slot " + slot);
        this.selected = slot;
    }

    /** The stack in the selected hotbar slot: the main hand. */
    public ItemStack getSelectedItem() {
        return items.get(selected);
    }

    /** Puts a stack into the selected hotbar slot. */
    public void setSelectedItem(ItemStack stack) {
        items.set(selected, stack);
    }

    /**
     * Adds {@code stack}: first onto the held stack if it is the same item, then onto other stacks of
     * the same item, then into empty slots. The argument shrinks by what went in; returns whether
     * anything did.
     */
    public boolean add(ItemStack stack) {
        if (stack.isEmpty()) return false;
        int before = stack.getCount();
        ItemStack held = getSelectedItem();
        if (!held.isEmpty() && ItemStack.isSameItemSameComponents(held, stack)) {
            int moved = Math.min(stack.getCount(), held.getMaxStackSize() - held.getCount());
            if (moved > 0) {
                held.grow(moved);
                stack.shrink(moved);
            }
        }
        ContainerHelper.merge(this, stack);
        return stack.getCount() < before;
    }

    /** Adds {@code stack} and drops at the player's feet what does not fit. */
    public void placeItemBackInInventory(ItemStack stack) {
        add(stack);
        if (!stack.isEmpty()) player.drop(stack, false);
    }

    @Override
    public int getContainerSize() {
        return INVENTORY_SIZE;
    }

    @Override
    public boolean isEmpty() {
        for (ItemStack stack : items) if (!stack.isEmpty()) return false;
        return true;
    }

    @Override
    public ItemStack getItem(int slot) {
        return slot >= 0 && slot < items.size() ? items.get(slot) : ItemStack.EMPTY;
    }

    @Override
    public ItemStack removeItem(int slot, int amount) {
        return ContainerHelper.removeItem(items, slot, amount);
    }

    @Override
    public void setItem(int slot, ItemStack stack) {
        items.set(slot, stack);
    }

    @Override
    public void setChanged() {
    }

    @Override
    public void clearContent() {
        items.clear();
    }
}
