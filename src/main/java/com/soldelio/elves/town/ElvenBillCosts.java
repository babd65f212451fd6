/*
 * Holds the price of each building deed twice: as named int constants, and as a map from deed item
 * id to those same constants. The map is filled once, in a static block, when the class loads.
 * Code that has an item id looks the price up in the map, while code that knows the building can
 * read its constant directly. The class has no instances and no methods.
 */
package com.soldelio.elves.town;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Bill for every deed, as named constants and as a map keyed by deed item id.
 */
public final class ElvenBillCosts {

    public static final int GENERAL_SMITHY         = 48;
    public static final int PROFESSION_SHOP        = 24;
    /**
     * Has the same value as PROFESSION_SHOP, but the librarian deed is mapped to this constant, so
     * its price can change on its own.
     */
    public static final int LIBRARIAN_STUDY        = 24;
    public static final int TAVERN                 = 20;
    public static final int WELL                   = 8;
    public static final int LIBRARY                = 28;
    public static final int SHRINE                 = 12;
    public static final int THEATER                = 32;
    public static final int RECRUITMENT_OFFICE     = 24;
    public static final int FORT                   = 96;
    public static final int GUARD_TOWER            = 40;
    public static final int LARGE_GUARD_TOWER      = 64;
    public static final int TOWN_CENTER            = 81;
    public static final int TRADE_OFFICE           = 288;

    // Deed bills indexed by deed item id, in insertion order.
    public static final Map<String, Integer> BILL_BY_DEED = new LinkedHashMap<>();
    static {
        BILL_BY_DEED.put("jrhelves:deed_shop",               GENERAL_SMITHY);
        BILL_BY_DEED.put("jrhelves:librarian_shop_deed",     LIBRARIAN_STUDY);
        // Each of these nine professions gets a key built as "jrhelves:" + name + "_shop_deed",
        // for example "jrhelves:mason_shop_deed" mapped to 24, which brings the map to 22 entries
        // in all.
        for (String prof : new String[]{"butcher", "cartographer", "cleric", "farmer",
                "fisherman", "fletcher", "leatherworker", "mason", "shepherd"}) {
            BILL_BY_DEED.put("jrhelves:" + prof + "_shop_deed", PROFESSION_SHOP);
        }
        BILL_BY_DEED.put("jrhelves:tavern_deed",             TAVERN);
        BILL_BY_DEED.put("jrhelves:well_deed",               WELL);
        BILL_BY_DEED.put("jrhelves:library_deed",            LIBRARY);
        BILL_BY_DEED.put("jrhelves:shrine_deed",             SHRINE);
        BILL_BY_DEED.put("jrhelves:theater_deed",            THEATER);
        BILL_BY_DEED.put("jrhelves:recruitment_office_deed", RECRUITMENT_OFFICE);
        BILL_BY_DEED.put("jrhelves:fort_deed",               FORT);
        BILL_BY_DEED.put("jrhelves:guard_tower_deed",        GUARD_TOWER);
        BILL_BY_DEED.put("jrhelves:large_guard_tower_deed",  LARGE_GUARD_TOWER);
        // Trade office is inserted before town center, so iteration yields it second to last even
        // though its constant is declared last.
        BILL_BY_DEED.put("jrhelves:trade_office_deed",        TRADE_OFFICE);
        BILL_BY_DEED.put("jrhelves:town_center_deed",        TOWN_CENTER);
    }

    private ElvenBillCosts() {}
}
