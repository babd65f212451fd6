/*
 * Builds the Recruiter's spawn-egg price list once, at class load, and assigns it to the field
 * only after every entry is added. All 14 eggs cost 16, except the guard egg, which costs 24.
 */
package com.soldelio.elves.town;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The Recruiter's catalog: elf spawn-egg item id to price.
 */
public final class FixtureTrades {

    /** Spawn-egg item id → price, in insertion order. */
    public static final Map<String, Integer> RECRUITER_CATALOG;
    static {
        Map<String, Integer> m = new LinkedHashMap<>();
        for (String prof : new String[]{"blacksmith", "armorer", "librarian", "butcher",
                "cartographer", "cleric", "farmer", "fisherman", "fletcher", "leatherworker",
                "mason", "shepherd"}) {
            m.put("jrhelves:high_elf_" + prof + "_spawn_egg", 16);
        }
        m.put("jrhelves:high_elf_toolsmith_spawn_egg", 16);
        m.put("jrhelves:high_elf_guard_spawn_egg", 24);
        RECRUITER_CATALOG = m;
    }

    /**
     * These two constants equal the literals used in the map, but the map does not read them.
     */
    public static final int HEAD_PRICE = 16;

    public static final int GUARD_PRICE = 24;

    private FixtureTrades() {}
}
