// Stand-in for NeoForge's net.neoforged.neoforge.client.event.RegisterMenuScreensEvent: only what the mod uses.
package net.neoforged.neoforge.client.event;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.client.gui.screens.MenuScreens;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.gui.screens.inventory.MenuAccess;
import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.MenuType;
import net.neoforged.bus.api.Event;

/** Posted on the mod bus to pair menu types with the screens that show them. */
public class RegisterMenuScreensEvent extends Event {
    private final Map<MenuType<?>, MenuScreens.ScreenConstructor<?, ?>> screens = new HashMap<>();

    public <M extends AbstractContainerMenu, U extends Screen & MenuAccess<M>> void register(
            MenuType<? extends M> menuType, MenuScreens.ScreenConstructor<M, U> screenConstructor) {
        if (screens.putIfAbsent(menuType, screenConstructor) != null) {
            throw new IllegalStateException("Duplicate attempt to register a screen: " + menuType);
        }
    }

    /**
     * Stand-in: opens the screen registered for {@code menu}'s type, as the client does when the
     * server opens a menu; null when no screen is registered for it.
     */
    @SuppressWarnings("unchecked")
    public <M extends AbstractContainerMenu> Screen createScreen(M menu, Inventory inventory, Component title) {
        MenuScreens.ScreenConstructor<M, ?> constructor =
                (MenuScreens.ScreenConstructor<M, ?>) screens.get(menu.getType());
        return constructor == null ? null : constructor.create(menu, inventory, title);
    }
}
