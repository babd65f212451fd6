/*
 * Registers the mod's wagon menu type under jrhelves:wagon and stores it in WAGON.
 */
package com.soldelio.elves.registry;

import com.soldelio.elves.vehicle.WagonMenu;

import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.Identifier;
import net.minecraft.world.flag.FeatureFlags;
import net.minecraft.world.inventory.MenuType;

/** This mod's menu types. */
public final class ModMenus {

    /**
     * Null until register() runs.
     */
    public static MenuType<WagonMenu> WAGON;

    private ModMenus() {}

    public static void register() {
        // WagonMenu::new serves as the menu factory, available under the vanilla feature flags.
        WAGON = Registry.register(
                BuiltInRegistries.MENU,
                Identifier.fromNamespaceAndPath("jrhelves", "wagon"),
                new MenuType<>(WagonMenu::new, FeatureFlags.VANILLA_SET));
    }
}
