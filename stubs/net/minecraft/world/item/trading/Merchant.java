// Stand-in for Minecraft's net.minecraft.world.item.trading.Merchant: only what the mod uses.
package net.minecraft.world.item.trading;

import net.minecraft.network.chat.Component;
import net.minecraft.world.SimpleMenuProvider;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.MerchantMenu;

/** Something a player trades with: its offers, the player trading now, and its experience. */
public interface Merchant {

    /** Sets (or clears, with null) the player trading now. */
    void setTradingPlayer(Player player);

    /** The player trading now, or null. */
    Player getTradingPlayer();

    /** The offers, in screen order. */
    MerchantOffers getOffers();

    /** Called after a player took an offer's result. */
    void notifyTrade(MerchantOffer offer);

    /** The merchant's trading experience. */
    int getVillagerXp();

    /** Whether the trading screen shows the merchant's experience bar. */
    default boolean showProgressBar() {
        return true;
    }

    /** Opens the trading screen over this merchant for {@code player}, showing merchant level {@code level}. */
    default void openTradingScreen(Player player, Component name, int level) {
        player.openMenu(new SimpleMenuProvider((id, inventory, p) -> {
            MerchantMenu menu = new MerchantMenu(id, inventory, this);
            menu.setMerchantLevel(level);
            return menu;
        }, name));
    }
}
