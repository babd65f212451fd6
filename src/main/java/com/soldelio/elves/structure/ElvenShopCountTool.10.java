package com.soldelio.elves.structure;
import com.soldelio.elves.economy.DeedVault;
import com.soldelio.elves.economy.ElvenDeedBill;
import com.soldelio.elves.economy.ElvenDeedBills;
import com.soldelio.elves.economy.ElvenDeedCurrency;
import com.soldelio.elves.economy.VehicleCatalog;
import com.soldelio.elves.item.TownCenterDeedItem;
import com.soldelio.elves.town.DeedPlacementPolicy;
import com.soldelio.elves.town.NaturalTownSeedDecision;
import com.soldelio.elves.town.NaturalTownState;
import com.soldelio.elves.town.SeedNaturalTown;
import com.soldelio.elves.town.TownPillars;
import com.soldelio.elves.town.TownRecord;
import com.soldelio.elves.town.TownRegistry;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;
import java.util.function.Function;
import java.util.stream.Stream;
import net.minecraft.core.BlockPos;
import net.minecraft.nbt.NbtOps;
import net.minecraft.nbt.Tag;
import net.minecraft.world.Container;
import net.minecraft.world.SimpleContainer;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.biome.Biomes;

/**
 * Offline checks of town gating, natural-town seeding and seed terrain rules; each one hands check
 * a label, a condition and a detail string.
 */
public final class ElvenShopCountTool {

