package com.soldelio.elves.economy;

import com.soldelio.elves.town.TownCompletion;
import com.soldelio.elves.town.TownRecord;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import net.minecraft.core.component.DataComponents;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.server.network.Filterable;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.component.WrittenBookContent;

/**
 * A written book listing every sellable building deed and its price. Pages are built from
 * {@link ElvenDeedBills#allIds()} and {@link ElvenDeedBill#lines()}.
 */
public final class ElvenDeedCatalogBook {

    public static final String TITLE = "Elven Deed Office Catalog";
    public static final String AUTHOR = "The Elven Architects' Guild";

    private ElvenDeedCatalogBook() {}

    /** The locked Trade Office page is shown only while at most this many buildings are missing. */
    public static final int TRADE_OFFICE_PREVIEW_WHEN_MISSING_AT_MOST = 6;

    /** The page text, one entry per written-book page. */
    public static List<String> createPages() {
        return createPages(null);
    }

    /**
     * With a null town, no locked Trade Office page is added.
     */
    public static List<String> createPages(TownRecord town) {
        List<String> pages = new ArrayList<>();
        pages.add("ELVEN DEED OFFICE CATALOG\n\nEvery work the Architect sells, each with its full material cost.\n\nFill the hall's chests to pay; sneak-click the Architect to browse.");
        for (String deedId : TownCompletion.sellable(ElvenDeedBills.allIds(), town)) {
            // Every id that sellable returns must be registered, because byId returns null for
            // unknown ids.
            ElvenDeedBill bill = ElvenDeedBills.byId(deedId);
            StringBuilder page = new StringBuilder(displayName(deedId)).append("\n\n");
            for (var line : bill.lines().entrySet()) {
                // Each line is the count and then the label, for example "9 Emerald Blocks".
                page.append(line.getValue()).append(' ').append(line.getKey().label()).append('\n');
            }
            pages.add(page.toString());
        }
        // The completion-gated offer is named while locked, but only once few enough buildings are missing.
        if (town != null && !TownCompletion.isComplete(town)) {
            List<String> missing = TownCompletion.missing(town);
            // With 6 buildings missing the page is shown. With 7 it is not.
            if (missing.size() <= TRADE_OFFICE_PREVIEW_WHEN_MISSING_AT_MOST) {
                pages.add("Trade Office (LOCKED)\n\nRequires a complete town.\nStill needed: "
                        + String.join(", ", missing));
            }
        }
        return pages;
    }

    public static ItemStack createBook() {
        return createBook(null);
    }

    public static ItemStack createBook(TownRecord town) {
        List<Filterable<Component>> pages = new ArrayList<>();
        for (String page : createPages(town)) {
            pages.add(Filterable.passThrough(Component.literal(page)));
        }
        ItemStack book = new ItemStack(Items.WRITTEN_BOOK);
        book.set(DataComponents.WRITTEN_BOOK_CONTENT, new WrittenBookContent(
                Filterable.passThrough(TITLE), AUTHOR, 0, pages, true));
        return book;
    }

    /** Human name for a deed id: the item's own name when registered, a readable fallback otherwise. */
    public static String displayName(String deedId) {
        Item item = BuiltInRegistries.ITEM.getValue(Identifier.parse(deedId));
        // The item registry gives air rather than null for an unknown id, so both cases fall back.
        if (item == null || item == Items.AIR) {
            String path = Identifier.parse(deedId).getPath().replace('_', ' ');
            // For example, "jrhelves:well_deed" becomes "Well deed". An id with an empty path
            // would fail at charAt(0).
            return Character.toUpperCase(path.charAt(0)) + path.substring(1);
        }
        return Component.translatable(item.getDescriptionId()).getString();
    }
}
