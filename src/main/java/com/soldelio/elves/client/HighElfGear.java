package com.soldelio.elves.client;

import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

/**
 * The gear a model variant shows on an elf: for each gear key (the render state's
 * {@code gearKey}), the name of the one piece worn, a part of the variant's layer.
 */
public record HighElfGear(Map<String, String> pieceByKey) {

    /** No gear: every elf is drawn bare. */
    public static final HighElfGear NONE = new HighElfGear(Map.of());

    /** Town elves: field hands wear a brim hat, trades an apron, scholars a hood, travellers a pack. */
    public static final HighElfGear TOWN = new HighElfGear(Map.ofEntries(
            Map.entry("farmer", "hat"),
            Map.entry("fisherman", "hat"),
            Map.entry("shepherd", "hat"),
            Map.entry("armorer", "apron"),
            Map.entry("butcher", "apron"),
            Map.entry("leatherworker", "apron"),
            Map.entry("mason", "apron"),
            Map.entry("cleric", "hood"),
            Map.entry("librarian", "hood"),
            Map.entry("cartographer", "pack"),
            Map.entry("expeditionmaster", "pack"),
            Map.entry("colonist", "pack")));

    /** The piece worn with {@code gearKey}, or null when that key wears none. */
    public String pieceFor(String gearKey) {
        return pieceByKey.get(gearKey);
    }

    /** Every piece this gear can show, each once. */
    public Set<String> pieces() {
        return new TreeSet<>(pieceByKey.values());
    }
}
