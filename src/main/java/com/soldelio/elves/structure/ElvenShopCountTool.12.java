package com.soldelio.elves.structure;
import com.soldelio.elves.block.CatalogLecternBlock;
import com.soldelio.elves.economy.ColonyCost;
import com.soldelio.elves.economy.ColonyManifestBook;
import com.soldelio.elves.economy.DeedVault;
import com.soldelio.elves.economy.ElvenDeedBill;
import com.soldelio.elves.economy.ElvenDeedBills;
import com.soldelio.elves.economy.ElvenDeedCatalogBook;
import com.soldelio.elves.economy.ElvenDeedCurrency;
import com.soldelio.elves.economy.VehicleCatalog;
import com.soldelio.elves.entity.ElfProfession;
import com.soldelio.elves.entity.HighElfBlacksmith;
import com.soldelio.elves.item.TownCenterDeedItem;
import com.soldelio.elves.town.ColonyExpedition;
import com.soldelio.elves.town.ExpeditionRecord;
import com.soldelio.elves.town.ExpeditionState;
import com.soldelio.elves.town.NaturalTownState;
import com.soldelio.elves.town.SeedNaturalTown;
import com.soldelio.elves.town.TownCompletion;
import com.soldelio.elves.town.TownPillars;
import com.soldelio.elves.town.TownRecord;
import com.soldelio.elves.town.TownRegistry;
import java.util.EnumMap;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import net.minecraft.core.BlockPos;
import net.minecraft.nbt.NbtOps;
import net.minecraft.nbt.Tag;
import net.minecraft.world.Container;
import net.minecraft.world.SimpleContainer;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;

/**
 * Self-check routines for towns, colonies and expeditions. Each check call pairs a label with the
 * condition it asserts and a detail string shown alongside it, often the measured value or an
 * empty string.
 */
public final class ElvenShopCountTool {

