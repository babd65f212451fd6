// Stand-in for Minecraft's net.minecraft.world.level.block.entity.ChestBlockEntity: only what the mod uses.
package net.minecraft.world.level.block.entity;

import java.util.ArrayList;
import java.util.List;
import net.minecraft.core.BlockPos;
import net.minecraft.core.NonNullList;
import net.minecraft.world.Container;
import net.minecraft.world.ItemStackWithSlot;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.storage.ValueInput;
import net.minecraft.world.level.storage.ValueOutput;

/** A single chest: a container of 27 slots. */
public class ChestBlockEntity extends BlockEntity implements Container {
    private final NonNullList<ItemStack> items = NonNullList.withSize(27, ItemStack.EMPTY);

    /** An empty chest at {@code pos}. */
    public ChestBlockEntity(BlockPos pos, BlockState state) {
        super(BlockEntityTypes.CHEST, pos, state);
    }

    @Override
    public int getContainerSize() {
        return items.size();
    }

    @Override
    public boolean isEmpty() {
        return items.stream().allMatch(ItemStack::isEmpty);
    }

    @Override
    public ItemStack getItem(int slot) {
        return items.get(slot);
    }

    @Override
    public ItemStack removeItem(int slot, int count) {
        // A slot outside 0 to 26 throws here, while the game's helper returns an empty stack.
        ItemStack stack = items.get(slot);
        if (stack.isEmpty() || count <= 0) return ItemStack.EMPTY;
        ItemStack taken = stack.split(count);
        setChanged();
        return taken;
    }

    @Override
    public void setItem(int slot, ItemStack stack) {
        items.set(slot, stack);
        setChanged();
    }

    @Override
    public boolean stillValid(Player player) {
        return player.distanceToSqr(worldPosition.getCenter()) <= 64.0;
    }

    @Override
    public void clearContent() {
        items.clear();
    }

    @Override
    protected void saveAdditional(ValueOutput output) {
        List<ItemStackWithSlot> stacks = new ArrayList<>();
        for (int i = 0; i < items.size(); i++) {
            if (!items.get(i).isEmpty()) stacks.add(new ItemStackWithSlot(i, items.get(i)));
        }
        // Unlike the real chest, this stub has no loot table, so it always stores the items, while
        // the game saves a set loot table in their place.
        output.store("Items", ItemStackWithSlot.CODEC.listOf(), stacks);
    }

    @Override
    protected void loadAdditional(ValueInput input) {
        items.clear();
        input.read("Items", ItemStackWithSlot.CODEC.listOf()).ifPresent(stacks -> {
            for (ItemStackWithSlot s : stacks) {
                if (s.isValidInContainer(items.size())) items.set(s.slot(), s.stack());
            }
        });
    }
}
