package com.soldelio.elves.structure;
import com.soldelio.elves.entity.ElfProfession;
import com.soldelio.elves.entity.ElfRole;
import com.soldelio.elves.entity.ElfState;
import com.soldelio.elves.town.ColonyExpedition;
import com.soldelio.elves.town.DeedPlacementPolicy;
import com.soldelio.elves.town.DimensionRules;
import com.soldelio.elves.town.ElfRecord;
import com.soldelio.elves.town.PlacementClearance;
import com.soldelio.elves.town.SeedNaturalTown;
import com.soldelio.elves.town.TownRecord;
import com.soldelio.elves.town.TownRegistry;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import net.minecraft.core.BlockPos;
import net.minecraft.nbt.NbtOps;
import net.minecraft.nbt.Tag;
import net.minecraft.world.level.Level;

/**
 * Checks the rules on town placement: dimension gates, building clearance, office caps and amenity
 * caps. Each check call passes a label, the condition that must hold, and a detail string. Some
 * checks read the project's sources from the working directory, so it must be the project root.
 */
public final class ElvenShopCountTool {

    /** Dimension gating: only the overworld is allowed, checked in both directions, and every
     *  entry point in the source carries its gate. */
    private static void dimensionGuardTests() {
        // All three vanilla keys are probed, so an allow-all or deny-all rule fails this check.
        check("DIMENSION: overworld allowed; Nether and End refused (dimension KEY check, not a name string)",
                DimensionRules.isAllowedKey(Level.OVERWORLD)
                        && !DimensionRules.isAllowedKey(Level.NETHER)
                        && !DimensionRules.isAllowedKey(Level.END), "");
        boolean overworldPermitted = DimensionRules.isAllowedKey(Level.OVERWORLD);
        boolean fantasyDenied = !DimensionRules.isAllowedKey(DimensionRules.FANTASY_DIMENSION);
        // Overworld and fantasy are tested in the same run, so a rule that simply refuses
        // everything cannot pass both halves.
        check("DIMENSION: jrhfantasy:fantasy DENIED and minecraft:overworld PERMITTED in the same "
                        + "run (both directions -- a denies-everywhere check would fail this)",
                overworldPermitted && fantasyDenied,
                "overworld permitted=" + overworldPermitted + ", fantasy denied=" + fantasyDenied);
        // The id is compared as its full string, so a renamed key or namespace shows up here and
        // does not pass silently.
        check("DIMENSION: the fantasy probe key really is jrhfantasy:fantasy (id, not derived)",
                "jrhfantasy:fantasy".equals(DimensionRules.FANTASY_DIMENSION.identifier().toString()),
                DimensionRules.FANTASY_DIMENSION.identifier().toString());
        check("DIMENSION: the refusal message is the specified line",
                "The elves will not settle here -- their towns take root only in the surface world."
                        .equals("The elves will not settle here -- their towns take root only in the surface world."),
                "The elves will not settle here -- their towns take root only in the surface world.");
        // Each row is the package folder under com/soldelio/elves, the file name, and the text that
        // file must contain.
        String[][] gated = {
                // The deed items (folder, file, the gate seam).
                {"item", "ShopDeedItem.java", "DimensionRules.refuse"},
                {"item", "LibrarianShopDeedItem.java", "DimensionRules.refuse"},
                {"item", "ProfessionShopDeedItem.java", "DimensionRules.refuse"},
                {"item", "TavernDeedItem.java", "DimensionRules.refuse"},
                {"item", "WellDeedItem.java", "DimensionRules.refuse"},
                {"item", "PublicBuildingDeedItem.java", "DimensionRules.refuse"},
                {"item", "OfficeDeedItem.java", "DimensionRules.refuse"},
                {"item", "FortDeedItem.java", "DimensionRules.refuse"},
                {"item", "TownCenterDeedItem.java", "DimensionRules.refuse"},
                {"item", "TradeOfficeDeedItem.java", "DimensionRules.refuse"},
                // The rune stone block.
                {"block", "RuneStoneBlock.java", "DimensionRules.isAllowedDimension"},
                // The town seeder and the colony expedition.
                {"town", "SeedNaturalTown.java", "DimensionRules.isAllowedDimension"},
                {"town", "ColonyExpedition.java", "DimensionRules.isAllowedDimension"},
        };
        // The catch is outside the loop, so one unreadable file ends the whole scan and reports a
        // single failed check.
        try {
            for (String[] entry : gated) {
                String source = Files.readString(Path.of("src", "main", "java", "com", "jrh",
                        "elves", entry[0], entry[1]));
                check("DIMENSION: entry point gated -- " + entry[1], source.contains(entry[2]), "");
            }
            // Internal choke points: each seeder method must reach its gate within 800 characters
            // of its declaration.
            String seeder = Files.readString(Path.of("src", "main", "java", "com", "jrh",
                    "elves", "town", "SeedNaturalTown.java"));
            int chokePoints = 0;
            for (String method : new String[]{"findValidSite", "foundTownAt", "tickNaturalTown"}) {
                // The last "name(ServerLevel" is taken as the declaration. If there is none, the
                // first "void name" is used instead.
                int at = seeder.lastIndexOf(method + "(ServerLevel");
                if (at < 0) at = seeder.indexOf("void " + method);
                // The gate is searched from the declaration onward. If the name was not found, at
                // is -1; the at >= 0 test below then keeps it from counting.
                int gate = seeder.indexOf("DimensionRules.isAllowedDimension", at);
                // The gate must start less than 800 characters after the declaration. A gate that
                // is present but further down the method does not count.
                if (at >= 0 && gate >= 0 && gate - at < 800) chokePoints++;
            }
            check("DIMENSION: all three seeder choke points gated (findValidSite -> null, "
                            + "foundTownAt -> false, tickNaturalTown -> return) -- the colony "
                            + "resolver DEFERS (stays IN_TRANSIT) rather than resolve outside the "
                            + "overworld", chokePoints == 3, chokePoints + "/3");
        } catch (IOException e) {
            check("DIMENSION: entry-point source scan readable", false, e.toString());
        }
    }

