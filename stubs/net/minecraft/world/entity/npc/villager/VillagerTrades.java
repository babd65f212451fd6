// Stand-in for Minecraft's net.minecraft.world.entity.npc.villager.VillagerTrades: only what the mod
// uses. The tables are the stand-in's own plain ones: at every level each profession buys its raw
// material for an emerald and sells its product for emeralds, dearer and worth more experience
// the higher the level.
package net.minecraft.world.entity.npc.villager;

import java.util.HashMap;
import java.util.Map;
import java.util.Optional;

import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.util.RandomSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.trading.ItemCost;
import net.minecraft.world.item.trading.MerchantOffer;
import net.minecraft.world.level.ItemLike;

/** What each profession trades at each merchant level. */
public final class VillagerTrades {
    /** Uses before an offer is out of stock. */
    private static final int MAX_USES = 12;
    /** Experience a trade gives at levels 1 to 5. */
    private static final int[] XP = {2, 10, 20, 30, 30};
    /** Price change per unit of demand. */
    private static final float PRICE_MULTIPLIER = 0.05F;

    /** Profession -> merchant level (1-5) -> the listings offered at that level. */
    public static final Map<ResourceKey<VillagerProfession>, Map<Integer, ItemListing[]>> TRADES = new HashMap<>();

    static {
        trades(VillagerProfession.ARMORER, Items.IRON_INGOT, Items.IRON_CHESTPLATE);
        trades(VillagerProfession.BUTCHER, Items.PORKCHOP, Items.COOKED_PORKCHOP);
        trades(VillagerProfession.CARTOGRAPHER, Items.PAPER, Items.MAP);
        trades(VillagerProfession.CLERIC, Items.ROTTEN_FLESH, Items.REDSTONE);
        trades(VillagerProfession.FARMER, Items.WHEAT, Items.BREAD);
        trades(VillagerProfession.FISHERMAN, Items.STRING, Items.COOKED_COD);
        trades(VillagerProfession.FLETCHER, Items.STICK, Items.ARROW);
        trades(VillagerProfession.LEATHERWORKER, Items.LEATHER, Items.LEATHER_CHESTPLATE);
        trades(VillagerProfession.LIBRARIAN, Items.PAPER, Items.BOOK);
        trades(VillagerProfession.MASON, Items.CLAY_BALL, Items.BRICK);
        trades(VillagerProfession.SHEPHERD, Items.WOOL.white(), Items.SHEARS);
        trades(VillagerProfession.TOOLSMITH, Items.COAL, Items.IRON_PICKAXE);
        trades(VillagerProfession.WEAPONSMITH, Items.COAL, Items.IRON_SWORD);
    }

    private VillagerTrades() {
    }

    /** At level L: {@code 8 + 2L} of {@code bought} for one emerald, and {@code sold} for L emeralds. */
    private static void trades(ResourceKey<VillagerProfession> profession, ItemLike bought, ItemLike sold) {
        Map<Integer, ItemListing[]> byLevel = new HashMap<>();
        for (int level = 1; level <= 5; level++) {
            int xp = XP[level - 1];
            byLevel.put(level, new ItemListing[]{
                    new EmeraldForItems(bought, 8 + 2 * level, MAX_USES, xp),
                    new ItemsForEmeralds(sold, level, 1, MAX_USES, xp)});
        }
        TRADES.put(profession, byLevel);
    }

    /** One offer a merchant may roll. */
    @FunctionalInterface
    public interface ItemListing {
        /** The offer, or null when the merchant cannot make it. */
        MerchantOffer getOffer(ServerLevel level, Entity trader, RandomSource random);
    }

    /** Buys {@code cost} of an item for one emerald. */
    public static class EmeraldForItems implements ItemListing {
        private final ItemCost itemStack;
        private final int maxUses;
        private final int villagerXp;

        public EmeraldForItems(ItemLike item, int cost, int maxUses, int villagerXp) {
            this.itemStack = new ItemCost(item, cost);
            this.maxUses = maxUses;
            this.villagerXp = villagerXp;
        }

        @Override
        public MerchantOffer getOffer(ServerLevel level, Entity trader, RandomSource random) {
            return new MerchantOffer(itemStack, new ItemStack(Items.EMERALD), maxUses, villagerXp, PRICE_MULTIPLIER);
        }
    }

    /** Sells {@code numberOfItems} of an item for {@code emeraldCost} emeralds. */
    public static class ItemsForEmeralds implements ItemListing {
        private final ItemStack itemStack;
        private final int emeraldCost;
        private final int maxUses;
        private final int villagerXp;

        public ItemsForEmeralds(ItemLike item, int emeraldCost, int numberOfItems, int maxUses, int villagerXp) {
            this.itemStack = new ItemStack(item, numberOfItems);
            this.emeraldCost = emeraldCost;
            this.maxUses = maxUses;
            this.villagerXp = villagerXp;
        }

        @Override
        public MerchantOffer getOffer(ServerLevel level, Entity trader, RandomSource random) {
            return new MerchantOffer(new ItemCost(Items.EMERALD, emeraldCost), Optional.empty(), itemStack.copy(),
                    maxUses, villagerXp, PRICE_MULTIPLIER);
        }
    }
}
