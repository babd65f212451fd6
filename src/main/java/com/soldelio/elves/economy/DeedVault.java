package com.soldelio.elves.economy;

import com.soldelio.elves.town.TownRecord;

import java.util.ArrayList;
import java.util.EnumMap;
import java.util.List;
import java.util.Map;

import net.minecraft.core.BlockPos;
import net.minecraft.core.component.DataComponents;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.Container;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.component.ItemContainerContents;
import net.minecraft.world.level.block.entity.ChestBlockEntity;

/**
 * An office's vault: the chests inside its bounds, counted in {@link ElvenDeedCurrency}, and paid
 * from whole bills at a time. Shulker boxes in the chests count with their contents.
 */
public final class DeedVault {

    /** Town anchors holding the Deed Office vault's corners. */
    public static final String DEED_OFFICE_VAULT_MIN = "deed_office_vault_min";
    public static final String DEED_OFFICE_VAULT_MAX = "deed_office_vault_max";
    /** Town anchors holding the Trade Office vault's corners. */
    public static final String TRADE_OFFICE_VAULT_MIN = "trade_office_vault_min";
    public static final String TRADE_OFFICE_VAULT_MAX = "trade_office_vault_max";

    private DeedVault() {}

    /** Records the Deed Office vault's corners on the town. */
    public static void rememberBounds(TownRecord town, BlockPos a, BlockPos b) {
        rememberBounds(town, DEED_OFFICE_VAULT_MIN, DEED_OFFICE_VAULT_MAX, a, b);
    }

    /** Records a vault's corners on the town under the given anchor keys, lowest corner first. */
    public static void rememberBounds(TownRecord town, String minKey, String maxKey, BlockPos a, BlockPos b) {
        town.putAnchor(minKey, new BlockPos(Math.min(a.getX(), b.getX()), Math.min(a.getY(), b.getY()),
                Math.min(a.getZ(), b.getZ())));
        town.putAnchor(maxKey, new BlockPos(Math.max(a.getX(), b.getX()), Math.max(a.getY(), b.getY()),
                Math.max(a.getZ(), b.getZ())));
    }

    /** A vault's {min, max} corners, or {@code null} when the town has no such office. */
    public static BlockPos[] bounds(TownRecord town, String minKey, String maxKey) {
        BlockPos min = town.anchor(minKey);
        BlockPos max = town.anchor(maxKey);
        return min == null || max == null ? null : new BlockPos[] {min, max};
    }

    /** The chests between the two corners (inclusive). */
    public static List<Container> collect(ServerLevel level, BlockPos min, BlockPos max) {
        List<Container> chests = new ArrayList<>();
        for (BlockPos pos : BlockPos.betweenClosed(min, max)) {
            if (level.getBlockEntity(pos) instanceof ChestBlockEntity chest) chests.add(chest);
        }
        return chests;
    }

    /** What the vault holds, per currency, counting the contents of shulker boxes one level deep. */
    public static Map<ElvenDeedCurrency, Integer> totals(List<Container> vault) {
        Map<ElvenDeedCurrency, Integer> totals = new EnumMap<>(ElvenDeedCurrency.class);
        for (Container box : vault) {
            for (int i = 0; i < box.getContainerSize(); i++) {
                ItemStack stack = box.getItem(i);
                count(totals, stack);
                ItemContainerContents cargo = stack.get(DataComponents.CONTAINER);
                if (cargo != null) cargo.nonEmptyItems().forEach(inner -> count(totals, inner));
            }
        }
        return totals;
    }

    /** Per currency, how much {@code stock} lacks of {@code cost}; only positive gaps. */
    public static Map<ElvenDeedCurrency, Integer> shortfall(Map<ElvenDeedCurrency, Integer> cost,
                                                            Map<ElvenDeedCurrency, Integer> stock) {
        Map<ElvenDeedCurrency, Integer> gaps = new EnumMap<>(ElvenDeedCurrency.class);
        cost.forEach((c, n) -> {
            int gap = n - stock.getOrDefault(c, 0);
            if (gap > 0) gaps.put(c, gap);
        });
        return gaps;
    }

    /** True when {@code stock} covers every line of {@code cost}. */
    public static boolean canAfford(Map<ElvenDeedCurrency, Integer> cost, Map<ElvenDeedCurrency, Integer> stock) {
        return shortfall(cost, stock).isEmpty();
    }

    /**
     * Takes the whole {@code cost} out of the vault, or nothing when it falls short. Loose stacks
     * go first, then shulker cargo; the shulker boxes themselves stay.
     */
    public static boolean debit(Map<ElvenDeedCurrency, Integer> cost, List<Container> vault) {
        if (!canAfford(cost, totals(vault))) return false;
        for (Map.Entry<ElvenDeedCurrency, Integer> line : cost.entrySet()) {
            int left = line.getValue();
            for (Container box : vault) left = takeLoose(box, line.getKey(), left);
            for (Container box : vault) left = takeFromCargo(box, line.getKey(), left);
        }
        return true;
    }

    private static int takeLoose(Container box, ElvenDeedCurrency currency, int left) {
        for (int i = 0; i < box.getContainerSize() && left > 0; i++) {
            ItemStack stack = box.getItem(i);
            if (currencyOf(stack) == currency) {
                int take = Math.min(left, stack.getCount());
                box.removeItem(i, take);
                left -= take;
                box.setChanged();
            }
        }
        return left;
    }

    private static int takeFromCargo(Container box, ElvenDeedCurrency currency, int left) {
        for (int i = 0; i < box.getContainerSize() && left > 0; i++) {
            ItemStack shulker = box.getItem(i);
            ItemContainerContents cargo = shulker.get(DataComponents.CONTAINER);
            if (cargo == null) continue;
            // The copies are edited, then written back as the box's new contents.
            List<ItemStack> slots = cargo.stream().toList();
            int before = left;
            for (ItemStack inner : slots) {
                if (left > 0 && currencyOf(inner) == currency) {
                    int take = Math.min(left, inner.getCount());
                    inner.shrink(take);
                    left -= take;
                }
            }
            if (left != before) {
                shulker.set(DataComponents.CONTAINER, ItemContainerContents.fromItems(slots));
                box.setChanged();
            }
        }
        return left;
    }

    private static void count(Map<ElvenDeedCurrency, Integer> totals, ItemStack stack) {
        ElvenDeedCurrency currency = currencyOf(stack);
        if (currency != null) totals.merge(currency, stack.getCount(), Integer::sum);
    }

    /** The first currency a stack pays, or {@code null}; totals and debit agree on it. */
    private static ElvenDeedCurrency currencyOf(ItemStack stack) {
        for (ElvenDeedCurrency currency : ElvenDeedCurrency.values()) {
            if (currency.matches(stack)) return currency;
        }
        return null;
    }
}
