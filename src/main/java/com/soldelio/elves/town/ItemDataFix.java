package com.soldelio.elves.town;

import com.mojang.datafixers.util.Pair;
import com.mojang.serialization.Codec;
import com.mojang.serialization.Dynamic;

import java.util.Optional;

import net.minecraft.SharedConstants;
import net.minecraft.core.NonNullList;
import net.minecraft.util.datafix.DataFixers;
import net.minecraft.util.datafix.fixes.References;
import net.minecraft.world.ItemStackWithSlot;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.storage.ValueInput;

/**
 * Version-stamped item data fixing for JrHelves' own persisted stores: data written at an older
 * data version is run through the vanilla item-stack fixer up to the running server's
 * {@code SharedConstants.getCurrentVersion().dataVersion()}; data at the current version is
 * returned unchanged.
 */
public final class ItemDataFix {

    /** Data version for stores written without a stamp. */
    public static final int UNVERSIONED = 4903;

    /** Data-version stamp inside the ledger. */
    public static final String LEDGER_KEY = "data_version";

    /** Data-version stamp inside an entity's data. */
    public static final String ENTITY_KEY = "JrhDataVersion";

    private ItemDataFix() {}

    /** The running server's data version — the fix-up target for everything JrHelves persists. */
    public static int current() {
        // The target version for every fix in this class.
        return SharedConstants.getCurrentVersion().dataVersion().version();
    }

    /** True when data stamped at {@code writtenAt} predates the running server. */
    public static boolean needsFix(int writtenAt) {
        // Stamps equal to or newer than the running version are left as they are.
        return writtenAt < current();
    }

    /** Fix one item stack up to the current data version. */
    public static <T> Dynamic<T> fixItem(Dynamic<T> item, int writtenAt) {
        if (!needsFix(writtenAt)) return item;
        return DataFixers.getDataFixer().update(References.ITEM_STACK, item, writtenAt, current());
    }

    /** Fix the buy, buyB and sell stacks of every entry in an offers block's Recipes. */
    public static <T> Dynamic<T> fixOffers(Dynamic<T> offers, int writtenAt) {
        if (!needsFix(writtenAt)) return offers;
        // A block without Recipes is returned unchanged.
        Optional<Dynamic<T>> recipes = offers.get("Recipes").result();
        if (recipes.isEmpty()) return offers;
        return offers.set("Recipes", offers.createList(
                recipes.get().asStream().map(r -> fixRecipe(r, writtenAt))));
    }

    private static <T> Dynamic<T> fixRecipe(Dynamic<T> recipe, int writtenAt) {
        Dynamic<T> out = recipe;
        // Missing keys, such as an absent buyB, are skipped.
        for (String key : new String[]{"buy", "buyB", "sell"}) {
            Optional<Dynamic<T>> item = out.get(key).result();
            if (item.isPresent()) out = out.set(key, fixItem(item.get(), writtenAt));
        }
        return out;
    }

    /** Fix every stack in a list of item stacks. */
    public static <T> Dynamic<T> fixItemList(Dynamic<T> list, int writtenAt) {
        if (!needsFix(writtenAt)) return list;
        // Every element is treated as an item stack.
        return list.createList(list.asStream().map(i -> fixItem(i, writtenAt)));
    }

    /** Fix and reload an {@code Items} list from a {@link ValueInput} into {@code items};
     *  entries with a slot outside the container are skipped. */
    public static void reloadItems(ValueInput input, NonNullList<ItemStack> items, int writtenAt) {
        // With no Items key, the container is left untouched. Otherwise it is cleared first, so
        // slots absent from the list end up empty.
        input.read("Items", Codec.PASSTHROUGH).ifPresent(raw -> {
            // NonNullList.clear resets each slot to its default without shrinking, so size() below
            // is still the container size.
            items.clear();
            fixItemList(raw, writtenAt).asStream().forEach(element ->
                    ItemStackWithSlot.CODEC.parse(element).result().ifPresent(withSlot -> {
                        if (withSlot.isValidInContainer(items.size())) {
                            items.set(withSlot.slot(), withSlot.stack());
                        }
                    }));
        });
    }

    /** Fix each stack in a {@code {slot: stack}} equipment map. */
    public static <T> Dynamic<T> fixEquipment(Dynamic<T> equipment, int writtenAt) {
        if (!needsFix(writtenAt)) return equipment;
        // Keys are kept; only the stack values are fixed.
        return equipment.updateMapValues(e -> Pair.of(e.getFirst(), fixItem(e.getSecond(), writtenAt)));
    }

    /** Fix a ledger: the offers of each of its elves. */
    public static <T> Dynamic<T> fixLedger(Dynamic<T> ledger, int writtenAt) {
        if (!needsFix(writtenAt)) return ledger;
        Optional<Dynamic<T>> elves = ledger.get("elves").result();
        if (elves.isEmpty()) return ledger;
        // Elves without offers pass through unchanged.
        return ledger.set("elves", ledger.createList(elves.get().asStream().map(elf -> {
            Optional<Dynamic<T>> offers = elf.get("offers").result();
            return offers.isPresent() ? elf.set("offers", fixOffers(offers.get(), writtenAt)) : elf;
        })));
    }
}
