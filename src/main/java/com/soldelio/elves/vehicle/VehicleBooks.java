package com.soldelio.elves.vehicle;

import java.util.List;

import net.minecraft.core.component.DataComponents;
import net.minecraft.network.chat.Component;
import net.minecraft.server.network.Filterable;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.component.WrittenBookContent;

/**
 * Hand-written manuals explaining how to operate the vehicles ({@code W} forward / {@code S} back,
 * steer with the camera, sneak+right-click for the chest, axe to dismantle). The books are real
 * {@link Items#WRITTEN_BOOK written books}, so they appear in the player's
 * inventory and can be re-read by right-clicking.
 */
public final class VehicleBooks {

    private static final String AUTHOR = "Elven Guild";

    /** Book titles — distinct, so the grant below can tell the two manuals apart. */
    public static final String OCEAN_SHIP_TITLE = "Ocean Ship Manual";
    public static final String COVERED_WAGON_TITLE = "Covered Wagon Manual";

    private VehicleBooks() {
    }

    /** A fresh copy of the ocean-ship manual. */
    public static ItemStack oceanShipManual() {
        // Each call builds a new stack, so a granted copy never shares a stack with another.
        return book(OCEAN_SHIP_TITLE, List.of(
                Component.literal("Ocean Ship\n\n"
                        + "A deep-water sailing ship.\n\n"
                        + "Place it on water at least 2 blocks deep. It treats shallower water as shore and will not enter it."),
                Component.literal("Boarding\n\n"
                        + "Right-click the ship to board. The captain takes the centered helm at the middle of the deck."),
                Component.literal("Sailing\n\n"
                        + "Steer by LOOKING where you want to go.\n\n"
                        + "W = forward, S = back.\n\n"
                        + "She sails about twice as fast as a boat."),
                Component.literal("Deck & Cargo\n\n"
                        + "The deck is walkable when the ship is parked.\n\n"
                        + "Sneak + right-click the hull to open her large cargo hold."),
                Component.literal("Dismantling\n\n"
                        + "Chop the ship with an axe to take her down. Arrows and mobs will NOT destroy her.\n\n"
                        + "Dismantling drops the ship and all its cargo.")));
    }

    /** A fresh copy of the covered-wagon manual. */
    public static ItemStack coveredWagonManual() {
        return book(COVERED_WAGON_TITLE, List.of(
                Component.literal("Covered Wagon\n\n"
                        + "A horse-drawn land wagon.\n\n"
                        + "Place it on solid land."),
                Component.literal("Driving\n\n"
                        + "Steer by LOOKING where you want to go; the horse pulls it along.\n\n"
                        + "W = forward, S = back."),
                Component.literal("Cargo\n\n"
                        + "Sneak + right-click the wagon to open its cargo hold."),
                Component.literal("Dismantling\n\n"
                        + "Chop the wagon with an axe to take it down. Arrows and mobs will NOT destroy it.\n\n"
                        + "Dismantling drops the wagon and all its cargo.")));
    }

    /**
     * Give the player {@code book} unless they already carry a manual with the same TITLE — so
     * having the ship manual does NOT suppress the wagon manual, and vice versa. Server-side only;
     * a full inventory drops the book at the player's feet instead.
     */
    public static void grantGuide(Player player, ItemStack book) {
        if (player.level().isClientSide()) {
            return;
        }
        // A stack without written-book content grants nothing.
        WrittenBookContent want = book.get(DataComponents.WRITTEN_BOOK_CONTENT);
        if (want == null) {
            return;
        }
        String title = want.title().raw();
        Inventory inv = player.getInventory();
        // Any written book with a matching raw title suppresses the grant, whatever its author or
        // pages; the ship and wagon manuals differ only by title.
        for (int i = 0; i < inv.getContainerSize(); i++) {
            WrittenBookContent have = inv.getItem(i).get(DataComponents.WRITTEN_BOOK_CONTENT);
            if (have != null && title.equals(have.title().raw())) {
                return;   // already carrying this exact manual
            }
        }
        // When the inventory cannot take the book, it is dropped as an item entity instead. If no
        // drop entity is created, the player receives nothing.
        if (!inv.add(book)) {
            ItemEntity dropped = player.createItemStackToDrop(book, false, false);
            if (dropped != null) {
                player.level().addFreshEntity(dropped);
            }
        }
    }

    private static ItemStack book(String title, List<Component> pages) {
        // passThrough gives the filtered and unfiltered views identical text.
        List<Filterable<Component>> filterablePages = pages.stream()
                .map(Filterable::passThrough)
                .toList();
        // Generation 0 and resolved=true: the pages are literal components and need no further
        // resolution.
        WrittenBookContent content = new WrittenBookContent(
                Filterable.passThrough(title),
                AUTHOR,
                0,
                filterablePages,
                true);
        ItemStack stack = new ItemStack(Items.WRITTEN_BOOK);
        stack.set(DataComponents.WRITTEN_BOOK_CONTENT, content);
        return stack;
    }
}
