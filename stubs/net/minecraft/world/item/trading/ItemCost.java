// Stand-in for Minecraft's net.minecraft.world.item.trading.ItemCost: only what the mod uses.
package net.minecraft.world.item.trading;

import com.mojang.serialization.Codec;

import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.ItemLike;

/** What a trade asks for: a count of one item, whatever its components. */
public record ItemCost(Item item, int count) {
    /** Stored like an item stack: {@code {id, count}}. */
    public static final Codec<ItemCost> CODEC = ItemStack.CODEC.xmap(
            stack -> new ItemCost(stack.getItem(), stack.getCount()), ItemCost::itemStack);

    public ItemCost(ItemLike item, int count) {
        this(item.asItem(), count);
    }

    /** A stack of the asked item and count. */
    public ItemStack itemStack() {
        return new ItemStack(item, count);
    }

    /** Whether {@code stack} is the asked item (its count is not checked). */
    public boolean test(ItemStack stack) {
        return stack.is(item);
    }
}
