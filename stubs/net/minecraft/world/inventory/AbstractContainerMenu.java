// Stand-in for Minecraft's net.minecraft.world.inventory.AbstractContainerMenu: only what the mod uses.
package net.minecraft.world.inventory;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.world.Container;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;

/** An open screen's slots over one or more containers; the server side of a container screen. */
public abstract class AbstractContainerMenu {
    /** The menu's slots, in index order. */
    public final List<Slot> slots = new ArrayList<>();
    /** The id the player's client knows this menu by. */
    public final int containerId;
    private final MenuType<?> menuType;

    protected AbstractContainerMenu(MenuType<?> menuType, int containerId) {
        this.menuType = menuType;
        this.containerId = containerId;
    }

    /** The menu's type. */
    public MenuType<?> getType() {
        return menuType;
    }

    /** Adds a slot at the next index. */
    protected Slot addSlot(Slot slot) {
        slot.index = slots.size();
        slots.add(slot);
        return slot;
    }

    /** Adds a player's 27 storage slots (inventory slots 9-35), then the 9 hotbar slots (0-8). */
    protected void addStandardInventorySlots(Container inventory, int left, int top) {
        for (int row = 0; row < 3; row++) {
            for (int col = 0; col < 9; col++) {
                addSlot(new Slot(inventory, 9 + row * 9 + col, left + col * 18, top + row * 18));
            }
        }
        for (int col = 0; col < 9; col++) addSlot(new Slot(inventory, col, left + col * 18, top + 58));
    }

    /**
     * Shift-click: moves the stack in slot {@code index} to the other side of the menu. Returns a
     * copy of the stack as it was when something moved, otherwise an empty stack.
     */
    public abstract ItemStack quickMoveStack(Player player, int index);

    /** Whether the player may keep this menu open. */
    public abstract boolean stillValid(Player player);

    /** A click on the screen's button {@code id}; returns whether the menu acted on it. */
    public boolean clickMenuButton(Player player, int id) {
        return false;
    }

    /** Called when the player closes the menu. */
    public void removed(Player player) {
    }

    /**
     * Moves {@code stack} into the slots from {@code start} (inclusive) to {@code end} (exclusive):
     * onto matching stacks first, then into empty slots, walking backwards when {@code reverse}.
     * {@code stack} shrinks by what moved; returns whether anything did.
     */
    protected boolean moveItemStackTo(ItemStack stack, int start, int end, boolean reverse) {
        boolean moved = false;
        for (int pass = 0; pass < 2 && !stack.isEmpty(); pass++) {
            for (int k = 0; k < end - start && !stack.isEmpty(); k++) {
                Slot slot = slots.get(reverse ? end - 1 - k : start + k);
                ItemStack there = slot.getItem();
                if (pass == 0 && !there.isEmpty() && ItemStack.isSameItemSameComponents(stack, there)) {
                    int room = Math.min(stack.getCount(), slot.getMaxStackSize(there) - there.getCount());
                    if (room > 0) {
                        there.grow(room);
                        stack.shrink(room);
                        slot.setChanged();
                        moved = true;
                    }
                } else if (pass == 1 && there.isEmpty() && slot.mayPlace(stack)) {
                    slot.set(stack.split(slot.getMaxStackSize(stack)));
                    moved = true;
                }
            }
        }
        return moved;
    }
}
