// Stand-in for Minecraft's net.minecraft.world.level.ItemLike: only what the mod uses.
package net.minecraft.world.level;

import net.minecraft.world.item.Item;

/** Something that stands for an item: an item, or a block with a block item. */
public interface ItemLike {
    /** The item. */
    Item asItem();
}
