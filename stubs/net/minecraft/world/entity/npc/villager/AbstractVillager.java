// Stand-in for Minecraft's net.minecraft.world.entity.npc.villager.AbstractVillager: only what the mod uses.
package net.minecraft.world.entity.npc.villager;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.AgeableMob;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.trading.Merchant;
import net.minecraft.world.item.trading.MerchantOffer;
import net.minecraft.world.item.trading.MerchantOffers;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.storage.ValueInput;
import net.minecraft.world.level.storage.ValueOutput;

/**
 * A mob that trades: its offers are rolled by {@link #updateTrades} the first time they are asked
 * for, a trade counts a use and rewards the merchant through {@link #rewardTradeXp}, and the
 * offers are saved as {@code Offers}.
 */
public abstract class AbstractVillager extends AgeableMob implements Merchant {
    private Player tradingPlayer;
    /** The offers, or null until first rolled. */
    protected MerchantOffers offers;

    protected AbstractVillager(EntityType<? extends AbstractVillager> type, Level level) {
        super(type, level);
    }

    @Override
    public void setTradingPlayer(Player player) {
        this.tradingPlayer = player;
    }

    @Override
    public Player getTradingPlayer() {
        return tradingPlayer;
    }

    /** Whether a player is trading now. */
    public boolean isTrading() {
        return tradingPlayer != null;
    }

    /** The offers, rolled on first use (on the server). */
    @Override
    public MerchantOffers getOffers() {
        if (offers == null) {
            offers = new MerchantOffers();
            if (level() instanceof ServerLevel server) updateTrades(server);
        }
        return offers;
    }

    /** Counts the use and rewards the merchant. */
    @Override
    public void notifyTrade(MerchantOffer offer) {
        offer.increaseUses();
        rewardTradeXp(offer);
    }

    /** What a completed trade gives the merchant. */
    protected abstract void rewardTradeXp(MerchantOffer offer);

    /** Adds the merchant's offers to {@link #offers}. */
    protected abstract void updateTrades(ServerLevel level);

    @Override
    public int getVillagerXp() {
        return 0;
    }

    /** Ends the trading with the current player. */
    protected void stopTrading() {
        setTradingPlayer(null);
    }

    @Override
    public void die(DamageSource source) {
        super.die(source);
        stopTrading();
    }

    /** Adds up to {@code maxNumbers} offers made by different listings, picked at random. */
    protected void addOffersFromItemListings(ServerLevel level, MerchantOffers givenOffers,
                                             VillagerTrades.ItemListing[] listings, int maxNumbers) {
        List<VillagerTrades.ItemListing> pool = new ArrayList<>(Arrays.asList(listings));
        int added = 0;
        while (added < maxNumbers && !pool.isEmpty()) {
            MerchantOffer offer = pool.remove(getRandom().nextInt(pool.size())).getOffer(level, this, getRandom());
            if (offer != null) {
                givenOffers.add(offer);
                added++;
            }
        }
    }

    @Override
    protected void addAdditionalSaveData(ValueOutput output) {
        super.addAdditionalSaveData(output);
        if (offers != null && !offers.isEmpty()) output.store("Offers", MerchantOffers.CODEC, offers);
    }

    @Override
    protected void readAdditionalSaveData(ValueInput input) {
        super.readAdditionalSaveData(input);
        input.read("Offers", MerchantOffers.CODEC).ifPresent(saved -> this.offers = saved);
    }
}
