// Stand-in for Minecraft's net.minecraft.world.item.component.ItemContainerContents: only what the mod uses.
package net.minecraft.world.item.component;

import com.mojang.serialization.Codec;

import java.util.ArrayList;
import java.util.List;
import java.util.stream.Stream;

import net.minecraft.core.NonNullList;
import net.minecraft.world.ItemStackWithSlot;
import net.minecraft.world.item.ItemStack;

/** The items stored inside an item, such as a shulker box; one stack per slot. */
public final class ItemContainerContents {
    /** No contents. */
    public static final ItemContainerContents EMPTY = new ItemContainerContents(List.of());
    /** Saved as the non-empty stacks, each with its slot. */
    public static final Codec<ItemContainerContents> CODEC = ItemStackWithSlot.CODEC.listOf().xmap(
            ItemContainerContents::fromSlots, ItemContainerContents::toSlots);

    private final List<ItemStack> items;

    private ItemContainerContents(List<ItemStack> items) {
        this.items = items;
    }

    /** Contents copied from the given slots (empty slots kept in place, trailing ones dropped). */
    public static ItemContainerContents fromItems(List<ItemStack> stacks) {
        int last = stacks.size() - 1;
        while (last >= 0 && stacks.get(last).isEmpty()) last--;
        List<ItemStack> copy = new ArrayList<>();
        for (int i = 0; i <= last; i++) copy.add(stacks.get(i).copy());
        return copy.isEmpty() ? EMPTY : new ItemContainerContents(List.copyOf(copy));
    }

    private static ItemContainerContents fromSlots(List<ItemStackWithSlot> saved) {
        int size = saved.stream().mapToInt(s -> s.slot() + 1).max().orElse(0);
        NonNullList<ItemStack> slots = NonNullList.withSize(size, ItemStack.EMPTY);
        for (ItemStackWithSlot entry : saved) slots.set(entry.slot(), entry.stack());
        return fromItems(slots);
    }

    private List<ItemStackWithSlot> toSlots() {
        List<ItemStackWithSlot> saved = new ArrayList<>();
        for (int i = 0; i < items.size(); i++) if (!items.get(i).isEmpty()) saved.add(new ItemStackWithSlot(i, items.get(i)));
        return saved;
    }

    /** Copies of every slot's stack, empty slots included. */
    public Stream<ItemStack> stream() {
        return items.stream().map(ItemStack::copy);
    }

    /** Copies of the non-empty stacks. */
    public Iterable<ItemStack> nonEmptyItems() {
        return items.stream().filter(s -> !s.isEmpty()).map(ItemStack::copy).toList();
    }

    /** Copies the contents into {@code target}, slot by slot; other slots become empty. */
    public void copyInto(NonNullList<ItemStack> target) {
        for (int i = 0; i < target.size(); i++) target.set(i, i < items.size() ? items.get(i).copy() : ItemStack.EMPTY);
    }
}