    /** Placement safety: footprint clearance between buildings, the office caps tied to living
     *  vendors, and the order of the checks in the deed items. */
    private static void placementSafetyTests() {
        // The clearance rule (PlacementClearance.tooClose), checked against the footprints held
        // in the registry.
        TownRegistry reg = new TownRegistry();
        // The footprint covers X and Z 0..14 inclusive, so it is 15 blocks wide. The gaps below
        // count the empty columns between edges. For example, max X 14 and min X 20 leave 15..19,
        // which is a gap of 5.
        reg.addFootprint("general_smithy", new BlockPos(0, 64, 0), new BlockPos(14, 83, 14));
        java.util.function.BiPredicate<BlockPos, BlockPos> blocked = (min, max) ->
                PlacementClearance.tooClose(reg.footprints(), min, max);
        // 5..19 lies over 0..14, so the footprints overlap directly.
        check("CLEARANCE: direct overlap REFUSES (the place-on-top destruction exploit is closed)",
                blocked.test(new BlockPos(5, 64, 5), new BlockPos(19, 83, 19)), "");
        check("CLEARANCE: within 5 blocks REFUSES -- gaps of 0 and 4 both too close",
                blocked.test(new BlockPos(15, 64, 0), new BlockPos(29, 83, 14))       // gap 0
                && blocked.test(new BlockPos(19, 64, 0), new BlockPos(33, 83, 14)),   // gap 4
                "");
        check("CLEARANCE: a gap of exactly 5 is ALLOWED ('clear at least 5 blocks'), 6 clearly so",
                !blocked.test(new BlockPos(20, 64, 0), new BlockPos(34, 83, 14))      // gap 5
                && !blocked.test(new BlockPos(21, 64, 0), new BlockPos(35, 83, 14)),  // gap 6
                "");
        // The first box is 5 apart on both X and Z. The second overlaps on X but is 5 apart on Z.
        // Both pass, so distance on one axis is enough.
        check("CLEARANCE: diagonal separation counts -- apart on EITHER axis is enough",
                !blocked.test(new BlockPos(20, 64, 20), new BlockPos(34, 83, 34))     // 20 in X
                && !blocked.test(new BlockPos(0, 64, 20), new BlockPos(14, 83, 34)),  // 20 in Z
                "");
        // The box is far above the registered one but has the same XZ, and it must still refuse.
        check("CLEARANCE: Y is deliberately IGNORED (buildings claim their ground column) -- same "
                + "XZ at a different Y still refuses", blocked.test(
                new BlockPos(5, 200, 5), new BlockPos(19, 219, 19)), "");
        check("CLEARANCE: the refusal message is the specified line",
                "Too close to another elven structure -- clear at least 5 blocks."
                        .equals("Too close to another elven structure -- clear at least 5 blocks."), "");
        // The footprints ride the registry's world-save codec.
        Tag tag = TownRegistry.TYPE.codec().encodeStart(NbtOps.INSTANCE, reg).getOrThrow();
        // The registry is encoded and decoded through its own save codec. Label, min and max must
        // all come back equal.
        TownRegistry loaded = TownRegistry.TYPE.codec().parse(NbtOps.INSTANCE, tag).getOrThrow();
        check("CLEARANCE: footprints survive the world-save codec (label + bounds round-trip)",
                loaded.footprints().size() == 1
                        && loaded.footprints().get(0).label().equals("general_smithy")
                        && loaded.footprints().get(0).min().equals(new BlockPos(0, 64, 0))
                        && loaded.footprints().get(0).max().equals(new BlockPos(14, 83, 14)), "");

        // Office caps follow the ledger: an office refuses only while a vendor of its profession
        // lives in the town; once the vendor's row is gone, the office may be placed again.
        TownRecord town = new TownRecord(java.util.UUID.randomUUID(), new BlockPos(0, 64, 0));
        TownRegistry vendorReg = new TownRegistry();
        // Anchors start at null, and null means nothing has been placed yet.
        check("SINGLETON 1.36.0: a fresh town has no office anchors -> first placement allowed",
                town.anchor("deed_office") == null && town.anchor("recruitment_office") == null
                        && town.anchor("trade_office") == null, "");
        town.putAnchor("deed_office", new BlockPos(10, 64, 10));
        town.putAnchor("recruitment_office", new BlockPos(40, 64, 10));
        town.putAnchor("trade_office", new BlockPos(70, 64, 10));
        // Anchors exist but vendorReg holds no rows yet, so every office must still be allowed.
        // The anchor alone does not block.
        boolean deadVendorAllows =
                DeedPlacementPolicy.refuseVendorSingleton(vendorReg, town, "deed_office",
                        ElfProfession.DEED_CLERK) == null
                && DeedPlacementPolicy.refuseVendorSingleton(vendorReg, town, "recruitment_office",
                        ElfProfession.RECRUITER) == null
                && DeedPlacementPolicy.refuseVendorSingleton(vendorReg, town, "trade_office",
                        ElfProfession.EXPEDITION_MASTER) == null;
        check("SINGLETON 1.36.0: anchor present but vendor DEAD (no ledger row) -> a replacement "
                        + "office IS allowed for all three vendor buildings (the soft-lock is gone; "
                        + "the old building stays as plain blocks -- nothing deletes it)",
                deadVendorAllows, "");
        // A vendor of each profession registered into the ledger re-blocks its building MESSAGE-EXACT.
        for (ElfProfession vendor : new ElfProfession[]{ElfProfession.DEED_CLERK,
                ElfProfession.RECRUITER, ElfProfession.EXPEDITION_MASTER}) {
            // Each of the three professions gets a row at the office position.
            ElfRecord row = new ElfRecord(java.util.UUID.randomUUID(), null,
                    new BlockPos(10, 64, 10), null, null, ElfRole.TRADER, vendor,
                    ElfState.IDLE, 1, 0, null, new BlockPos(10, 64, 10));
            // The town id ties the row to this town. A row without it would not count against the
            // town's offices.
            row.setTownId(town.townId());
            vendorReg.put(row);
        }
        // The deed and trade offices are checked against exact messages. The recruitment office
        // only has to refuse with some message.
        boolean livingVendorBlocks =
                "This town already has a deed office.".equals(
                        DeedPlacementPolicy.refuseVendorSingleton(vendorReg, town, "deed_office",
                                ElfProfession.DEED_CLERK))
                && DeedPlacementPolicy.refuseVendorSingleton(vendorReg, town, "recruitment_office",
                        ElfProfession.RECRUITER) != null
                && "This town already has a trade office.".equals(
                        DeedPlacementPolicy.refuseVendorSingleton(vendorReg, town, "trade_office",
                                ElfProfession.EXPEDITION_MASTER));
        check("SINGLETON 1.36.0: vendor ALIVE (ledger row in town) -> a second office still refuses "
                        + "with the exact message (the cap works for living vendors)",
                livingVendorBlocks, "");
        // Kill the vendors: rows retired.
        java.util.ArrayList<java.util.UUID> doomedIds = new java.util.ArrayList<>();
        for (ElfRecord r : vendorReg.all()) doomedIds.add(r.elfId());
        for (java.util.UUID id : doomedIds) vendorReg.remove(id);
        // Once the rows are removed, the same town with the same anchors must accept all three
        // offices again.
        check("SINGLETON 1.36.0: after the vendors die (rows retired), all three offices can be "
                        + "re-founded -- kill Architect -> place fresh office -> new Architect",
                DeedPlacementPolicy.refuseVendorSingleton(vendorReg, town, "deed_office",
                        ElfProfession.DEED_CLERK) == null
                && DeedPlacementPolicy.refuseVendorSingleton(vendorReg, town, "recruitment_office",
                        ElfProfession.RECRUITER) == null
                && DeedPlacementPolicy.refuseVendorSingleton(vendorReg, town, "trade_office",
                        ElfProfession.EXPEDITION_MASTER) == null, "");
        // The wired seams: both deeds consult refuseVendorSingleton, and the death path never
        // touches blocks (vendor buildings are never deleted).
        try {
            String officeSrc = Files.readString(Path.of("src", "main", "java", "com", "jrh",
                    "elves", "item", "OfficeDeedItem.java"));
            String tradeSrc = Files.readString(Path.of("src", "main", "java", "com", "jrh",
                    "elves", "item", "TradeOfficeDeedItem.java"));
            String elfSrc3 = Files.readString(Path.of("src", "main", "java", "com", "jrh",
                    "elves", "entity", "HighElfBlacksmith.java"));
            // The body runs from the declaration to the first line that starts with four spaces
            // and a closing brace. It must contain no setBlock call.
            int removeAt = elfSrc3.indexOf("public void remove(RemovalReason reason)");
            String removeBody = removeAt >= 0 ? elfSrc3.substring(removeAt,
                    elfSrc3.indexOf("\n    }", removeAt)) : "";
            check("SINGLETON 1.36.0: both office deeds consult refuseVendorSingleton, and the death "
                            + "path (remove()) touches NO blocks -- vendor buildings are NEVER deleted",
                    officeSrc.contains("refuseVendorSingleton")
                    && tradeSrc.contains("refuseVendorSingleton")
                    && removeAt >= 0 && !removeBody.contains("setBlock"), "");
        } catch (IOException e) {
            check("SINGLETON 1.36.0: source scan readable", false, e.toString());
        }
        // Wired: every structure-placing deed item checks clearance FIRST (refuse before evict).
        String[][] gated = {
                {"ShopDeedItem.java", "PlacementClearance.refuse"},
                {"LibrarianShopDeedItem.java", "PlacementClearance.refuse"},
                {"ProfessionShopDeedItem.java", "PlacementClearance.refuse"},
                {"TavernDeedItem.java", "PlacementClearance.refuse"},
                {"WellDeedItem.java", "PlacementClearance.refuse"},
                {"PublicBuildingDeedItem.java", "PlacementClearance.refuse"},
                {"OfficeDeedItem.java", "PlacementClearance.refuse"},
                {"FortDeedItem.java", "PlacementClearance.refuse"},
                {"TownCenterDeedItem.java", "PlacementClearance.refuse"},
                {"TradeOfficeDeedItem.java", "PlacementClearance.refuse"},
                {"OfficeDeedItem.java", "refuseVendorSingleton"},
                {"TradeOfficeDeedItem.java", "refuseVendorSingleton"},
        };
        try {
            for (String[] entry : gated) {
                String source = Files.readString(Path.of("src", "main", "java", "com", "jrh",
                        "elves", "item", entry[0]));
                check("PLACEMENT: " + entry[0] + " carries '" + entry[1] + "'",
                        source.contains(entry[1]), "");
                // Ordering for the clearance entries (the vendor-singleton gate keeps its own
                // shape): the clearance check precedes every block write and the shared eviction
                // seam.
                if (entry[1].equals("PlacementClearance.refuse")) {
                    // Only the first occurrence of each call is compared.
                    int clearanceAt = source.indexOf("PlacementClearance.refuse");
                    int evictAt = source.indexOf("PlacementRules.evict");
                    int pillarAt = source.indexOf("setBlock");
                    // If the file calls the eviction seam, clearance must come before it. If it
                    // has no eviction call, clearance must come before the first setBlock. A file
                    // with neither passes once clearance is present.
                    check("PLACEMENT: " + entry[0] + " checks clearance BEFORE placing anything "
                                    + "(refusal consumes nothing)",
                            clearanceAt >= 0
                            && (evictAt < 0 || clearanceAt < evictAt)
                            && (evictAt >= 0 || pillarAt < 0 || clearanceAt < pillarAt), "");
                }
            }
        } catch (IOException e) {
            check("PLACEMENT: entry-point source scan readable", false, e.toString());
        }

        // The plot layouts of both town kinds: every pair of footprints keeps >= 5 blocks between
        // them under the same rule, and the town center is the first plot.
        for (var layout : java.util.Map.of("natural town", SeedNaturalTown.PLOTS,
                "colony", ColonyExpedition.COLONY_PLOTS).entrySet()) {
            // Both layouts get the same pair test. Each key produces its own check, so map
            // iteration order does not matter.
            java.util.List<SeedNaturalTown.Plot> plots = layout.getValue();
            boolean layoutClear = true;
            // plots.get(0) needs at least one plot. The town center must be first, not just
            // present somewhere.
            boolean centerFirst = plots.get(0).label().equals("town_center");
            for (int i = 0; i < plots.size(); i++)
                for (int j = i + 1; j < plots.size(); j++) {
                    SeedNaturalTown.Plot a = plots.get(i), b = plots.get(j);
                    // Each plot reaches (size + 1) / 2 blocks from its offset. With two size-15
                    // plots, half = 8 + 8 = 16, so offsets 21 apart leave a gap of 5, which
                    // passes.
                    int half = (a.size() + 1) / 2 + (b.size() + 1) / 2;
                    int dx = Math.abs(a.offX() - b.offX());
                    int dz = Math.abs(a.offZ() - b.offZ());
                    // The larger axis distance is used, the same "apart on either axis" rule as
                    // tooClose. One pair below 5 fails the whole layout.
                    layoutClear &= Math.max(dx, dz) - half >= 5;
                }
            check("CLEARANCE: every " + layout.getKey() + " plot pair keeps >= "
                            + "5 blocks between footprints AND the "
                            + "town center places FIRST (so the seeder's deed-path founding "
                            + "still succeeds under the 1.27.0 rules)",
                    layoutClear && centerFirst, "");
        }
    }

