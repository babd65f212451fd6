// Stand-in for Minecraft's net.minecraft.world.ContainerHelper: only what the mod uses.
// merge(...) is a stand-in helper (not a Minecraft name) shared by the inventories here.
package net.minecraft.world;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.core.NonNullList;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.storage.ValueInput;
import net.minecraft.world.level.storage.ValueOutput;

/** Helpers for lists of stacks: taking from a slot, merging in, saving and loading. */
public final class ContainerHelper {
    private static final String ITEMS = "Items";

    private ContainerHelper() {
    }

    /** Splits up to {@code amount} items off a slot; empty for a bad slot or amount. */
    public static ItemStack removeItem(List<ItemStack> items, int slot, int amount) {
        return slot >= 0 && slot < items.size() && !items.get(slot).isEmpty() && amount > 0
                ? items.get(slot).split(amount) : ItemStack.EMPTY;
    }

    /**
     * Moves {@code stack} into {@code container}: onto stacks of the same item and components in
     * slot order first, then into empty slots. {@code stack} shrinks by what went in.
     */
    public static void merge(Container container, ItemStack stack) {
        int limit = Math.min(stack.getMaxStackSize(), container.getMaxStackSize());
        for (int i = 0; i < container.getContainerSize() && !stack.isEmpty(); i++) {
            ItemStack slot = container.getItem(i);
            if (!slot.isEmpty() && ItemStack.isSameItemSameComponents(slot, stack) && slot.getCount() < limit) {
                int moved = Math.min(stack.getCount(), limit - slot.getCount());
                slot.grow(moved);
                stack.shrink(moved);
                container.setChanged();
            }
        }
        for (int i = 0; i < container.getContainerSize() && !stack.isEmpty(); i++) {
            if (container.getItem(i).isEmpty()) {
                container.setItem(i, stack.split(Math.min(stack.getCount(), limit)));
            }
        }
    }

    /** Saves the non-empty stacks, each with its slot, as the list {@code Items}. */
    public static void saveAllItems(ValueOutput output, NonNullList<ItemStack> items) {
        List<ItemStackWithSlot> saved = new ArrayList<>();
        for (int i = 0; i < items.size(); i++) {
            if (!items.get(i).isEmpty()) saved.add(new ItemStackWithSlot(i, items.get(i)));
        }
        if (!saved.isEmpty()) output.store(ITEMS, ItemStackWithSlot.CODEC.listOf(), saved);
    }

    /** Loads the {@code Items} list into {@code items}; slots outside the list are skipped. */
    public static void loadAllItems(ValueInput input, NonNullList<ItemStack> items) {
        input.read(ITEMS, ItemStackWithSlot.CODEC.listOf()).ifPresent(saved -> {
            for (ItemStackWithSlot entry : saved) {
                if (entry.isValidInContainer(items.size())) items.set(entry.slot(), entry.stack());
            }
        });
    }
}
