package com.soldelio.elves.client;

import com.soldelio.elves.vehicle.WagonMenu;

import net.minecraft.client.gui.screens.inventory.ContainerScreen;
import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.player.Inventory;

/** The wagon's cargo hold: the chest screen over the wagon's menu. */
public class WagonScreen extends ContainerScreen {

    public WagonScreen(WagonMenu menu, Inventory playerInventory, Component title) {
        super(menu, playerInventory, title);
    }
}
