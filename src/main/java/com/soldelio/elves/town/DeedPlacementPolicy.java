package com.soldelio.elves.town;

import com.soldelio.elves.entity.ElfProfession;

import java.util.Collection;
import java.util.Set;

/**
 * Placement rules shared by the non-shop deeds: which buildings need a town, and which a town
 * may hold only once.
 */
public final class DeedPlacementPolicy {

    /** Amenities a town may have only one of, by anchor name. */
    private static final Set<String> SINGLETON_AMENITY_ANCHORS =
            Set.of("tavern", "well", "library", "shrine", "theater");

    private DeedPlacementPolicy() {}

    /** The refusal for a building placed where no town centre is near. */
    public static String requiresCenterMessage() {
        return "This building must stand within " + (int) TownRecord.TOWN_RADIUS
                + " blocks of an elven town center -- place a Town Center Deed first.";
    }

    /**
     * The refusal when {@code town} already has one of the singleton amenities among
     * {@code anchorNames}; null when the placement is allowed (also for a null town).
     */
    public static String refuseSingleton(TownRecord town, Collection<String> anchorNames) {
        if (town == null) return null;
        for (String name : anchorNames) {
            // Only capped amenities count; numbered anchors such as "theater_stage_1" never block.
            if (SINGLETON_AMENITY_ANCHORS.contains(name) && town.anchor(name) != null) {
                return "This town already has a " + name + ".";
            }
        }
        return null;
    }

    /**
     * The refusal when {@code town} already has an elf of this fixture profession in the ledger;
     * null when allowed (also for a null town). The anchor alone never blocks, so an office whose
     * clerk is gone can be rebuilt.
     */
    public static String refuseVendorSingleton(TownRegistry registry, TownRecord town, String anchorName,
                                               ElfProfession profession) {
        if (town == null) return null;
        for (ElfRecord r : registry.all()) {
            if (r.profession() == profession && town.townId().equals(r.townId())) {
                // "deed_office" reads "This town already has a deed office."
                return "This town already has a " + anchorName.replace('_', ' ') + ".";
            }
        }
        return null;
    }
}
