package com.soldelio.elves.economy;

import java.util.ArrayList;
import java.util.EnumMap;
import java.util.List;
import java.util.Map;

/**
 * Vehicles sold from the office's stockpile. Their bills are authored directly rather than computed
 * from a building manifest, and they are only sellable once the town has ever dispatched an expedition.
 */
public final class VehicleCatalog {

    /** Wagon bill: sixteen timber, twelve iron blocks, six wool, sixteen emerald blocks. */
    public static final int WAGON_TIMBER = 16;
    public static final int WAGON_IRON_BLOCKS = 12;
    public static final int WAGON_WOOL = 6;
    public static final int WAGON_EMERALD_BLOCKS = 16;

    /**
     * Ship base materials; the ship bill adds the hull, sail and iron extras below on top of these,
     * plus its sea lanterns.
     */
    public static final int SHIP_TIMBER = 24;
    public static final int SHIP_IRON_BLOCKS = 24;
    public static final int SHIP_WOOL = 12;
    public static final int SHIP_EMERALD_BLOCKS = 24;

    public static final int SHIP_EXTRA_HULL_TIMBER = 40;
    public static final int SHIP_EXTRA_SAIL_WOOL = 20;
    public static final int SHIP_EXTRA_IRON_BLOCKS = 3;
    public static final int SHIP_SEA_LANTERNS = 2;

    public static final List<String> VEHICLE_IDS = List.of("jrhelves:wagon", "jrhelves:ship");

    public static final String LOCKED_NOTE = "Requires a departed expedition -- dispatch this office's first colony caravan to unlock.";

    /**
     * Built on the first byId call and then reused. There is no locking.
     */
    private static Map<String, ElvenDeedBill> cache;

    private VehicleCatalog() {
    }

    /** A vehicle's bill, or {@code null} for an id that is not sold here. */
    public static ElvenDeedBill byId(String vehicleId) {
        if (cache == null) {
            // An EnumMap keeps the bill's currencies in declaration order.
            var wagon = new EnumMap<ElvenDeedCurrency, Integer>(ElvenDeedCurrency.class);
            wagon.put(ElvenDeedCurrency.TIMBER, WAGON_TIMBER);
            wagon.put(ElvenDeedCurrency.IRON_BLOCKS, WAGON_IRON_BLOCKS);
            wagon.put(ElvenDeedCurrency.WOOL, WAGON_WOOL);
            wagon.put(ElvenDeedCurrency.EMERALD_BLOCKS, WAGON_EMERALD_BLOCKS);

            var ship = new EnumMap<ElvenDeedCurrency, Integer>(ElvenDeedCurrency.class);
            // Ship totals are 24+40 = 64 timber, 24+3 = 27 iron blocks, 12+20 = 32 wool, 2 sea
            // lanterns and 24 emerald blocks.
            ship.put(ElvenDeedCurrency.TIMBER, SHIP_TIMBER + SHIP_EXTRA_HULL_TIMBER);
            ship.put(ElvenDeedCurrency.IRON_BLOCKS, SHIP_IRON_BLOCKS + SHIP_EXTRA_IRON_BLOCKS);
            ship.put(ElvenDeedCurrency.WOOL, SHIP_WOOL + SHIP_EXTRA_SAIL_WOOL);
            ship.put(ElvenDeedCurrency.SEA_LANTERNS, SHIP_SEA_LANTERNS);
            ship.put(ElvenDeedCurrency.EMERALD_BLOCKS, SHIP_EMERALD_BLOCKS);

            // The map is immutable. Every id in VEHICLE_IDS needs an entry here, because
            // bookPages() dereferences byId() for each one.
            cache = Map.of(
                    "jrhelves:wagon", ElvenDeedBill.authored(wagon),
                    "jrhelves:ship", ElvenDeedBill.authored(ship));
        }
        // An id that is not sold here returns null.
        return cache.get(vehicleId);
    }

    /** Human name for a vehicle id. */
    public static String displayName(String vehicleId) {
        return ElvenDeedCatalogBook.displayName(vehicleId);
    }

    /** The vehicles on offer: all of them once the town has ever dispatched, none before. */
    public static List<String> sellable(boolean townHasEverDispatched) {
        // The shared immutable id list is returned, not a copy.
        return townHasEverDispatched ? VEHICLE_IDS : List.of();
    }

    /** The catalog-book pages for vehicle sales: an introduction, then one page per vehicle. */
    public static List<String> bookPages() {
        List<String> pages = new ArrayList<>();
        pages.add("VEHICLES FOR SALE\n\nThe Expedition Master sells the guild's vehicles from this office's stockpile vault.\n\n"
                + LOCKED_NOTE
                + "\n\nHold an Emerald Block and click the Expedition Master to browse (sneak-click cycles; click twice to buy).");
        for (String id : VEHICLE_IDS) {
            StringBuilder page = new StringBuilder(displayName(id)).append("\n\n");
            for (var line : byId(id).lines().entrySet()) {
                page.append(line.getValue()).append(' ').append(line.getKey().label()).append('\n');
            }
            pages.add(page.toString());
        }
        return pages;
    }
}
