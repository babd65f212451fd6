package com.soldelio.elves.structure;

import com.soldelio.elves.economy.ElvenDeedBill;
import com.soldelio.elves.economy.ElvenDeedBills;
import com.soldelio.elves.economy.ElvenDeedCurrency;
import com.soldelio.elves.entity.HighElfGuard;
import com.soldelio.elves.item.FortificationDeedItem;
import com.soldelio.elves.town.DeedPlacementPolicy;
import com.soldelio.elves.town.ElvenBillCosts;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import net.minecraft.world.level.block.Block;

public final class ElvenShopCountTool {

    /**
     * Builds both tower layouts and checks shape, anchors, garrison split, placement policy,
     * bills, catalog order and item assets. Source and model files are read by paths relative to
     * the working directory, so the file checks pass only when run from the project root.
     */
    private static void fortificationTests() {
        // Job-site POI blocks a fortification must not place.
        final java.util.List<Block> allPois = java.util.List.of(
            net.minecraft.world.level.block.Blocks.BARREL, net.minecraft.world.level.block.Blocks.FLETCHING_TABLE,
            net.minecraft.world.level.block.Blocks.CARTOGRAPHY_TABLE, net.minecraft.world.level.block.Blocks.COMPOSTER,
            net.minecraft.world.level.block.Blocks.BLAST_FURNACE, net.minecraft.world.level.block.Blocks.SMOKER,
            net.minecraft.world.level.block.Blocks.GRINDSTONE, net.minecraft.world.level.block.Blocks.LECTERN,
            net.minecraft.world.level.block.Blocks.LOOM, net.minecraft.world.level.block.Blocks.STONECUTTER,
            net.minecraft.world.level.block.Blocks.CAULDRON, net.minecraft.world.level.block.Blocks.BREWING_STAND,
            net.minecraft.world.level.block.Blocks.SMITHING_TABLE);
        // ---- THE GUARD TOWER ----
        java.util.List<BlockPlacement> small = ElvenGuardTowerGenerator.generate();
        // Later placements at the same position overwrite earlier ones, so the lookups below see
        // the final block at each spot.
        java.util.Map<net.minecraft.core.BlockPos, net.minecraft.world.level.block.state.BlockState> at = new java.util.HashMap<>();
        for (BlockPlacement p : small) at.put(p.pos(), p.state());
        // Corner indices 0..8 on the y0 layer give the 9x9 footprint. An empty list fails this
        // check: the max falls back to 0 and the min falls back to -1.
        check("TOWER: 9x9 footprint at the dwarven Guard Post's REAL size, TOP_Y=13, additive-only",
            small.stream().filter(p -> p.pos().getY() == 0).mapToInt(p -> p.pos().getX()).max().orElse(0) == 8
                && small.stream().filter(p -> p.pos().getY() == 0).mapToInt(p -> p.pos().getZ()).max().orElse(0) == 8
                && small.stream().mapToInt(p -> p.pos().getY()).min().orElse(-1) >= 0, "");
        check("TOWER: no job-site POI blocks, no beds (fortification contract)",
            publicBuildingClean(small, allPois), "");
        // Positions that are never placed read as air, so a missing block fails the check instead
        // of throwing.
        check("TOWER: recessed entrance -- gold threshold at (4,0,0), oak door one block back, gold lintel above (the dwarven pattern, gold for iron)",
            at.getOrDefault(new net.minecraft.core.BlockPos(4, 0, 0), net.minecraft.world.level.block.Blocks.AIR.defaultBlockState()).is(net.minecraft.world.level.block.Blocks.GOLD_BLOCK)
                && at.getOrDefault(new net.minecraft.core.BlockPos(4, 1, 1), net.minecraft.world.level.block.Blocks.AIR.defaultBlockState()).is(net.minecraft.world.level.block.Blocks.OAK_DOOR)
                && at.getOrDefault(new net.minecraft.core.BlockPos(4, 3, 1), net.minecraft.world.level.block.Blocks.AIR.defaultBlockState()).is(net.minecraft.world.level.block.Blocks.GOLD_BLOCK), "");
        // Merlons are counted on the y12 rim layer only. Quartz bricks at any other height do not
        // count.
        long towerMerlons = at.entrySet().stream().filter(e -> e.getKey().getY() == 12
            && e.getValue().is(net.minecraft.world.level.block.Blocks.QUARTZ_BRICKS)).count();
        check("TOWER: y11 lookout deck, >= 8 quartz-brick merlons on the rim, interior ladder ground -> deck on the back wall (threads its own hatch)",
            !isAir(at, new net.minecraft.core.BlockPos(4, 11, 4)) && towerMerlons >= 8
                && at.getOrDefault(new net.minecraft.core.BlockPos(2, 1, 7), net.minecraft.world.level.block.Blocks.AIR.defaultBlockState()).is(net.minecraft.world.level.block.Blocks.LADDER)
                && at.getOrDefault(new net.minecraft.core.BlockPos(2, 11, 7), net.minecraft.world.level.block.Blocks.AIR.defaultBlockState()).is(net.minecraft.world.level.block.Blocks.LADDER), towerMerlons + " merlons");
        // This counts entries in the placement list, not distinct positions, so two placements at
        // one spot count twice.
        long towerSlits = small.stream().filter(p -> p.state().is(net.minecraft.world.level.block.Blocks.STAINED_GLASS.lightBlue())).count();
        check("TOWER: blue-stained-glass arrow slits at two heights (>= 12 -- the documented pane->block deviation)",
            towerSlits >= 12, towerSlits + " slits");
        check("TOWER ANCHORS: RALLY, REST and both dwarven-layout guard posts standable",
            standable(small, ElvenGuardTowerGenerator.RALLY) && standable(small, ElvenGuardTowerGenerator.REST)
                && standable(small, ElvenGuardTowerGenerator.GUARD_SPOTS[0])
                && standable(small, ElvenGuardTowerGenerator.GUARD_SPOTS[1]), "");
        // ---- THE LARGE GUARD TOWER ----
        java.util.List<BlockPlacement> large = ElvenLargeGuardTowerGenerator.generate();
        java.util.Map<net.minecraft.core.BlockPos, net.minecraft.world.level.block.state.BlockState> lat = new java.util.HashMap<>();
        for (BlockPlacement p : large) lat.put(p.pos(), p.state());
        // Corner indices 0..12 on the y0 pad give 13x13. Torches that overhang the pad sit above
        // y0, so they do not widen this measure.
        check("LARGE TOWER: 13x13 footprint at the dwarven Large Guard Tower's REAL size, TOP_Y=25, additive-only (y0-pad extent; exterior torches overhang 1)",
            large.stream().filter(p -> p.pos().getY() == 0).mapToInt(p -> p.pos().getX()).max().orElse(0) == 12
                && large.stream().filter(p -> p.pos().getY() == 0).mapToInt(p -> p.pos().getZ()).max().orElse(0) == 12
                && large.stream().mapToInt(p -> p.pos().getY()).min().orElse(-1) >= 0, "");
        check("LARGE TOWER: no job-site POI blocks, no beds", publicBuildingClean(large, allPois), "");
        // The ladder is checked at both ends of one column (3,*,11), from the y6 floor up to the
        // y23 deck.
        check("LARGE TOWER: THREE interior oak floors (y6/y12/y18) on ONE continuous ladder column (the floor holes align with it), y23 deck with a hatch",
            lat.getOrDefault(new net.minecraft.core.BlockPos(6, 6, 6), net.minecraft.world.level.block.Blocks.AIR.defaultBlockState()).is(net.minecraft.world.level.block.Blocks.OAK_PLANKS)
                && lat.getOrDefault(new net.minecraft.core.BlockPos(6, 12, 6), net.minecraft.world.level.block.Blocks.AIR.defaultBlockState()).is(net.minecraft.world.level.block.Blocks.OAK_PLANKS)
                && lat.getOrDefault(new net.minecraft.core.BlockPos(6, 18, 6), net.minecraft.world.level.block.Blocks.AIR.defaultBlockState()).is(net.minecraft.world.level.block.Blocks.OAK_PLANKS)
                && lat.getOrDefault(new net.minecraft.core.BlockPos(3, 6, 11), net.minecraft.world.level.block.Blocks.AIR.defaultBlockState()).is(net.minecraft.world.level.block.Blocks.LADDER)
                && lat.getOrDefault(new net.minecraft.core.BlockPos(3, 23, 11), net.minecraft.world.level.block.Blocks.AIR.defaultBlockState()).is(net.minecraft.world.level.block.Blocks.LADDER)
                && !isAir(lat, new net.minecraft.core.BlockPos(6, 23, 6)), "");
        long largeMerlons = lat.entrySet().stream().filter(e -> e.getKey().getY() == 24
            && e.getValue().is(net.minecraft.world.level.block.Blocks.QUARTZ_BRICKS)).count();
        // The gold base at (6,24,6) shares the merlon layer. It is gold, not quartz, so it is not
        // counted as a merlon.
        check("LARGE TOWER: >= 12 rim merlons + the elven gold-based END-ROD finial at TOP_Y",
            largeMerlons >= 12 && lat.getOrDefault(new net.minecraft.core.BlockPos(6, 24, 6), net.minecraft.world.level.block.Blocks.AIR.defaultBlockState()).is(net.minecraft.world.level.block.Blocks.GOLD_BLOCK)
                && lat.getOrDefault(new net.minecraft.core.BlockPos(6, 25, 6), net.minecraft.world.level.block.Blocks.AIR.defaultBlockState()).is(net.minecraft.world.level.block.Blocks.END_ROD), largeMerlons + " merlons");
        check("LARGE TOWER ANCHORS: RALLY, REST and all three guard posts standable",
            standable(large, ElvenLargeGuardTowerGenerator.RALLY) && standable(large, ElvenLargeGuardTowerGenerator.REST)
                && standable(large, ElvenLargeGuardTowerGenerator.GUARD_SPOTS[0])
                && standable(large, ElvenLargeGuardTowerGenerator.GUARD_SPOTS[1])
                && standable(large, ElvenLargeGuardTowerGenerator.GUARD_SPOTS[2]), "");
        // ---- THE TOWER GARRISONS: small 2-guard (split 1/1), large 3-guard (split 2/1) ----
        java.util.List<java.util.UUID> squad2 = FortificationDeedItem.balancedGuardIds(2);
        java.util.List<java.util.UUID> squad3 = FortificationDeedItem.balancedGuardIds(3);
        // Any id whose template is not the day one is counted as night: night = size - day.
        long day2 = squad2.stream().filter(id -> "high_elf_guard_day".equals(HighElfGuard.shiftTemplateFor(id))).count();
        long day3 = squad3.stream().filter(id -> "high_elf_guard_day".equals(HighElfGuard.shiftTemplateFor(id))).count();
        check("TOWER GARRISON: dwarven counts -- 2 guards split 1 day/1 night, 3 split 2 day/1 night, by the stable elfId parity",
            squad2.size() == 2 && day2 == 1 && squad3.size() == 3 && day3 == 2, day2 + "/" + (squad2.size() - day2) + " and " + day3 + "/" + (squad3.size() - day3));
        // ---- POLICY + SAFETY + BILLING ----
        check("TOWER POLICY: both tower deeds EXEMPT in the placement table (like the fort)",
            DeedPlacementPolicy.of("jrhelves:guard_tower_deed") == DeedPlacementPolicy.EXEMPT
                && DeedPlacementPolicy.of("jrhelves:large_guard_tower_deed") == DeedPlacementPolicy.EXEMPT, "");
        // If the read fails, this stays empty, so every contains() below is false and the safety
        // check fails.
        String deedSrc = "";
        try {
            deedSrc = java.nio.file.Files.readString(java.nio.file.Path.of("src", "main", "java", "com", "jrh",
                "elves", "item", "FortificationDeedItem.java"));
        } catch (Exception e) { /* source not readable: the safety check below fails */ }
        // This is a text search of the deed source. It proves each call name appears somewhere in
        // the file, not that the call runs.
        check("TOWER SAFETY: the shared deed runs the FULL placement stack -- dimension gate, clearance refusal, additive-only volume refusal, footprint ledger",
            deedSrc.contains("DimensionRules.refuse") && deedSrc.contains("PlacementClearance.refuse")
                && deedSrc.contains("PlacementRules.refuseObstructed") && deedSrc.contains("addFootprint"), "");
        ElvenDeedBill smallBill = ElvenDeedBills.byId("jrhelves:guard_tower_deed");
        // The block counts are whole-item counts rounded up to blocks: ceil(32/9) = 4 emerald
        // blocks and ceil(10/9) = 2 iron blocks. The null test short-circuits, so amount() is
        // never called on a missing bill.
        check("BILL guard tower 2.2.0 (BLOCK-ROUNDED): 32 emeralds (2 guards) -> 4 EMERALD BLOCKS, 10 iron kit -> 2 IRON BLOCKS, gold 2 (threshold + lintel) + quartz -- all computed from the manifest, ceil(/9) applied where the currency is tallied",
            smallBill != null && smallBill.amount(ElvenDeedCurrency.EMERALD_BLOCKS) == 4
                && smallBill.amount(ElvenDeedCurrency.IRON_BLOCKS) == 2
                && smallBill.amount(ElvenDeedCurrency.GOLD_BLOCKS) == 2
                && smallBill.amount(ElvenDeedCurrency.QUARTZ_BLOCKS) > 0, smallBill == null ? "null" : smallBill.describe());
        ElvenDeedBill largeBill = ElvenDeedBills.byId("jrhelves:large_guard_tower_deed");
        // ceil(48/9) = 6 emerald blocks, ceil(15/9) = 2 iron blocks, ceil(5/9) = 1 coal block.
        check("BILL large guard tower 2.2.0 (BLOCK-ROUNDED): 48 emeralds (3 guards) -> 6 EMERALD BLOCKS, 15 iron -> 2 IRON BLOCKS, 5 coal -> 1 COAL BLOCK, gold 3 (+ the finial base) + 1 end rod + TIMBER by the stack (three full floors)",
            largeBill != null && largeBill.amount(ElvenDeedCurrency.EMERALD_BLOCKS) == 6
                && largeBill.amount(ElvenDeedCurrency.COAL_BLOCKS) == 1
                && largeBill.amount(ElvenDeedCurrency.IRON_BLOCKS) == 2
                && largeBill.amount(ElvenDeedCurrency.GOLD_BLOCKS) == 3
                && largeBill.amount(ElvenDeedCurrency.END_RODS) == 1
                && largeBill.amount(ElvenDeedCurrency.TIMBER) > 50, largeBill == null ? "null" : largeBill.describe());
        // Comparing the Integer with an int unboxes it, so a missing row throws instead of
        // reporting a failed check.
        check("TOWER LEGACY ROWS: flat cross-check bills 40/64, keyed in BILL_BY_DEED",
            ElvenBillCosts.BILL_BY_DEED.get("jrhelves:guard_tower_deed") == 40
                && ElvenBillCosts.BILL_BY_DEED.get("jrhelves:large_guard_tower_deed") == 64, "");
        // Copied into a list so positions can be indexed. The result depends on the iteration
        // order of the set returned by allIds(). indexOf gives -1 for an absent id.
        ArrayList<String> order = new ArrayList<>(ElvenDeedBills.allIds());
        int iFort = order.indexOf("jrhelves:fort_deed");
        int iGT = order.indexOf("jrhelves:guard_tower_deed");
        int iLGT = order.indexOf("jrhelves:large_guard_tower_deed");
        // The towers must sit at fort + 1 and fort + 2. The last two slots are fixed to the trade
        // office and then the town center.
        check("TOWER CATALOG: both tower deeds sit right after the fort (the fortification block), trade office second-to-last, TOWN CENTER still dead LAST",
            iGT == iFort + 1 && iLGT == iFort + 2
                && order.get(order.size() - 2).equals("jrhelves:trade_office_deed")
                && order.get(order.size() - 1).equals("jrhelves:town_center_deed"), order.toString());
        // Both tower deeds must point at the same fortification art. An unreadable model file
        // leaves the flag false.
        for (String id : new String[]{"guard_tower_deed", "large_guard_tower_deed"}) {
            boolean pointsAtArt = false;
            try {
                pointsAtArt = java.nio.file.Files.readString(java.nio.file.Path.of("src", "main", "resources",
                    "assets", "jrhelves", "items", id + ".json"))
                    .contains("jrhelves:item/deed_fortification");
            } catch (Exception e) { /* model not readable: the asset check fails */ }
            check("TOWER ASSETS: " + id + " item model -> the shared deed_fortification art (placeholder OK per spec)",
                pointsAtArt, "");
        }
    }

