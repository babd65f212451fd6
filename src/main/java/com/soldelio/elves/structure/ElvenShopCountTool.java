package com.soldelio.elves.structure;
import com.soldelio.elves.entity.ElfProfession;
import com.soldelio.elves.entity.ElfRole;
import com.soldelio.elves.entity.ElfState;
import com.soldelio.elves.schedule.ElfScheduler;
import com.soldelio.elves.town.ElfRecord;
import com.soldelio.elves.town.ShopRecord;
import com.soldelio.elves.town.TownRegistry;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import net.minecraft.SharedConstants;
import net.minecraft.core.BlockPos;
import net.minecraft.server.Bootstrap;
import net.minecraft.world.entity.ai.village.poi.PoiTypes;
import net.minecraft.world.entity.npc.villager.VillagerData;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;

public final class ElvenShopCountTool {

    private static boolean componentsBound;
    private static boolean modBlocksRegistered;
    private static final int LIGHT_REACH = 11;

    private ElvenShopCountTool() {
    }

    public static void main(String[] args) {
        // Bootstrap the full vanilla registry so BlockBehaviour/getName work.
        SharedConstants.tryDetectVersion();
        Bootstrap.bootStrap();
        // Register the mod's blocks without a running game.
        registerModBlocksHeadless();

        List<BlockPlacement> placements = ElvenBlacksmithGenerator.generate();
        // A later placement in the same cell replaces an earlier one, so this holds the last state
        // per cell. The gap between "Total placements" and "Distinct cells" is the number of
        // overwrites.
        Map<net.minecraft.core.BlockPos, BlockState> finalAt = new HashMap<>();
        for (BlockPlacement p : placements) finalAt.put(p.pos(), p.state());

        // Counts are merged by display name, so blocks that share a name are summed together.
        Map<String, Long> byBlock = new TreeMap<>();
        int smithingTables = 0, grindstones = 0, redBedHalves = 0, lava = 0;
        // Air cells are skipped, so a cell cleared by a later air placement drops out of every
        // count below.
        for (BlockState s : finalAt.values()) {
            if (s.isAir()) continue;
            byBlock.merge(s.getBlock().getName().getString(), 1L, Long::sum);
            if (s.is(Blocks.SMITHING_TABLE)) smithingTables++;
            if (s.is(Blocks.GRINDSTONE)) grindstones++;
            if (s.is(Blocks.BED.red())) redBedHalves++;
            if (s.is(Blocks.LAVA)) lava++;
        }

        System.out.println("=== Elven Blacksmith Shop (SIZE=15, top y=19) ===");
        System.out.println("Total placements : " + placements.size());
        System.out.println("Distinct cells   : " + finalAt.size());
        System.out.println("--- Breakdown (final block per cell) ---");
        // The TreeMap gives name order and the stream sort is stable, so the highest counts print
        // first and equal counts stay alphabetical.
        byBlock.entrySet().stream()
                .sorted(Map.Entry.<String, Long>comparingByValue().reversed())
                .forEach(e -> System.out.printf("%8d  %s%n", e.getValue(), e.getKey()));

        System.out.println("--- Invariant checks ---");
        // Each of the three smithy workstations sits at its own anchor and
        // claims its own profession POI.
        check("GENERAL SMITHY: exactly ONE smithing table (the toolsmith's), at SMITH_B",
                smithingTables == 1
                        && tableAt(finalAt, ElvenBlacksmithGenerator.SMITH_B),
                smithingTables + " found");
        check("GENERAL SMITHY: exactly one grindstone (the weaponsmith's), at SMITH_A",
                grindstones == 1
                        && finalAt.getOrDefault(ElvenBlacksmithGenerator.SMITH_A, Blocks.AIR.defaultBlockState())
                                .is(Blocks.GRINDSTONE),
                grindstones + " found");
        check("GENERAL SMITHY: exactly one blast furnace (the armorer's), at SMITH_C",
                finalAt.values().stream().filter(s -> s.is(Blocks.BLAST_FURNACE)).count() == 1
                        && finalAt.getOrDefault(ElvenBlacksmithGenerator.SMITH_C, Blocks.AIR.defaultBlockState())
                                .is(Blocks.BLAST_FURNACE), "");
        var poiA = PoiTypes.forState(finalAt.get(ElvenBlacksmithGenerator.SMITH_A));
        var poiB = PoiTypes.forState(finalAt.get(ElvenBlacksmithGenerator.SMITH_B));
        var poiC = PoiTypes.forState(finalAt.get(ElvenBlacksmithGenerator.SMITH_C));
        check("POI MAPPING: SMITH_A -> minecraft:weaponsmith, SMITH_B -> minecraft:toolsmith, SMITH_C -> minecraft:armorer (three distinct claims, no collision)",
                poiA.isPresent() && poiA.get().is(PoiTypes.WEAPONSMITH)
                        && poiB.isPresent() && poiB.get().is(PoiTypes.TOOLSMITH)
                        && poiC.isPresent() && poiC.get().is(PoiTypes.ARMORER),
                "");
        check("No lectern", finalAt.values().stream().noneMatch(s -> s.is(Blocks.LECTERN)), "");
        // Each bed fills two cells, head and foot, so three beds give 6.
        check("GENERAL SMITHY: THREE red beds (6 half-blocks)", redBedHalves == 6, redBedHalves + " half-blocks");
        // Exactly one contained-lava source, and every face of it is occupied.
        check("Contained lava: exactly one source", lava == 1, lava + " lava cells");
        check("Lava fully boxed (all 6 neighbours occupied, non-flammable)", lavaContained(finalAt), "");

        // --- A4: the bill container is a plain CHEST, which no profession claims as a POI ---
        check("A4: bill container is a CHEST (non-POI) at its anchor",
                finalAt.getOrDefault(ElvenBlacksmithGenerator.BILL_CONTAINER, Blocks.AIR.defaultBlockState())
                        .is(Blocks.CHEST), "");
        // A6: no other profession's workstation anywhere.
        for (Map.Entry<net.minecraft.world.level.block.Block, String> banned : java.util.Map.ofEntries(
                java.util.Map.entry(Blocks.BARREL, "barrel (fisherman)"),
                java.util.Map.entry(Blocks.FLETCHING_TABLE, "fletching table (fletcher)"),
                java.util.Map.entry(Blocks.CARTOGRAPHY_TABLE, "cartography table (cartographer)"),
                java.util.Map.entry(Blocks.COMPOSTER, "composter (farmer)"),
                java.util.Map.entry(Blocks.SMOKER, "smoker (butcher)"),
                java.util.Map.entry(Blocks.LECTERN, "lectern (librarian)"),
                java.util.Map.entry(Blocks.LOOM, "loom (shepherd)"),
                java.util.Map.entry(Blocks.STONECUTTER, "stonecutter (mason)"),
                java.util.Map.entry(Blocks.CAULDRON, "cauldron (leatherworker)"),
                java.util.Map.entry(Blocks.BREWING_STAND, "brewing stand (cleric)"))) {
            // Map.ofEntries has no defined iteration order, so the A6 lines can print in a
            // different order on each run.
            check("A6: no " + banned.getValue() + " anywhere",
                    finalAt.values().stream().noneMatch(s -> s.is(banned.getKey())), "");
        }

        // A1: exterior sign above the entrance, facing the PATH (north, -z),
        // readable from outside the shell.
        boolean exteriorSign = placements.stream().anyMatch(p ->
                p.pos().getZ() < 0 && p.pos().getY() == 4
                        && p.state().is(Blocks.OAK_WALL_SIGN)
                        && p.state().getValue(net.minecraft.world.level.block.state.properties.BlockStateProperties.HORIZONTAL_FACING)
                                == net.minecraft.core.Direction.NORTH);
        check("A1: exterior sign at y=4 above the door, facing OUTWARD", exteriorSign, "");

        // A2: the stair flight. Both columns climb from y=1 to the floor-2 tile
        // at y=6: six quartz treads, a standable floor-2 tile, a clear swept
        // climb path and banisters on both sides.
        int[] stairCols = {11, 12}; // upper-left / upper-right columns
        for (int x : stairCols) {
            // Treads rise one block per z step: (y, z) = (1 + i, 4 + i).
            int[][] treads = {
                    {1, 4}, {2, 5}, {3, 6}, {4, 7}, {5, 8}, {6, 9}
            };
            for (int[] t : treads) {
                BlockPos at = new BlockPos(x, t[0], t[1]);
                check("A2: tread present at (" + x + "," + t[0] + "," + t[1] + ")",
                        finalAt.getOrDefault(at, Blocks.AIR.defaultBlockState()).is(Blocks.QUARTZ_STAIRS), "");
            }
            // The tile at (y=6, z=10) is level with the top tread at (6, 9).
            check("A2: floor-2 standing tile solid at x=" + x, !isAir(finalAt, new BlockPos(x, 6, 10)), "");
            // Feet and head room along the whole climb, z=3..10, must be clear.
            boolean swept = true;
            String firstBlocked = "";
            for (int z = 3; z <= 10; z++) {
                // Feet height along the climb: y=1 on the ground up to z=3, then one above the
                // tread (tread y = z-3, so feet y = z-2), then 7 on floor 2 from z=10. At z=5,
                // feet are at y=3.
                int feet = z <= 3 ? 1 : (z >= 10 ? 7 : (z - 2));
                // Feet height one cell further on, held at 7 from z=9. At z=5 this is 4, so top is
                // 5 and y=3..5 must be air; at z=10 both are 7, so y=7..8 must be air.
                int next = (z >= 9 ? 7 : (z <= 2 ? 1 : z - 1));
                int top = Math.max(feet, next) + 1; // standing mid-transition needs the intermediate air too
                for (int y = feet; y <= top; y++) {
                    if (!isAir(finalAt, new BlockPos(x, y, z))) {
                        swept = false;
                        if (firstBlocked.isEmpty()) firstBlocked = "(" + x + "," + y + "," + z + ")";
                    }
                }
            }
            // Only the first blocked cell is reported; the detail is empty when the path is clear.
            check("A2: full swept climb path clear (incl. emergence) at x=" + x, swept, firstBlocked);
        }
        // The banisters: lapis rails beside each column.
        boolean rail = finalAt.getOrDefault(new BlockPos(10, 2, 4), Blocks.AIR.defaultBlockState()).is(Blocks.LAPIS_BLOCK)
                && finalAt.getOrDefault(new BlockPos(13, 2, 4), Blocks.AIR.defaultBlockState()).is(Blocks.LAPIS_BLOCK);
        check("Stair banister (fall protection) on both sides", rail, "");
        // A5: no end rods standing on either floor (y=1 / y=7).
        boolean noFloorRods = finalAt.entrySet().stream().noneMatch(e ->
                e.getValue().is(Blocks.END_ROD) && (e.getKey().getY() == 1 || e.getKey().getY() == 7));
        check("A5: no floor end-rod poles (y=1 / y=7)", noFloorRods, "");
        // A4: all three bed heads are present.
        boolean beds = isRedBed(finalAt, ElvenBlacksmithGenerator.BED_A)
                && isRedBed(finalAt, ElvenBlacksmithGenerator.BED_B);
        check("A4: BED_A + BED_B + BED_C head blocks present", beds && isRedBed(finalAt, ElvenBlacksmithGenerator.BED_C), "");
        // A3: light consolidation — no stacked light SOURCES anywhere (one
        // fixture = one light source).
        check("A3: no stacked light sources (one fixture = one source)", noLightStacks(finalAt), "");

        // --- A1: nothing is placed below the surface plane ---
        int minLocalY = placements.stream().mapToInt(p -> p.pos().getY()).min().orElse(0);
        check("A1: no manifest placement below the surface plane (min local y >= 0)", minLocalY >= 0, "min y = " + minLocalY);
        // The source path is relative to the working directory, so the tool must be run from the
        // project root. A read failure is reported as a failing check and the run goes on.
        try {
            // The entrance is a single lip step flush against the doorway, so
            // EntranceStairs must not plan a multi-step flight beyond the doorway cell.
            var stairsSrc = java.nio.file.Files.readString(java.nio.file.Path.of(
                    "src", "main", "java", "com", "jrh", "elves", "structure", "EntranceStairs.java"));
            // This is a plain substring search, so the names also fail the check if they appear in
            // a comment in that file.
            check("A1 1.44.0: the multi-step flight is RETIRED (no planStepTops, no MAX_STEPS march beyond the doorway cell)",
                    !stairsSrc.contains("planStepTops") && !stairsSrc.contains("MAX_STEPS"), "");
            check("A1 1.44.0: the lip is the single doorway-cell row flush against the door (doorFloor.relative(outward); no farther tiles)",
                    stairsSrc.contains("doorFloor.relative(outward)") && !stairsSrc.contains("relative(outward, i"), "");
        } catch (java.io.IOException e) {
            check("A1 1.44.0: EntranceStairs source readable", false, e.toString());
        }
        // entranceBounds must extend the site box by exactly the one doorway
        // cell on the door face, and the three-wide threshold lip must sit
        // inside it, on the box floor, for every rotation.
        boolean entranceBoundsOk = true;
        StringBuilder ebDetail = new StringBuilder();
        for (net.minecraft.world.level.block.Rotation r : net.minecraft.world.level.block.Rotation.values()) {
            var s = new SitePlacement(new BlockPos(10, 64, 10), r, 11);
            BlockPos[] fp = s.entranceBounds(9);
            net.minecraft.core.Direction outward = r.rotate(net.minecraft.core.Direction.NORTH);
            // Before the doorway extension, the expected box spans x and z 10..20 and y 64..73.
            BlockPos expMin = new BlockPos(10, 64, 10);
            BlockPos expMax = new BlockPos(20, 73, 20);
            // Only the door face grows by one cell. The min corner moves when the face points
            // along a negative axis, the max corner otherwise. With Rotation.NONE the outward
            // direction is north, so expMin becomes (10,64,9).
            if (outward.getAxisDirection() == net.minecraft.core.Direction.AxisDirection.NEGATIVE) {
                expMin = expMin.relative(outward);
            } else {
                expMax = expMax.relative(outward);
            }
            // Local (5,0,0) is the doorway cell on the door face. The lip is the next cell outward
            // in world space.
            BlockPos lip = s.world(new BlockPos(5, 0, 0)).relative(outward); // the cell just outside the doorway
            boolean ok = fp[0].equals(expMin) && fp[1].equals(expMax);
            net.minecraft.core.Direction sideways = outward.getClockWise();
            // Three lip cells centred on the doorway, taken sideways across the door. Each must
            // lie inside the box and at the box floor y (64).
            for (int w = -1; w <= 1; w++) {
                BlockPos cell = lip.relative(sideways, w);
                ok &= cell.getX() >= fp[0].getX() && cell.getX() <= fp[1].getX()
                        && cell.getZ() >= fp[0].getZ() && cell.getZ() <= fp[1].getZ()
                        && cell.getY() == fp[0].getY(); // flush on the box floor (== grade)
            }
            entranceBoundsOk &= ok;
            // Every failing rotation is appended, not just the first.
            if (!ok) ebDetail.append(r).append(" got ").append(fp[0]).append("/").append(fp[1])
                    .append(" lip ").append(lip).append("; ");
        }
        check("A1 1.44.0: entranceBounds extends the AABB by EXACTLY the one doorway cell on the door face (all four rotations) and the threshold lip lands INSIDE it",
                entranceBoundsOk, ebDetail.toString());
        // B2: vanilla level-up XP thresholds (10, 70, 150, 250).
        int[] expected = {10, 70, 150, 250};
        boolean thresholds = true;
        StringBuilder got = new StringBuilder();
        // expected[lvl - 1] pairs levels 1..4 with the four thresholds.
        for (int lvl = 1; lvl <= 4; lvl++) {
            int t = VillagerData.getMaxXpPerLevel(lvl);
            got.append(lvl > 1 ? "," : "").append(t);
            thresholds &= (t == expected[lvl - 1]);
        }
        check("B2: vanilla level-up XP thresholds = 10/70/150/250", thresholds, got.toString());

        daySim();
        scheduleTests();
        reconcileTests();
        presenceTests();
        pillarAndTavernTests();
        wellTests();
        multiFeatureTests();
        stressTests();
        theaterTests();
        professionTests();
        economyTests();
        fortTests();
        fortificationTests();
        billingAuditTests();
        billEngineTests();
        vaultTests();
        deedOfficeTests();
        catalogLecternTests();
        architectTests();
        townGatingTests();
        naturalTownSeedTests();
        naturalTownTerrainTests();
        naturalTownLooseningTests();
        naturalTownStartupDiscoveredTests();
        naturalTownFullPrepTests();
        townCompletionTests();
        colonyCostTests();
        colonyExpeditionTests();
        departureSpectacleTests();
        vehicleTests();
        vehiclePhysicsPins();
        skinArtTests();
        greetBowTests();
        workPoseTests();
        dimensionGuardTests();
        placementSafetyTests();
        cosmeticPassTests();
        criticalBugPassTests();
        amenitySingletonTests();
        bindRegressionTests();
        lightingTests();
        ghostPurgeTests();
        devToolsTests();
        paletteAndFootprintTests();
        guardBehaviorTests();
        townDayTests();
        blasterCrashFixTests();
        departureFixTests();
        voiceTests();
        stagedSeedJobTests();
        ledgerDataFixTests();
        entityChunkFixTests();

        // --- B3: default schedule by time of day ---
        check("B3 schedule: day (6000) -> WORK", ElfScheduler.stateFor(6000L) == ElfState.WORK, "");
        check("B3 schedule: dusk (12500) -> GO_HOME", ElfScheduler.stateFor(12500L) == ElfState.GO_HOME, "");
        check("B3 schedule: night (18000) -> SLEEP", ElfScheduler.stateFor(18000L) == ElfState.SLEEP, "");
        check("B3 schedule: dawn (23500) -> WORK", ElfScheduler.stateFor(23500L) == ElfState.WORK, "");
        check("B3 schedule: pre-dawn wrap (500) -> WORK", ElfScheduler.stateFor(500L) == ElfState.WORK, "");
        check("B3 schedule: boundary 13000 -> SLEEP", ElfScheduler.stateFor(13000L) == ElfState.SLEEP, "");
    }

