// Stand-in for Minecraft's net.minecraft.world.item.trading.MerchantOffer: only what the mod uses.
package net.minecraft.world.item.trading;

import java.util.Optional;

import com.mojang.serialization.Codec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import net.minecraft.world.item.ItemStack;

/**
 * One trade: one or two costs for a result, usable {@code maxUses} times, giving the merchant
 * {@code xp} experience each time. Prices are the base costs (no demand or discounts).
 */
public class MerchantOffer {
    /** Stored as {@code buy}, {@code buyB}, {@code sell}, {@code uses}, {@code maxUses}, {@code xp}, {@code priceMultiplier}. */
    public static final Codec<MerchantOffer> CODEC = RecordCodecBuilder.create(i -> i.group(
            ItemCost.CODEC.fieldOf("buy").forGetter(o -> o.baseCostA),
            ItemCost.CODEC.optionalFieldOf("buyB").forGetter(o -> o.costB),
            ItemStack.CODEC.fieldOf("sell").forGetter(o -> o.result),
            Codec.INT.optionalFieldOf("uses", 0).forGetter(o -> o.uses),
            Codec.INT.optionalFieldOf("maxUses", 4).forGetter(o -> o.maxUses),
            Codec.INT.optionalFieldOf("xp", 1).forGetter(o -> o.xp),
            Codec.FLOAT.optionalFieldOf("priceMultiplier", 0.0F).forGetter(o -> o.priceMultiplier)
    ).apply(i, MerchantOffer::new));

    private final ItemCost baseCostA;
    private final Optional<ItemCost> costB;
    private final ItemStack result;
    private int uses;
    private final int maxUses;
    private final int xp;
    private final float priceMultiplier;

    /** An unused offer with one cost. */
    public MerchantOffer(ItemCost baseCostA, ItemStack result, int maxUses, int xp, float priceMultiplier) {
        this(baseCostA, Optional.empty(), result, maxUses, xp, priceMultiplier);
    }

    /** An unused offer with an optional second cost. */
    public MerchantOffer(ItemCost baseCostA, Optional<ItemCost> costB, ItemStack result, int maxUses, int xp,
                         float priceMultiplier) {
        this(baseCostA, costB, result, 0, maxUses, xp, priceMultiplier);
    }

    /** An offer already used {@code uses} times. */
    public MerchantOffer(ItemCost baseCostA, Optional<ItemCost> costB, ItemStack result, int uses, int maxUses,
                         int xp, float priceMultiplier) {
        this.baseCostA = baseCostA;
        this.costB = costB;
        this.result = result;
        this.uses = uses;
        this.maxUses = maxUses;
        this.xp = xp;
        this.priceMultiplier = priceMultiplier;
    }

    /** The first cost. */
    public ItemCost getItemCostA() {
        return baseCostA;
    }

    /** The second cost, if any. */
    public Optional<ItemCost> getItemCostB() {
        return costB;
    }

    /** A stack of the first cost. */
    public ItemStack getCostA() {
        return baseCostA.itemStack();
    }

    /** A stack of the second cost; empty when there is none. */
    public ItemStack getCostB() {
        return costB.map(ItemCost::itemStack).orElse(ItemStack.EMPTY);
    }

    /** The result (the offer's own stack; use {@link #assemble()} for one to hand out). */
    public ItemStack getResult() {
        return result;
    }

    /** A fresh copy of the result. */
    public ItemStack assemble() {
        return result.copy();
    }

    /** Times the offer was taken. */
    public int getUses() {
        return uses;
    }

    /** Times the offer can be taken before it is out of stock. */
    public int getMaxUses() {
        return maxUses;
    }

    /** Experience the merchant gains per trade. */
    public int getXp() {
        return xp;
    }

    /** Counts one more use. */
    public void increaseUses() {
        uses++;
    }

    /** True once every use is spent. */
    public boolean isOutOfStock() {
        return uses >= maxUses;
    }

    /** Whether the two offered stacks cover both costs, item and count. */
    public boolean satisfiedBy(ItemStack offerA, ItemStack offerB) {
        if (!baseCostA.test(offerA) || offerA.getCount() < baseCostA.count()) return false;
        if (costB.isEmpty()) return offerB.isEmpty();
        return costB.get().test(offerB) && offerB.getCount() >= costB.get().count();
    }

    /** Takes the costs off the two stacks when they cover them and the offer is in stock. */
    public boolean take(ItemStack offerA, ItemStack offerB) {
        if (!satisfiedBy(offerA, offerB) || isOutOfStock()) return false;
        offerA.shrink(baseCostA.count());
        costB.ifPresent(cost -> offerB.shrink(cost.count()));
        return true;
    }
}