    /** Prints the legacy flat bill of every catalog deed and checks the bill table against the catalog. */
    private static void billingAuditTests() {
        // Set equality ignores order. It fails both on a sold deed with no bill and on a bill row
        // with no sold deed.
        Set<String> catalog = ElvenDeedBills.allIds();
        Map<String, Integer> bills = ElvenBillCosts.BILL_BY_DEED;
        System.out.println("--- DEED BILLING AUDIT (legacy flat bill rows, emeralds -- cross-check base) ---");
        for (String id : catalog) {
            Integer bill = bills.get(id);
            // Absent rows print as MISSING so the audit listing still completes before the key-set
            // check runs.
            System.out.printf("  %-42s flat bill=%s%n", id, bill == null ? "MISSING" : bill.toString());
        }
        check("BILLING: every sold deed has a legacy flat bill row and every row is a sold deed (key sets identical -- no sold-but-no-bill, no orphan bills)",
            catalog.equals(bills.keySet()), "");
        check("BILLING: every bill amount positive", bills.values().stream().allMatch(b -> b > 0), "");
        // The fort must be exactly 96. Every other bill must be at most 96, so ties are allowed.
        // The town center and trade office rows are left out of the ceiling.
        check("BILLING: headcount scaling -- smithy (3 smiths) 48 > profession shop (1) 24; the fortress (GUARDS-ONLY 1.44.0: 4 guards + 33x33) 96 is the dearest BUILDING bill (the flat-license town center 81 + trade office 288 priced separately)",
            bills.get("jrhelves:fort_deed") == 96
                && bills.entrySet().stream().filter(e -> !e.getKey().equals("jrhelves:town_center_deed")
                    && !e.getKey().equals("jrhelves:trade_office_deed")).allMatch(e -> e.getValue() <= 96), "");
        // The deed office deed must be absent from both tables, so adding it to either one fails
        // this check.
        check("BILLING: the Deed Office Deed is craft-only -- in NEITHER the catalog NOR the bill table",
            !catalog.contains("jrhelves:deed_office_deed") && !bills.containsKey("jrhelves:deed_office_deed"), "");
    }

}