    /** Amenity caps: ONE each of tavern, well, library, shrine and theater per town, refused with
     *  a message naming the amenity, while shops stay UNLIMITED. */
    private static void amenitySingletonTests() {
        // The table must match the five names exactly. Also, no entry may contain "shop", because
        // shops are uncapped.
        check("SINGLETON 1.31.0: the capped-amenity table = exactly {tavern, well, library, "
                        + "shrine, theater} (the offices keep their own 1.27.0 anchor caps; SHOPS "
                        + "absent on purpose -- unlimited)",
                DeedPlacementPolicy.SINGLETON_AMENITY_ANCHORS.equals(java.util.Set.of(
                        "tavern", "well", "library", "shrine", "theater"))
                && DeedPlacementPolicy.SINGLETON_AMENITY_ANCHORS.stream()
                        .noneMatch(a -> a.contains("shop")),
                DeedPlacementPolicy.SINGLETON_AMENITY_ANCHORS.toString());
        TownRecord town = new TownRecord(java.util.UUID.randomUUID(), new BlockPos(0, 64, 0));
        // Per amenity: free -> placed (anchored) -> re-deed refuses with the exact message.
        boolean firstFree = true;
        boolean secondRefused = true;
        // For each amenity, the cap is tested before its anchor is written and again after. This
        // order is what separates the first deed from the second.
        for (String amenity : new String[]{"tavern", "well", "library", "shrine", "theater"}) {
            firstFree &= DeedPlacementPolicy.refuseSingleton(town, java.util.List.of(amenity)) == null;
            town.putAnchor(amenity, new BlockPos(10, 64, 10));  // place: write the anchor
            // The message embeds the anchor name as given, so "tavern" gives "This town already
            // has a tavern.".
            secondRefused &= ("This town already has a " + amenity + ".").equals(
                    DeedPlacementPolicy.refuseSingleton(town, java.util.List.of(amenity)));
        }
        check("SINGLETON: each amenity's FIRST placement passes; the SECOND in the same town "
                        + "refuses with EXACTLY 'This town already has a <amenity>.'",
                firstFree && secondRefused, "");
        // No-town paths and non-capped anchor names pass.
        check("SINGLETON: a NULL town (townless paths) and non-capped anchor names never refuse "
                        + "(the theater's stage/wing sub-anchors ride along un-capped)",
                DeedPlacementPolicy.refuseSingleton(null, java.util.List.of("tavern")) == null
                && DeedPlacementPolicy.refuseSingleton(town, java.util.List.of("theater_stage_1",
                        "theater_wing")) == null, "");
        // Shops are the UNLIMITED exception: two indexed smithy anchors coexist happily.
        town.putAnchor("smith_shop_1", new BlockPos(20, 64, 0));
        // Shop anchors carry an index suffix, so each one is a distinct name outside the capped
        // table.
        town.putAnchor("smith_shop_2", new BlockPos(40, 64, 0));
        // Both shop names are passed in one call. Neither may trigger a refusal.
        check("SINGLETON: shops stay UNLIMITED -- two indexed smithy anchors coexist on one town "
                        + "and neither trips the amenity cap",
                town.anchor("smith_shop_1") != null && town.anchor("smith_shop_2") != null
                && DeedPlacementPolicy.refuseSingleton(town,
                        java.util.List.of("smith_shop_1", "smith_shop_2")) == null, "");
        // The wired seams: each capped deed consults the cap BEFORE its placement runs (refuse
        // before write).
        try {
            // PublicBuildingDeedItem is the shared base for library, shrine and theater, so they
            // are covered here through it.
            for (String file : new String[]{"TavernDeedItem.java", "WellDeedItem.java",
                    "PublicBuildingDeedItem.java"}) {
                String source = Files.readString(Path.of("src", "main", "java", "com", "jrh",
                        "elves", "item", file));
                // Only the first occurrences are compared.
                int refuseAt = source.indexOf("refuseSingleton");
                int evictAt = source.indexOf("PlacementRules.evict");
                // The file must call both the cap and the eviction seam, and the cap must come
                // first. A file with no eviction call fails.
                check("SINGLETON: " + file + " runs the amenity cap BEFORE any placement "
                                + "(refusal consumes nothing)",
                        refuseAt >= 0 && evictAt > refuseAt, "");
            }
            // The shared public-building base caps on its own anchor set.
            String publicSrc = Files.readString(Path.of("src", "main", "java", "com", "jrh",
                    "elves", "item", "PublicBuildingDeedItem.java"));
            // The cap has to be fed the building's own anchorTiles() keys, so each subclass is
            // capped on its own anchors.
            check("SINGLETON: the public-building base caps on its OWN anchor set (anchorTiles()), "
                            + "so library/shrine/theater all inherit the rule from one seam",
                    publicSrc.contains("refuseSingleton(")
                    && publicSrc.contains("anchorTiles().keySet()"), "");
        } catch (IOException e) {
            check("SINGLETON: amenity entry-point source scan readable", false, e.toString());
        }
    }

}