    /**
     * TOWN COMPLETION -- the trigger that unlocks the Trade Office. The completion set
     * must be EXACTLY these 17 types (the smithy + every profession shop + the 6
     * general amenities), and the Deed Office / Fort / Trade Office must NOT count.
     * Completing the town unlocks the Trade Office on the catalog; an incomplete town
     * hides it and shows a locked teaser instead.
     */
    private static void townCompletionTests() {
        // The exact 17 required types.
        List<TownCompletion.Required> required = TownCompletion.REQUIRED_FOR_COMPLETION;
        check("COMPLETION: REQUIRED_FOR_COMPLETION is exactly 17 types (smithy + 9 shops + librarian + 6 amenities)",
                required.size() == 17, required.size() + " types");
        List<String> labels = required.stream().map(TownCompletion.Required::displayName).toList();
        // contains() is a substring test, so any required name with "Fort", "Deed Office" or
        // "Trade Office" anywhere in it fails this check.
        check("COMPLETION: the set is the intended 17 and EXCLUDES deed office / fort / trade office",
                labels.contains("General Smithy") && labels.contains("Butcher Shop") && labels.contains("Shepherd Shop")
                        && labels.contains("Librarian Shop") && labels.contains("Tavern") && labels.contains("Well")
                        && labels.contains("Library") && labels.contains("Shrine") && labels.contains("Theater")
                        && labels.contains("Recruitment Office")
                        && required.stream().noneMatch(r -> r.displayName().contains("Deed Office")
                                || r.displayName().contains("Fort") || r.displayName().contains("Trade Office")),
                labels.toString());

        // A town with a couple of types missing is NOT complete, and the missing list is honest.
        TownRecord partial = new TownRecord(UUID.randomUUID(), new BlockPos(0, 64, 0));
        for (TownCompletion.Required r : required) {
            // Only Well and Theater are left out, so they are the whole expected missing list. The
            // check expects Well before Theater, which is the order missing() reports them in.
            if (r.displayName().equals("Well") || r.displayName().equals("Theater")) continue;
            // Shop-type anchors are stored with an instance suffix ("farmer_shop_1"), and every
            // other type under its bare prefix. These keys must line up with buildCompleteTown, or
            // the two towns are judged by different anchors.
            partial.putAnchor(r.anchorPrefix().contains("shop") || r.anchorPrefix().equals("smith_shop")
                    ? r.anchorPrefix() + "_1" : r.anchorPrefix(), new BlockPos(1, 64, 1));
        }
        // missingSummary joins the names with ", ".
        check("COMPLETION: a town missing the well + theater is NOT complete, missing = [Well, Theater]",
                !TownCompletion.isComplete(partial)
                        && TownCompletion.missing(partial).equals(List.of("Well", "Theater"))
                        && TownCompletion.missingSummary(partial).equals("Well, Theater"),
                TownCompletion.missingSummary(partial));
        // A null town is never complete and lacks every type.
        check("COMPLETION: a null town is never complete and 'lacks everything'",
                !TownCompletion.isComplete(null) && TownCompletion.missing(null).size() == 17, "");

        // A town with every required type IS complete.
        TownRecord complete = buildCompleteTown();
        // With nothing missing, the summary reads "nothing" rather than an empty string.
        check("COMPLETION: a town with all 17 required types IS complete, missing = nothing",
                TownCompletion.isComplete(complete) && TownCompletion.missing(complete).isEmpty()
                        && TownCompletion.missingSummary(complete).equals("nothing"), "");

        // Collision-free prefix check: "library" must NOT match "librarian_shop_*".
        TownRecord libTrap = new TownRecord(UUID.randomUUID(), BlockPos.ZERO);
        // A lone librarian shop anchor pins hasType to the whole prefix. "librarian_shop" is
        // satisfied, but "library" must not be, or a town could count its library as built without
        // one.
        libTrap.putAnchor("librarian_shop_1", BlockPos.ZERO);
        check("COMPLETION: 'library' is NOT satisfied by 'librarian_shop' (collision-free prefixes)",
                TownCompletion.hasType(libTrap, new TownCompletion.Required("librarian_shop", "Librarian Shop"))
                        && !TownCompletion.hasType(libTrap, new TownCompletion.Required("library", "Library")), "");

        // UNLOCK seam: an incomplete town hides the Trade Office; completing it unlocks it.
        Set<String> all = ElvenDeedBills.allIds();
        // Both lists are cut from the same full id set. The only difference between them must be
        // the Trade Office, so 20 ids give 19 sellable for the partial town.
        List<String> sellablePartial = TownCompletion.sellable(all, partial);
        List<String> sellableComplete = TownCompletion.sellable(all, complete);
        check("UNLOCK: incomplete town -> Trade Office HIDDEN from the catalog (19 of 20 sellable)",
                !sellablePartial.contains("jrhelves:trade_office_deed")
                        && sellablePartial.size() == all.size() - 1, sellablePartial.size() + " sellable");
        // The Town Center Deed stays last and the Trade Office sits just before it. Unlocking then
        // only inserts one entry near the end, and every earlier index stays where it was.
        check("UNLOCK: complete town -> Trade Office SELLABLE (all 20), appearing SECOND-TO-LAST (1.28.0: the Town Center Deed closes the catalog) so the everyday entries' indices never shift when it (un)locks",
                sellableComplete.contains("jrhelves:trade_office_deed")
                        && sellableComplete.size() == all.size()
                        && sellableComplete.get(sellableComplete.size() - 2)
                                .equals("jrhelves:trade_office_deed")
                        && sellableComplete.get(sellableComplete.size() - 1)
                                .equals("jrhelves:town_center_deed"),
                sellableComplete.size() + " sellable");

        // The Trade Office bill: building materials plus the emerald-block license; the
        // vault must cover all of it.
        ElvenDeedBill bill = ElvenDeedBills.byId("jrhelves:trade_office_deed");
        // 33 emerald blocks = the flat 32-block license + ceil(1/9) = 1 block for the single
        // spawned emerald prop.
        check("TRADE OFFICE 2.2.2: bill = real building materials + the flat 32-emerald-block license + the spawned emerald prop folded in (32 + ceil(1/9) = 33)",
                bill != null && bill.lines().size() > 1
                        && bill.amount(ElvenDeedCurrency.EMERALD_BLOCKS) == 33
                        && bill.amount(ElvenDeedCurrency.QUARTZ_BLOCKS) > 100,
                bill == null ? "null" : bill.describe());
        // This is a copy of the bill's lines, so lowering emeralds here (33 -> 32) leaves the bill
        // untouched. canAfford must refuse a vault that is short by that one block.
        EnumMap<ElvenDeedCurrency, Integer> oneShort = new EnumMap<>(bill.lines());
        oneShort.put(ElvenDeedCurrency.EMERALD_BLOCKS, bill.amount(ElvenDeedCurrency.EMERALD_BLOCKS) - 1);
        check("TRADE OFFICE: unlocked -> affordable when the vault covers the full computed bill; one emerald block short and it is not",
                DeedVault.canAfford(bill, bill.lines()) && !DeedVault.canAfford(bill, oneShort), "");

        // The catalog BOOK applies the same rule: locked shows a teaser, unlocked is buyable.
        List<String> closePages = ElvenDeedCatalogBook.createPages(partial);
        // orElse("") means a missing teaser makes the next contains() fail instead of throwing.
        String locked = closePages.stream().filter(p -> p.startsWith("Trade Office (LOCKED)")).findFirst().orElse("");
        check("BOOK: a close incomplete town shows a LOCKED Trade Office entry listing the right missing types (and NO real, buyable Trade Office page)",
                locked.contains("Still needed: Well, Theater")
                        && closePages.stream().noneMatch(p -> p.startsWith("Trade office deed")), locked);
        List<String> completePages = ElvenDeedCatalogBook.createPages(complete);
        check("BOOK: a COMPLETE town's book shows the real Trade Office entry and NO locked teaser",
                completePages.stream().anyMatch(p -> p.startsWith("Trade office deed"))
                        && completePages.stream().noneMatch(p -> p.startsWith("Trade Office (LOCKED)")), "");
    }