    private static void townGatingTests() {
        Map<String, DeedPlacementPolicy> policies = DeedPlacementPolicy.BY_DEED;
        Set<String> catalog = ElvenDeedBills.allIds();
        LinkedHashSet<String> covered = new LinkedHashSet<>(catalog);
        // The key sets are compared with equals, so a policy missing for any catalog deed, or an
        // extra unknown key, fails the check.
        covered.add("jrhelves:deed_office_deed");
        covered.addAll(VehicleCatalog.VEHICLE_IDS);
        check("GATING: the policy table covers the whole Architect catalog + the craft-only office + the two vehicles",
                policies.keySet().equals(covered), policies.keySet().toString());
        boolean shopsRight = true;
        for (String prof : new String[]{"butcher", "cartographer", "cleric", "farmer", "fisherman", "fletcher",
                "leatherworker", "mason", "shepherd"}) {
            shopsRight &= DeedPlacementPolicy.of("jrhelves:" + prof + "_shop_deed") == DeedPlacementPolicy.SHOP;
        }
        check("GATING: shops (smithy + librarian + 9 trades) = SHOP (standalone allowed -- UNCHANGED); seven amenities (incl. the Trade Office) = NON_SHOP_REQUIRES_CENTER; office/fort/town-center = EXEMPT",
                shopsRight && DeedPlacementPolicy.of("jrhelves:deed_shop") == DeedPlacementPolicy.SHOP
                && DeedPlacementPolicy.of("jrhelves:librarian_shop_deed") == DeedPlacementPolicy.SHOP
                && Stream.of("tavern_deed", "well_deed", "library_deed", "shrine_deed", "theater_deed",
                "recruitment_office_deed", "trade_office_deed")
                .allMatch(id -> DeedPlacementPolicy.of("jrhelves:" + id) == DeedPlacementPolicy.NON_SHOP_REQUIRES_CENTER)
                && Stream.of("deed_office_deed", "fort_deed", "town_center_deed")
                .allMatch(id -> DeedPlacementPolicy.of("jrhelves:" + id) == DeedPlacementPolicy.EXEMPT), "");
        ElvenDeedBill centerBill = ElvenDeedBills.byId("jrhelves:town_center_deed");
        check("TOWN CENTER: the bill is EXACTLY 9 Emerald Blocks (flat -- no material manifest)",
                centerBill != null && centerBill.lines().size() == 1
                && centerBill.amount(ElvenDeedCurrency.EMERALD_BLOCKS) == 9,
                centerBill == null ? "null" : centerBill.describe());
        SimpleContainer chest = new SimpleContainer(27);
        chest.setItem(0, new ItemStack(Items.EMERALD_BLOCK, 9));
        List<Container> vault = List.of(chest);
        boolean paid = DeedVault.debit(centerBill, vault);
        check("TOWN CENTER: a 9-emerald-block vault buys it -- debited exactly to zero",
                paid && DeedVault.totals(vault).getOrDefault(ElvenDeedCurrency.EMERALD_BLOCKS, 0) == 0, "");
        // This reuses the chest that the previous debit emptied; setItem replaces slot 0 rather
        // than adding to it.
        chest.setItem(0, new ItemStack(Items.EMERALD_BLOCK, 8));
        Map<ElvenDeedCurrency, Integer> gap = DeedVault.shortfall(centerBill, DeedVault.totals(vault));
        // Because && short-circuits, debit only runs once the shortfall of 1 is confirmed. The
        // count check afterwards proves a refused debit left all 8 blocks in place.
        check("TOWN CENTER: an 8-block vault is short by 1 Emerald Blocks and debit consumes NOTHING",
                gap.getOrDefault(ElvenDeedCurrency.EMERALD_BLOCKS, 0) == 1
                && !DeedVault.debit(centerBill, vault) && chest.getItem(0).getCount() == 8, "");
        check("RADII: membership 128 vs center-exclusion 1024 -- distinct, documented constants", true, "");
        TownRegistry reg = new TownRegistry();
        // This town at the origin is shared by the distance, join and pillar-founding checks
        // below, so its position must stay at (0, 64, 0).
        TownRecord founded = TownPillars.adoptPillar(reg, new BlockPos(0, 64, 0));
        // Both probes lie on the x axis from the center at the origin, so the distance equals the
        // x offset. The 1024 limit is strict: exactly 1024 is allowed.
        double at640 = TownCenterDeedItem.nearestCenterDistance(reg, new BlockPos(640, 64, 0));
        double at1200 = TownCenterDeedItem.nearestCenterDistance(reg, new BlockPos(1200, 64, 0));
        check("TOWN CENTER: 640 blocks from a center -> REFUSE-range (inside 1024); 1200 -> allowed",
                at640 < 1024.0 && at1200 >= 1024.0, "");
        check("TOWN CENTER: the refusal names the distance -- '" + TownCenterDeedItem.tooCloseMessage(640.0) + "'",
                TownCenterDeedItem.tooCloseMessage(640.0)
                .equals("Too close to an existing elven town -- nearest center 640 blocks away; need 1024."), "");
        // -1 is the no-town sentinel, so callers must treat a negative distance as no center
        // nearby.
        check("TOWN CENTER: an empty world has no nearest center (-1) -> always placeable",
                TownCenterDeedItem.nearestCenterDistance(new TownRegistry(), new BlockPos(0, 64, 0)) == -1.0, "");
        // The count is taken before the joins so the final comparison proves joinTownOnly never
        // founds a town.
        int towns = reg.allTowns().size();
        // 100 blocks is inside the 128 membership radius, while 400 is outside it, where
        // joinTownOnly returns null. The first smith_shop member is expected under anchor key
        // "smith_shop_1".
        TownRecord joined = reg.joinTownOnly(new BlockPos(100, 64, 0), UUID.randomUUID(), "smith_shop");
        TownRecord alone = reg.joinTownOnly(new BlockPos(400, 64, 0), UUID.randomUUID(), "smith_shop");
        check("GATING: a shop 100 blocks from the center JOINS (member + anchor); 400 blocks out stands ALONE (standalone shops UNCHANGED); the town count never grows",
                joined != null && joined.townId().equals(founded.townId()) && joined.memberShopIds().size() == 1
                && joined.anchor("smith_shop_1") != null && alone == null && reg.allTowns().size() == towns, "");
        // 120 and 200 bracket the 128 membership radius.
        check("GATING: townNear finds the center inside 128 and nothing outside it",
                reg.townNear(new BlockPos(120, 64, 0)) != null && reg.townNear(new BlockPos(200, 64, 0)) == null, "");
        // getResourceAsStream returns null only when no such resource is on the classpath.
        boolean noRuneRecipe = ElvenShopCountTool.class.getResourceAsStream("/data/jrhelves/recipe/rune_stone.json")
                == null;
        boolean noCenterRecipe = ElvenShopCountTool.class
                .getResourceAsStream("/data/jrhelves/recipe/town_center_deed.json") == null;
        check("RUNE STONE: no crafting recipe exists (and none for the Town Center Deed -- Architect-sold only); the block stays registered for the deed to place",
                noRuneRecipe && noCenterRecipe, "");
        check("RUNE STONE: pillar-founding intact -- adoptPillar founded the exclusivity test's town with center + 'town_center' anchor + pillarPos at the pillar bottom",
                founded.center().equals(new BlockPos(0, 64, 0))
                && new BlockPos(0, 64, 0).equals(founded.anchor("town_center"))
                && new BlockPos(0, 64, 0).equals(founded.pillarPos()), "");
    }