    // --- B3: day simulation. Two records of one shop run the high-elf
    // template from the start of the day to the next dawn; the state is
    // checked at each phase boundary, then the registry is round-tripped
    // through its real codec and the state + anchors + merchant level/xp +
    // shop record must survive. ---
    private static void daySim() {
        // Ids are random on each run; the checks only compare records by id.
        java.util.UUID shopId = java.util.UUID.randomUUID();
        ElfRecord a = new ElfRecord(java.util.UUID.randomUUID(), shopId, new BlockPos(100, 64, 100),
                new BlockPos(105, 65, 107), new BlockPos(106, 71, 112),
                ElfRole.TRADER, ElfProfession.WEAPONSMITH, ElfState.IDLE, 1, 0, null, new BlockPos(105, 65, 106));
        ElfRecord b = new ElfRecord(java.util.UUID.randomUUID(), shopId, new BlockPos(100, 64, 100),
                new BlockPos(109, 65, 107), new BlockPos(108, 71, 112),
                ElfRole.SMITH, ElfProfession.TOOLSMITH, ElfState.IDLE, 1, 0, null, new BlockPos(109, 65, 106));
        a.setScheduleTemplateId("high_elf_smith");
        b.setScheduleTemplateId("high_elf_smith");
        // Phase changes are checked 20 ticks after 1000, 12000, 13000 and 23000. The checks at
        // 6000 and 18000 fall mid-phase and need no offset.
        int stagger = 20;
        java.util.Map<Long, ElfState> timeline = new java.util.LinkedHashMap<>();
        timeline.put(1000L + stagger, ElfState.WORK);
        timeline.put(6000L, ElfState.WORK);
        timeline.put(12000L + stagger, ElfState.GO_HOME);
        timeline.put(13000L + stagger, ElfState.SLEEP);
        timeline.put(18000L, ElfState.SLEEP);
        timeline.put(23000L + stagger, ElfState.WORK); // next dawn
        // Every tick from 0 to 23020 is run. Both records advance before that tick's timeline
        // entry is checked.
        for (long t = 0; t <= 23000L + stagger; t++) {
            ElfScheduler.tickRecord(a, t);
            ElfScheduler.tickRecord(b, t);
            ElfState want = timeline.get(t);
            if (want != null) {
                check("DAY-SIM: both records " + want + " at t=" + t,
                        a.currentState() == want && b.currentState() == want,
                        a.currentState() + "/" + b.currentState());
            }
        }
        // These are set after the simulation, so the round-trip compares values other than the
        // constructor's 1 and 0.
        a.setMerchantLevel(3);
        a.setMerchantXp(42);
        TownRegistry before = new TownRegistry();
        before.put(a);
        before.put(b);
        before.putShop(new ShopRecord(shopId, new BlockPos(100, 64, 100), new BlockPos(112, 65, 112)));
        // getOrThrow throws if encoding or parsing fails, which ends the whole run instead of
        // recording a failed check.
        net.minecraft.nbt.Tag tag = TownRegistry.TYPE.codec()
                .encodeStart(net.minecraft.nbt.NbtOps.INSTANCE, before).getOrThrow();
        TownRegistry after = TownRegistry.TYPE.codec()
                .parse(net.minecraft.nbt.NbtOps.INSTANCE, tag).getOrThrow();
        // The last tick left both records in WORK.
        ElfRecord a2 = after.byId(a.elfId());
        ElfRecord b2 = after.byId(b.elfId());
        check("DAY-SIM: registry round-trip keeps both records", a2 != null && b2 != null, "");
        boolean stateOk = a2 != null && b2 != null
                && a2.currentState() == ElfState.WORK && b2.currentState() == ElfState.WORK
                && a.jobSite().equals(a2.jobSite()) && a.bedAnchor().equals(a2.bedAnchor())
                && b.jobSite().equals(b2.jobSite()) && shopId.equals(a2.shopId()) && shopId.equals(b2.shopId());
        check("DAY-SIM: round-trip state (WORK after dawn) + anchors + shop grouping", stateOk, "");
        check("DAY-SIM: round-trip merchant level/xp (3/42) + role/profession",
                a2 != null && a2.merchantLevel() == 3 && a2.merchantXp() == 42
                        && a2.role() == ElfRole.TRADER && a2.profession() == ElfProfession.WEAPONSMITH
                        && b2.profession() == ElfProfession.TOOLSMITH, "");
        check("DAY-SIM: round-trip shop record (origin + bill anchor)",
                after.shopById(shopId) != null
                        && after.shopById(shopId).origin().equals(new BlockPos(100, 64, 100))
                        && after.shopById(shopId).billContainer().equals(new BlockPos(112, 65, 112)), "");
        check("DAY-SIM: round-trip schedule template binding",
                a2 != null && "high_elf_smith".equals(a2.scheduleTemplateId()), "");
    }

}