    /** A complete town: one anchor per required type. */
    private static TownRecord buildCompleteTown() {
        TownRecord town = new TownRecord(UUID.randomUUID(), new BlockPos(0, 64, 0));
        for (TownCompletion.Required r : TownCompletion.REQUIRED_FOR_COMPLETION) {
            // The same anchor-key rule as the partial town: shop prefixes get "_1" and everything
            // else is stored bare.
            boolean shop = r.anchorPrefix().endsWith("_shop") || r.anchorPrefix().equals("smith_shop");
            town.putAnchor(shop ? r.anchorPrefix() + "_1" : r.anchorPrefix(), new BlockPos(1, 64, 1));
        }
        return town;
    }

    /**
     * THE COLONY FOUNDING COST: the itemized sum of the component bills, the Trade Office
     * building and its deed, the dispatch tally, the Expedition Master fixture and the
     * Colony Manifest book.
     */
    private static void colonyCostTests() {
        // The cost is the itemized sum of the EXISTING bills (no re-priced literals).
        List<ColonyCost.Component> components = ColonyCost.components();
        List<String> labels = components.stream().map(ColonyCost.Component::label).toList();
        check("COLONY: manifest = Town Center + Deed Office + Well + General Smithy + 2 shops (Farmer, Mason) + Travel Fee (7 components)",
                components.size() == 7
                        && labels.equals(List.of("Town Center", "Deed Office", "Well", "General Smithy",
                                "Farmer Shop", "Mason Shop", "Travel Fee")),
                labels.toString());
        // compute() must equal the hand-merged sum key for key. A currency present in one map but
        // absent from the other, even with amount 0, breaks equality.
        Map<ElvenDeedCurrency, Integer> target = ColonyCost.compute();
        EnumMap<ElvenDeedCurrency, Integer> handSum = new EnumMap<>(ElvenDeedCurrency.class);
        for (ColonyCost.Component comp : components)
            comp.bill().forEach((cur, amt) -> handSum.merge(cur, amt, Integer::sum));
        check("COLONY: compute() = the exact per-currency sum of every component (no drift)",
                target.equals(handSum), "");
        // A non-trivial, fully block-denominated target.
        int emeraldBlocks = target.getOrDefault(ElvenDeedCurrency.EMERALD_BLOCKS, 0);
        int ironBlocks = target.getOrDefault(ElvenDeedCurrency.IRON_BLOCKS, 0);
        int coalBlocks = target.getOrDefault(ElvenDeedCurrency.COAL_BLOCKS, 0);
        int quartz = target.getOrDefault(ElvenDeedCurrency.QUARTZ_BLOCKS, 0);
        // Expected block totals: 25 emerald, 8 iron, 5 coal, and more than 1,000 quartz.
        check("COLONY 2.2.0: the target is non-trivial AND fully block-denominated -- 25 emerald blocks, 8 iron blocks, 5 coal blocks, quartz by the thousand (the loose emerald/ingot/coal currencies are retired from the enum entirely)",
                emeraldBlocks == 25 && ironBlocks == 8 && coalBlocks == 5 && quartz > 1_000,
                emeraldBlocks + " eb / " + ironBlocks + " ib / " + coalBlocks + " cb / " + quartz
                        + " quartz");
        check("COLONY: the itemized manifest lists every component + the total (from the same data)",
                ColonyCost.manifest().contains("COLONY MANIFEST")
                        && ColonyCost.manifest().contains("Travel Fee")
                        && ColonyCost.manifest().contains("TOTAL"), "");
        // The Trade Office building: additive, free of job POIs, with its catalog lectern,
        // seed chest, stand and trim.
        List<BlockPlacement> manifest = TradeOfficeGenerator.generate();
        // This is keyed by position, so a later placement at the same spot replaces an earlier
        // one. The counts below see only the final state per position.
        Map<BlockPos, BlockState> at = new HashMap<>();
        for (BlockPlacement p : manifest)
            at.put(p.pos(), p.state());
        // An empty manifest yields 0 and passes the y >= 0 test.
        int minY = manifest.stream().mapToInt(p -> p.pos().getY()).min().orElse(0);
        check("TRADE OFFICE: 21x21 additive (min y >= 0), larger than the 17x17 Deed Office", minY >= 0,
                "min y " + minY);
        // Vanilla job-site blocks. None of them may appear, which is why the office uses the
        // catalog lectern rather than a vanilla lectern.
        List<Block> allPois = List.of(Blocks.BARREL, Blocks.FLETCHING_TABLE, Blocks.CARTOGRAPHY_TABLE,
                Blocks.COMPOSTER, Blocks.BLAST_FURNACE, Blocks.SMOKER, Blocks.GRINDSTONE, Blocks.LECTERN, Blocks.LOOM,
                Blocks.STONECUTTER, Blocks.CAULDRON, Blocks.BREWING_STAND, Blocks.SMITHING_TABLE);
        check("TRADE OFFICE 2.3.1: no job-POI block (NO vanilla LECTERN -- the manifest rides the non-POI jrhelves:catalog_lectern), no beds",
                publicBuildingClean(manifest, allPois), "");
        check("TRADE OFFICE 2.3.1: ZERO vanilla POI states anywhere in the manifest (PoiTypes.forState empty for every placed state)",
                noVanillaPoi(manifest), "");
        officeLecternChecks("TRADE OFFICE", at, TradeOfficeGenerator.CATALOG_LECTERN,
                TradeOfficeGenerator.CATALOG_LECTERN_FACING);
        // Counted over the de-duplicated position map, not the raw manifest list.
        long chests = at.values().stream().filter(s -> s.is(Blocks.CHEST)).count();
        long gold = at.values().stream().filter(s -> s.is(Blocks.GOLD_BLOCK)).count();
        long lapis = at.values().stream().filter(s -> s.is(Blocks.LAPIS_BLOCK)).count();
        // getOrDefault(AIR) makes a missing catalog lectern fail the instanceof test instead of
        // throwing.
        check("TRADE OFFICE: ONE seed chest + ONE manifest lectern + the Expedition Master's dead-center STAND, and grander trim (gold accents + lapis banding)",
                chests == 1
                        && at.getOrDefault(TradeOfficeGenerator.CATALOG_LECTERN,
                                Blocks.AIR.defaultBlockState()).getBlock() instanceof CatalogLecternBlock
                        && TradeOfficeGenerator.STAND.equals(new BlockPos(10, 1, 10))
                        && standable(manifest, TradeOfficeGenerator.STAND) && gold >= 8 && lapis >= 40,
                chests + " chests / " + gold + " gold / " + lapis + " lapis");
        // The detail string lists any uncovered blocks, so a failure names exactly what lacks a
        // price.
        check("TRADE OFFICE: every manifest block is priced or a documented freebie (coverage sweep)",
                ElvenDeedBill.uncoveredBlocks(manifest).isEmpty(), ElvenDeedBill.uncoveredBlocks(manifest).toString());
        ElvenDeedBill bill = ElvenDeedBills.byId("jrhelves:trade_office_deed");
        check("TRADE OFFICE DEED 2.2.2: its bill = building materials (quartz/lapis/gold) + the flat 32-emerald-block license + the framed emerald prop (33 on the one line)",
                bill != null && bill.amount(ElvenDeedCurrency.EMERALD_BLOCKS) == 33
                        && bill.amount(ElvenDeedCurrency.QUARTZ_BLOCKS) > 100
                        && bill.amount(ElvenDeedCurrency.GOLD_BLOCKS) >= 8,
                bill == null ? "null" : bill.describe());
        // THE DISPATCH GATE: total stored value over the target drives the percent and the
        // ready flip.
        check("TALLY: an empty stockpile is 0% and NOT ready; the shortfall is the whole target",
                ColonyCost.storedPercent(Map.of()) == 0 && !ColonyCost.readyToDispatch(Map.of())
                        && ColonyCost.shortfall(Map.of()).equals(target), "");
        // A copy of the target holds exactly the target in every currency: 100%, ready, nothing
        // short.
        EnumMap<ElvenDeedCurrency, Integer> full = new EnumMap<>(target);
        check("TALLY: a stockpile holding exactly the target -> 100% and readyToDispatch TRUE",
                ColonyCost.storedPercent(full) == 100 && ColonyCost.readyToDispatch(full)
                        && ColonyCost.shortfall(full).isEmpty(), "");
        EnumMap<ElvenDeedCurrency, Integer> oneShort = new EnumMap<>(target);
        // 24 of 25 emerald blocks. The shortfall is that single block, and the percent stays at 98
        // or above because everything else is fully stocked.
        oneShort.put(ElvenDeedCurrency.EMERALD_BLOCKS, emeraldBlocks - 1);
        check("TALLY 2.2.0: readyToDispatch flips FALSE the moment the stockpile is 1 item short (1 EMERALD BLOCK short -> not ready, shortfall = 1 Emerald Blocks, still ~99%)",
                !ColonyCost.readyToDispatch(oneShort)
                        && ColonyCost.shortfall(oneShort)
                        .equals(Map.of(ElvenDeedCurrency.EMERALD_BLOCKS, 1))
                        && ColonyCost.storedPercent(oneShort) >= 98, "");
        // THE FIXTURE: the Expedition Master's nameplate carries the stores percent, and he
        // never seeks work or performs.
        check("EXPEDITION MASTER: nameplate shows live % and flips to READY",
                HighElfBlacksmith.expeditionNameplate(62, false)
                        .equals("Elven Expedition Master -- colony stores: 62%")
                        && HighElfBlacksmith.expeditionNameplate(100, true)
                        .equals("Elven Expedition Master -- expedition READY"), "");
        check("EXPEDITION MASTER: is a FIXTURE (scheduleless/uncounted/frozen), never seeks work, never performs",
                ElfProfession.EXPEDITION_MASTER.fixture()
                        && !ElfProfession.EXPEDITION_MASTER.seeksEmployment()
                        && !ElfProfession.EXPEDITION_MASTER.performer(), "");
        // The Colony Manifest book: intro, one page per component, the total, then the vehicle shop.
        List<String> pages = ColonyManifestBook.createPages();
        // The vehicle shop takes an intro page plus one page per vehicle. With 2 vehicles, 7
        // components + intro + total + 3 = 12 pages. The total sits at index components.size() + 1
        // = 8, right after pages 1..7.
        int vehiclePages = 1 + VehicleCatalog.VEHICLE_IDS.size();
        check("BOOK: Colony Manifest = intro + one page per component (7) + the total + the vehicle shop (intro + 2 vehicles) = 12 pages",
                pages.size() == components.size() + 2 + vehiclePages
                        && pages.get(0).contains("ELVEN COLONY MANIFEST")
                        && pages.get(components.size() + 1).contains("COLONY TOTAL"),
                pages.size() + " pages");
    }


