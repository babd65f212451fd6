// Stand-in for Minecraft's net.minecraft.world.inventory.MerchantMenu: only what the mod uses.
package net.minecraft.world.inventory;

import net.minecraft.world.SimpleContainer;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.trading.ItemCost;
import net.minecraft.world.item.trading.Merchant;
import net.minecraft.world.item.trading.MerchantOffer;
import net.minecraft.world.item.trading.MerchantOffers;

/**
 * The trading screen over a merchant: slots 0 and 1 take the payment, slot 2 shows the result, and
 * the player's 36 slots follow. Taking offer N as a player does on the screen:
 * {@link #tryMoveItems(int)} moves its costs from the inventory into the payment slots, then
 * {@code quickMoveStack(player, 2)} takes the result into the inventory, which uses up the costs
 * and calls the merchant's {@link Merchant#notifyTrade}.
 */
public class MerchantMenu extends AbstractContainerMenu {
    private static final int PAYMENT_A = 0;
    private static final int PAYMENT_B = 1;
    private static final int RESULT = 2;
    private static final int INVENTORY_START = 3;

    private final Merchant trader;
    private final SimpleContainer tradeContainer = new SimpleContainer(3);
    private final Player player;
    private MerchantOffer activeOffer;
    private int selectionHint = -1;
    private int merchantLevel;

    /** The trading screen over {@code trader} for the inventory's player. */
    public MerchantMenu(int containerId, Inventory playerInventory, Merchant trader) {
        super(MenuType.MERCHANT, containerId);
        this.trader = trader;
        this.player = playerInventory.player;
        addSlot(new Slot(tradeContainer, PAYMENT_A, 136, 37));
        addSlot(new Slot(tradeContainer, PAYMENT_B, 162, 37));
        addSlot(new Slot(tradeContainer, RESULT, 220, 37) {
            @Override
            public boolean mayPlace(ItemStack stack) {
                return false;
            }

            @Override
            public void onTake(Player taker, ItemStack stack) {
                takeTrade();
            }
        });
        addStandardInventorySlots(playerInventory, 108, 84);
    }

    /** The merchant's offers. */
    public MerchantOffers getOffers() {
        return trader.getOffers();
    }

    /** The merchant level the screen shows. */
    public int getTraderLevel() {
        return merchantLevel;
    }

    /** Sets the merchant level the screen shows. */
    public void setMerchantLevel(int level) {
        this.merchantLevel = level;
    }

    /**
     * Selects offer {@code index}: returns what lies in the payment slots to the inventory, then
     * moves as much of each cost as the inventory holds into the payment slots.
     */
    public void tryMoveItems(int index) {
        if (index < 0 || index >= getOffers().size()) return;
        selectionHint = index;
        returnPayment();
        MerchantOffer offer = getOffers().get(index);
        fillPayment(PAYMENT_A, offer.getItemCostA());
        offer.getItemCostB().ifPresent(cost -> fillPayment(PAYMENT_B, cost));
        updateResult();
    }

    /** The result slot moves to the inventory, taking the trade; other slots move across. */
    @Override
    public ItemStack quickMoveStack(Player taker, int index) {
        Slot slot = slots.get(index);
        if (!slot.hasItem()) return ItemStack.EMPTY;
        ItemStack stack = slot.getItem();
        ItemStack before = stack.copy();
        boolean moved = index < INVENTORY_START
                ? moveItemStackTo(stack, INVENTORY_START, slots.size(), true)
                : moveItemStackTo(stack, PAYMENT_A, RESULT, false);
        if (!moved) return ItemStack.EMPTY;
        if (stack.isEmpty()) slot.set(ItemStack.EMPTY);
        else slot.setChanged();
        if (index == RESULT) slot.onTake(taker, before);
        return before;
    }

    @Override
    public boolean stillValid(Player taker) {
        return trader.getTradingPlayer() == taker;
    }

    /** Gives the payment back to the player and ends the trading. */
    @Override
    public void removed(Player taker) {
        super.removed(taker);
        returnPayment();
        trader.setTradingPlayer(null);
    }

    /** Takes the active offer's costs off the payment slots and tells the merchant. */
    private void takeTrade() {
        MerchantOffer offer = activeOffer;
        if (offer != null && offer.take(tradeContainer.getItem(PAYMENT_A), tradeContainer.getItem(PAYMENT_B))) {
            trader.notifyTrade(offer);
        }
        updateResult();
    }

    /** Shows the result of the offer the payment buys, if it is in stock. */
    private void updateResult() {
        MerchantOffer offer = getOffers().getRecipeFor(
                tradeContainer.getItem(PAYMENT_A), tradeContainer.getItem(PAYMENT_B), selectionHint);
        activeOffer = offer != null && !offer.isOutOfStock() ? offer : null;
        tradeContainer.setItem(RESULT, activeOffer != null ? activeOffer.assemble() : ItemStack.EMPTY);
    }

    private void returnPayment() {
        for (int slot : new int[]{PAYMENT_A, PAYMENT_B}) {
            ItemStack stack = tradeContainer.getItem(slot);
            tradeContainer.setItem(slot, ItemStack.EMPTY);
            if (!stack.isEmpty()) player.getInventory().placeItemBackInInventory(stack);
        }
    }

    /** Moves matching stacks from the inventory into a payment slot until it holds the cost. */
    private void fillPayment(int paymentSlot, ItemCost cost) {
        for (int i = INVENTORY_START; i < slots.size(); i++) {
            ItemStack paid = tradeContainer.getItem(paymentSlot);
            int need = cost.count() - paid.getCount();
            if (need <= 0) return;
            ItemStack there = slots.get(i).getItem();
            if (!cost.test(there) || (!paid.isEmpty() && !ItemStack.isSameItemSameComponents(paid, there))) continue;
            ItemStack moved = there.split(need);
            if (paid.isEmpty()) tradeContainer.setItem(paymentSlot, moved);
            else paid.grow(moved.getCount());
        }
    }
}
