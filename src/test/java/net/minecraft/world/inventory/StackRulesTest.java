package net.minecraft.world.inventory;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.trading.ItemCost;
import net.minecraft.world.item.trading.Merchant;
import net.minecraft.world.item.trading.MerchantOffer;
import net.minecraft.world.item.trading.MerchantOffers;

import org.junit.jupiter.api.Test;

/** The stand-in's stack rules that give, trade and cargo jobs rest on. */
class StackRulesTest {

    private static Player player() {
        return new Player(null, "tester") { };
    }

    /** A merchant selling one iron sword for 3 emeralds, twice at most. */
    private static final class SwordSeller implements Merchant {
        final MerchantOffers offers = new MerchantOffers();
        final List<MerchantOffer> notified = new ArrayList<>();
        Player trading;

        SwordSeller() {
            offers.add(new MerchantOffer(new ItemCost(Items.EMERALD, 3), new ItemStack(Items.IRON_SWORD), 2, 5, 0.05F));
        }

        @Override public void setTradingPlayer(Player player) { trading = player; }
        @Override public Player getTradingPlayer() { return trading; }
        @Override public MerchantOffers getOffers() { return offers; }
        @Override public void notifyTrade(MerchantOffer offer) { offer.increaseUses(); notified.add(offer); }
        @Override public int getVillagerXp() { return 0; }
    }

    @Test
    void addingMergesOntoTheHeldStackThenOthersThenEmptySlots() {
        Inventory inv = player().getInventory();
        inv.setItem(0, new ItemStack(Items.DIRT, 60));
        inv.setItem(5, new ItemStack(Items.DIRT, 50));
        ItemStack dirt = new ItemStack(Items.DIRT, 30);
        assertTrue(inv.add(dirt));
        assertEquals(0, dirt.getCount());
        assertEquals(64, inv.getItem(0).getCount());
        assertEquals(64, inv.getItem(5).getCount());
        assertEquals(12, inv.getItem(1).getCount());

        // one per stack: two swords take two slots
        inv.add(new ItemStack(Items.IRON_SWORD, 1));
        inv.add(new ItemStack(Items.IRON_SWORD, 1));
        assertTrue(inv.getItem(2).is(Items.IRON_SWORD) && inv.getItem(3).is(Items.IRON_SWORD));

        // a full inventory takes nothing and leaves the stack whole
        for (int i = 0; i < inv.getContainerSize(); i++) inv.setItem(i, new ItemStack(Items.STONE_AXE));
        ItemStack paper = new ItemStack(Items.PAPER, 7);
        assertFalse(inv.add(paper));
        assertEquals(7, paper.getCount());
    }

    @Test
    void aTradeTakesTheCostsGivesTheResultAndStopsWhenOutOfStock() {
        Player player = player();
        Inventory inv = player.getInventory();
        inv.setItem(4, new ItemStack(Items.EMERALD, 5));
        SwordSeller seller = new SwordSeller();
        seller.setTradingPlayer(player);
        MerchantMenu menu = new MerchantMenu(1, inv, seller);

        menu.tryMoveItems(0);
        assertEquals(2, inv.getItem(4).getCount());
        assertTrue(menu.quickMoveStack(player, 2).is(Items.IRON_SWORD));
        assertEquals(1, countOf(inv, Items.IRON_SWORD));
        assertEquals(List.of(seller.offers.get(0)), seller.notified);

        // 2 emeralds left: not enough for a second sword; closing gives them back
        menu.tryMoveItems(0);
        assertTrue(menu.quickMoveStack(player, 2).isEmpty());
        menu.removed(player);
        assertEquals(2, countOf(inv, Items.EMERALD));
        assertEquals(null, seller.getTradingPlayer());

        // the second use empties the stock, so a third trade is refused though paid for
        inv.add(new ItemStack(Items.EMERALD, 4));
        MerchantMenu again = new MerchantMenu(2, inv, seller);
        again.tryMoveItems(0);
        again.quickMoveStack(player, 2);
        again.tryMoveItems(0);
        assertTrue(again.quickMoveStack(player, 2).isEmpty());
        assertEquals(2, countOf(inv, Items.IRON_SWORD));
        assertTrue(seller.offers.get(0).isOutOfStock());
    }

    private static int countOf(Inventory inv, net.minecraft.world.item.Item item) {
        int n = 0;
        for (int i = 0; i < inv.getContainerSize(); i++) if (inv.getItem(i).is(item)) n += inv.getItem(i).getCount();
        return n;
    }
}