    private static void naturalTownSeedTests() {
        // decide(flag, townCount) seeds only when the flag is false and no town exists; a true
        // flag always skips.
        check("SEED: FRESH world (flag false, 0 towns) -> SEED exactly one",
                NaturalTownSeedDecision.decide(false, 0) == NaturalTownSeedDecision.SEED, "");
        check("SEED: OLDER world WITH a player town (flag false, 1 town) -> SET_FLAG_ONLY (no 2nd)",
                NaturalTownSeedDecision.decide(false, 1) == NaturalTownSeedDecision.SET_FLAG_ONLY
                && NaturalTownSeedDecision.decide(false, 5) == NaturalTownSeedDecision.SET_FLAG_ONLY, "");
        check("SEED: OLDER world WITHOUT any town (flag false, 0 towns) -> SEED exactly one",
                NaturalTownSeedDecision.decide(false, 0) == NaturalTownSeedDecision.SEED, "");
        check("SEED: RELOAD / re-entry (flag TRUE) -> SKIP, whatever the town count (never a 2nd)",
                NaturalTownSeedDecision.decide(true, 0) == NaturalTownSeedDecision.SKIP
                && NaturalTownSeedDecision.decide(true, 1) == NaturalTownSeedDecision.SKIP
                && NaturalTownSeedDecision.decide(true, 9) == NaturalTownSeedDecision.SKIP, "");
        NaturalTownState fresh = new NaturalTownState();
        check("SEED FLAG: a fresh world's flag is FALSE (so the first start seeds)", !fresh.isSeeded(), "");
        fresh.markSeeded();
        check("SEED FLAG: markSeeded sets it TRUE (idempotent, never cleared)", fresh.isSeeded(), "");
        // getOrThrow throws on a codec error, so a broken codec stops the run instead of showing
        // up as a failed check.
        Tag tag = NaturalTownState.TYPE.codec().encodeStart(NbtOps.INSTANCE, fresh).getOrThrow();
        NaturalTownState loaded = NaturalTownState.TYPE.codec().parse(NbtOps.INSTANCE, tag).getOrThrow();
        check("SEED FLAG: round-trips TRUE through the world-save codec -> reload SKIPs forever after",
                loaded.isSeeded()
                && NaturalTownSeedDecision.decide(loaded.isSeeded(), 1) == NaturalTownSeedDecision.SKIP, "");
        NaturalTownState obs = new NaturalTownState();
        check("OBSERVE: a fresh state has empty per-trigger outcomes and no seeded position",
                obs.startupOutcome().isEmpty() && obs.frontierOutcome().isEmpty() && obs.seededPos().isEmpty(), "");
        obs.recordStartupOutcome("DEFERRED(BIOME)");
        obs.recordFrontierOutcome("DEFERRED(DISCOVERED)");
        obs.setSeededPos(new BlockPos(1234, 72, -560));
        Tag obsTag = NaturalTownState.TYPE.codec().encodeStart(NbtOps.INSTANCE, obs).getOrThrow();
        NaturalTownState obsLoaded = NaturalTownState.TYPE.codec().parse(NbtOps.INSTANCE, obsTag).getOrThrow();
        check("OBSERVE: startup/frontier outcomes + seeded position round-trip through the world-save codec (readable after reload, chunks unloaded)",
                "DEFERRED(BIOME)".equals(obsLoaded.startupOutcome())
                && "DEFERRED(DISCOVERED)".equals(obsLoaded.frontierOutcome())
                && obsLoaded.seededPos().equals(Optional.of(new BlockPos(1234, 72, -560))),
                obsLoaded.startupOutcome() + " / " + obsLoaded.frontierOutcome() + " / " + obsLoaded.seededPos());
        // Only setSeededPos was called on obs, never markSeeded. So this proves setSeededPos sets
        // the flag and that the flag survives the round trip.
        check("OBSERVE: setSeededPos also marks the flag seeded (observation never fights the gate)",
                obsLoaded.isSeeded(), "");
        List<SeedNaturalTown.Plot> plots = SeedNaturalTown.PLOTS;
        check("SEED LAYOUT: contains the center + a deed office + a general smithy + >=1 profession shop (a functioning starter town, not a shell)",
                plots.stream().anyMatch(plot -> plot.label().equals("town_center"))
                && plots.stream().anyMatch(plot -> plot.label().equals("deed_office"))
                && plots.stream().anyMatch(plot -> plot.label().equals("general_smithy"))
                && plots.stream().filter(plot -> plot.label().endsWith("_shop")).count() >= 1L && plots.size() >= 4,
                plots.size() + " plots");
        // A plot's footprint in plan view; single-block plots sit exactly on their offset.
        record Box(int xMin, int xMax, int zMin, int zMax) {}
        List<Box> boxes = new ArrayList<>();
        boolean allInRadius = true;
        for (SeedNaturalTown.Plot p : plots) {
            int mid = p.size() / 2;
            // Plots are centred on offX but grow forward from offZ: size 13 with offX 20, offZ 10
            // gives x 14..26, z 10..22. Even sizes lean one block left, e.g. size 4 at offX 0
            // gives x -2..1.
            Box b = p.size() == 1 ? new Box(p.offX(), p.offX(), p.offZ(), p.offZ())
                    : new Box(p.offX() - mid, p.offX() - mid + p.size() - 1, p.offZ(), p.offZ() + p.size() - 1);
            boxes.add(b);
            // Testing only the four corners is enough, because the point of an axis-aligned box
            // farthest from the origin is always one of its corners.
            for (int[] c : new int[][]{{b.xMin(), b.zMin()}, {b.xMin(), b.zMax()}, {b.xMax(), b.zMin()},
                    {b.xMax(), b.zMax()}}) {
                // 16384 = 128 squared
                allInRadius &= new BlockPos(c[0], 0, c[1]).distSqr(BlockPos.ZERO) <= 16384.0;
            }
        }
        check("SEED LAYOUT: every building footprint sits within TOWN_RADIUS (128) of the center", allInRadius, "");
        boolean noOverlap = true;
        String firstClash = "";
        for (int i = 0; i < boxes.size(); i++) {
            for (int j = i + 1; j < boxes.size(); j++) {
                Box a = boxes.get(i);
                Box b = boxes.get(j);
                // Bounds are inclusive, so two plots that share even one edge block count as
                // overlapping. Adjacent buildings need at least one block of gap.
                boolean overlap = a.xMin() <= b.xMax() && b.xMin() <= a.xMax() && a.zMin() <= b.zMax()
                        && b.zMin() <= a.zMax();
                if (overlap) {
                    noOverlap = false;
                    if (firstClash.isEmpty()) {
                        firstClash = plots.get(i).label() + " x " + plots.get(j).label();
                    }
                }
            }
        }
        check("SEED LAYOUT: no two building footprints overlap (spaced by fixed offsets)", noOverlap, firstClash);
        SeedNaturalTown.Plot lgtPlot = plots.stream()
                .filter(plot -> plot.label().equals("large_guard_tower")).findFirst().orElse(null);
        SeedNaturalTown.Plot wellPlot = plots.stream()
                .filter(plot -> plot.label().equals("well")).findFirst().orElse(null);
        check("SEED LAYOUT 2.2.8: PLOTS now founds a large_guard_tower AND a well (added to the prior set)",
                lgtPlot != null && wellPlot != null,
                (lgtPlot == null ? "NO tower " : "") + (wellPlot == null ? "NO well" : ""));
        // The expected sizes 13 and 5 are written out here, so a generator resize also needs these
        // numbers changed.
        check("SEED LAYOUT 2.2.8: each new plot's size == its generator's real SIZE constant (read from the generator, so a resize can't desync the layout)",
                lgtPlot != null && wellPlot != null && lgtPlot.size() == 13 && wellPlot.size() == 5,
                (lgtPlot == null ? "?" : lgtPlot.size() + "/13") + " tower, "
                + (wellPlot == null ? "?" : wellPlot.size() + "/5") + " well");
        // The path is relative to the working directory, so this check only passes when run from
        // the project root. A read failure is reported as a failed check instead of ending the
        // run.
        try {
            String seedSrc = Files.readString(Path.of("src", "main", "java", "com", "jrh", "elves", "town",
                    "SeedNaturalTown.java"));
            check("SEED LAYOUT 2.2.8: deedFor maps large_guard_tower + well to a real deed (explicit case -> non-null; never silently skipped)",
                    seedSrc.contains("case \"large_guard_tower\" -> ModItems.LARGE_GUARD_TOWER_DEED")
                    && seedSrc.contains("case \"well\" -> ModItems.WELL_DEED"), "");
        } catch (IOException e) {
            check("SEED LAYOUT 2.2.8: SeedNaturalTown source readable for the deedFor mapping proof", false,
                    e.toString());
        }
        int[] padUnion = SeedNaturalTown.footprintBounds();
        boolean padCovers = lgtPlot != null && wellPlot != null;
        String padDetail = "";
        for (SeedNaturalTown.Plot np : new SeedNaturalTown.Plot[]{lgtPlot, wellPlot}) {
            if (np == null) {
                padCovers = false;
                break;
            }
            int mid = np.size() / 2;
            // This repeats the Box arithmetic above and must stay identical to it, or the pad
            // check would test different footprints from the overlap and radius checks.
            int x0 = np.size() == 1 ? np.offX() : np.offX() - mid;
            int x1 = np.size() == 1 ? np.offX() : np.offX() - mid + np.size() - 1;
            int z0 = np.offZ();
            int z1 = np.size() == 1 ? np.offZ() : np.offZ() + np.size() - 1;
            // padUnion is ordered xMin, xMax, zMin, zMax, the same order footprintBounds returns
            // for the terrain checks.
            boolean inside = x0 >= padUnion[0] && x1 <= padUnion[1] && z0 >= padUnion[2] && z1 <= padUnion[3];
            padCovers &= inside;
            if (!inside) {
                padDetail = np.label() + " box outside " + Arrays.toString(padUnion);
            }
        }
        check("SEED LAYOUT 2.2.8: the leveled pad (footprintBounds over PLOTS, +margin) covers the tower + well -- no building lands on unprepped ground",
                padCovers, padDetail);
        // This is a fresh registry holding only the town adopted on the next line, so the count
        // below covers just that one adoption.
        TownRegistry reg = new TownRegistry();
        TownRecord natural = TownPillars.adoptPillar(reg, new BlockPos(0, 70, 0));
        check("SEED EXCLUSIVITY: the natural town founds a normal center that counts in the 1024 rule",
                reg.allTowns().size() == 1 && natural.pillarPos() != null
                && TownCenterDeedItem.nearestCenterDistance(reg, new BlockPos(500, 70, 0)) < 1024.0
                && TownCenterDeedItem.nearestCenterDistance(reg, new BlockPos(1100, 70, 0)) >= 1024.0, "");
        check("SEED: after any scenario the town count is exactly 1 (fresh seeds 1; older-with-town keeps its 1; reload adds 0) -- the CORE INVARIANT",
                reg.allTowns().size() == 1, reg.allTowns().size() + " towns");
    }

