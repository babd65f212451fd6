// Stand-in for Minecraft's net.minecraft.world.inventory.MenuType: only what the mod uses.
package net.minecraft.world.inventory;

import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.Identifier;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.flag.FeatureFlagSet;
import net.minecraft.world.flag.FeatureFlags;

/** A kind of menu, registered so a client can build its side of the menu from the id. */
public class MenuType<T extends AbstractContainerMenu> {
    /** A chest: three rows of nine. */
    public static final MenuType<ChestMenu> GENERIC_9x3 = register("generic_9x3", ChestMenu::threeRows);
    /** A large chest: six rows of nine. */
    public static final MenuType<ChestMenu> GENERIC_9x6 = register("generic_9x6", ChestMenu::sixRows);
    /** The trading screen; the stand-in builds it only over a merchant, never from the id. */
    public static final MenuType<MerchantMenu> MERCHANT = register("merchant", (id, inventory) -> {
        throw new UnsupportedOperationException("a merchant menu needs its merchant");
    });

    /** A lectern's book, open for reading; the stand-in builds it only over its book, never from the id. */
    public static final MenuType<LecternMenu> LECTERN = register("lectern", (id, inventory) -> {
        throw new UnsupportedOperationException("a lectern menu needs its book");
    });

    private final MenuSupplier<T> constructor;

    /** A menu type; every feature set counts as enabled here. */
    public MenuType(MenuSupplier<T> constructor, FeatureFlagSet requiredFeatures) {
        this.constructor = constructor;
    }

    /** Builds the client side of a menu of this type. */
    public T create(int containerId, Inventory playerInventory) {
        return constructor.create(containerId, playerInventory);
    }

    private static <T extends AbstractContainerMenu> MenuType<T> register(String name, MenuSupplier<T> supplier) {
        return Registry.register(BuiltInRegistries.MENU, Identifier.fromNamespaceAndPath("minecraft", name),
                new MenuType<>(supplier, FeatureFlags.VANILLA_SET));
    }

    /** Builds a menu from its id and the player's inventory. */
    @FunctionalInterface
    public interface MenuSupplier<T extends AbstractContainerMenu> {
        T create(int containerId, Inventory playerInventory);
    }
}
