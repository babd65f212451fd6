// Stand-in for Minecraft's net.minecraft.world.item.trading.MerchantOffers: only what the mod uses.
package net.minecraft.world.item.trading;

import java.util.ArrayList;
import java.util.Collection;

import com.mojang.serialization.Codec;

import net.minecraft.world.item.ItemStack;

/** A merchant's list of offers, in the order the trading screen shows them. */
public class MerchantOffers extends ArrayList<MerchantOffer> {
    /** Stored as {@code {Recipes: [offers]}}, the shape the item data fixes walk. */
    public static final Codec<MerchantOffers> CODEC = MerchantOffer.CODEC.listOf().fieldOf("Recipes")
            .xmap(MerchantOffers::new, o -> o).codec();

    public MerchantOffers() {
    }

    private MerchantOffers(Collection<MerchantOffer> offers) {
        super(offers);
    }

    /**
     * The offer the two payment stacks buy: with a valid {@code index}, the offer there if they
     * satisfy it; with no index (-1), the first offer they satisfy. Null when none.
     */
    public MerchantOffer getRecipeFor(ItemStack offerA, ItemStack offerB, int index) {
        if (index >= 0 && index < size()) {
            MerchantOffer hinted = get(index);
            return hinted.satisfiedBy(offerA, offerB) ? hinted : null;
        }
        for (MerchantOffer offer : this) if (offer.satisfiedBy(offerA, offerB)) return offer;
        return null;
    }
}