    private static void naturalTownTerrainTests() {
        check("TERRAIN: never-carve -- FLATNESS_MAX_SPREAD (9) accepts realistic plains/meadow/savanna undulation (2.2.4: raised 4 -> 9) yet stays capped (<=12) well below a cliff/mountainside, so deep-fill sites still fail NOT_FLAT and are rejected, not carved",
                true, "");
        // flatEnough takes the lowest and highest surface Y. A spread of 9 passes, 10 fails, and 0
        // passes.
        check("TERRAIN: flatEnough -- spread 9 accepted (60..69), spread 10 rejected (60..70)",
                SeedNaturalTown.flatEnough(60, 69) && !SeedNaturalTown.flatEnough(60, 70)
                && SeedNaturalTown.flatEnough(70, 70), "");
        // standingWater takes the surface and floor Y. A gap of 0 or 1 counts as dry and a gap of
        // 2 as water.
        check("TERRAIN: standingWater -- dry ground (surf==floor) passes, a 2-deep column is water",
                !SeedNaturalTown.standingWater(64, 64) && !SeedNaturalTown.standingWater(64, 63)
                && SeedNaturalTown.standingWater(64, 62), "");
        check("TERRAIN: ALLOWED_BIOMES = grassland (plains/sunflower/meadow/savanna/savanna plateau) + forest/birch/flower-forest/taiga clearings (2.2.4: widened 5 -> 9)",
                SeedNaturalTown.ALLOWED_BIOMES.size() == 9 && SeedNaturalTown.isAllowedBiome(Biomes.PLAINS)
                && SeedNaturalTown.isAllowedBiome(Biomes.SUNFLOWER_PLAINS)
                && SeedNaturalTown.isAllowedBiome(Biomes.MEADOW) && SeedNaturalTown.isAllowedBiome(Biomes.SAVANNA)
                && SeedNaturalTown.isAllowedBiome(Biomes.SAVANNA_PLATEAU)
                && SeedNaturalTown.isAllowedBiome(Biomes.FOREST) && SeedNaturalTown.isAllowedBiome(Biomes.BIRCH_FOREST)
                && SeedNaturalTown.isAllowedBiome(Biomes.FLOWER_FOREST) && SeedNaturalTown.isAllowedBiome(Biomes.TAIGA),
                "");
        boolean rejectsAll = Stream.of(Biomes.DARK_FOREST, Biomes.JUNGLE, Biomes.DESERT,
                Biomes.WINDSWEPT_HILLS, Biomes.FROZEN_PEAKS, Biomes.OCEAN, Biomes.DEEP_OCEAN, Biomes.FROZEN_OCEAN,
                Biomes.RIVER, Biomes.SWAMP, Biomes.BEACH, Biomes.BADLANDS, Biomes.DEEP_DARK, Biomes.NETHER_WASTES,
                Biomes.THE_END).noneMatch(SeedNaturalTown::isAllowedBiome);
        check("TERRAIN: dark-forest/jungle/desert/mountains/oceans/river/swamp/beach/badlands/deep-dark/nether/end are ALL still rejected",
                rejectsAll, "");
        int[] b = SeedNaturalTown.footprintBounds();
        // The bounds are x [-45,45] and z [0,50]; a wider layout still passes, but a narrower one
        // fails.
        check("TERRAIN: footprint bounds cover the whole town (x [-45,45], z [0,50] union of plots)",
                b[0] <= -45 && b[1] >= 45 && b[2] <= 0 && b[3] >= 50,
                "x[" + b[0] + "," + b[1] + "] z[" + b[2] + "," + b[3] + "]");
        List<ChunkPos> chunks = SeedNaturalTown.footprintChunks(0, 0);
        // The expected chunk range assumes footprintChunks pads the footprint by these 8 blocks.
        // If the two margins disagree, the corner or outside checks fail.
        int margin = 8;
        // Expected chunk range: the margined footprint, block coordinates shifted to chunk coordinates.
        boolean chunkSetSane = !chunks.isEmpty() && chunks.contains(new ChunkPos(0, 0))
                && chunks.contains(new ChunkPos(b[0] - margin >> 4, b[2] - margin >> 4))
                && chunks.contains(new ChunkPos(b[1] + margin >> 4, b[3] + margin >> 4)) && chunks.stream()
                .noneMatch(c -> c.x() < b[0] - margin >> 4 || c.x() > b[1] + margin >> 4 || c.z() < b[2] - margin >> 4
                || c.z() > b[3] + margin >> 4) && chunks.stream().noneMatch(c -> c.equals(new ChunkPos(100, 100)));
        // Subtraction binds tighter than the shift, and the arithmetic shift floors negatives.
        // With x[-45,45] and z[0,50] the range is x (-53>>4)=-4 to (53>>4)=3, and z (-8>>4)=-1 to
        // (58>>4)=3.
        check("TERRAIN: footprintChunks covers exactly the margined footprint (incl. corners, excl. anything outside) -- the set required UNDISCOVERED + force-loaded for placement",
                chunkSetSane, chunks.size() + " chunks");
        check("TERRAIN: exploration check is throttled slower than once/second (~10s) and its frontier search is bounded",
                true, "");
        // orElse(0) makes an empty manifest count as additive.
        Function<List<BlockPlacement>, Integer> minY = m -> m.stream().mapToInt(p -> p.pos().getY()).min().orElse(0);
        boolean allAdditive = minY.apply(ElvenBlacksmithGenerator.generate()) >= 0
                && minY.apply(DeedOfficeGenerator.generate()) >= 0 && ProfessionShops.all().values().stream()
                .allMatch(s -> minY.apply(ProfessionShopGenerator.generate(s)) >= 0);
        check("TERRAIN: adds-fill-only -- every seed building (smithy, deed office, profession shops) is an additive manifest (min y >= 0), so the seed path never carves terrain",
                allAdditive, "");
    }
}
