package com.soldelio.elves.town;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Set;

/**
 * Town completion: a town is <b>complete</b> once it has a placed anchor of every
 * {@link #REQUIRED_FOR_COMPLETION} building type. A required type is present iff a
 * named anchor key equals its prefix or starts with {@code <prefix>_}.
 * The {@link #COMPLETION_UNLOCKS} catalog ids are only sellable in a complete town.
 */
public final class TownCompletion {

    /** One required building kind: the anchor name prefix + a display name. */
    public record Required(String anchorPrefix, String displayName) {}

    /** The buildings a town must have placed to count as complete. */
    public static final List<Required> REQUIRED_FOR_COMPLETION = List.of(
            new Required("smith_shop",         "General Smithy"),
            new Required("butcher_shop",       "Butcher Shop"),
            new Required("cartographer_shop",  "Cartographer Shop"),
            new Required("cleric_shop",        "Cleric Shop"),
            new Required("farmer_shop",        "Farmer Shop"),
            new Required("fisherman_shop",     "Fisherman Shop"),
            new Required("fletcher_shop",      "Fletcher Shop"),
            new Required("leatherworker_shop", "Leatherworker Shop"),
            new Required("mason_shop",         "Mason Shop"),
            new Required("shepherd_shop",      "Shepherd Shop"),
            new Required("librarian_shop",     "Librarian Shop"),
            new Required("tavern",             "Tavern"),
            new Required("well",               "Well"),
            new Required("library",            "Library"),
            new Required("shrine",             "Shrine"),
            new Required("theater",            "Theater"),
            new Required("recruitment_office", "Recruitment Office"));

    /** Catalog ids that are only sellable once the town {@linkplain #isComplete is complete}. */
    public static final Set<String> COMPLETION_UNLOCKS =
            Set.of("jrhelves:trade_office_deed");

    /**
     * Static helpers only.
     */
    private TownCompletion() {}

    /** True iff {@code town} has at least one placed anchor of {@code required}'s type. */
    public static boolean hasType(TownRecord town, Required required) {
        if (town == null) return false;
        String want = required.anchorPrefix();
        for (String key : town.namedAnchors().keySet()) {
            // The underscore separator prevents loose prefix hits. "well_2" counts as a well but
            // "wellspring" does not, and "library" does not match "librarian_shop".
            if (key.equals(want) || key.startsWith(want + "_")) return true;
        }
        return false;
    }

    /** True iff {@code town} has a placed anchor of every {@link #REQUIRED_FOR_COMPLETION} type. */
    public static boolean isComplete(TownRecord town) {
        // A null town is never complete.
        if (town == null) return false;
        for (Required r : REQUIRED_FOR_COMPLETION) {
            if (!hasType(town, r)) return false;
        }
        return true;
    }

    /** The display names of the required buildings still missing for {@code town}. */
    public static List<String> missing(TownRecord town) {
        // Follows REQUIRED_FOR_COMPLETION order. A null town misses every type, so all 17 names
        // are returned.
        List<String> out = new ArrayList<>();
        for (Required r : REQUIRED_FOR_COMPLETION) {
            if (!hasType(town, r)) out.add(r.displayName());
        }
        return out;
    }

    /** The catalog ids sellable in {@code town}: all of them, minus the completion unlocks while incomplete. */
    public static List<String> sellable(Collection<String> catalogIds, TownRecord town) {
        // Completion is evaluated once, not per catalog id.
        boolean complete = isComplete(town);
        List<String> out = new ArrayList<>();
        for (String id : catalogIds) {
            // Only unlock ids are dropped. The order of the other ids is kept, and so are any
            // duplicates in catalogIds.
            if (!complete && COMPLETION_UNLOCKS.contains(id)) continue;
            out.add(id);
        }
        return out;
    }
}
