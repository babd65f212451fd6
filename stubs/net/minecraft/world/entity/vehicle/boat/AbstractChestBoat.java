// Stand-in for Minecraft's net.minecraft.world.entity.vehicle.boat.AbstractChestBoat: only what the mod uses.
package net.minecraft.world.entity.vehicle.boat;

import java.util.function.Supplier;

import net.minecraft.core.NonNullList;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.ContainerHelper;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.entity.vehicle.ContainerEntity;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.ChestMenu;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.storage.ValueInput;
import net.minecraft.world.level.storage.ValueOutput;
import net.minecraft.world.phys.Vec3;

/**
 * A boat with a chest: a click boards it, sneak + click (or a click when it is full) opens the
 * chest, and breaking it drops what the chest holds. The chest is saved as {@code Items}.
 */
public abstract class AbstractChestBoat extends AbstractBoat implements ContainerEntity {
    private static final int CONTAINER_SIZE = 27;
    private final NonNullList<ItemStack> itemStacks = NonNullList.withSize(CONTAINER_SIZE, ItemStack.EMPTY);

    protected AbstractChestBoat(EntityType<? extends AbstractChestBoat> type, Level level, Supplier<Item> dropItem) {
        super(type, level, dropItem);
    }

    @Override
    protected int getMaxPassengers() {
        return 1;
    }

    @Override
    public InteractionResult interact(Player player, InteractionHand hand, Vec3 location) {
        InteractionResult ride = super.interact(player, hand, location);
        return ride != InteractionResult.PASS ? ride : interactWithContainerVehicle(player);
    }

    /** A chest screen of three rows over this boat. */
    @Override
    public AbstractContainerMenu createMenu(int containerId, Inventory playerInventory, Player player) {
        // The menu opens at once in this stub; Minecraft's chest boat first fills the chest from
        // its loot table when one is set, and gives a spectator no menu while that table is still
        // unopened.
        return ChestMenu.threeRows(containerId, playerInventory, this);
    }

    @Override
    public Component getDisplayName() {
        return getName();
    }

    /** Destroyed (not unloaded), the boat drops its chest's contents. */
    @Override
    public void remove(RemovalReason reason) {
        if (reason.shouldDestroy() && level() instanceof ServerLevel server) {
            for (ItemStack stack : getItemStacks()) spawnAtLocation(server, stack.copy());
            clearItemStacks();
        }
        super.remove(reason);
    }

    @Override
    protected void addAdditionalSaveData(ValueOutput output) {
        super.addAdditionalSaveData(output);
        ContainerHelper.saveAllItems(output, getItemStacks());
    }

    @Override
    protected void readAdditionalSaveData(ValueInput input) {
        super.readAdditionalSaveData(input);
        ContainerHelper.loadAllItems(input, getItemStacks());
    }

    // ---- the chest -----------------------------------------------------------------------------

    @Override
    public NonNullList<ItemStack> getItemStacks() {
        return itemStacks;
    }

    @Override
    public void clearItemStacks() {
        itemStacks.clear();
    }

    @Override
    public int getContainerSize() {
        return CONTAINER_SIZE;
    }

    @Override
    public boolean isEmpty() {
        for (ItemStack stack : getItemStacks()) if (!stack.isEmpty()) return false;
        return true;
    }

    @Override
    public ItemStack getItem(int slot) {
        return slot >= 0 && slot < getItemStacks().size() ? getItemStacks().get(slot) : ItemStack.EMPTY;
    }

    @Override
    public ItemStack removeItem(int slot, int amount) {
        return ContainerHelper.removeItem(getItemStacks(), slot, amount);
    }

    @Override
    public void setItem(int slot, ItemStack stack) {
        getItemStacks().set(slot, stack);
    }

    @Override
    public void setChanged() {
    }

    @Override
    public void clearContent() {
        clearItemStacks();
    }

    /** The chest stays usable while the boat exists. */
    @Override
    public boolean stillValid(Player player) {
        // Only removal is checked in this stub; Minecraft's chest boat also closes the menu once
        // the player is too far from the boat.
        return !isRemoved();
    }
}
