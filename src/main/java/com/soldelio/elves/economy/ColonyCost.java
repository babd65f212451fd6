package com.soldelio.elves.economy;

import com.soldelio.elves.structure.DeedOfficeGenerator;

import java.util.ArrayList;
import java.util.Collections;
import java.util.EnumMap;
import java.util.List;
import java.util.Map;

/**
 * THE COST OF MAKING A NEW COLONY — the Expedition Master's per-town launch
 * target, paid into the Trade Office stockpile.
 *
 * The breakdown follows the founding order: Town Center -> Deed Office ->
 * Well -> General Smithy -> Farmer Shop -> Mason Shop, plus the flat Travel
 * Fee. The Deed Office contributes the bill of its whole generated structure.
 */
public final class ColonyCost {
    /** Flat transit fee every expedition pays, in emeralds. */
    public static final int TRAVEL_FEE_EMERALDS = 16;
    /** Emerald blocks added to the transit fee on top of the emeralds. */
    public static final int TRAVEL_FEE_EMERALD_BLOCKS = 4;
    public static final String FARMER_SHOP = "jrhelves:farmer_shop_deed";
    public static final String MASON_SHOP = "jrhelves:mason_shop_deed";

    /** One labelled bill in the colony breakdown. */
    public record Component(String label, Map<ElvenDeedCurrency, Integer> bill) {}

    private ColonyCost() {}

    /** The flat travel fee as a lines map, in emerald blocks. */
    public static Map<ElvenDeedCurrency, Integer> travelFee() {
        EnumMap<ElvenDeedCurrency, Integer> fee = new EnumMap<>(ElvenDeedCurrency.class);
        int blocks = TRAVEL_FEE_EMERALD_BLOCKS
                + ElvenDeedBill.toBlocks(TRAVEL_FEE_EMERALDS);
        // A zero fee leaves the key out rather than storing 0.
        if (blocks > 0) fee.put(ElvenDeedCurrency.EMERALD_BLOCKS, blocks);
        return fee;
    }

    /**
     * The ordered colony breakdown — one bill per founding-order deed (fetched
     * live from the deed registry) plus the flat Travel Fee pseudo-component.
     * The single source for both the manifest and the sum below.
     */
    public static List<Component> components() {
        List<Component> c = new ArrayList<>();
        c.add(new Component("Town Center", billOf("jrhelves:town_center_deed")));
        // The Deed Office's bill is computed from its generated structure.
        c.add(new Component("Deed Office", ElvenDeedBill.compute(
                DeedOfficeGenerator.generate(), 0, 0, 0).lines()));
        c.add(new Component("Well", billOf("jrhelves:well_deed")));
        c.add(new Component("General Smithy", billOf("jrhelves:deed_shop")));
        c.add(new Component("Farmer Shop", billOf(FARMER_SHOP)));
        c.add(new Component("Mason Shop", billOf(MASON_SHOP)));
        c.add(new Component("Travel Fee", travelFee()));
        return c;
    }

    /** The live-registry bill for {@code deedId}, or empty if not registered. */
    private static Map<ElvenDeedCurrency, Integer> billOf(String deedId) {
        ElvenDeedBill b = ElvenDeedBills.byId(deedId);
        // An unregistered deed contributes nothing and does not fail.
        return b == null ? Map.of() : b.lines();
    }

    /**
     * Filled on first use from the deed registry as it stands then. Later registry changes reach
     * components() and the per-component pages, but not this total.
     */
    private static Map<ElvenDeedCurrency, Integer> cachedTarget;

    /** Summed colony total, computed once and cached. */
    public static Map<ElvenDeedCurrency, Integer> compute() {
        if (cachedTarget == null) {
            EnumMap<ElvenDeedCurrency, Integer> sum =
                    new EnumMap<>(ElvenDeedCurrency.class);
            for (Component comp : components()) {
                for (Map.Entry<ElvenDeedCurrency, Integer> line : comp.bill().entrySet()) {
                    sum.merge(line.getKey(), line.getValue(), Integer::sum);
                }
            }
            // Read-only; callers must copy before changing it.
            cachedTarget = Collections.unmodifiableMap(sum);
        }
        return cachedTarget;
    }

    /** The Elven Colony Manifest as chat text. */
    public static String manifest() {
        StringBuilder sb = new StringBuilder("COLONY MANIFEST -- what a new colony costs:\n");
        for (Component comp : components()) {
            sb.append("  ").append(comp.label()).append(": ")
                    .append(ElvenDeedBill.describe(comp.bill())).append('\n');
        }
        sb.append("  TOTAL: ").append(ElvenDeedBill.describe(compute()));
        return sb.toString();
    }

    /** Per-currency amount still missing from the stockpile. */
    public static Map<ElvenDeedCurrency, Integer> shortfall(
            Map<ElvenDeedCurrency, Integer> stockpile) {
        return DeedVault.shortfall(compute(), stockpile);
    }

    /** 0..100 stocked percent for the status line (floor of min(cost, stored) summed / cost summed). */
    public static int storedPercent(Map<ElvenDeedCurrency, Integer> stockpile) {
        Map<ElvenDeedCurrency, Integer> cost = compute();
        long need = 0, have = 0;
        for (Map.Entry<ElvenDeedCurrency, Integer> e : cost.entrySet()) {
            need += e.getValue();
            have += Math.min(e.getValue(), stockpile.getOrDefault(e.getKey(), 0));
        }
        // Excess in one currency cannot offset another. Cost 10 quartz and 30 cobblestone, stored
        // 15 and 6: (10+6)/40 gives 40. An empty cost reads 100. The longs keep 100 * have from
        // overflowing int.
        return need == 0 ? 100 : (int) (100L * have / need);
    }

    /** The launch gate: true when the stockpile covers the whole colony cost. */
    public static boolean readyToDispatch(Map<ElvenDeedCurrency, Integer> stockpile) {
        return DeedVault.canAfford(compute(), stockpile);
    }
}
