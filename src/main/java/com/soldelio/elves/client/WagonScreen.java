package com.soldelio.elves.client;

import com.soldelio.elves.vehicle.WagonMenu;

import net.minecraft.client.gui.screens.inventory.ContainerScreen;
import net.minecraft.network.chat.Component;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.player.Inventory;

/** The wagon's cargo hold: the chest screen over the wagon's menu, scrolled over the hold by the mouse wheel. */
public class WagonScreen extends ContainerScreen {

    /** The hold's row at the top of the window. */
    private int scrollRow;

    public WagonScreen(WagonMenu menu, Inventory playerInventory, Component title) {
        super(menu, playerInventory, title);
    }

    /** A notch of the wheel scrolls a row: this menu at once, the server's through the button packet. */
    @Override
    public boolean mouseScrolled(double mouseX, double mouseY, double scrollX, double scrollY) {
        int row = Mth.clamp(scrollRow - (int) Math.signum(scrollY), 0, WagonMenu.MAX_SCROLL_ROW);
        if (row == scrollRow) return super.mouseScrolled(mouseX, mouseY, scrollX, scrollY);
        scrollRow = row;
        menu.clickMenuButton(minecraft.player, row);
        minecraft.gameMode.handleInventoryButtonClick(menu.containerId, row);
        return true;
    }
}
