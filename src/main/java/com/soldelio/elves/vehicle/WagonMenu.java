package com.soldelio.elves.vehicle;

import com.soldelio.elves.registry.ModMenus;

import net.minecraft.world.Container;
import net.minecraft.world.SimpleContainer;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.ChestMenu;
import net.minecraft.world.item.ItemStack;

/**
 * The wagon's cargo hold as a six-row chest screen that scrolls over the whole hold: the screen
 * shows {@value #VISIBLE_ROWS} rows from the scroll row on, and the client picks the scroll row
 * with {@link #clickMenuButton} (on its own menu and, through the button packet, on the server's).
 */
public class WagonMenu extends ChestMenu {

    /** Rows the screen shows at once. */
    public static final int VISIBLE_ROWS = 6;
    /** The last scroll row: the window then shows the hold's last six rows. */
    public static final int MAX_SCROLL_ROW = WagonEntity.CARGO_SIZE / 9 - VISIBLE_ROWS;

    private final HoldWindow window;

    /** The client's side, over an empty hold that the server's updates fill. */
    public WagonMenu(int containerId, Inventory playerInventory) {
        this(containerId, playerInventory, new SimpleContainer(WagonEntity.CARGO_SIZE));
    }

    /** The server's side, over the wagon's hold. */
    public WagonMenu(int containerId, Inventory playerInventory, Container hold) {
        this(containerId, playerInventory, new HoldWindow(hold));
    }

    private WagonMenu(int containerId, Inventory playerInventory, HoldWindow window) {
        super(ModMenus.WAGON, containerId, playerInventory, window, VISIBLE_ROWS);
        this.window = window;
    }

    /** Button {@code id} scrolls the window to start at row {@code id}; ids past {@link #MAX_SCROLL_ROW} do nothing. */
    @Override
    public boolean clickMenuButton(Player player, int id) {
        if (id < 0 || id > MAX_SCROLL_ROW) return false;
        window.firstSlot = id * 9;
        return true;
    }

    /** Six rows of the hold from {@code firstSlot} on: the slots the screen shows. */
    private static final class HoldWindow implements Container {
        private final Container hold;
        private int firstSlot = 0;

        private HoldWindow(Container hold) {
            this.hold = hold;
        }

        @Override
        public int getContainerSize() {
            return VISIBLE_ROWS * 9;
        }

        @Override
        public boolean isEmpty() {
            for (int i = 0; i < getContainerSize(); i++) {
                if (!getItem(i).isEmpty()) return false;
            }
            return true;
        }

        @Override
        public ItemStack getItem(int slot) {
            return hold.getItem(firstSlot + slot);
        }

        @Override
        public ItemStack removeItem(int slot, int amount) {
            return hold.removeItem(firstSlot + slot, amount);
        }

        @Override
        public void setItem(int slot, ItemStack stack) {
            hold.setItem(firstSlot + slot, stack);
        }

        @Override
        public void setChanged() {
            hold.setChanged();
        }

        // Clears only what the window shows.
        @Override
        public void clearContent() {
            for (int i = 0; i < getContainerSize(); i++) {
                setItem(i, ItemStack.EMPTY);
            }
        }

        @Override
        public boolean stillValid(Player player) {
            return hold.stillValid(player);
        }

        @Override
        public void startOpen(Player player) {
            hold.startOpen(player);
        }

        @Override
        public void stopOpen(Player player) {
            hold.stopOpen(player);
        }
    }
}