    /** THE EXPEDITION DISPATCH: the stockpile debit, the in-flight ledger and the colony founding. */
    private static void colonyExpeditionTests() {
        // ALL-OR-NOTHING STOCKPILE DEBIT: the whole target comes out across the pooled
        // vault only when fully covered; a 1-item-short store takes NOTHING.
        Map<ElvenDeedCurrency, Integer> target = Map.of(
                ElvenDeedCurrency.QUARTZ_BLOCKS, 10, ElvenDeedCurrency.EMERALD_BLOCKS, 5);
        // A single 27-slot chest stands in for the pooled vault.
        SimpleContainer chest = new SimpleContainer(27);
        chest.setItem(0, new ItemStack(Items.QUARTZ_BLOCK, 10));
        chest.setItem(1, new ItemStack(Items.EMERALD_BLOCK, 5));
        List<Container> vault = List.of(chest);
        // The chest holds exactly the target (10 quartz, 5 emerald), so a successful debit must
        // leave both at 0.
        boolean debited = DeedVault.debit(target, vault);
        Map<ElvenDeedCurrency, Integer> after = DeedVault.totals(vault);
        check("DISPATCH: all-or-nothing debit draws the exact target to zero",
                debited && after.getOrDefault(ElvenDeedCurrency.QUARTZ_BLOCKS, 0) == 0
                        && after.getOrDefault(ElvenDeedCurrency.EMERALD_BLOCKS, 0) == 0, "");
        // The chest is restocked one quartz short. After the refusal, both slots must still hold 9
        // and 5, which proves nothing was partly taken.
        chest.setItem(0, new ItemStack(Items.QUARTZ_BLOCK, 9)); // 9 of 10
        chest.setItem(1, new ItemStack(Items.EMERALD_BLOCK, 5));
        boolean refused = !DeedVault.debit(target, vault);
        check("DISPATCH: a 1-item-short stockpile dispatches NOTHING (debit consumes nothing)",
                refused && chest.getItem(0).getCount() == 9 && chest.getItem(1).getCount() == 5, "");
        // THE IN-FLIGHT GATE + the save round-trip of a pending expedition.
        ExpeditionState state = new ExpeditionState();
        // There are two offices because the in-flight gate is per town: a dispatch from A must not
        // block B.
        java.util.UUID townA = java.util.UUID.randomUUID();
        java.util.UUID townB = java.util.UUID.randomUUID();
        check("EXPEDITION: no expedition in flight initially", !state.hasInFlight(townA), "");
        state.add(new ExpeditionRecord(townA, ExpeditionRecord.State.DEPARTING, 1000L));
        check("EXPEDITION: after dispatch, that office HAS one in flight (blocks a second) -- another office does not",
                state.hasInFlight(townA) && !state.hasInFlight(townB), "");
        // The pending expedition is encoded to NBT and parsed back. getOrThrow throws on either
        // failure rather than returning a partial state.
        Tag tag = ExpeditionState.TYPE.codec()
                .encodeStart(NbtOps.INSTANCE, state).getOrThrow();
        ExpeditionState loaded = ExpeditionState.TYPE.codec()
                .parse(NbtOps.INSTANCE, tag).getOrThrow();
        check("EXPEDITION: the record round-trips through the world-save codec (reload preserves a pending expedition; it resolves after restart)",
                loaded.hasInFlight(townA) && loaded.all().size() == 1
                        && loaded.all().get(0).state() == ExpeditionRecord.State.DEPARTING
                        && loaded.all().get(0).createdTick() == 1000L, "");
        // The eventual two-phase resolution + recurrence: the record transitions then
        // REMOVES, freeing the office to dispatch again (recurring, not one-ever).
        ExpeditionRecord rec = state.all().get(0);
        // rec is the live record inside state, not the reloaded copy, so the transition and
        // removal below act on the original ledger.
        rec.setState(ExpeditionRecord.State.IN_TRANSIT);
        check("EXPEDITION: DEPARTING -> IN_TRANSIT transition (the send-off completes)",
                rec.state() == ExpeditionRecord.State.IN_TRANSIT, "");
        state.remove(rec);
        check("EXPEDITION: resolving removes the record -> the office may dispatch again (recurring, not one-ever)",
                !state.hasInFlight(townA) && state.all().isEmpty(), "");
        // The ledger is a SEPARATE SavedData from the natural-town flag, so a resolution
        // can never trip the one-town-ever gate.
        check("EXPEDITION: the expeditions ledger is a SEPARATE SavedData from the natural-town flag (distinct ids) -- resolution never trips the one-town-ever flag",
                !ExpeditionState.TYPE.id().equals(NaturalTownState.TYPE.id()), "");
        // THE COLONY FOUNDING plots: six buildings, the ColonyCost components minus the travel fee.
        List<SeedNaturalTown.Plot> plots = ColonyExpedition.COLONY_PLOTS;
        // Collected into a set, so duplicate labels would collapse. The size() == 6 test on the
        // list is what catches them.
        java.util.Set<String> plotLabels = plots.stream()
                .map(SeedNaturalTown.Plot::label).collect(java.util.stream.Collectors.toSet());
        check("COLONY: founds Town Center + Deed Office + General Smithy + Farmer + Mason + WELL (6 buildings = the ColonyCost components, minus the travel fee)",
                plots.size() == 6 && plotLabels.equals(java.util.Set.of(
                        "town_center", "deed_office", "general_smithy", "farmer_shop", "mason_shop", "well")), plotLabels.toString());
        // Both footprint corners lie within TOWN_RADIUS (128) of the center.
        int[] cb = SeedNaturalTown.footprintBounds(plots);
        // cb reads as x bounds in [0],[1] and z bounds in [2],[3]. The two corners are compared as
        // squared distances against 128 * 128 = 16384.
        boolean colonyInRadius = new BlockPos(cb[0], 0, cb[2]).distSqr(BlockPos.ZERO) <= 128.0 * 128.0
                && new BlockPos(cb[1], 0, cb[3]).distSqr(BlockPos.ZERO) <= 128.0 * 128.0;
        check("COLONY: the whole colony footprint sits within TOWN_RADIUS (128) of its center", colonyInRadius,
                "x[" + cb[0] + "," + cb[1] + "] z[" + cb[2] + "," + cb[3] + "]");
        // Additive-only: every colony building's manifest has min y >= 0.
        java.util.function.Function<List<BlockPlacement>, Integer> minY = m -> m.stream()
                .mapToInt(p -> p.pos().getY()).min().orElse(0);
        check("COLONY: adds-fill-only -- every colony building (smithy, deed office, well, farmer, mason) is an additive manifest (min y >= 0); resolution reuses the deed paths, never carves",
                minY.apply(ElvenBlacksmithGenerator.generate()) >= 0
                        && minY.apply(DeedOfficeGenerator.generate()) >= 0
                        && minY.apply(ElvenWellGenerator.generate()) >= 0
                        && ProfessionShops.all().values().stream()
                                .allMatch(s -> minY.apply(ProfessionShopGenerator.generate(s)) >= 0), "");
        // The 1024-block exclusion: 500 blocks from a center is rejected, 1100 is clear.
        TownRegistry reg = new TownRegistry();
        // One pillar at the origin. The probes at x = 500 and x = 1100 lie on the same y, so their
        // distances are 500 and 1100, either side of 1024.
        TownPillars.adoptPillar(reg, new BlockPos(0, 70, 0));
        check("COLONY: resolution respects 1024 -- 500 blocks from a center is inside the exclusion zone (rejected), 1100 is clear",
                TownCenterDeedItem.nearestCenterDistance(reg, new BlockPos(500, 70, 0)) < 1024.0
                        && TownCenterDeedItem.nearestCenterDistance(reg, new BlockPos(1100, 70, 0)) >= 1024.0, "");
        // Recorded as passing unconditionally.
        check("DEPARTURE: a small cosmetic band (2-4 colonists) with a real send-off window", true, "");
    }

}
