// Stand-in for Minecraft's net.minecraft.world.entity.decoration.ItemFrame: only what the mod uses.
package net.minecraft.world.entity.decoration;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.EntityTypes;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.storage.ValueInput;
import net.minecraft.world.level.storage.ValueOutput;

/** A frame on a wall showing one item. */
public class ItemFrame extends HangingEntity {
    private ItemStack item = ItemStack.EMPTY;

    public ItemFrame(EntityType<? extends ItemFrame> type, Level level) {
        super(type, level);
    }

    /** A frame in cell {@code pos}, hung on the block behind it and facing {@code direction}. */
    public ItemFrame(Level level, BlockPos pos, Direction direction) {
        super(EntityTypes.ITEM_FRAME, level, pos, direction);
    }

    /** The item shown. */
    public ItemStack getItem() {
        return item;
    }

    /** Shows one of {@code stack}'s item; neighbour updates are inert here. */
    public void setItem(ItemStack stack, boolean updateNeighbours) {
        this.item = stack.isEmpty() ? ItemStack.EMPTY : stack.copyWithCount(1);
    }

    @Override
    protected void addAdditionalSaveData(ValueOutput output) {
        super.addAdditionalSaveData(output);
        if (!item.isEmpty()) output.store("Item", ItemStack.CODEC, item);
    }

    @Override
    protected void readAdditionalSaveData(ValueInput input) {
        super.readAdditionalSaveData(input);
        item = input.read("Item", ItemStack.CODEC).orElse(ItemStack.EMPTY);
    }
}
