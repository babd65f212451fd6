package com.soldelio.elves.economy;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import net.minecraft.core.component.DataComponents;
import net.minecraft.network.chat.Component;
import net.minecraft.server.network.Filterable;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.component.WrittenBookContent;

/**
 * THE COLONY MANIFEST, BOUND: a written book with an intro page, one page per
 * colony component from {@link ColonyCost#components()}, the colony total,
 * and the Vehicle Catalog pages.
 */
public final class ColonyManifestBook {
    public static final String TITLE = "Elven Colony Manifest";
    public static final String AUTHOR = "The Elven Expedition Guild";

    private ColonyManifestBook() {}

    /** The page text of the book; per-component lines derive from
     *  {@link ColonyCost#components()}. */
    public static List<String> createPages() {
        List<String> pages = new ArrayList<>();
        pages.add("ELVEN COLONY MANIFEST\n\nWhat a new colony costs. Fill the Trade Office stockpile with these materials; the Expedition Master tallies your stores toward the total.");
        // One page per component, in founding order. A component with an empty bill still gets a
        // page.
        for (ColonyCost.Component component : ColonyCost.components()) {
            pages.add(component.label() + "\n\n" + ElvenDeedBill.describe(component.bill()));
        }
        StringBuilder total = new StringBuilder("COLONY TOTAL\n\n");
        // EnumMap order, so the total lists currencies in enum declaration order with raw counts,
        // unlike the per-component describe() text.
        for (Map.Entry<ElvenDeedCurrency, Integer> line : ColonyCost.compute().entrySet()) {
            total.append(line.getValue()).append(' ').append(line.getKey().label()).append('\n');
        }
        pages.add(total.toString());
        // The Vehicle Catalog pages follow the colony costs.
        pages.addAll(VehicleCatalog.bookPages());
        return pages;
    }

    public static ItemStack createBook() {
        List<Filterable<Component>> pages = new ArrayList<>();
        for (String page : createPages()) {
            pages.add(Filterable.passThrough(Component.literal(page)));
        }
        ItemStack book = new ItemStack(Items.WRITTEN_BOOK);
        book.set(DataComponents.WRITTEN_BOOK_CONTENT, new WrittenBookContent(
                Filterable.passThrough(TITLE), AUTHOR, 0, pages, true));
        return book;
    }
}
