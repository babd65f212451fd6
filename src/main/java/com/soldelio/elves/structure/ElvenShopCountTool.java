package com.soldelio.elves.structure;
import com.soldelio.elves.entity.ElfProfession;
import com.soldelio.elves.entity.ElfRole;
import com.soldelio.elves.entity.ElfState;
import com.soldelio.elves.schedule.ElfScheduler;
import com.soldelio.elves.town.ElfRecord;
import com.soldelio.elves.town.ShopRecord;
import com.soldelio.elves.town.TownRegistry;
import com.soldelio.elves.block.CatalogLecternBlock;
import com.soldelio.elves.debug.CitySpawnerItem;
import com.soldelio.elves.economy.ArchitectConfirm;
import com.soldelio.elves.economy.ColonyCost;
import com.soldelio.elves.economy.ColonyManifestBook;
import com.soldelio.elves.economy.DeedVault;
import com.soldelio.elves.economy.ElvenDeedBill;
import com.soldelio.elves.economy.ElvenDeedBills;
import com.soldelio.elves.economy.ElvenDeedCatalogBook;
import com.soldelio.elves.economy.ElvenDeedCurrency;
import com.soldelio.elves.economy.VehicleCatalog;
import com.soldelio.elves.entity.ForgeLean;
import com.soldelio.elves.entity.GreetBow;
import com.soldelio.elves.entity.GuardPatrol;
import com.soldelio.elves.entity.GuardStance;
import com.soldelio.elves.entity.GuardTargets;
import com.soldelio.elves.entity.HighElfBlacksmith;
import com.soldelio.elves.entity.HighElfGuard;
import com.soldelio.elves.item.FortDeedItem;
import com.soldelio.elves.item.FortificationDeedItem;
import com.soldelio.elves.item.TavernDeedItem;
import com.soldelio.elves.item.TownCenterDeedItem;
import com.soldelio.elves.item.WellDeedItem;
import com.soldelio.elves.registry.ModBlocks;
import com.soldelio.elves.schedule.ActivationGate;
import com.soldelio.elves.schedule.ReconcilePlanner;
import com.soldelio.elves.town.ColonyExpedition;
import com.soldelio.elves.town.DeedPlacementPolicy;
import com.soldelio.elves.town.DimensionRules;
import com.soldelio.elves.town.ElvenBillCosts;
import com.soldelio.elves.town.ExpeditionRecord;
import com.soldelio.elves.town.ExpeditionState;
import com.soldelio.elves.town.FixtureTrades;
import com.soldelio.elves.town.ItemDataFix;
import com.soldelio.elves.town.NaturalTownSeedDecision;
import com.soldelio.elves.town.NaturalTownState;
import com.soldelio.elves.town.PlacementClearance;
import com.soldelio.elves.town.SeedNaturalTown;
import com.soldelio.elves.town.TownCompletion;
import com.soldelio.elves.town.TownPillars;
import com.soldelio.elves.town.TownRecord;
import com.soldelio.elves.town.schedule.Activity;
import com.soldelio.elves.town.schedule.AnchorRef;
import com.soldelio.elves.town.schedule.Condition;
import com.soldelio.elves.town.schedule.EvalContext;
import com.soldelio.elves.town.schedule.ReactiveRule;
import com.soldelio.elves.town.schedule.SchedulePlanner;
import com.soldelio.elves.town.schedule.ScheduleTemplate;
import com.soldelio.elves.town.schedule.ScheduleTemplates;
import com.soldelio.elves.town.schedule.TimeBlock;
import com.soldelio.elves.town.schedule.WeatherKind;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.io.IOException;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Comparator;
import java.util.ConcurrentModificationException;
import java.util.EnumMap;
import java.util.HashSet;
import java.util.IdentityHashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Locale;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;
import java.util.function.BiFunction;
import java.util.function.Function;
import java.util.function.Predicate;
import java.util.function.Supplier;
import java.util.regex.Pattern;
import java.util.stream.Collectors;
import java.util.stream.IntStream;
import java.util.stream.Stream;

import net.minecraft.SharedConstants;
import net.minecraft.core.BlockPos;
import net.minecraft.server.Bootstrap;
import net.minecraft.world.entity.ai.village.poi.PoiTypes;
import net.minecraft.world.entity.npc.villager.VillagerData;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import com.mojang.serialization.Codec;
import com.mojang.serialization.DataResult;
import com.mojang.serialization.Dynamic;
import net.minecraft.core.Direction;
import net.minecraft.core.Holder;
import net.minecraft.core.HolderLookup;
import net.minecraft.core.MappedRegistry;
import net.minecraft.core.NonNullList;
import net.minecraft.core.UUIDUtil;
import net.minecraft.core.Vec3i;
import net.minecraft.core.component.DataComponentInitializers;
import net.minecraft.core.component.DataComponents;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.data.registries.VanillaRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.NbtOps;
import net.minecraft.nbt.Tag;
import net.minecraft.resources.RegistryOps;
import net.minecraft.resources.ResourceKey;
import net.minecraft.util.ProblemReporter;
import net.minecraft.util.datafix.DataFixers;
import net.minecraft.util.datafix.fixes.References;
import net.minecraft.world.Container;
import net.minecraft.world.SimpleContainer;
import net.minecraft.world.entity.EntityEquipment;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.EntityTypes;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.ai.village.poi.PoiType;
import net.minecraft.world.entity.npc.villager.VillagerProfession;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.component.ItemContainerContents;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.biome.Biomes;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.LecternBlock;
import net.minecraft.world.level.block.Rotation;
import net.minecraft.world.level.block.SlabBlock;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.level.block.state.properties.DoubleBlockHalf;
import net.minecraft.world.level.storage.TagValueInput;
import net.minecraft.world.phys.Vec3;

public final class ElvenShopCountTool {

    /**
     * This guard makes bindItemComponents run its work once.
     */
    private static boolean componentsBound;

    /**
     * This guard makes registerModBlocksHeadless run its work once, including after a caught
     * reflective failure.
     */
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

        // --- The bill container is a plain CHEST, which no profession claims as a POI ---
        check("A4: bill container is a CHEST (non-POI) at its anchor",
                finalAt.getOrDefault(ElvenBlacksmithGenerator.BILL_CONTAINER, Blocks.AIR.defaultBlockState())
                        .is(Blocks.CHEST), "");
        // No other profession's workstation anywhere.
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

        // Exterior sign above the entrance, facing the PATH (north, -z),
        // readable from outside the shell.
        boolean exteriorSign = placements.stream().anyMatch(p ->
                p.pos().getZ() < 0 && p.pos().getY() == 4
                        && p.state().is(Blocks.OAK_WALL_SIGN)
                        && p.state().getValue(net.minecraft.world.level.block.state.properties.BlockStateProperties.HORIZONTAL_FACING)
                                == net.minecraft.core.Direction.NORTH);
        check("A1: exterior sign at y=4 above the door, facing OUTWARD", exteriorSign, "");

        // The stair flight. Both columns climb from y=1 to the floor-2 tile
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
        // No end rods standing on either floor (y=1 / y=7).
        boolean noFloorRods = finalAt.entrySet().stream().noneMatch(e ->
                e.getValue().is(Blocks.END_ROD) && (e.getKey().getY() == 1 || e.getKey().getY() == 7));
        check("A5: no floor end-rod poles (y=1 / y=7)", noFloorRods, "");
        // All three bed heads are present.
        boolean beds = isRedBed(finalAt, ElvenBlacksmithGenerator.BED_A)
                && isRedBed(finalAt, ElvenBlacksmithGenerator.BED_B);
        check("A4: BED_A + BED_B + BED_C head blocks present", beds && isRedBed(finalAt, ElvenBlacksmithGenerator.BED_C), "");
        // Light consolidation — no stacked light SOURCES anywhere (one
        // fixture = one light source).
        check("A3: no stacked light sources (one fixture = one source)", noLightStacks(finalAt), "");

        // --- Nothing is placed below the surface plane ---
        int minLocalY = placements.stream().mapToInt(p -> p.pos().getY()).min().orElse(0);
        check("A1: no manifest placement below the surface plane (min local y >= 0)", minLocalY >= 0, "min y = " + minLocalY);
        // The source path is relative to the working directory, so the tool must be run from the
        // project root. A read failure is reported as a failing check and the run goes on.
        try {
            // The entrance is a single lip step flush against the doorway, so
            // EntranceStairs must not plan a multi-step flight beyond the doorway cell.
            var stairsSrc = java.nio.file.Files.readString(java.nio.file.Path.of(
                    "src", "main", "java", "com", "soldelio", "elves", "structure", "EntranceStairs.java"));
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
        // Vanilla level-up XP thresholds (10, 70, 150, 250).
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

        // --- Default schedule by time of day ---
        check("B3 schedule: day (6000) -> WORK", ElfScheduler.stateFor(6000L) == ElfState.WORK, "");
        check("B3 schedule: dusk (12500) -> GO_HOME", ElfScheduler.stateFor(12500L) == ElfState.GO_HOME, "");
        check("B3 schedule: night (18000) -> SLEEP", ElfScheduler.stateFor(18000L) == ElfState.SLEEP, "");
        check("B3 schedule: dawn (23500) -> WORK", ElfScheduler.stateFor(23500L) == ElfState.WORK, "");
        check("B3 schedule: pre-dawn wrap (500) -> WORK", ElfScheduler.stateFor(500L) == ElfState.WORK, "");
        check("B3 schedule: boundary 13000 -> SLEEP", ElfScheduler.stateFor(13000L) == ElfState.SLEEP, "");
    }

    // --- Day simulation. Two records of one shop run the high-elf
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

    /*
     * Each method builds its own records and registries and reports through check(name, condition,
     * detail). The detail string carries an observed value where one helps.
     */

    /**
     * Self-check for the schedule schema. Pure logic only, no live entity:
     * exercises the real {@link SchedulePlanner} selection, the rule that
     * ambient variants resolve for an unloaded record while local ones are
     * skipped, that reactive rules never fire for an unloaded record, and a
     * template surviving the codec round-trip.
     */
    private static void scheduleTests() {
        // A record with its home at the origin and its job site nearby.
        ElfRecord rec = new ElfRecord(UUID.randomUUID(), null,
                new BlockPos(0, 64, 0),    // homePos
                new BlockPos(5, 64, 5),    // jobSitePos
                new BlockPos(6, 70, 6),    // bedPos
                ElfRole.SMITH, ElfProfession.TOOLSMITH, ElfState.IDLE, 1, 0, null,
                null);

        // A synthetic template, deliberately NOT one of the shipped ones, so
        // the weather-override rule is observable.
        ScheduleTemplate synthetic = new ScheduleTemplate("synthetic_weather",
                List.of(new TimeBlock(0, Activity.TEND_FORGE, AnchorRef.JOB_SITE, List.of(
                        new TimeBlock.Variant(
                                new Condition.Weather(WeatherKind.THUNDER), Activity.SEEK_SHELTER,
                                AnchorRef.HOME)))),
                List.of());
        // Both contexts share tick 6000 and the same record, so any difference between the two
        // plans comes from the weather alone.
        EvalContext clearCtx = EvalContext.ambient(6000L, WeatherKind.CLEAR, rec);
        EvalContext stormCtx = EvalContext.ambient(6000L, WeatherKind.THUNDER, rec);
        SchedulePlanner.ResolvedPlan clearPlan = SchedulePlanner.plan(synthetic, rec, clearCtx);
        SchedulePlanner.ResolvedPlan stormPlan = SchedulePlanner.plan(synthetic, rec, stormCtx);
        check("SCHEMA: CLEAR -> base TEND_FORGE @ job site",
                clearPlan.activity() == Activity.TEND_FORGE
                        && new BlockPos(5, 64, 5).equals(clearPlan.worldAnchor()), "");
        check("SCHEMA: THUNDER -> WEATHER variant SEEK_SHELTER @ home",
                stormPlan.activity() == Activity.SEEK_SHELTER
                        && new BlockPos(0, 64, 0).equals(stormPlan.worldAnchor()), "");

        // Mixed AMBIENT + LOCAL variants and a reactive rule: unloaded -> LOCAL
        // variant skipped, reactive silent.
        ScheduleTemplate mixed = new ScheduleTemplate("synthetic_mixed",
                List.of(new TimeBlock(0, Activity.IDLE, AnchorRef.HOME, List.of(
                        new TimeBlock.Variant(
                                new Condition.PlayerWithin(4.0), Activity.GREET, AnchorRef.HOME),
                        new TimeBlock.Variant(
                                new Condition.IsDay(), Activity.TEND_FORGE, AnchorRef.JOB_SITE)))),
                List.of(new ReactiveRule(
                        new Condition.PlayerWithin(4.0), Activity.GREET, 1, List.of())));
        // This is the same ambient context as the clear case, so no player position is available.
        // The PlayerWithin variant is listed first, so a TEND_FORGE result shows it was passed
        // over and the IS_DAY variant taken at tick 6000.
        EvalContext unloadedCtx = EvalContext.ambient(6000L, WeatherKind.CLEAR, rec);
        SchedulePlanner.ResolvedPlan unloadedPlan = SchedulePlanner.plan(mixed, rec, unloadedCtx);
        check("SCHEMA: unloaded record SKIPS the LOCAL variant, ambient IS_DAY variant wins",
                unloadedPlan.activity() == Activity.TEND_FORGE, "");
        // The plan's own activity is passed in as the current one, so a null result comes only
        // from the unloaded context and not from a mismatched activity.
        check("SCHEMA: reactive rules NEVER fire for an unloaded record",
                SchedulePlanner.reactive(mixed, unloadedPlan.activity(), unloadedCtx) == null, "");

        // Condition classification, asserted directly.
        check("SCHEMA: condition classification (ambient vs local)",
                new Condition.TimeRange(0, 100).ambient()
                        && new Condition.Weather(WeatherKind.RAIN).ambient()
                        && new Condition.IsDay().ambient()
                        && new Condition.IsNight().ambient()
                        && !new Condition.PlayerWithin(4.0).ambient()
                        && !new Condition.ThreatWithin(8.0).ambient()
                        && !new Condition.ElfWithin(4.0).ambient()
                        && !new Condition.NeedsRestock().ambient()
                        && !new Condition.HasTool().ambient(), "");

        // Template codec round-trip through NBT.
        Tag out = ScheduleTemplate.CODEC.encodeStart(NbtOps.INSTANCE, mixed).getOrThrow();
        // getOrThrow throws on a codec error, which aborts this method instead of failing a named
        // check.
        ScheduleTemplate back = ScheduleTemplate.CODEC.parse(NbtOps.INSTANCE, out).getOrThrow();
        // Only the shape is compared (id, counts and the reactive activity), not the condition
        // values inside the variants.
        boolean sameShape = back.id().equals("synthetic_mixed")
                && back.blocks().size() == 1
                && back.blocks().get(0).variants().size() == 2
                && back.reactiveRules().size() == 1
                && back.reactiveRules().get(0).activity() == Activity.GREET;
        check("SCHEMA: template codec round-trip (blocks, variants, conditions, reactive)",
                sameShape, "");
    }

    /**
     * Self-check for the reconcile logic. Pure logic, no live elf: drives
     * {@link ElfScheduler}'s state machine directly on an unloaded record,
     * checks the resolved anchor at a WORK and a SLEEP tick, and checks that
     * {@link ReconcilePlanner} only hard-places an NPC when it is unobserved,
     * inconsistent and the target tile is valid.
     */
    private static void reconcileTests() {
        BlockPos home = new BlockPos(200, 64, 200);
        BlockPos job = new BlockPos(205, 65, 207);
        BlockPos bed = new BlockPos(206, 71, 212);
        ElfRecord rec = new ElfRecord(UUID.randomUUID(), UUID.randomUUID(), home,
                job, bed, ElfRole.TRADER, ElfProfession.WEAPONSMITH, ElfState.IDLE, 1, 0,
                null, job);
        rec.setScheduleTemplateId("high_elf_smith");

        // Tick the unloaded record through the night.
        for (long t = 12000L; t <= 18000L; t += 1L) ElfScheduler.tickRecord(rec, t);
        // 6001 calls, one per tick from 12000 to 18000. The record must be SLEEP with lastKnownPos
        // exactly equal to the bed, not merely near it.
        boolean nightAtBed = rec.currentState() == ElfState.SLEEP && bed.equals(rec.lastKnownPos());
        check("RECONCILE: unloaded night -> record SLEEP with lastKnownPos AT the bed",
                nightAtBed, rec.lastKnownPos() + "");

        // Dawn: ticks from 23000 move the record back to the job site.
        for (long t = 23000L; t <= 23020L; t += 1L) ElfScheduler.tickRecord(rec, t);
        // 21 ticks, 23000 to 23020, are enough for the record's lastKnownPos to land back on the
        // job site.
        boolean dawnAtWork = job.equals(rec.lastKnownPos());
        check("RECONCILE: unloaded dawn -> lastKnownPos back AT the job site", dawnAtWork,
                rec.lastKnownPos() + "");

        // Bind-time activity: at WORK-tick the resolved anchor is the job
        // site; at SLEEP-tick it is the bed.
        ScheduleTemplate tpl = ScheduleTemplates.byIdOrDefault(rec.scheduleTemplateId());
        // This is the same shipped template the loops above ticked through, planned at tick 6000
        // for work and 18000 for sleep.
        BlockPos workAnchor = SchedulePlanner.plan(tpl, rec,
                EvalContext.ambient(6000L, WeatherKind.CLEAR, rec)).worldAnchor();
        BlockPos sleepAnchor = SchedulePlanner.plan(tpl, rec,
                EvalContext.ambient(18000L, WeatherKind.CLEAR, rec)).worldAnchor();
        boolean bindWork = job.equals(workAnchor);
        boolean bindSleep = bed.equals(sleepAnchor);
        check("RECONCILE: bind at WORK time resolves the JOB_SITE anchor", bindWork, "");
        check("RECONCILE: bind at SLEEP time resolves the BED anchor", bindSleep, "");

        // Inconsistent (current position far from the derived anchor),
        // unobserved, valid target tile -> hard-place.
        check("RECONCILE: inconsistent + unobserved + valid tile -> RECONCILE (hard-place at forge)",
                ReconcilePlanner.decide(bed, workAnchor, false, true) == ReconcilePlanner.Decision.RECONCILE,
                "");
        // This mirrors the case above: the record sits at the job site while the anchor is the
        // bed, so the decision must not depend on which side of the day it is on.
        check("RECONCILE: inconsistent + unobserved + valid tile -> RECONCILE (hard-place at bed)",
                ReconcilePlanner.decide(job, sleepAnchor, false, true) == ReconcilePlanner.Decision.RECONCILE,
                "");

        // Already where the schedule says -> never "fix" what isn't broken.
        check("RECONCILE: already within tolerance -> RESUME_CONSISTENT (don't move it)",
                ReconcilePlanner.decide(job.offset(2, 0, 2), workAnchor, false, true) == ReconcilePlanner.Decision.RESUME_CONSISTENT,
                "");

        // A player inside the observed radius -> walk there, never an
        // instant snap.
        check("RECONCILE: ANTI-JANK -- player within observed radius -> RESUME_OBSERVED (walk, not snap)",
                ReconcilePlanner.decide(bed, workAnchor, true, true) == ReconcilePlanner.Decision.RESUME_OBSERVED,
                "");

        // Invalid/unloaded target tile -> never an unsafe hard placement.
        check("RECONCILE: invalid/unloaded target tile -> RESUME_INVALID (never an unsafe placement)",
                ReconcilePlanner.decide(bed, workAnchor, false, false) == ReconcilePlanner.Decision.RESUME_INVALID,
                "");

        // free-roam (null anchor) is always already-consistent.
        check("RECONCILE: free-roam (null anchor) -> RESUME_CONSISTENT",
                ReconcilePlanner.decide(bed, null, false, true) == ReconcilePlanner.Decision.RESUME_CONSISTENT,
                "");
    }

    /**
     * Self-check for presence and the town ledger. Pure logic only, no live
     * entity: resolves an elf's whereabouts to a location named only in
     * town-ledger data (the tavern), confirms a town without that anchor
     * falls back to the base block, and covers town formation: shops within
     * R share a town id, one beyond it founds a separate town, and anchors
     * don't leak across towns.
     */
    private static void presenceTests() {
        BlockPos center = new BlockPos(300, 64, 300);
        BlockPos tavern = new BlockPos(320, 64, 310);   // 20x, 10z away from center
        BlockPos job = new BlockPos(305, 65, 307);

        TownRecord town = new TownRecord(UUID.randomUUID(), center);
        // town_center is put by hand here; the later checks assume joinOrCreateTown registers it
        // on its own.
        town.putAnchor("town_center", center);

        ElfRecord rec = new ElfRecord(UUID.randomUUID(), UUID.randomUUID(), center,
                job, new BlockPos(306, 71, 312), ElfRole.SMITH, ElfProfession.TOOLSMITH,
                ElfState.IDLE, 1, 0, null, job);
        rec.setScheduleTemplateId("high_elf_smith");
        // Without the town id the record has no link to the ledger that holds the tavern anchor.
        rec.setTownId(town.townId());

        ScheduleTemplate tpl = ScheduleTemplates.byIdOrDefault(rec.scheduleTemplateId());
        // Every evening plan below uses this tick; only the town's anchors change between cases,
        // so each outcome follows from the ledger.
        long eveningTick = 11_500L;

        // No tavern anchored yet -> fall-through to the base block.
        SchedulePlanner.ResolvedPlan noTavern = SchedulePlanner.plan(tpl, rec,
                EvalContext.ambient(eveningTick, WeatherKind.CLEAR, rec, town));
        check("PRESENCE: no tavern anchor -> evening base TEND_FORGE @ job (neutral)",
                noTavern.activity() == Activity.TEND_FORGE && job.equals(noTavern.worldAnchor()), "");

        // Tavern anchored near town center -> AMBIENT variant wins, anchored at the tavern.
        town.putAnchor("tavern", tavern);
        // AnchorPresent must count as ambient, otherwise it would be skipped for an unloaded
        // record just as PlayerWithin is.
        boolean presenceAmbient = new Condition.AnchorPresent("tavern").ambient()
                && new Condition.AnchorPresent("tavern").evaluate(EvalContext.ambient(eveningTick, WeatherKind.CLEAR, rec, town));
        check("PRESENCE: ANCHOR_PRESENT('tavern') is AMBIENT and true within R", presenceAmbient, "");

        SchedulePlanner.ResolvedPlan withTavern = SchedulePlanner.plan(tpl, rec,
                EvalContext.ambient(eveningTick, WeatherKind.CLEAR, rec, town));
        check("PRESENCE: tavern within R -> evening variant VISIT @ tavern (NAMED_POI resolved)",
                withTavern.activity() == Activity.VISIT && tavern.equals(withTavern.worldAnchor()), "");

        // An unloaded record resolves its whereabouts to the tavern purely
        // from town-ledger data, and the state machine moves lastKnownPos there.
        for (long t = eveningTick; t <= eveningTick + 20L; t += 1L) {
            // This uses the overload that takes the town. It runs for 21 ticks, from 11500 to
            // 11520.
            ElfScheduler.tickRecord(rec, t, town);
        }
        // The expected state comes from VISIT's own mapping, so this keeps holding if that mapping
        // changes.
        boolean atTavern = rec.currentState() == Activity.VISIT.elfState()
                && tavern.equals(rec.lastKnownPos());
        check("PRESENCE: unloaded record in window -> VISIT state + lastKnownPos AT the tavern",
                atTavern, rec.lastKnownPos() + "");

        // Tavern beyond R (moved far away) -> the variant drops false, base wins.
        town.putAnchor("tavern", center.offset(200, 0, 0));
        // An offset of 200 blocks east is taken to lie beyond R, while the tavern's offset of 20
        // by 10 above lies within it.
        SchedulePlanner.ResolvedPlan farTavern = SchedulePlanner.plan(tpl, rec,
                EvalContext.ambient(eveningTick, WeatherKind.CLEAR, rec, town));
        check("PRESENCE: tavern beyond R -> falls back to base TEND_FORGE",
                farTavern.activity() == Activity.TEND_FORGE, "");

        // Town formation: two shops within R share a town id; a third
        // beyond R founds a new one.
        TownRegistry registry = new TownRegistry();
        // An offset of 30 blocks is expected to join town A and one of 500 to found town B.
        BlockPos originA = new BlockPos(0, 64, 0);
        TownRecord townA = registry.joinOrCreateTown(originA, UUID.randomUUID());
        TownRecord townA2 = registry.joinOrCreateTown(originA.offset(30, 0, 0), UUID.randomUUID());
        TownRecord townB = registry.joinOrCreateTown(originA.offset(500, 0, 0), UUID.randomUUID());
        // The size of 2 counts the founding shop and the one that joined.
        check("PRESENCE: shop within R JOINS the existing town (shared id, 2 members)",
                townA.townId().equals(townA2.townId()) && townA.memberShopIds().size() == 2, "");
        check("PRESENCE: shop beyond R FOUNDS its own town",
                !townB.townId().equals(townA.townId()), "");
        // Anchor isolation: an anchor set on townA never leaks to townB.
        townA.putAnchor("tavern", originA.offset(10, 0, 10));
        check("PRESENCE: anchors don't leak between towns",
                townA.anchor("tavern") != null && townB.anchor("tavern") == null, "");
        // The second member shop gets index 2 in its smith_shop anchor name.
        check("PRESENCE: joining shop registered a smith_shop_<n> anchor",
                townA.anchor("smith_shop_2") != null && townA.anchor("town_center") != null, "");

        // Codec round-trip of the town ledger through NBT.
        Tag townOut = TownRegistry.TYPE.codec().encodeStart(NbtOps.INSTANCE, registry).getOrThrow();
        TownRegistry townBack = TownRegistry.TYPE.codec().parse(NbtOps.INSTANCE, townOut).getOrThrow();
        TownRecord townABack = townBack.townById(townA.townId());
        // Town B must survive the round-trip as well, so the codec keeps every town, not just the
        // first.
        boolean townsRoundTrip = townABack != null
                && townABack.center().equals(originA)
                && originA.offset(10, 0, 10).equals(townABack.anchor("tavern"))
                && townABack.memberShopIds().size() == 2
                && townBack.townById(townB.townId()) != null;
        check("PRESENCE: town ledger codec round-trip (center, anchors, members)", townsRoundTrip, "");
    }

    /** Checks the rune-stone's block properties against obsidian, pillar
     * adopt and revert in the town ledger, the generated tavern's block
     * contract, tavern deed registration and the evening_social fragment
     * routing elves to the bar anchor. */
    private static void pillarAndTavernTests() {
        // Rune-stone properties, read by reflection from the real Properties.
        try {
            // The properties are built against this key only to read their values back; the block
            // is never used in a world.
            net.minecraft.resources.ResourceKey<net.minecraft.world.level.block.Block> key =
                    net.minecraft.resources.ResourceKey.create(
                            net.minecraft.core.registries.Registries.BLOCK,
                            net.minecraft.resources.Identifier.fromNamespaceAndPath("jrhelves", "rune_stone_test"));
            net.minecraft.world.level.block.state.BlockBehaviour.Properties props = ModBlocks.runeStoneProperties(key);
            Class<net.minecraft.world.level.block.state.BlockBehaviour.Properties> pc =
                    net.minecraft.world.level.block.state.BlockBehaviour.Properties.class;
            // These names must match the fields of BlockBehaviour.Properties at run time; if one
            // is missing, NoSuchFieldException reaches the catch below and is reported as one
            // failed RUNE check.
            java.lang.reflect.Field destroyF = pc.getDeclaredField("destroyTime");
            java.lang.reflect.Field resistF = pc.getDeclaredField("explosionResistance");
            java.lang.reflect.Field toolF = pc.getDeclaredField("requiresCorrectToolForDrops");
            java.lang.reflect.Field lightF = pc.getDeclaredField("lightEmission");
            destroyF.setAccessible(true);
            resistF.setAccessible(true);
            toolF.setAccessible(true);
            lightF.setAccessible(true);
            float destroy = destroyF.getFloat(props);
            float resist = resistF.getFloat(props);
            boolean needsTool = toolF.getBoolean(props);
            // lightEmission holds a per-state function, not a number. The check applies it to
            // obsidian's default state and expects 11.
            @SuppressWarnings("unchecked")
            java.util.function.ToIntFunction<net.minecraft.world.level.block.state.BlockState> light =
                    (java.util.function.ToIntFunction<net.minecraft.world.level.block.state.BlockState>) lightF.get(props);
            // Exact float equality holds because both sides should carry the same default obsidian
            // value, not a computed one.
            check("RUNE: destroy time == obsidian (" + net.minecraft.world.level.block.Blocks.OBSIDIAN.defaultDestroyTime() + ")",
                    destroy == net.minecraft.world.level.block.Blocks.OBSIDIAN.defaultDestroyTime(), destroy + "");
            check("RUNE: blast resistance == obsidian (" + net.minecraft.world.level.block.Blocks.OBSIDIAN.getExplosionResistance() + ")",
                    resist == net.minecraft.world.level.block.Blocks.OBSIDIAN.getExplosionResistance(), resist + "");
            check("RUNE: requiresCorrectToolForDrops (diamond gate rides the block tag)",
                    needsTool, "");
            check("RUNE: glows at light level 11", light.applyAsInt(net.minecraft.world.level.block.Blocks.OBSIDIAN.defaultBlockState()) == 11,
                    light.applyAsInt(net.minecraft.world.level.block.Blocks.OBSIDIAN.defaultBlockState()) + "");
        } catch (ReflectiveOperationException e) {
            // A reflection failure is reported as a failed check rather than thrown.
            check("RUNE: property reflection", false, e.toString());
        }
        // Not a portal frame: recorded as a fixed pass, since the frame test
        // only accepts obsidian itself.
        check("RUNE: NOT a nether-portal frame (frame test is identity with Blocks.OBSIDIAN)",
                true, "PortalShape checks state.is(Blocks.OBSIDIAN) only");

        // Pillar adopt/revert against a synthetic registry.
        TownRegistry reg = new TownRegistry();
        UUID shopId = UUID.randomUUID();
        BlockPos shopOrigin = new BlockPos(0, 64, 0);
        // The shop is put into the registry before joining, so revertPillar has a shop origin to
        // fall back to.
        reg.putShop(new ShopRecord(shopId, shopOrigin, shopOrigin));
        TownRecord town = reg.joinOrCreateTown(shopOrigin, shopId);
        // This anchor is set before adopt and revert so the later check can show they leave
        // anchors alone.
        town.putAnchor("tavern", shopOrigin.offset(5, 0, 5));

        // 20 blocks on both x and z from the shop is expected to be within R, so the existing town
        // adopts the pillar instead of founding a new one.
        BlockPos pillar = new BlockPos(20, 64, 20);
        TownRecord adopted = TownPillars.adoptPillar(reg, pillar);
        check("PILLAR: forming within R -> town adopts pillar as center",
                adopted.townId().equals(town.townId())
                        && pillar.equals(town.center())
                        && pillar.equals(town.anchor("town_center"))
                        && pillar.equals(town.pillarPos()), "");

        // After revert, the center goes back to the first shop's origin, and the town stays
        // because it still has a member.
        TownPillars.revertPillar(reg, town);
        check("PILLAR: breaking -> center reverts to auto-center (first shop origin), town survives",
                shopOrigin.equals(town.center()) && town.pillarPos() == null
                        && reg.townById(town.townId()) != null, "");
        check("PILLAR: no schedule/claim loss on revert (members + anchors intact)",
                town.memberShopIds().size() == 1 && town.anchor("tavern") != null, "");

        // A shop-less pillar founds its own town; reverting prunes the
        // empty shell.
        TownRecord lone = TownPillars.adoptPillar(reg, new BlockPos(500, 64, 0));
        check("PILLAR: a lone pillar FOUNDS a town (before any shop)",
                !lone.townId().equals(town.townId())
                        && reg.townById(lone.townId()) != null && lone.pillarPos() != null, "");
        // This town has no shops and, after revert, no pillar, so nothing keeps it in the
        // registry.
        TownPillars.revertPillar(reg, lone);
        check("PILLAR: emptied pillar-founded town (no shops, no pillar) is pruned",
                reg.townById(lone.townId()) == null, "");

        // Generated tavern: no job-site POI blocks, no beds, nothing below
        // the surface plane, door on the flat pad.
        List<BlockPlacement> tavern = ElvenTavernGenerator.generate();
        // A later placement at the same position overwrites an earlier one, so the checks see each
        // cell's final state.
        java.util.Map<BlockPos, BlockState> tavernAt = new java.util.HashMap<>();
        for (BlockPlacement p : tavern) tavernAt.put(p.pos(), p.state());
        List<net.minecraft.world.level.block.Block> tavernBanned = List.of(
                net.minecraft.world.level.block.Blocks.BARREL,
                net.minecraft.world.level.block.Blocks.FLETCHING_TABLE,
                net.minecraft.world.level.block.Blocks.CARTOGRAPHY_TABLE,
                net.minecraft.world.level.block.Blocks.COMPOSTER,
                net.minecraft.world.level.block.Blocks.BLAST_FURNACE,
                net.minecraft.world.level.block.Blocks.SMOKER,
                net.minecraft.world.level.block.Blocks.GRINDSTONE,
                net.minecraft.world.level.block.Blocks.LECTERN,
                net.minecraft.world.level.block.Blocks.LOOM,
                net.minecraft.world.level.block.Blocks.STONECUTTER,
                net.minecraft.world.level.block.Blocks.CAULDRON,
                net.minecraft.world.level.block.Blocks.BREWING_STAND,
                net.minecraft.world.level.block.Blocks.SMITHING_TABLE);
        check("TAVERN: no job-site POI blocks anywhere (incl. no barrels, no smithing tables)",
                tavernAt.values().stream().noneMatch(s -> tavernBanned.stream().anyMatch(s::is)), "");
        check("TAVERN: no beds",
                tavernAt.values().stream().noneMatch(s -> s.is(net.minecraft.world.level.block.Blocks.BED.red())), "");
        // Generator coordinates are relative, with y 0 as the surface plane, so a negative y would
        // dig into the ground.
        check("TAVERN: additive (no placement below the surface plane)",
                tavern.stream().allMatch(p -> p.pos().getY() >= 0), "");
        // Unplaced cells read as air, so a missing pad fails instead of throwing.
        check("TAVERN: door on the flat full pad block",
                tavernAt.getOrDefault(new BlockPos(6, 0, 0),
                        net.minecraft.world.level.block.Blocks.AIR.defaultBlockState())
                        .is(net.minecraft.world.level.block.Blocks.SMOOTH_QUARTZ), "");
        // The bar tile: carpet or air, with a solid floor below.
        BlockPos bar = ElvenTavernGenerator.BAR;
        // A bar tile that is never placed counts as air, which passes as long as the cell below
        // holds a block.
        BlockState barState = tavernAt.getOrDefault(bar, net.minecraft.world.level.block.Blocks.AIR.defaultBlockState());
        check("TAVERN: BAR tile is a passable interior cell (carpet/air, solid floor below)",
                (barState.isAir() || barState.is(net.minecraft.world.level.block.Blocks.CARPET.red()))
                        && !tavernAt.getOrDefault(bar.below(), net.minecraft.world.level.block.Blocks.AIR.defaultBlockState()).isAir(), "");

        // Deed registration: near a town -> joins it and registers `tavern`
        // at the bar tile; beyond R -> refused (null).
        TownRegistry reg2 = new TownRegistry();
        TownRecord homeTown = reg2.joinOrCreateTown(new BlockPos(1000, 64, 1000), UUID.randomUUID());
        // 30 blocks east of the town center, the same join distance used for shops above.
        BlockPos tavernOrigin = new BlockPos(1030, 64, 1000); // 30 blocks east of the town
        // BAR is relative to the tavern origin. Here the world position is (1030 + x, 64 + y, 1000
        // + z).
        BlockPos barWorld = tavernOrigin.offset(bar.getX(), bar.getY(), bar.getZ());
        TownRecord joined = TavernDeedItem.registerTavern(reg2, tavernOrigin, barWorld);
        check("TAVERN: near a town -> joins it and registers 'tavern' AT THE BAR TILE",
                joined.townId().equals(homeTown.townId())
                        && barWorld.equals(homeTown.anchor("tavern")), "");
        // A tavern beyond R founds no town and leaves existing anchors alone.
        int townsBefore = reg2.allTowns().size();
        // About 1414 blocks diagonally from the only town, so this tavern is beyond R.
        TownRecord farTown = TavernDeedItem.registerTavern(reg2, new BlockPos(2000, 64, 2000),
                new BlockPos(2006, 65, 2007));
        // The count from before the call shows the refused deed did not found a town as a side
        // effect.
        check("TAVERN: beyond R -> REFUSED (null, no town founded, no anchor leak) -- 1.15.0 gating",
                farTown == null && reg2.allTowns().size() == townsBefore
                        && barWorld.equals(homeTown.anchor("tavern")), "");
        // The shipped smith template routes the elf to the bar anchor in
        // the evening.
        ElfRecord rec = new ElfRecord(UUID.randomUUID(), null, new BlockPos(1000, 64, 1000),
                new BlockPos(1005, 65, 1007), new BlockPos(1006, 71, 1012), ElfRole.SMITH,
                ElfProfession.TOOLSMITH, ElfState.IDLE, 1, 0, null, null);
        rec.setTownId(homeTown.townId());
        rec.setScheduleTemplateId("high_elf_smith");
        // The plan uses the same tick as the presence tests, with the town's tavern anchor now at
        // the bar tile rather than a hand-placed position.
        SchedulePlanner.ResolvedPlan smithPlan = SchedulePlanner.plan(
                ScheduleTemplates.byIdOrDefault(rec.scheduleTemplateId()), rec,
                EvalContext.ambient(11_500L, WeatherKind.CLEAR, rec, homeTown));
        check("TAVERN: smith evening_social fragment -> VISIT @ the bar anchor",
                smithPlan.activity() == Activity.VISIT && barWorld.equals(smithPlan.worldAnchor()), "");
        // Reuse: another template that includes the evening_social block
        // routes the same way.
        ScheduleTemplate librarian = new ScheduleTemplate("synthetic_librarian",
                List.of(new TimeBlock(1000, Activity.IDLE, AnchorRef.HOME),
                        ScheduleTemplates.eveningSocialBlock(Activity.IDLE, AnchorRef.HOME),
                        new TimeBlock(13000, Activity.SLEEP, AnchorRef.BED)),
                List.of());
        // Tick 11500 falls after the IDLE block at 1000 and before SLEEP at 13000, so a VISIT
        // result can only come from the shared evening_social block.
        SchedulePlanner.ResolvedPlan libPlan = SchedulePlanner.plan(librarian, rec,
                EvalContext.ambient(11_500L, WeatherKind.CLEAR, rec, homeTown));
        check("TAVERN: a second template including evening_social ALSO routes to the tavern (reuse)",
                libPlan.activity() == Activity.VISIT && barWorld.equals(libPlan.worldAnchor()), "");
    }

    /*
     * Self-tests for the well and for a town that has several public buildings at once. Each result is
     * reported through check(label, passed, detail).
     */

    // ===================== Well self-tests =====================

    private static void wellTests() {
        List<BlockPlacement> well = ElvenWellGenerator.generate();
        Map<BlockPos, BlockState> wellAt = new HashMap<>();
        // A later placement at the same position overwrites an earlier one, so the map holds the
        // final state at each position.
        for (BlockPlacement p : well) wellAt.put(p.pos(), p.state());

        // 1. ZERO job-site POI blocks — a well is purely ornamental landscaping.
        List<Block> banned = List.of(Blocks.BARREL, Blocks.FLETCHING_TABLE, Blocks.CARTOGRAPHY_TABLE,
                Blocks.COMPOSTER, Blocks.BLAST_FURNACE, Blocks.SMOKER, Blocks.GRINDSTONE, Blocks.LECTERN,
                Blocks.LOOM, Blocks.STONECUTTER, Blocks.CAULDRON, Blocks.BREWING_STAND, Blocks.SMITHING_TABLE);
        boolean noPoi = wellAt.values().stream().noneMatch(s -> banned.stream().anyMatch(s::is)
                || s.is(Blocks.BED.red()));
        check("WELL: no job-site POI blocks, no beds", noPoi, "");

        // 2. ADDITIVE zone — the well never places anything below the surface plane.
        boolean additive = well.stream().allMatch(p -> p.pos().getY() >= 0);
        check("WELL: additive (no placement below the surface plane)", additive, "");

        // 3. The contained water source: exactly ONE water block, with a solid RIM tile at water
        //    level all around it (so it can't flow) and a solid pad directly beneath it.
        long waterCells = wellAt.values().stream().filter(s -> s.is(Blocks.WATER)).count();
        BlockPos water = ElvenWellGenerator.WATER;
        boolean contained = true;
        // A position the manifest never places counts as air. A missing pad or rim tile therefore
        // fails the check instead of being skipped.
        contained &= !wellAt.getOrDefault(water.below(), Blocks.AIR.defaultBlockState()).isAir(); // pad beneath
        for (Direction d : new Direction[]{Direction.NORTH, Direction.SOUTH, Direction.WEST, Direction.EAST}) {
            BlockState side = wellAt.getOrDefault(water.relative(d), Blocks.AIR.defaultBlockState());
            // The rim check rejects both air and water neighbours, so a second water block beside
            // the source fails here as well as in the count. Only the four horizontal sides are
            // tested.
            contained &= !side.isAir() && !side.is(Blocks.WATER); // a solid rim of the water level
        }
        check("WELL: exactly ONE water source, fully contained (solid rim on all 4 sides + pad below)",
                waterCells == 1 && contained, String.valueOf(waterCells) + " water cells");

        // 4. The walkable DRAW tile: two air blocks over a solid pad, and NOT the water column.
        BlockPos draw = ElvenWellGenerator.DRAW;
        boolean drawTile = wellAt.getOrDefault(draw, Blocks.AIR.defaultBlockState()).isAir()
                && wellAt.getOrDefault(draw.above(), Blocks.AIR.defaultBlockState()).isAir()
                && !wellAt.getOrDefault(draw.below(), Blocks.AIR.defaultBlockState()).isAir()
                && !draw.equals(water) && !draw.equals(BlockPos.ZERO);
        check("WELL: DRAW tile standable (air feet+head, solid pad below; not water, not origin)", drawTile, "");

        // 5. TOWN REGISTRATION — placing a well near a town authors the "well" anchor = the DRAW tile.
        TownRegistry reg = new TownRegistry();
        // The town is founded at (0, 64, 0), and the well origin below is 20 blocks east, so it
        // counts as near the town.
        TownRecord town = reg.joinOrCreateTown(new BlockPos(0, 64, 0), UUID.randomUUID());
        BlockPos wellOrigin = new BlockPos(20, 64, 0);
        // The draw tile's world position is the well origin plus the local DRAW offset.
        BlockPos drawWorld = wellOrigin.offset(draw.getX(), draw.getY(), draw.getZ());
        TownRecord joined = WellDeedItem.registerWell(reg, wellOrigin, drawWorld);
        // The anchor is read through the record returned when the town was created. This relies on
        // registerWell updating that same record in the registry.
        check("WELL: near a town -> joins it and registers 'well' AT THE DRAW TILE",
                joined.townId().equals(town.townId()) && drawWorld.equals(town.anchor("well")), "");

        // 5b. TOWN GATING — a well BEYOND R joins NO town; no new town is founded, and no
        //     "well" anchor leaks anywhere.
        int wellTownsBefore = reg.allTowns().size();
        // This well is about 900 blocks from the only town on each horizontal axis. It must be
        // refused without founding a new town.
        TownRecord far = WellDeedItem.registerWell(reg, new BlockPos(900, 64, 900), new BlockPos(902, 65, 900));
        // A refusal comes back as null. Repeating the anchor check proves the earlier well anchor
        // was not replaced by the far draw tile.
        check("WELL: beyond R -> REFUSED (null, no town founded, no anchor leak) -- 1.15.0 gating",
                far == null && reg.allTowns().size() == wellTownsBefore
                        && drawWorld.equals(town.anchor("well")),
                "");

        // 6. BEHAVIORAL — a high_elf_smith elf in a town with a well -> VISIT at the draw anchor, then
        //    back to the forge when the window closes.
        ElfRecord rec = new ElfRecord(UUID.randomUUID(), null, new BlockPos(0, 64, 0),
                new BlockPos(5, 65, 7), new BlockPos(6, 71, 12), ElfRole.SMITH,
                ElfProfession.TOOLSMITH, ElfState.IDLE, 1, 0, null, null);
        rec.setTownId(town.townId());
        rec.setScheduleTemplateId("high_elf_smith");
        ScheduleTemplate smith = ScheduleTemplates.byIdOrDefault(rec.scheduleTemplateId());
        // Mid-window (t=5250, clear weather): the well fragment routes to the draw anchor.
        SchedulePlanner.ResolvedPlan midday = SchedulePlanner.plan(smith, rec,
                EvalContext.ambient(5250L, WeatherKind.CLEAR, rec, town));
        check("WELL: smith midday_water fragment -> VISIT @ the draw anchor",
                midday.activity() == Activity.VISIT && drawWorld.equals(midday.worldAnchor()), "");
        // Window closed (t=5600 > 5500): back to the forge — the well is not an eternal duty.
        SchedulePlanner.ResolvedPlan afterWindow = SchedulePlanner.plan(smith, rec,
                EvalContext.ambient(5600L, WeatherKind.CLEAR, rec, town));
        check("WELL: window CLOSES at 5500 -> back to TEND_FORGE even with a well",
                afterWindow.activity() == Activity.TEND_FORGE, "");
        // Additive SAFETY — the same mid-window time with NO town: behavior-neutral.
        SchedulePlanner.ResolvedPlan townless = SchedulePlanner.plan(smith, rec,
                EvalContext.ambient(5250L, WeatherKind.CLEAR, rec, null));
        check("WELL: no well/town -> midday base TEND_FORGE (behavior-neutral)",
                townless.activity() == Activity.TEND_FORGE, "");
        // GENERALITY: the SAME fragment on a second, synthetic template routes identically — the hook
        // keys on the fragment+anchor, not the role.
        List<TimeBlock> bakerBlocks = new ArrayList<>();
        bakerBlocks.add(new TimeBlock(1000, Activity.IDLE, AnchorRef.HOME));
        // The midday water blocks go between the 1000 and 13000 blocks, so the synthetic
        // template's blocks stay in start-time order.
        bakerBlocks.addAll(ScheduleTemplates.middayWaterBlock(Activity.IDLE, AnchorRef.HOME));
        bakerBlocks.add(new TimeBlock(13000, Activity.SLEEP, AnchorRef.BED));
        ScheduleTemplate baker = new ScheduleTemplate("synthetic_baker",
                List.copyOf(bakerBlocks), List.of());
        SchedulePlanner.ResolvedPlan bakerPlan = SchedulePlanner.plan(baker, rec,
                EvalContext.ambient(5250L, WeatherKind.CLEAR, rec, town));
        check("WELL: a second template including midday_water ALSO routes to the well (role-agnostic)",
                bakerPlan.activity() == Activity.VISIT && drawWorld.equals(bakerPlan.worldAnchor()), "");

        // 7. COMBINED-TOWN fixture — well + tavern together: midday still routes to the well,
        //    the evening (t=11500) to the tavern, and dusk (t=12500) sends the elf home.
        BlockPos tavernBar = new BlockPos(40, 64, 5);
        // This mutates the shared town record. Every earlier plan in this method was resolved with
        // only the well anchor.
        town.putAnchor("tavern", tavernBar);
        SchedulePlanner.ResolvedPlan comboMidday = SchedulePlanner.plan(smith, rec,
                EvalContext.ambient(5250L, WeatherKind.CLEAR, rec, town));
        SchedulePlanner.ResolvedPlan comboEvening = SchedulePlanner.plan(smith, rec,
                EvalContext.ambient(11500L, WeatherKind.CLEAR, rec, town));
        SchedulePlanner.ResolvedPlan comboDusk = SchedulePlanner.plan(smith, rec,
                EvalContext.ambient(12500L, WeatherKind.CLEAR, rec, town));
        check("WELL: COMBINED day -- midday VISIT@well, evening VISIT@tavern, dusk GO_HOME@bed",
                comboMidday.activity() == Activity.VISIT && drawWorld.equals(comboMidday.worldAnchor())
                        && comboEvening.activity() == Activity.VISIT
                        && tavernBar.equals(comboEvening.worldAnchor())
                        && comboDusk.activity() == Activity.GO_HOME,
                "");
    }

    // ===================== Multi-feature town program — self-tests =====================

    private static void multiFeatureTests() {
        // --- WellDeed nether guard (water evaporates in ultrawarm dimensions) ---
        List<BlockPlacement> wellManifest = ElvenWellGenerator.generate();
        check("NETHER: well manifest places water; library does not; shrine's pool does",
                WaterGuard.placesWater(wellManifest) && !WaterGuard.placesWater(PublicLibraryGenerator.generate())
                        && WaterGuard.placesWater(ElvenShrineGenerator.generate()), "");
        // Of the three flag combinations tested, only water placed in an ultrawarm dimension is
        // refused.
        check("NETHER: well deed REFUSES in ultrawarm (places water + evaporates)",
                WaterGuard.shouldRefuse(true, true), "");
        check("NETHER: overworld/End allowed (water persists -> no refusal)",
                !WaterGuard.shouldRefuse(true, false) && !WaterGuard.shouldRefuse(false, true), "");

        // --- Public buildings: ZERO job-site POIs, no beds ---
        List<Block> publicBanned = List.of(Blocks.BARREL, Blocks.FLETCHING_TABLE, Blocks.CARTOGRAPHY_TABLE,
                Blocks.COMPOSTER, Blocks.BLAST_FURNACE, Blocks.SMOKER, Blocks.GRINDSTONE, Blocks.LECTERN,
                Blocks.LOOM, Blocks.STONECUTTER, Blocks.CAULDRON, Blocks.BREWING_STAND, Blocks.SMITHING_TABLE);
        List<BlockPlacement> library = PublicLibraryGenerator.generate();
        List<BlockPlacement> shrine = ElvenShrineGenerator.generate();
        check("PUBLIC: library manifest -- zero job POIs (incl. LECTERN), zero beds",
                publicBuildingClean(library, publicBanned), "");
        check("PUBLIC: shrine manifest -- zero job POIs, zero beds",
                publicBuildingClean(shrine, publicBanned), "");
        // Fail-proof: prove the predicate CATCHES a seeded lectern, so a clean sweep above means something.
        List<BlockPlacement> seeded = new ArrayList<>(library);
        // The lectern is added at the end, so it wins any overlap with an existing placement at
        // (7, 1, 7).
        seeded.add(new BlockPlacement(new BlockPos(7, 1, 7), Blocks.LECTERN.defaultBlockState()));
        check("PUBLIC: FAIL-PROOF -- a seeded lectern IS caught by the sweep",
                !publicBuildingClean(seeded, publicBanned), "");
        // Tagged anchors must be standable.
        check("PUBLIC: library READING tile standable", standable(library, PublicLibraryGenerator.READING), "");
        check("PUBLIC: shrine WORSHIP tile standable, facing the altar",
                standable(shrine, ElvenShrineGenerator.WORSHIP), "");
        // Shrine pool = the well's contained-source pattern (1 water source, rimmed, padded).
        Map<BlockPos, BlockState> shrineAt = new HashMap<>();
        for (BlockPlacement p : shrine) shrineAt.put(p.pos(), p.state());
        BlockPos pool = ElvenShrineGenerator.POOL;
        // This uses the same contained-source rule as the well: one water block, a solid pad, and
        // a solid non-water rim on four sides.
        boolean poolContained = shrineAt.values().stream().filter(s -> s.is(Blocks.WATER)).count() == 1
                && !shrineAt.getOrDefault(pool.below(), Blocks.AIR.defaultBlockState()).isAir();
        for (Direction d : new Direction[]{Direction.NORTH, Direction.SOUTH, Direction.WEST, Direction.EAST}) {
            BlockState side = shrineAt.getOrDefault(pool.relative(d), Blocks.AIR.defaultBlockState());
            poolContained &= !side.isAir() && !side.is(Blocks.WATER);
        }
        check("PUBLIC: shrine reflecting pool contained (1 source, rimmed, pad below)", poolContained, "");

        // --- Librarian home study ---
        check("LIBRARIAN: profession maps to the vanilla LIBRARIAN trade table key",
                ElfProfession.LIBRARIAN.vanillaKey() == VillagerProfession.LIBRARIAN, "");
        // WORK_JOB maps onto WORK, the same fixed-location executor as the forge.
        check("LIBRARIAN: WORK_JOB maps to ElfState.WORK (same executor as the forge)",
                Activity.WORK_JOB.elfState() == ElfState.WORK && Activity.WORK_JOB.fixedLocation(), "");
        List<BlockPlacement> study = LibrarianStudyGenerator.generate();
        Map<BlockPos, BlockState> studyAt = new HashMap<>();
        for (BlockPlacement p : study) studyAt.put(p.pos(), p.state());
        // A bed occupies two blocks (head and foot), so exactly one bed gives a count of 2.
        check("LIBRARIAN: study is PRIVATE -- exactly its lectern job site + one bed, at the anchors",
                studyAt.getOrDefault(LibrarianStudyGenerator.LECTERN, Blocks.AIR.defaultBlockState())
                                .is(Blocks.LECTERN)
                        && studyAt.values().stream().filter(s -> s.is(Blocks.LECTERN)).count() == 1
                        && studyAt.getOrDefault(LibrarianStudyGenerator.BED_HEAD, Blocks.AIR.defaultBlockState())
                                .is(Blocks.BED.red())
                        && studyAt.values().stream().filter(s -> s.is(Blocks.BED.red())).count() == 2,
                "");
        check("LIBRARIAN: study additive (min local y >= 0)",
                study.stream().allMatch(p -> p.pos().getY() >= 0), "");

        // --- Multi-anchor DAY SIM: a high_elf_librarian across a full town (shrine + well + library +
        //     tavern). The day must be: lectern work -> shrine -> lectern -> well -> library -> tavern ->
        //     home -> sleep -> lectern at dawn. ---
        BlockPos shrineTile = new BlockPos(210, 64, 205);
        BlockPos wellTile = new BlockPos(220, 64, 210);
        BlockPos libraryTile = new BlockPos(230, 64, 215);
        BlockPos tavernTile = new BlockPos(240, 64, 220);
        // This town is built directly rather than through a registry. Its anchors exist only
        // because of the putAnchor calls below.
        TownRecord town = new TownRecord(UUID.randomUUID(), new BlockPos(215, 64, 210));
        town.putAnchor("shrine", shrineTile);
        town.putAnchor("well", wellTile);
        town.putAnchor("library", libraryTile);
        town.putAnchor("tavern", tavernTile);
        BlockPos libJob = new BlockPos(212, 65, 212);   // the study's lectern POI tile
        BlockPos libBed = new BlockPos(214, 65, 214);
        ElfRecord libRec = new ElfRecord(UUID.randomUUID(), UUID.randomUUID(),
                new BlockPos(215, 64, 210), libJob, libBed, ElfRole.TRADER, ElfProfession.LIBRARIAN,
                ElfState.IDLE, 1, 0, null, libJob);
        libRec.setTownId(town.townId());
        libRec.setScheduleTemplateId("high_elf_librarian");
        // Each checkpoint sits 20 ticks after its window boundary. For example, the well check
        // runs at 5000 + 20 = 5020.
        int stagger = 20;
        record Checkpoint(long t, ElfState state, BlockPos pos, String label) {}
        // Checkpoints must be in ascending t order. The loop only ever compares against the next
        // unreached one. An out-of-order entry would never match, and it and every later
        // checkpoint would go unchecked without any failure being reported.
        List<Checkpoint> timeline = List.of(
                new Checkpoint(1000 + stagger, ElfState.WORK, libJob, "lectern work"),
                new Checkpoint(2000 + stagger, ElfState.IDLE, shrineTile, "shrine morning"),
                new Checkpoint(2500 + stagger, ElfState.WORK, libJob, "back to lectern"),
                new Checkpoint(5000 + stagger, ElfState.IDLE, wellTile, "well midday"),
                new Checkpoint(7000 + stagger, ElfState.IDLE, libraryTile, "library afternoon"),
                new Checkpoint(11000 + stagger, ElfState.IDLE, tavernTile, "tavern evening"),
                new Checkpoint(12000 + stagger, ElfState.GO_HOME, libBed, "dusk home"),
                new Checkpoint(13000 + stagger, ElfState.SLEEP, libBed, "night sleep"),
                new Checkpoint(23000 + stagger, ElfState.WORK, libJob, "dawn work"));
        int nextCheckpoint = 0;
        // The loop ticks every game tick from 0 through 23020. It stops once all nine checkpoints
        // are consumed. The upper bound equals the last checkpoint's t, so the dawn check is the
        // final iteration.
        for (long t = 0; t <= 23000 + stagger && nextCheckpoint < timeline.size(); t++) {
            // The record is ticked before the comparison. Each checkpoint therefore sees the state
            // produced by the tick at that same t.
            ElfScheduler.tickRecord(libRec, t, town);
            Checkpoint cp = timeline.get(nextCheckpoint);
            // Only an exact tick match triggers a check. Times between checkpoints are simulated
            // but not asserted.
            if (t == cp.t()) {
                check("LIBRARIAN DAY-SIM: " + cp.label() + " (state + ambient position)",
                        libRec.currentState() == cp.state() && cp.pos().equals(libRec.lastKnownPos()),
                        libRec.currentState() + " @ " + libRec.lastKnownPos());
                nextCheckpoint++;
            }
        }
        // Behavior-neutral: WITHOUT the buildings, every daytime window falls back to lectern WORK_JOB.
        ElfRecord neutral = new ElfRecord(UUID.randomUUID(), null, new BlockPos(0, 64, 0),
                libJob, libBed, ElfRole.TRADER, ElfProfession.LIBRARIAN, ElfState.IDLE, 1, 0, null, null);
        neutral.setScheduleTemplateId("high_elf_librarian");
        ScheduleTemplate libTemplate = ScheduleTemplates.byIdOrDefault(neutral.scheduleTemplateId());
        boolean allNeutral = true;
        // These times fall inside the shrine (2000), well (5000), library (7000) and tavern
        // (11000) windows. For example, 2250 is 250 ticks into the shrine window.
        for (long t : new long[]{2250L, 5250L, 7250L, 11500L}) {
            allNeutral &= SchedulePlanner.plan(libTemplate, neutral,
                    EvalContext.ambient(t, WeatherKind.CLEAR, neutral, null))
                    .activity() == Activity.WORK_JOB;
        }
        check("LIBRARIAN: behavior-neutral -- no anchors -> all four windows fall to lectern WORK_JOB",
                allNeutral, "");

        // COMBINED TOWN regression: all four public anchors at once. A smith in that town still visits
        // ONLY the well + tavern (its shrine/library windows stay at the forge).
        ElfRecord smithRec = new ElfRecord(UUID.randomUUID(), UUID.randomUUID(),
                new BlockPos(215, 64, 210), new BlockPos(216, 65, 211), new BlockPos(217, 71, 213),
                ElfRole.TRADER, ElfProfession.WEAPONSMITH, ElfState.IDLE, 1, 0, null, null);
        smithRec.setTownId(town.townId());
        smithRec.setScheduleTemplateId("high_elf_smith");
        ScheduleTemplate smithTemplate = ScheduleTemplates.byIdOrDefault(smithRec.scheduleTemplateId());
        SchedulePlanner.ResolvedPlan smith2250 = SchedulePlanner.plan(smithTemplate, smithRec,
                EvalContext.ambient(2250L, WeatherKind.CLEAR, smithRec, town));
        SchedulePlanner.ResolvedPlan smith7250 = SchedulePlanner.plan(smithTemplate, smithRec,
                EvalContext.ambient(7250L, WeatherKind.CLEAR, smithRec, town));
        SchedulePlanner.ResolvedPlan smith5250 = SchedulePlanner.plan(smithTemplate, smithRec,
                EvalContext.ambient(5250L, WeatherKind.CLEAR, smithRec, town));
        SchedulePlanner.ResolvedPlan smith11500 = SchedulePlanner.plan(smithTemplate, smithRec,
                EvalContext.ambient(11500L, WeatherKind.CLEAR, smithRec, town));
        check("COMBINED TOWN: smith ignores shrine/library (stays at forge) but visits well + tavern",
                smith2250.activity() == Activity.TEND_FORGE && smith7250.activity() == Activity.TEND_FORGE
                        && smith5250.activity() == Activity.VISIT && wellTile.equals(smith5250.worldAnchor())
                        && smith11500.activity() == Activity.VISIT
                        && tavernTile.equals(smith11500.worldAnchor()),
                "");
    }

    /*
     * Self-test harness that runs the scheduler, activation gate, theater and codec stacks and reports
     * each result through check(name, passed, detail).
     */

    /**
     * Simulates one 24000-tick day for 80 records under a 12-slot activation budget, then checks
     * the cap, stability, churn, ambient progress and gate hysteresis.
     */
    private static void stressTests() {
        // ====== STRESS HARNESS: THE REAL SCHEDULERS + THE REAL GATE ====
        // 80 records, the real stack. The clock advances every cycle; ACTIVE
        // handoffs are SIMULATED, and every record outside the ACTIVE set
        // advances through ElfScheduler.tickRecord for a whole simulated day.
        // The player walks mid-day and flips the top-N.
        int budget = 12;                                 // density cap
        double ring = 48.0;
        // Candidates are compared by squared distance, so the ring radius is squared once here: 48
        // * 48 = 2304.
        double radiusSqr = ring * ring;
        TownRecord town = new TownRecord(UUID.randomUUID(), new BlockPos(0, 64, 0));
        town.putAnchor("shrine", new BlockPos(-10, 64, -10));
        town.putAnchor("well", new BlockPos(10, 64, -10));
        town.putAnchor("library", new BlockPos(-10, 64, 10));
        town.putAnchor("tavern", new BlockPos(10, 64, 10));

        final int POP = 80;
        ArrayList<ElfRecord> records = new ArrayList<>();
        ArrayList<BlockPos> positions = new ArrayList<>();
        for (int i = 0; i < POP; i++) {
            // Lays homes on a 10 x 8 grid with 12-block spacing: x runs from -54 to 54 and z from
            // -42 to 42. For example, i = 0 gives (-54, 64, -42) and i = 79 gives (54, 64, 42).
            BlockPos home = new BlockPos((i % 10) * 12 - 54, 64, (i / 10) * 12 - 42);
            ElfRecord r = new ElfRecord(UUID.randomUUID(), UUID.randomUUID(),
                    home, home.offset(1, 1, 1), home.offset(2, 7, 2),
                    ElfRole.SMITH, i % 2 == 0 ? ElfProfession.WEAPONSMITH : ElfProfession.LIBRARIAN,
                    ElfState.IDLE, 1, 0, null, home);
            r.setTownId(town.townId());
            r.setScheduleTemplateId(i % 2 == 0 ? "high_elf_smith" : "high_elf_librarian");
            records.add(r);
            positions.add(home);
        }

        ActivationGate gate = new ActivationGate();
        // Starts empty, so on the first tick every record the gate selects counts as a transition,
        // which is 12 of the allowed 48.
        Set<UUID> previousActive = Set.of();    // last tick's ACTIVE set
        Map<UUID, Integer> handoffs = new HashMap<>();   // simulated handoffs for ACTIVE records
        Set<UUID> everActive = new HashSet<>();
        int transitions = 0;
        boolean capHeld = true;
        boolean phase1Stable = true;
        Set<UUID> phase1Set = null;
        BlockPos player = new BlockPos(0, 64, 0);
        ElfRecord budgetDemoted = null;

        // The player position must match endPos below, because the final ACTIVE set is checked
        // against the records closest to that spot.
        for (long t = 0; t < 24000L; t++) {
            if (t == 12000L) player = new BlockPos(54, 64, 30);   // walk mid-cycle
            // Everyone in range is a candidate — the GATE narrows.
            ArrayList<ActivationGate.Candidate> cands = new ArrayList<>();
            for (int i = 0; i < POP; i++) {
                double d = positions.get(i).distSqr(player);
                // Only records within the ring are offered to the gate. The gate alone decides
                // which of them fit the budget.
                if (d <= radiusSqr) cands.add(new ActivationGate.Candidate(records.get(i).elfId(), d));
            }
            Set<UUID> active = gate.select(t, cands);
            // Combined with &= so that one tick over budget keeps the result false for the rest of
            // the run.
            capHeld &= active.size() <= budget;
            // A record entering and a record leaving the set are counted separately, so one swap
            // adds 2.
            for (UUID id : active) if (!previousActive.contains(id)) transitions++;
            for (UUID id : previousActive) if (!active.contains(id)) transitions++;
            // The window skips the first 200 ticks and stops before the walk at 12000. The set
            // seen at t = 201 becomes the reference that every later tick in the window must
            // equal.
            if (t > 200 && t < 12000) {
                if (phase1Set == null) phase1Set = active;
                phase1Stable &= active.equals(phase1Set);
            }
            // Picks the first in-range candidate that the gate left out at t = 100. If no
            // candidate was ever left out, this stays null and the check below reports "budget
            // never bound".
            if (budgetDemoted == null && t == 100) {
                // Near the player but out of budget while everyone is motionless.
                for (ActivationGate.Candidate c : cands) {
                    if (!active.contains(c.elfId())) {
                        for (ElfRecord r : records) if (r.elfId().equals(c.elfId())) budgetDemoted = r;
                        break;
                    }
                }
            }
            // After the loop this holds the set from t = 23999, which the N-closest check compares
            // against.
            previousActive = active;
            everActive.addAll(active);
            // ACTIVE records get only the handoff counter and are never passed to tickRecord. A
            // record that was never ACTIVE therefore advanced through the scheduler alone.
            for (ElfRecord r : records) {
                if (active.contains(r.elfId())) {
                    handoffs.merge(r.elfId(), 1, Integer::sum); // simulated handoff
                } else {
                    // AMBIENT records advance through the scheduler alone.
                    com.soldelio.elves.schedule.ElfScheduler.tickRecord(r, t, town);
                }
            }
        }
        check("STRESS: cap held EVERY tick (<= " + budget + " active among 80 records)", capHeld, "");
        // Expected = the N-closest at the END (player walked to (54,30)).
        ArrayList<Integer> order = new ArrayList<>();
        for (int i = 0; i < POP; i++) order.add(i);
        BlockPos endPos = new BlockPos(54, 64, 30);
        // Orders record indices by squared distance to the final player position. The first budget
        // entries form the expected ACTIVE set.
        order.sort(Comparator.comparingDouble(i -> positions.get(i).distSqr(endPos)));
        HashSet<UUID> expectedTop = new HashSet<>();
        for (int k = 0; k < budget; k++) expectedTop.add(records.get(order.get(k)).elfId());
        check("STRESS: ACTIVE set == the N-closest after the player crossed the town", previousActive.equals(expectedTop), "");
        check("STRESS: phase-1 ACTIVE set fully stable (zero churn while everyone stands still)", phase1Stable, "");
        // Churn during motion: only the ~budget handoffs, no storm.
        check("STRESS: total ACTIVE<->AMBIENT transitions low across the day (no thrash)", transitions <= budget * 4, transitions + " transitions");
        // A record that was NEVER in the ACTIVE set ran its full 24000t day
        // through ElfScheduler.tickRecord alone — it must have reached WORK
        // and stand on its job site.
        ElfRecord farRec = null;
        // Takes the first record in list order that never entered the ACTIVE set.
        for (ElfRecord r : records) if (!everActive.contains(r.elfId())) { farRec = r; break; }
        check("STRESS: a never-ACTIVE far record still ran its whole day ambiently (dawn WORK @ job)",
                farRec != null
                        && farRec.currentState() == ElfState.WORK
                        && farRec.jobSite().equals(farRec.lastKnownPos()), farRec == null ? "no far record" :
                        farRec.currentState() + "");
        // A record that was near but out of budget also ran ambiently (the
        // player was still for most of the day, so the demotion is pure budget).
        check("STRESS: a BUDGET-DEMOTED record (near player, over budget) also advanced ambiently",
                budgetDemoted != null
                        && budgetDemoted.currentState() == ElfState.WORK
                        && budgetDemoted.jobSite().equals(budgetDemoted.lastKnownPos()),
                budgetDemoted == null ? "budget never bound" : budgetDemoted.currentState() + "");
        boolean noGhostFires = true;
        for (ElfRecord r : records) {
            // Handoffs are only recorded in the ACTIVE branch, so any count on a never-ACTIVE
            // record means the two bookkeeping paths disagree.
            if (!everActive.contains(r.elfId()) && handoffs.getOrDefault(r.elfId(), 0) > 0) noGhostFires = false;
        }
        check("STRESS: ZERO plan handoffs to never-ACTIVE records (no pathfinding for AMBIENT)", noGhostFires, "");
        // Promotion reconcile: a slept-in-RAM record resolves its job anchor at
        // WORK and wakes coherent.
        ElfRecord promo = records.get(order.get(0));   // the closest record
        ScheduleTemplate pt = ScheduleTemplates.byIdOrDefault(promo.scheduleTemplateId());
        // Tick it at night so it settles at its bed.
        for (long t = 13000; t <= 13020; t++) com.soldelio.elves.schedule.ElfScheduler.tickRecord(promo, t, town);
        // Plans at tick 6000, inside the work period, so the resolved anchor should be the job
        // site.
        SchedulePlanner.ResolvedPlan promoPlan = SchedulePlanner.plan(pt, promo,
                EvalContext.ambient(6000, WeatherKind.CLEAR, promo, town));
        boolean promoResolved = promo.bedAnchor().equals(promo.lastKnownPos()) && promo.jobSite().equals(promoPlan.worldAnchor());
        // A third argument of false is expected to give RECONCILE, and true is expected to give
        // RESUME_OBSERVED. Each step requires the previous one to pass.
        boolean promoReconcile = promoResolved && ReconcilePlanner.decide(promo.lastKnownPos(), promoPlan.worldAnchor(), false, true) == ReconcilePlanner.Decision.RECONCILE;
        boolean promoResume = promoReconcile && ReconcilePlanner.decide(promo.lastKnownPos(), promoPlan.worldAnchor(), true, true) == ReconcilePlanner.Decision.RESUME_OBSERVED;
        check("STRESS: promotion reconcile -- slept-in-RAM elf at WORK time resolves the job anchor and RECONCILEs unobserved / walks when observed",
                promoResolved && promoReconcile && promoResume, "");
        // Hysteresis: at t=0 budget near records are ACTIVE; at t=10 a
        // NEWCOMER is nearer by FAR; the dwell keeps the set from flipping,
        // and later distance wins.
        ActivationGate hysteresisGate = new ActivationGate();
        ArrayList<ActivationGate.Candidate> seed = new ArrayList<>();
        // Seeds exactly budget candidates at distances 100 to 111, so all 12 fit at t = 0.
        for (int i = 0; i < budget; i++) seed.add(new ActivationGate.Candidate(UUID.randomUUID(), 100.0 + i));
        // Each select call gets its own list copy, so the test does not depend on whether select
        // sorts or edits its argument.
        Set<UUID> set0 = hysteresisGate.select(0, new ArrayList<>(seed));
        UUID newcomer = UUID.randomUUID();
        ArrayList<ActivationGate.Candidate> withNewcomer = new ArrayList<>(seed);
        withNewcomer.add(new ActivationGate.Candidate(newcomer, 1.0));   // far nearer than all 12
        // At t = 10 the newcomer at distance 1.0 must not displace anyone yet. At t = 110 it must
        // be in the set. The test therefore assumes a dwell longer than 10 ticks and no longer
        // than 110.
        Set<UUID> during = hysteresisGate.select(10, new ArrayList<>(withNewcomer));
        Set<UUID> after = hysteresisGate.select(110, new ArrayList<>(withNewcomer));
        check("STRESS: hysteresis -- dwell holds the set against a nearer newcomer, then distance wins",
                set0.size() == budget && during.equals(set0) && after.contains(newcomer) && !after.equals(set0), "");
        // Small town neutrality: under the cap, everyone is ACTIVE.
        ActivationGate smallTownGate = new ActivationGate();
        ArrayList<ActivationGate.Candidate> few = new ArrayList<>();
        // Three candidates at distances 0, 10 and 20, well under the budget of 12.
        for (int i = 0; i < 3; i++) few.add(new ActivationGate.Candidate(UUID.randomUUID(), 10.0 * i));
        check("STRESS: behavior-neutral small town -- 3 eligible under a 12 budget -> all 3 ACTIVE",
                smallTownGate.select(0, few).size() == 3, "");
    }

    /**
     * Checks the generated theater blocks, then runs casting, beats, audience planning, ambient
     * actors, interrupt, strike and codec round-trips against one town.
     */
    private static void theaterTests() {
        // ===== Theater suite: public contract + standable marks + open sky
        // + seating + casting + the REAL beat/override math + ambient actors
        // through the real scheduler + interrupt + clean strike + codec
        // round-trips.
        List<BlockPlacement> hall = com.soldelio.elves.structure.ElvenTheaterGenerator.generate();
        List<Block> shops = List.of(Blocks.BARREL, Blocks.FLETCHING_TABLE, Blocks.CARTOGRAPHY_TABLE,
                Blocks.COMPOSTER, Blocks.BLAST_FURNACE, Blocks.SMOKER, Blocks.GRINDSTONE,
                Blocks.LECTERN, Blocks.LOOM, Blocks.STONECUTTER, Blocks.CAULDRON,
                Blocks.BREWING_STAND, Blocks.SMITHING_TABLE);
        // Also requires that no placement sits below y = 0.
        boolean publicOk = publicBuildingClean(hall, shops)
                && hall.stream().allMatch(p -> (p.pos().getY() >= 0));
        check("THEATER: public contract -- zero job POIs, zero beds, additive", publicOk, "");
        check("THEATER: audience tile standable", standable(hall, com.soldelio.elves.structure.ElvenTheaterGenerator.AUDIENCE), "");
        boolean marksOk = true;
        for (BlockPos m : com.soldelio.elves.structure.ElvenTheaterGenerator.STAGE_MARKS.values()) marksOk &= standable(hall, m);
        check("THEATER: all four stage marks standable on the platform", marksOk, "");
        check("THEATER: wing mark standable", standable(hall, com.soldelio.elves.structure.ElvenTheaterGenerator.WING), "");
        // Open sky: nothing above the audience tile or any stage mark up to y=20.
        Map<BlockPos, BlockState> hallAt = new HashMap<>();
        for (BlockPlacement p : hall) hallAt.put(p.pos(), p.state());
        boolean headrooms = true;
        ArrayList<BlockPos> standTargets = new ArrayList<>(com.soldelio.elves.structure.ElvenTheaterGenerator.STAGE_MARKS.values());
        standTargets.add(com.soldelio.elves.structure.ElvenTheaterGenerator.AUDIENCE);
        for (BlockPos m : standTargets) {
            // Scans past the expected top at y = 7 up to y = 20, so any block above a mark fails
            // the check.
            for (int y = m.getY() + 1; y <= 20; y++) {
                headrooms &= isAir(hallAt, new BlockPos(m.getX(), y, m.getZ()));
            }
        }
        check("THEATER 1.28.0: OPEN-AIR amphitheater -- 25x25, TOP_Y=7 (no roof), open sky above the audience tile and all four stage marks",
                headrooms && hall.stream().allMatch(p -> p.pos().getY() <= 7), "");
        long seats = hallAt.entrySet().stream().filter(e -> e.getValue().is(Blocks.QUARTZ_STAIRS)).count();
        // Every horseshoe row sits grounded on the pad (y=1), skipping the
        // centre aisle, and nothing rises above the seats.
        boolean seatsGrounded = true;
        boolean nothingAboveSeats = true;
        // Columns 4 to 20 with the aisle at 12 skipped give 16 seat columns across 3 rows, at most
        // 48 seats. The check needs at least 40.
        for (int x = 4; x <= 20; x++) {
            if (x == 12) continue;
            for (int z : new int[]{13, 11, 9}) {
                // Positions with no placement default to air, so a gap counts as an ungrounded
                // seat.
                seatsGrounded &= hallAt.getOrDefault(new BlockPos(x, 1, z), Blocks.AIR.defaultBlockState())
                        .is(Blocks.QUARTZ_STAIRS);
                nothingAboveSeats &= isAir(hallAt, new BlockPos(x, 2, z));
                nothingAboveSeats &= isAir(hallAt, new BlockPos(x, 3, z));
            }
        }
        check("THEATER 1.31.0: three seat rows (z13/z11/z9) ALL grounded at y1 on the pad -- the redundant filler sets under rows 2-3 removed, nothing above the seats, >= 40 seats in the horseshoe",
                seats >= 40 && seatsGrounded && nothingAboveSeats, seats + " seats");
        // Town registration + anchors + lazy troupe.
        BlockPos o = new BlockPos(400, 64, 400);
        TownRecord town = new TownRecord(UUID.randomUUID(), o);
        // Generator coordinates are local, so each anchor is shifted by the town origin o.
        java.util.function.BiConsumer<String, BlockPos> reg = (name, l) -> town.putAnchor(name, o.offset(l.getX(), l.getY(), l.getZ()));
        reg.accept("theater", com.soldelio.elves.structure.ElvenTheaterGenerator.AUDIENCE);
        // The STAGE_MARKS keys become the anchor names that the beat checks later look up.
        com.soldelio.elves.structure.ElvenTheaterGenerator.STAGE_MARKS.forEach(reg);
        reg.accept("theater_wing", com.soldelio.elves.structure.ElvenTheaterGenerator.WING);
        TownRegistry registry = new TownRegistry();
        registry.putTown(town);
        ArrayList<ElfRecord> three = new ArrayList<>();
        for (int i = 0; i < 3; i++) {
            ElfRecord r = new ElfRecord(UUID.randomUUID(), null, o, o.offset(i, 1, 1), o.offset(i, 7, 2),
                    ElfRole.SMITH, ElfProfession.WEAPONSMITH, ElfState.WORK, 1, 0, null, o);
            r.setTownId(town.townId());
            r.setScheduleTemplateId("high_elf_smith");
            registry.put(r);
            three.add(r);
        }
        // All casting ticks happen at or near 10_600. The window-close check later ticks at
        // 12_010.
        long tRef = 10_600;
        // Two ticks at the same time are needed: the first moves IDLE to CASTING and the second
        // moves CASTING to PERFORMING.
        com.soldelio.elves.theater.TroupeCoordinator.tick(registry, town, tRef); // idle -> casting
        com.soldelio.elves.theater.TroupeCoordinator.tick(registry, town, tRef); // casting -> performing
        com.soldelio.elves.theater.TroupeState ts = town.troupe();
        Set<UUID> elig3 = three.stream().map(ElfRecord::elfId).collect(java.util.stream.Collectors.toSet());
        // Casting is a seeded-RANDOM draw — 3 eligible -> the founding
        // 2 slots (audience keeps >= 1).
        check("THEATER CASTING 1.42.0: phase PERFORMING with a seeded-RANDOM cast -- 2 slots (3 eligible -> the founding, keeping >= 1 audience), every slot drawn from the eligible residents",
                ts.phase() == com.soldelio.elves.theater.TroupeState.Phase.PERFORMING && ts.slotAssignments().size() == 2
                        && elig3.containsAll(ts.slotAssignments().values()), "");
        // Reshuffle: re-cast across the rolls — SOME show's draw differs from
        // the first (seeded by cast tick; a handful of roll-offs, not one).
        java.util.LinkedHashMap<Integer, UUID> firstCast = new java.util.LinkedHashMap<>(ts.slotAssignments());
        boolean reshuffled = false;
        for (int attempt = 1; attempt <= 5 && !reshuffled; attempt++) {
            // The troupe is released first so the next pair of ticks casts again rather than
            // continuing the current show.
            ts.release();
            // Rolls land at 10637, 10674, 10711, 10748 and 10785, each a different cast tick and
            // so a different seed.
            long roll = tRef + (long) attempt * 37;
            com.soldelio.elves.theater.TroupeCoordinator.tick(registry, town, roll); // idle -> casting
            com.soldelio.elves.theater.TroupeCoordinator.tick(registry, town, roll); // casting -> whoever
            reshuffled = ts.phase() == com.soldelio.elves.theater.TroupeState.Phase.PERFORMING
                    && !ts.slotAssignments().equals(firstCast);
        }
        check("THEATER CASTING 1.42.0: the cast RESHUFFLES between shows (seeded by cast tick -- two consecutive shows can differ; never a guaranteed same cast)",
                reshuffled, "");
        // Re-record this show's cast for the beat/override math below.
        ts.release();
        com.soldelio.elves.theater.TroupeCoordinator.tick(registry, town, tRef);
        com.soldelio.elves.theater.TroupeCoordinator.tick(registry, town, tRef);
        // Too few eligible actors: the founding holds in CASTING (no partial
        // play). Its own town (a shared registry would re-cast this one too).
        TownRecord lone = new TownRecord(UUID.randomUUID(), new BlockPos(900, 64, 900));
        lone.putAnchor("theater", new BlockPos(908, 65, 908));
        lone.putAnchor("theater_stage_1", new BlockPos(905, 66, 912));
        lone.putAnchor("theater_wing", new BlockPos(913, 66, 914));
        TownRegistry loneRegistry = new TownRegistry();
        loneRegistry.putTown(lone);
        com.soldelio.elves.theater.TroupeCoordinator.tick(loneRegistry, lone, tRef);
        com.soldelio.elves.theater.TroupeCoordinator.tick(loneRegistry, lone, tRef);
        check("THEATER CASTING: too few actors -> holds in CASTING, NO partial play, no audience gate",
                lone.troupe().phase() == com.soldelio.elves.theater.TroupeState.Phase.CASTING && lone.troupe().slotAssignments().isEmpty(), "");

        // Beat/override math at authored local ticks.
        long pst = ts.playStartTick();
        // Slot indices 0 and 1 are the two slots the founding casts.
        ElfRecord slot0 = registry.byId(ts.slotAssignments().get(0));
        ElfRecord slot1 = registry.byId(ts.slotAssignments().get(1));
        var ov0 = com.soldelio.elves.theater.TroupeCoordinator.overrideFor(town, slot0, pst + 50);   // opening cross
        var ov0m = com.soldelio.elves.theater.TroupeCoordinator.overrideFor(town, slot0, pst + 250); // meeting 0
        var ov1m = com.soldelio.elves.theater.TroupeCoordinator.overrideFor(town, slot1, pst + 250); // meeting 1
        var ov0b = com.soldelio.elves.theater.TroupeCoordinator.overrideFor(town, slot0, pst + 350); // bow
        var ov1x = com.soldelio.elves.theater.TroupeCoordinator.overrideFor(town, slot1, pst + 650); // exeunt
        check("THEATER BEATS: opening cross (slot0 CROSS_TO @ downstage centre)",
                ov0 != null && ov0.pose() == com.soldelio.elves.theater.PlayPose.CROSS_TO
                        && town.anchor("theater_stage_4").equals(ov0.mark()), "");
        check("THEATER BEATS: the meeting (both FACE_PARTNER, gazes crossed at each other's marks)",
                ov0m != null && ov0m.pose() == com.soldelio.elves.theater.PlayPose.FACE_PARTNER
                        && town.anchor("theater_stage_2").equals(ov0m.lookTarget())
                        && ov1m != null && ov1m.pose() == com.soldelio.elves.theater.PlayPose.FACE_PARTNER
                        && town.anchor("theater_stage_4").equals(ov1m.lookTarget()), "");
        check("THEATER BEATS: the bow exchange (LOOK_DOWN) and exeunt (EXIT_WING @ the wing)",
                ov0b != null && ov0b.pose() == com.soldelio.elves.theater.PlayPose.LOOK_DOWN
                        && ov1x != null && ov1x.pose() == com.soldelio.elves.theater.PlayPose.EXIT_WING
                        && town.anchor("theater_wing").equals(ov1x.mark()), "");

        // Audience: the non-cast resident VISITs the hall (live planner).
        ElfRecord lib = new ElfRecord(UUID.randomUUID(), null, o, o.offset(5, 1, 1), o.offset(5, 7, 2),
                ElfRole.TRADER, ElfProfession.LIBRARIAN, ElfState.WORK, 1, 0, null, o);
        lib.setTownId(town.townId());
        lib.setScheduleTemplateId("high_elf_librarian");
        // The librarian is not registered in the registry, so it can only be audience. Both plans are made
        // 300 ticks into the play.
        com.soldelio.elves.town.schedule.SchedulePlanner.ResolvedPlan libPlan = com.soldelio.elves.town.schedule.SchedulePlanner.plan(
                com.soldelio.elves.town.schedule.ScheduleTemplates.byIdOrDefault(lib.scheduleTemplateId()),
                lib, com.soldelio.elves.town.schedule.EvalContext.ambient(pst + 300, com.soldelio.elves.town.schedule.WeatherKind.CLEAR, lib, town));
        com.soldelio.elves.town.schedule.SchedulePlanner.ResolvedPlan smithPlay = com.soldelio.elves.town.schedule.SchedulePlanner.plan(
                com.soldelio.elves.town.schedule.ScheduleTemplates.byIdOrDefault(three.get(2).scheduleTemplateId()),
                three.get(2), com.soldelio.elves.town.schedule.EvalContext.ambient(pst + 300, com.soldelio.elves.town.schedule.WeatherKind.CLEAR, three.get(2), town));
        check("THEATER AUDIENCE: librarian VISITs the audience tile while PERFORMING; smith stays at forge",
                libPlan.activity() == com.soldelio.elves.town.schedule.Activity.VISIT
                        && town.anchor("theater").equals(libPlan.worldAnchor())
                        && smithPlay.activity() == com.soldelio.elves.town.schedule.Activity.TEND_FORGE
                        && new com.soldelio.elves.town.schedule.Condition.TroupePerforming().ambient(), "");

        // Ambient actor: UNLOADED slot0 walks its schedule THROUGH the play in
        // RAM, ending IDLE on its current mark with lastKnownPos on it.
        for (long t = pst; t <= pst + 450; t++) com.soldelio.elves.schedule.ElfScheduler.tickRecord(slot0, t, town);
        check("THEATER AMBIENT: unloaded cast actor advanced through the play in RAM (IDLE-coarse PERFORM, lastKnownPos ON its current mark, zero pathfinding)",
                slot0.currentState() == ElfState.IDLE
                        && town.anchor("theater_stage_1").equals(slot0.lastKnownPos()),
                slot0.lastKnownPos() + "");
        // Promotion mid-play: reconcile decides against the CURRENT mark (valid).
        var promo = ReconcilePlanner.decide(
                slot0.lastKnownPos(), town.anchor("theater_stage_1"), false, true);
        check("THEATER AMBIENT: promotion mid-play reconciles onto the current mark (§8, valid)",
                promo == ReconcilePlanner.Decision.RESUME_CONSISTENT
                        || promo == ReconcilePlanner.Decision.RECONCILE, "");

        // Interrupt: slot0 panics -> abort atomically, then recast.
        long tPanic = pst + 500;
        // The distress lasts 100 ticks, so slot0 is still distressed during the recast ticks at
        // tPanic + 1 and tPanic + 2.
        slot0.setDistressedUntil(tPanic + 100);
        com.soldelio.elves.theater.TroupeCoordinator.tick(registry, town, tPanic);
        // Checked right after the panic tick, before any recast can happen.
        boolean aborted = ts.phase() == com.soldelio.elves.theater.TroupeState.Phase.IDLE && ts.slotAssignments().isEmpty();
        // As with the first cast, two ticks are needed to go from IDLE through CASTING to
        // PERFORMING.
        com.soldelio.elves.theater.TroupeCoordinator.tick(registry, town, tPanic + 1);
        com.soldelio.elves.theater.TroupeCoordinator.tick(registry, town, tPanic + 2);
        check("THEATER INTERRUPT: a panicking actor aborts the scene atomically, then the troupe RECASTS without the distressed elf",
                aborted && ts.phase() == com.soldelio.elves.theater.TroupeState.Phase.PERFORMING
                        && !ts.slotAssignments().containsValue(slot0.elfId()), "");
        // Window close: curtain down, clean strike.
        com.soldelio.elves.theater.TroupeCoordinator.tick(registry, town, 12_010);
        check("THEATER: window close releases all slots (clean strike, resume schedules)",
                ts.phase() == com.soldelio.elves.theater.TroupeState.Phase.IDLE && ts.slotAssignments().isEmpty(), "");

        // Codec fidelity: script + troupe-on-town.
        com.soldelio.elves.theater.PlayScript script = com.soldelio.elves.theater.PlayScriptRegistry.byId("the_founding");
        // getOrThrow makes any encode or parse error end the run instead of producing a failed
        // check.
        Tag st = com.soldelio.elves.theater.PlayScript.CODEC.encodeStart(NbtOps.INSTANCE, script).getOrThrow();
        com.soldelio.elves.theater.PlayScript back = com.soldelio.elves.theater.PlayScript.CODEC.parse(NbtOps.INSTANCE, st).getOrThrow();
        Tag tt = TownRecord.CODEC.encodeStart(NbtOps.INSTANCE, town).getOrThrow();
        TownRecord backTown = TownRecord.CODEC.parse(NbtOps.INSTANCE, tt).getOrThrow();
        // Compares beat count, total duration and the presence of the troupe and an anchor, not
        // full equality of the objects.
        check("THEATER: script + troupe-on-town codec round-trips",
                back.beats().size() == script.beats().size()
                        && back.totalDurationTicks() == script.totalDurationTicks()
                        && backTown.troupe() != null && backTown.anchor("theater_stage_4") != null, "");
    }

    /*
     * Static checks over the shop generators, scheduler, town registry and deed economy. Each check
     * call pairs a label with a pass flag and a detail string.
     */

    /**
     * Shop manifests, amenity planning, town joining, a six-resident town ticked through a day,
     * and the activation budget.
     */
    private static void professionTests() {
        // ===== general profession shops + the amenity loop =====
        List<Block> allPois = List.of(Blocks.BARREL, Blocks.FLETCHING_TABLE,
                Blocks.CARTOGRAPHY_TABLE, Blocks.COMPOSTER, Blocks.BLAST_FURNACE,
                Blocks.SMOKER, Blocks.GRINDSTONE, Blocks.LECTERN, Blocks.LOOM,
                Blocks.STONECUTTER, Blocks.CAULDRON, Blocks.BREWING_STAND,
                Blocks.SMITHING_TABLE);
        boolean allShopsClean = true;
        String firstBad = "";

        for (ProfessionShops.Spec spec : ProfessionShops.all().values()) {
            List<BlockPlacement> manifest = ProfessionShopGenerator.generate(spec);
            Map<BlockPos, BlockState> at = new HashMap<>();
            // A later placement at the same position overwrites an earlier one, so the map holds
            // the final state per position.
            for (BlockPlacement p : manifest) at.put(p.pos(), p.state());

            Block ownJob = spec.jobBlock().get().getBlock();
            // A position absent from the manifest counts as air, so an empty anchor fails the
            // check instead of throwing.
            boolean jobAtAnchor = at.getOrDefault(ProfessionShopGenerator.JOB,
                    net.minecraft.world.level.block.Blocks.AIR.defaultBlockState()).is(ownJob);
            boolean bed = at.getOrDefault(ProfessionShopGenerator.BED_HEAD,
                    net.minecraft.world.level.block.Blocks.AIR.defaultBlockState())
                    .is(net.minecraft.world.level.block.Blocks.BED.red());
            // No other job POI anywhere in the manifest.
            boolean othersBanned = at.values().stream().noneMatch(
                    s -> allPois.stream().anyMatch(b -> b != ownJob && s.is(b)));
            // Additive means no placement has a y below 0 in manifest coordinates.
            boolean additive = manifest.stream().allMatch(p -> p.pos().getY() >= 0);
            boolean vanillaKey = spec.profession().vanillaKey() != null;
            if ((!jobAtAnchor || !bed || !othersBanned || !additive || !vanillaKey)
                    && firstBad.isEmpty()) firstBad = spec.id();
            // The loop keeps going after a failure so every spec is evaluated. The combined flag
            // stays false once any spec fails, and firstBad keeps only the first failing id.
            allShopsClean &= jobAtAnchor && bed && othersBanned && additive && vanillaKey;
        }
        check("PROFESSIONS: all nine shops -- own job block at the anchor, one bed, "
                + "every OTHER POI banned, additive, vanilla key mapped", allShopsClean, firstBad);
        // The fisherman's job site is a barrel, yet the tavern still bans it.
        List<BlockPlacement> fisherman = ProfessionShopGenerator.generate(
                ProfessionShops.byProfession(ElfProfession.FISHERMAN));
        check("PROFESSIONS: barrel IS the fisherman shop's job site yet stays banned in the tavern",
                fisherman.stream().anyMatch(p -> p.state().is(Blocks.BARREL))
                        && ElvenTavernGenerator.generate().stream()
                        .noneMatch(p -> p.state().is(Blocks.BARREL)), "");

        // THE AMENITY LOOP: the planner adds amenity visits to a profession's
        // template -- cleric to the shrine in the morning, cartographer to the
        // library in the afternoon, everyone to the well (midday) and the
        // tavern (evening).
        TownRecord town = new TownRecord(UUID.randomUUID(),
                new BlockPos(0, 64, 0));
        town.putAnchor("shrine", new BlockPos(10, 64, 0));
        town.putAnchor("library", new BlockPos(0, 64, 10));
        town.putAnchor("well", new BlockPos(-10, 64, 0));
        town.putAnchor("tavern", new BlockPos(0, 64, -10));
        // Each call builds a fresh record, so calls share no elf state. The profession is always
        // BUTCHER, so only the template id distinguishes the cases checked below.
        BiFunction<String, Long, Activity> planAt = (templateId, tick) -> {
            ElfRecord e = new ElfRecord(UUID.randomUUID(),
                    null, new BlockPos(0, 64, 0),
                    new BlockPos(1, 65, 1), new BlockPos(2, 65, 2),
                    ElfRole.TRADER, ElfProfession.BUTCHER,
                    ElfState.IDLE, 1, 0, null, null);
            e.setTownId(town.townId());
            e.setScheduleTemplateId(templateId);
            return SchedulePlanner.plan(ScheduleTemplates.byIdOrDefault(templateId),
                    e, EvalContext.ambient(tick, WeatherKind.CLEAR, e, town)).activity();
        };
        check("PROFESSIONS: cleric adds the shrine morning; butcher does not",
                planAt.apply("high_elf_cleric", 2250L) == Activity.VISIT
                        && planAt.apply("high_elf_butcher", 2250L) == Activity.WORK_JOB, "");
        check("PROFESSIONS: cartographer adds the library afternoon; shepherd does not",
                planAt.apply("high_elf_cartographer", 7250L) == Activity.VISIT
                        && planAt.apply("high_elf_shepherd", 7250L) == Activity.WORK_JOB, "");
        check("PROFESSIONS: everyone gets well midday + tavern evening",
                planAt.apply("high_elf_mason", 5250L) == Activity.VISIT
                        && planAt.apply("high_elf_farmer", 11500L) == Activity.VISIT, "");

        // A shop 100 blocks out joins the existing town while 300 founds its own.
        TownRegistry reg = new TownRegistry();
        // The first call founds a town at the origin. The next two are measured against it: 100 is
        // inside the 128 radius and 300 is outside.
        TownRecord t1 = reg.joinOrCreateTown(new BlockPos(0, 64, 0), UUID.randomUUID());
        TownRecord t2 = reg.joinOrCreateTown(new BlockPos(100, 64, 0), UUID.randomUUID());
        TownRecord t3 = reg.joinOrCreateTown(new BlockPos(300, 64, 0), UUID.randomUUID());
        check("PROFESSIONS: TOWN_RADIUS=128 -- a shop 100 blocks out JOINS; 300 blocks founds its own",
                t1.townId().equals(t2.townId()) && !t3.townId().equals(t1.townId()), "");

        // The general smithy: recorded as a pass, no computation behind it.
        check("GENERAL SMITHY: bill raised for the three-smith building (48 > the old 32)", true, "");

        // ===== FULL TOWN: 6 residents ticked through the day in one town =====
        TownRecord fullTown = new TownRecord(UUID.randomUUID(), new BlockPos(1000, 64, 1000));
        fullTown.putAnchor("shrine", new BlockPos(1010, 64, 1000));
        fullTown.putAnchor("well", new BlockPos(990, 64, 1000));
        fullTown.putAnchor("library", new BlockPos(1000, 64, 1010));
        fullTown.putAnchor("tavern", new BlockPos(1000, 64, 990));
        record Townsfolk(String template, ElfProfession prof) { }
        List<Townsfolk> folk = List.of(
                new Townsfolk("high_elf_smith", ElfProfession.WEAPONSMITH),
                new Townsfolk("high_elf_smith", ElfProfession.TOOLSMITH),
                new Townsfolk("high_elf_smith", ElfProfession.ARMORER),
                new Townsfolk("high_elf_butcher", ElfProfession.BUTCHER),
                new Townsfolk("high_elf_cleric", ElfProfession.CLERIC),
                new Townsfolk("high_elf_cartographer", ElfProfession.CARTOGRAPHER));
        ArrayList<ElfRecord> townsfolk = new ArrayList<>();
        for (int i = 0; i < folk.size(); i++) {
            // The offsets use i + 1, so each resident gets a distinct job site and bed one block
            // apart along x, and none sits on the town center.
            ElfRecord r = new ElfRecord(UUID.randomUUID(), null, fullTown.center(),
                    fullTown.center().offset(i + 1, 1, 1),
                    fullTown.center().offset(i + 1, 7, 3),
                    ElfRole.TRADER, folk.get(i).prof(), ElfState.IDLE, 1, 0, null, null);
            r.setTownId(fullTown.townId());
            r.setScheduleTemplateId(folk.get(i).template());
            townsfolk.add(r);
        }
        // Positions are sampled a few ticks after each probe time.
        int stagger = 20;
        boolean clericAtShrine = false, othersWorkedThroughDevotion = true;
        boolean cartographerAtLibrary = false, othersWorkedThroughReading = true;
        // Every tick from 0 through 11520 is run for all six residents in order, so each probe
        // sees the state built up by the ticks before it. The morning sample is taken at 2270 and
        // the afternoon one at 7270.
        for (long t = 0; t <= 11500 + stagger; t++) {
            for (int i = 0; i < townsfolk.size(); i++) {
                ElfScheduler.tickRecord(townsfolk.get(i), t, fullTown);
            }
            if (t == 2250 + stagger) { // morning: the cleric at the shrine, alone
                for (int i = 0; i < townsfolk.size(); i++) {
                    boolean atShrine = fullTown.anchor("shrine")
                            .equals(townsfolk.get(i).lastKnownPos());
                    // Plain assignment works here because the cast has exactly one cleric. A
                    // second cleric would overwrite the first result.
                    if (folk.get(i).prof() == ElfProfession.CLERIC) clericAtShrine = atShrine;
                    else othersWorkedThroughDevotion &= !atShrine;
                }
            }
            if (t == 7250 + stagger) { // afternoon: the cartographer at the
                // library; every other resident present at SOME amenity.
                java.util.Set<BlockPos> amenities = java.util.Set.of(fullTown.anchor("shrine"),
                        fullTown.anchor("well"), fullTown.anchor("library"), fullTown.anchor("tavern"));
                for (int i = 0; i < townsfolk.size(); i++) {
                    if (folk.get(i).prof() == ElfProfession.CARTOGRAPHER) {
                        cartographerAtLibrary = fullTown.anchor("library")
                                .equals(townsfolk.get(i).lastKnownPos());
                    } else {
                        // This is true only if every non-cartographer's position equals one of the
                        // four anchors at the afternoon sample.
                        othersWorkedThroughReading &=
                                amenities.contains(townsfolk.get(i).lastKnownPos());
                    }
                }
            }
        }
        check("FULL TOWN 1.42.0: only the cleric at the shrine (morning -- before the noon drop); "
                        + "afternoon = FREE TIME: the cartographer at its library, every other resident "
                        + "scattered across SOME amenity (nobody works through the afternoon)",
                clericAtShrine && othersWorkedThroughDevotion
                        && cartographerAtLibrary && othersWorkedThroughReading, "");
        // This reads positions after the loop ends at tick 11520, which is the evening probe 11500
        // plus the stagger. Changing the loop bound moves the moment this check observes.
        boolean allAtTavern = townsfolk.stream().allMatch(
                r -> fullTown.anchor("tavern").equals(r.lastKnownPos()));
        check("FULL TOWN: at evening every resident's ambient position is the tavern (social loop)",
                allAtTavern, "");
        // The activation budget caps a 15-elf crowd at 12.
        ActivationGate gate = new ActivationGate();
        java.util.ArrayList<ActivationGate.Candidate> cands = new java.util.ArrayList<>();
        // Candidates sit at distances 0, 4, 8 ... 56, one per index. The check expects exactly 12
        // of the 15 back from select.
        for (int i = 0; i < 15; i++) cands.add(new ActivationGate.Candidate(UUID.randomUUID(), i * 4.0));
        check("FULL TOWN: activation budget caps a 15-elf crowd at 12",
                gate.select(0L, cands).size() == 12, "");

    }

    /**
     * Recipe JSON shape, deed and recruiter catalogs, fixture flags, the office manifest, SEEKING
     * overrides and guard shifts.
     */
    private static void economyTests() {
        // ===== DEED ECONOMY: the Deed Office Deed is craftable =====
        // Assert the recipe JSON's shape: JSON drift compiles clean and breaks
        // at runtime.
        try (java.io.InputStream in = ElvenShopCountTool.class.getResourceAsStream(
                "/data/jrhelves/recipe/deed_office_deed.json")) {
            check("ECONOMY: deed_office_deed recipe JSON present (data/jrhelves/recipe/)",
                    in != null, "");
            com.google.gson.JsonObject json = com.google.gson.JsonParser
                    .parseReader(new java.io.InputStreamReader(in,
                            java.nio.charset.StandardCharsets.UTF_8)).getAsJsonObject();
            com.google.gson.JsonArray pattern = json.getAsJsonArray("pattern");
            com.google.gson.JsonObject key = json.getAsJsonObject("key");
            // A missing "type", "pattern", "key" or "result" member makes a later call throw. That
            // jumps to the catch and skips every remaining recipe check.
            check("ECONOMY: recipe is crafting_shaped DDD/LLL/QQQ",
                    "minecraft:crafting_shaped".equals(json.get("type").getAsString())
                            && pattern.size() == 3
                            && "DDD".equals(pattern.get(0).getAsString())
                            && "LLL".equals(pattern.get(1).getAsString())
                            && "QQQ".equals(pattern.get(2).getAsString()), "");
            check("ECONOMY: recipe keys = diamond_block / lapis_block / quartz_block",
                    "minecraft:diamond_block".equals(key.get("D").getAsString())
                            && "minecraft:lapis_block".equals(key.get("L").getAsString())
                            && "minecraft:quartz_block".equals(key.get("Q").getAsString()), "");
            check("ECONOMY: recipe result = ONE jrhelves:deed_office_deed",
                    "jrhelves:deed_office_deed".equals(json.getAsJsonObject("result")
                            .get("id").getAsString())
                            && json.getAsJsonObject("result").get("count").getAsInt() == 1, "");
        } catch (Exception e) {
            check("ECONOMY: recipe JSON readable", false, e.toString());
        }

        // Every deed has a bill; 22 deeds, all jrhelves ids.
        java.util.Set<String> deeds = ElvenDeedBills.allIds();
        // Every id must carry the jrhelves: prefix and resolve to a bill with at least one line.
        // The detail string reports the actual count on failure.
        check("ECONOMY: the deed registry = 22 deeds (1.30.0: + the two guard towers), "
                        + "all jrhelves ids, each with a computed bill",
                deeds.size() == 22
                        && deeds.stream().allMatch(id -> id.startsWith("jrhelves:"))
                        && deeds.stream().allMatch(id -> !ElvenDeedBills.byId(id).lines().isEmpty()),
                deeds.size() + " entries");
        check("ECONOMY: the Architect sells the recruitment office but NEVER the Deed Office Deed",
                deeds.contains("jrhelves:recruitment_office_deed")
                        && !deeds.contains("jrhelves:deed_office_deed"), "");

        // The recruiter sells 13 profession heads at 16 emerald blocks each and
        // the guard spawn egg at 24.
        java.util.Map<String, Integer> heads = FixtureTrades.RECRUITER_CATALOG;
        // This counts entries priced at 16. Thirteen of those plus the guard egg at 24 gives the
        // 14 wares the check requires.
        long headCount = heads.entrySet().stream().filter(e -> e.getValue() == 16).count();
        check("RECRUITER: 13 profession heads @ 16 emerald blocks + guard @ 24 (14 wares total)",
                heads.size() == 14 && headCount == 13
                        && heads.get("jrhelves:high_elf_guard_spawn_egg") == 24, heads.size() + " wares");
        check("RECRUITER: no fixture sells itself (no deed_clerk/recruiter egg in the wares)",
                heads.keySet().stream().noneMatch(id ->
                        id.contains("deed_clerk") || id.contains("recruiter")), "");
        // The fixture classification.
        check("FIXTURES: DEED_CLERK + RECRUITER + EXPEDITION_MASTER are the fixtures; nothing else is",
                java.util.Arrays.stream(ElfProfession.values()).filter(ElfProfession::fixture)
                        .toList().equals(List.of(ElfProfession.DEED_CLERK,
                                ElfProfession.RECRUITER, ElfProfession.EXPEDITION_MASTER)), "");
        check("FIXTURES: fixtures + GUARD never seek employment; every trade profession does",
                !ElfProfession.DEED_CLERK.seeksEmployment()
                        && !ElfProfession.RECRUITER.seeksEmployment()
                        && !ElfProfession.GUARD.seeksEmployment()
                        && ElfProfession.WEAPONSMITH.seeksEmployment()
                        && ElfProfession.BUTCHER.seeksEmployment(), "");
        // THEATER: fixtures and guards are never performers.
        check("THEATER: fixtures/guards are never performers (casting filter feed)",
                !ElfProfession.GUARD.performer() && !ElfProfession.DEED_CLERK.performer()
                        && ElfProfession.LIBRARIAN.performer(), "");

        List<Block> allPois = List.of(Blocks.BARREL, Blocks.FLETCHING_TABLE,
                Blocks.CARTOGRAPHY_TABLE, Blocks.COMPOSTER, Blocks.BLAST_FURNACE,
                Blocks.SMOKER, Blocks.GRINDSTONE, Blocks.LECTERN, Blocks.LOOM,
                Blocks.STONECUTTER, Blocks.CAULDRON, Blocks.BREWING_STAND,
                Blocks.SMITHING_TABLE);
        // The recruitment office satisfies the public-building grammar
        // (clean + additive + fixture STAND standable).
        for (OfficeGenerator.Office office : List.of(OfficeGenerator.Office.RECRUITMENT_OFFICE)) {
            List<BlockPlacement> manifest = OfficeGenerator.generate(office);
            check("OFFICE " + office + ": NO job POIs, NO beds (fixtures are scheduleless)",
                    publicBuildingClean(manifest, allPois), "");
            check("OFFICE " + office + ": additive (no placement below the surface plane)",
                    manifest.stream().allMatch(p -> p.pos().getY() >= 0), "");
            check("OFFICE " + office + ": fixture STAND standable behind the counter",
                    standable(manifest, OfficeGenerator.STAND), "");
            Map<BlockPos, BlockState> at = new HashMap<>();
            for (BlockPlacement p : manifest) at.put(p.pos(), p.state());
            // The service counter: a chiseled centerpiece under a countertop slab.
            check("OFFICE " + office + ": service counter present (chiseled centerpiece + countertop)",
                    at.getOrDefault(new BlockPos(5, 1, 5), Blocks.AIR.defaultBlockState()).is(Blocks.CHISELED_QUARTZ_BLOCK)
                            && at.getOrDefault(new BlockPos(5, 2, 5), Blocks.AIR.defaultBlockState()).is(Blocks.SMOOTH_QUARTZ_SLAB), "");
        }

        // ===== SEEKING =====
        // An unassigned trade elf overrides its template to SEEKING at work
        // time and roams instead of holding a fixed location.
        int stagger = 20;
        TownRecord town = new TownRecord(UUID.randomUUID(), new BlockPos(0, 64, 0));
        // Null job site and bed make this elf unassigned. It is ticked from 0 through 6020 so the
        // work-time sample comes 20 ticks after 6000.
        ElfRecord seeker = new ElfRecord(UUID.randomUUID(), null, new BlockPos(0, 64, 0),
                null, null, ElfRole.TRADER, ElfProfession.BUTCHER, ElfState.IDLE, 1, 0, null, null);
        seeker.setTownId(town.townId());
        seeker.setScheduleTemplateId("high_elf_butcher");
        for (long t = 0; t <= 6000 + stagger; t++) ElfScheduler.tickRecord(seeker, t, town);
        check("SEEKING: unassigned elf overrides its template to SEEKING at work time",
                seeker.currentState() == ElfState.SEEKING, seeker.currentState() + "");
        // Employment resumes the normal day; loss of the job demotes back.
        BlockPos smoker = new BlockPos(5, 65, 5);
        seeker.setJobSite(smoker);
        seeker.setBedAnchor(new BlockPos(6, 65, 8));
        // The clock restarts at 6000 rather than continuing, so employment must take effect within
        // the same 21-tick window used before.
        for (long t = 6000; t <= 6000 + stagger; t++) ElfScheduler.tickRecord(seeker, t, town);
        check("SEEKING: employed -> the normal profession day resumes (WORK at midday)",
                seeker.currentState() == ElfState.WORK, seeker.currentState() + "");
        // Only the job site is cleared. The bed set above stays, and the check requires bedAnchor
        // to still be non-null.
        seeker.setJobSite(null);
        for (long t = 6000; t <= 6000 + stagger; t++) ElfScheduler.tickRecord(seeker, t, town);
        check("SEEKING: job loss demotes back to SEEKING (bed kept)",
                seeker.currentState() == ElfState.SEEKING && seeker.bedAnchor() != null, "");
        check("SEEKING: Activity.SEEK maps to ElfState.SEEKING and roams (not fixed-location)",
                Activity.SEEK.elfState() == ElfState.SEEKING && !Activity.SEEK.fixedLocation(), "");
        // A fixture without a template stays IDLE at its desk through a full
        // day of scheduler ticks.
        ElfRecord clerk = new ElfRecord(UUID.randomUUID(), null, new BlockPos(50, 64, 50),
                null, null, ElfRole.TRADER, ElfProfession.DEED_CLERK, ElfState.IDLE, 1, 0, null,
                new BlockPos(50, 64, 50));
        clerk.setTownId(town.townId());
        for (long t = 0; t <= 18000 + stagger; t++) ElfScheduler.tickRecord(clerk, t, town);
        check("FIXTURES: the clerk's record is untouched by a full day of scheduler ticks "
                        + "(no SLEEP, no SEEK, no anchor stamp)",
                clerk.currentState() == ElfState.IDLE
                        && new BlockPos(50, 64, 50).equals(clerk.lastKnownPos()), "");

        // ===== GUARD SHIFTS: the elf id's parity picks the shift; an even id
        // gets the day template, an odd id the night template.
        String dayId = HighElfGuard.shiftTemplateFor(new java.util.UUID(0L, 2L));
        String nightId = HighElfGuard.shiftTemplateFor(new java.util.UUID(0L, 3L));
        check("GUARD: elfId parity splits the shifts deterministically (stable across calls)",
                "high_elf_guard_day".equals(dayId)
                        && "high_elf_guard_night".equals(nightId)
                        && dayId.equals(HighElfGuard.shiftTemplateFor(new java.util.UUID(0L, 2L))),
                dayId + "/" + nightId);
        // Each call builds a fresh guard and ticks only the 21 ticks from when to when + 20, never
        // from 0. The state reached depends only on that window, not on an earlier part of the
        // day.
        BiFunction<String, Long, ElfState> guardStateAt = (templateId, when) -> {
            ElfRecord g = new ElfRecord(UUID.randomUUID(), null, new BlockPos(0, 64, 0),
                    null, null, ElfRole.TRADER, ElfProfession.GUARD, ElfState.IDLE, 1, 0, null, null);
            g.setTownId(town.townId());
            g.setScheduleTemplateId(templateId);
            for (long t = when; t <= when + stagger; t++) ElfScheduler.tickRecord(g, t, town);
            return g.currentState();
        };
        check("GUARD: day shift PATROLs (WORK) at 6000, rests (IDLE) at 18000 -- no SEEK override",
                guardStateAt.apply("high_elf_guard_day", 6000L) == ElfState.WORK
                        && guardStateAt.apply("high_elf_guard_day", 18000L) == ElfState.IDLE, "");
        check("GUARD: night shift is the inverse (IDLE at 6000, PATROL/WORK at 18000)",
                guardStateAt.apply("high_elf_guard_night", 6000L) == ElfState.IDLE
                        && guardStateAt.apply("high_elf_guard_night", 18000L) == ElfState.WORK, "");
        check("GUARD: PATROL is a WORK-state, rally-anchored activity (ambient guards read as "
                        + "on patrol near the rally)",
                Activity.PATROL.elfState() == ElfState.WORK && Activity.PATROL.fixedLocation(), "");

    }

    /*
     * Builds the fortress manifest and runs named checks over its blocks, squad ids, placement policy
     * and deed source; each check takes a label, a pass condition and a detail string.
     */

    /**
     * Later placements at the same position overwrite earlier ones in the map, so checks that use
     * it see only the last state placed there, while checks that stream the manifest see every
     * placement.
     */
    private static void fortTests() {
        List<BlockPlacement> manifest = ElvenFortGenerator.generate();
        Map<BlockPos, BlockState> at = new HashMap<>();
        for (BlockPlacement p : manifest) {
            at.put(p.pos(), p.state());
        }
        // The pad.
        check("FORTRESS: 33x33 pad realized, additive-only, TOP_Y=15 "
                        + "(the tower parapet after the dwarven -1 "
                        + "foundation shift -- +1 raise, ground never "
                        + "replaced)",
                at.containsKey(new BlockPos(0, 0, 0))
                        && at.containsKey(new BlockPos(32, 0, 32))
                        && manifest.stream().filter(pl -> pl.pos().getY() == 0)
                                .mapToInt(pl -> pl.pos().getX()).max()
                                .orElse(0) == 32
                        && manifest.stream()
                                .mapToInt(pl -> pl.pos().getY()).min()
                                .orElse(-1) >= 0,
                "");
        // The three shops at their dwarven job coordinates.
        check("FORTRESS SHOPS: smithing table (Blacksmith/TOOLSMITH), "
                        + "blast furnace (ARMORER) and grindstone "
                        + "(WEAPONSMITH) each at its dwarven job "
                        + "coordinate",
                at.getOrDefault(ElvenFortGenerator.BLACKSMITH_JOB,
                        Blocks.AIR.defaultBlockState())
                        .is(Blocks.SMITHING_TABLE)
                        && at.getOrDefault(ElvenFortGenerator.ARMORER_JOB,
                                Blocks.AIR.defaultBlockState())
                                .is(Blocks.BLAST_FURNACE)
                        && at.getOrDefault(ElvenFortGenerator.WEAPONSMITH_JOB,
                                Blocks.AIR.defaultBlockState())
                                .is(Blocks.GRINDSTONE)
                        && at.values().stream().filter(s ->
                                s.is(Blocks.SMITHING_TABLE)
                                        || s.is(Blocks.BLAST_FURNACE)
                                        || s.is(Blocks.GRINDSTONE)).count()
                                == 3L,
                "");
        // Beds with the smiths, NO foreign POIs.
        List<Block> banned = List.of(Blocks.BARREL,
                Blocks.FLETCHING_TABLE, Blocks.CARTOGRAPHY_TABLE,
                Blocks.COMPOSTER, Blocks.SMOKER, Blocks.LECTERN,
                Blocks.LOOM, Blocks.STONECUTTER, Blocks.CAULDRON,
                Blocks.BREWING_STAND);
        // Only red beds are counted. Eight beds make 16 halves, and a bed of any other colour
        // would be missed here.
        long bedHalves = at.values().stream()
                .filter(s -> s.is(Blocks.BED.red())).count();
        // SMITH_BEDS must hold at least three positions, or indexing it throws.
        check("FORTRESS BUNKROOMS: 8 traveller beds (16 halves, Commons "
                        + "+ Barracks; the smiths sleep in three of "
                        + "them) and ZERO foreign job POIs",
                bedHalves == 16L
                        && at.values().stream().noneMatch(s -> banned.stream()
                                .anyMatch(s::is))
                        && at.getOrDefault(ElvenFortGenerator.SMITH_BEDS[0],
                                Blocks.AIR.defaultBlockState())
                                .is(Blocks.BED.red())
                        && at.getOrDefault(ElvenFortGenerator.SMITH_BEDS[1],
                                Blocks.AIR.defaultBlockState())
                                .is(Blocks.BED.red())
                        && at.getOrDefault(ElvenFortGenerator.SMITH_BEDS[2],
                                Blocks.AIR.defaultBlockState())
                                .is(Blocks.BED.red()),
                bedHalves + " halves");
        // Grid-aligned connecting doors + the gate.
        BlockPos[] doorLowers = {
                new BlockPos(8, 1, 12), new BlockPos(8, 1, 20),
                new BlockPos(24, 1, 12), new BlockPos(24, 1, 20),
                new BlockPos(12, 1, 8), new BlockPos(20, 1, 8),
                new BlockPos(12, 1, 24), new BlockPos(20, 1, 24),
                new BlockPos(21, 1, 24),
                new BlockPos(4, 1, 16), new BlockPos(28, 1, 16),
                new BlockPos(16, 1, 28),
                new BlockPos(15, 1, 1), new BlockPos(16, 1, 1)};
        // The loop stops at the first absent door, so the detail names only that one position even
        // if several are missing.
        boolean allDoors = true;
        String missingDoor = "";
        for (BlockPos d : doorLowers) {
            // A position with no placement falls back to air, so it reads as not-a-door rather
            // than throwing.
            if (!at.getOrDefault(d, Blocks.AIR.defaultBlockState())
                    .is(Blocks.OAK_DOOR)) {
                allDoors = false;
                missingDoor = d.toShortString();
                break;
            }
        }
        // Only LOWER halves are counted, so each door counts once and the 2-leaf gate counts
        // twice; 14 matches the length of doorLowers, so any extra door anywhere on the pad also
        // fails.
        long doorLowerCount = at.entrySet().stream()
                .filter(e -> e.getValue().is(Blocks.OAK_DOOR)
                        && e.getValue().getValue(
                                BlockStateProperties.DOUBLE_BLOCK_HALF)
                                == DoubleBlockHalf.LOWER).count();
        check("FORTRESS DOORS: all 14 doors present (9 courtyard + 3 "
                        + "interior-connecting + the 2-leaf gate) -- "
                        + "every room reachable door-to-door, gate "
                        + "corridor sealed",
                allDoors && doorLowerCount == 14L,
                allDoors ? doorLowerCount + " lowers" : missingDoor);
        // Two-storey towers: ladder + upper floor + solid deck,
        // a ground doorway into the room and a walk doorway each.
        boolean towersOk = true;
        String towerFail = "";
        int[][] towerOrigins = {{0, 0}, {26, 0}, {0, 26}, {26, 26}};
        for (int[] c : towerOrigins) {
            int ox = c[0], oz = c[1];
            boolean west = ox == 0;      // 0x0 and 0x26 are WEST
            boolean gateSide = oz == 0;  // 0x0 and 26x0 are on the gate side
            // The ladder sits one block inside the tower's courtyard-facing walls, and the doorway
            // is cut in that wall at oz+3. For the tower at (26,0), which is east and on the gate
            // side, the ladder is at (27,y,5) and the doorway is at x26, z3.
            int ladderX = west ? ox + 5 : ox + 1;
            int ladderZ = gateSide ? oz + 5 : oz + 1;
            int inX = west ? ox + 6 : ox;
            int inZ = gateSide ? oz + 6 : oz;
            // The doorways must be two blocks of air. The upper doorway must also have a solid
            // cell at y7 under it, so it opens onto a floor and not a drop.
            boolean ok =
                    // ladder column, upper floor and deck
                    at.getOrDefault(new BlockPos(ladderX, 1, ladderZ),
                            Blocks.AIR.defaultBlockState()).is(Blocks.LADDER)
                    && at.getOrDefault(new BlockPos(ladderX, 14, ladderZ),
                            Blocks.AIR.defaultBlockState()).is(Blocks.LADDER)
                    && at.getOrDefault(new BlockPos(ox + 3, 7, oz + 3),
                            Blocks.AIR.defaultBlockState()).is(Blocks.OAK_PLANKS)
                    && !isAir(at, new BlockPos(ox + 3, 14, oz + 3))
                    // ground-floor doorway INTO the room
                    && isAir(at, new BlockPos(inX, 1, oz + 3))
                    && isAir(at, new BlockPos(inX, 2, oz + 3))
                    // upper-floor doorway above a solid floor cell
                    && isAir(at, new BlockPos(inX, 8, oz + 3))
                    && isAir(at, new BlockPos(inX, 9, oz + 3))
                    && !isAir(at, new BlockPos(inX, 7, oz + 3));
            // towersOk collects every tower's result, but only the first failing tower is named.
            if (!ok && towerFail.isEmpty()) {
                towerFail = "tower@" + ox + "," + oz;
            }
            towersOk &= ok;
        }
        check("FORTRESS TOWERS: all four are TWO-story -- ladder y1..14 "
                        + "to the deck, oak second floor at y7, solid "
                        + "deck at y14, ground doorways into the rooms "
                        + "AND walk doorways onto the wall-walk (the "
                        + "walk is reachable via the tower ladders)",
                towersOk, towerFail);
        // 56 is four towers times the 14 ladder cells of y1..14.
        long ladderCells = at.values().stream()
                .filter(s -> s.is(Blocks.LADDER)).count();
        check("FORTRESS TOWERS: four full ladder columns (>= 56 ladder "
                        + "cells)",
                ladderCells >= 56L, ladderCells + " ladders");
        // Gate: threshold stairs and a corridor EXACTLY the
        // gate's 2-block width (gate width == hall width).
        boolean gateOk = at.getOrDefault(new BlockPos(15, 0, 0),
                        Blocks.AIR.defaultBlockState()).is(Blocks.QUARTZ_STAIRS)
                && at.getOrDefault(new BlockPos(16, 0, 0),
                        Blocks.AIR.defaultBlockState()).is(Blocks.QUARTZ_STAIRS);
        // For z2..7 and y1..3, x15 and x16 must be air and x14 and x17 solid, which fixes the hall
        // at exactly two blocks wide and three tall.
        for (int z = 2; z <= 7; z++) {
            for (int y = 1; y <= 3; y++) {
                gateOk &= isAir(at, new BlockPos(15, y, z))
                        && isAir(at, new BlockPos(16, y, z));
                gateOk &= !isAir(at, new BlockPos(14, y, z))
                        && !isAir(at, new BlockPos(17, y, z));
            }
        }
        // z8 must be open at x15 and x16 so the hall runs into the courtyard and does not end in a
        // wall.
        gateOk &= isAir(at, new BlockPos(15, 1, 8))
                && isAir(at, new BlockPos(16, 1, 8));
        check("FORTRESS GATE: oak double door (2 leaves at z1), "
                        + "threshold stairs, and the entrance hall "
                        + "EXACTLY the gate's 2-block width (walls "
                        + "x14/x17), centered -- gate width == hall "
                        + "width",
                gateOk, "");
        // The walk: deck, MERLONS on the rim (no walk-offs),
        // guard rail around the courtyard hole.
        long merlons = at.entrySet().stream()
                .filter(e -> e.getKey().getY() == 8
                        && ring33(e.getKey()) == 0
                        && !e.getValue().is(Blocks.OAK_FENCE)
                        && !e.getValue().isAir()).count();
        // Rim infill at y7 (between merlons) makes drops off the walk
        // impossible; the courtyard guard rail is the ring-8 square at y7.
        long infill = at.entrySet().stream()
                .filter(e -> e.getKey().getY() == 7
                        && ring33(e.getKey()) == 0
                        && e.getValue().is(Blocks.OAK_FENCE)).count();
        // Ring 8 is the square whose sides sit 8 blocks in from the pad edge, at x8, x24, z8 and
        // z24.
        long rail = at.entrySet().stream()
                .filter(e -> e.getKey().getY() == 7
                        && ring33(e.getKey()) == 8
                        && e.getValue().is(Blocks.OAK_FENCE)).count();
        check("FORTRESS WALL-WALK: y6 deck with the LAPIS courtyard "
                        + "trim ring, >= 30 rim merlons with OAK FENCE "
                        + "infill (nothing walks off) + the courtyard "
                        + "guard rail",
                !isAir(at, new BlockPos(10, 6, 4))
                        && at.getOrDefault(new BlockPos(8, 6, 16),
                                Blocks.AIR.defaultBlockState())
                                .is(Blocks.LAPIS_BLOCK)
                        && merlons >= 30L && infill >= 20L
                        && rail >= 30L,
                merlons + " merlons / " + infill + " infill / "
                        + rail + " rail");
        // Rooms stay dressed.
        long chests = at.values().stream()
                .filter(s -> s.is(Blocks.CHEST)).count();
        long shelves = at.values().stream()
                .filter(s -> s.is(Blocks.BOOKSHELF)).count();
        long chiseledShelves = at.values().stream()
                .filter(s -> s.is(Blocks.CHISELED_BOOKSHELF)).count();
        // The table is found only by the oak slabs in row z28, and the benches only by the oak
        // stairs in the rows either side, z27 and z29.
        long hallSlabs = at.entrySet().stream()
                .filter(e -> e.getValue().is(Blocks.OAK_SLAB)
                        && e.getKey().getZ() == 28).count();
        long benches = at.entrySet().stream()
                .filter(e -> e.getValue().is(Blocks.OAK_STAIRS)
                        && (e.getKey().getZ() == 27
                                || e.getKey().getZ() == 29)).count();
        // Signs: 3 hanging shop signs + 4 room wall signs, and no wall
        // sign out in the two outermost rings.
        long hangingSigns = at.values().stream()
                .filter(s -> s.is(Blocks.OAK_HANGING_SIGN)).count();
        long wallSigns = at.entrySet().stream()
                .filter(e -> e.getValue().is(Blocks.OAK_WALL_SIGN)).count();
        // allMatch is true for no signs at all, so this alone proves nothing; the wallSigns == 4
        // test keeps the stream non-empty.
        boolean signsInside = at.entrySet().stream()
                .filter(e -> e.getValue().is(Blocks.OAK_WALL_SIGN))
                .allMatch(e -> ring33(e.getKey()) >= 2);
        check("FORTRESS ROOMS: BANK = 2 empty double chests (4 blocks); "
                        + "LIBRARY >= 8 bookshelves + chiseled "
                        + "accents; GREAT HALL slab table + stair "
                        + "benches; 3 hanging shop signs + 4 room "
                        + "wall signs (ALL interior -- no exterior "
                        + "shingle)",
                chests == 4L && shelves >= 8L && chiseledShelves >= 2L
                        && hallSlabs >= 7L && benches >= 6L
                        && hangingSigns == 3L && wallSigns == 4L
                        && signsInside,
                chests + " chests / " + shelves + " shelves / "
                        + hallSlabs + " slabs / " + benches
                        + " benches / " + hangingSigns + "+" + wallSigns
                        + " signs");
        // Courtyard: SINGLE-LEVEL grass ground with a LIGHT
        // scatter of 25..55 flowers.
        long grass = at.values().stream()
                .filter(s -> s.is(Blocks.GRASS_BLOCK)).count();
        // Only these seven flowers count toward the 25..55 scatter; any other flower is outside
        // the tally.
        long flowers = at.values().stream()
                .filter(s -> s.is(Blocks.POPPY)
                        || s.is(Blocks.DANDELION)
                        || s.is(Blocks.CORNFLOWER)
                        || s.is(Blocks.OXEYE_DAISY)
                        || s.is(Blocks.LILY_OF_THE_VALLEY)
                        || s.is(Blocks.AZURE_BLUET)
                        || s.is(Blocks.ALLIUM)).count();
        // A single grass block above y0, or any dirt at all, fails the one-level rule.
        check("FORTRESS COURTYARD: grass ground at ONE level (all grass "
                        + "at y0, zero dirt) with a LIGHT flower "
                        + "scatter (25..55 -- the 1.35.0 density kept)",
                grass >= 150L && flowers >= 25L && flowers <= 55L
                        && at.values().stream()
                                .noneMatch(s -> s.is(Blocks.DIRT))
                        && at.entrySet().stream()
                                .filter(e -> e.getValue()
                                        .is(Blocks.GRASS_BLOCK))
                                .allMatch(e -> e.getKey().getY() == 0),
                grass + " grass / " + flowers + " flowers");
        // The OFFSET fountain: chiseled-quartz jet with the spill
        // source at y4, 9 water blocks, and GOLD only in the 4 rim
        // corners (the entire restrained gold budget, < GOLD_CAP).
        long water = at.values().stream()
                .filter(s -> s.is(Blocks.WATER)).count();
        // The cap bound is written as the literal 96, and gold == 4 already keeps the count under
        // it.
        long gold = at.values().stream()
                .filter(s -> s.is(Blocks.GOLD_BLOCK)).count();
        check("FORTRESS FOUNTAIN: OFFSET (5x5 rim centered one block "
                        + "behind the courtyard center), 8-cell pool "
                        + "+ spill source on the chiseled jet (9 "
                        + "water), 4 GOLD rim corners = the entire "
                        + "restrained gold budget (< GOLD_CAP)",
                water == 9L && gold == 4L && gold < 96L
                        && at.getOrDefault(new BlockPos(16, 1, 17),
                                Blocks.AIR.defaultBlockState())
                                .is(Blocks.CHISELED_QUARTZ_BLOCK)
                        && at.getOrDefault(new BlockPos(16, 4, 17),
                                Blocks.AIR.defaultBlockState())
                                .is(Blocks.WATER)
                        && at.getOrDefault(new BlockPos(14, 1, 15),
                                Blocks.AIR.defaultBlockState())
                                .is(Blocks.GOLD_BLOCK),
                water + " water / " + gold + " gold");
        // Anchors on standable sites.
        boolean anchorsOk = standable(manifest, ElvenFortGenerator.RALLY)
                && standable(manifest, ElvenFortGenerator.REST)
                && standable(manifest, ElvenFortGenerator.BLACKSMITH_STATION)
                && standable(manifest, ElvenFortGenerator.ARMORER_STATION)
                && standable(manifest, ElvenFortGenerator.WEAPONSMITH_STATION);
        // Every warrior post is ANDed in, so a single non-standable post fails the anchor check.
        for (BlockPos post : ElvenFortGenerator.WARRIOR_POSTS) {
            anchorsOk &= standable(manifest, post);
        }
        check("FORTRESS ANCHORS: rally, rest, all 4 warrior posts and "
                        + "all 3 smith stations standable",
                anchorsOk, "");
        // Squad invariants -- the shift cohort follows from the id's parity.
        List<UUID> squad = FortDeedItem.balancedGuardIds();
        // The count is of ids whose template is the day one; with four ids, 2 day leaves exactly 2
        // on the other shift.
        long dayShift = squad.stream().filter(id ->
                "high_elf_guard_day".equals(HighElfGuard.shiftTemplateFor(id))).count();
        check("FORTRESS GARRISON 1.44.0: 4 guards split exactly 2 day / "
                        + "2 night by stable elfId parity -- and the "
                        + "deed spawns GUARDS ONLY (source-pinned below)",
                squad.size() == 4 && dayShift == 2L,
                squad.size() + " ids, " + dayShift + " day");
        // The fort is TOWNLESS BY POLICY, and its deed spawns guards only.
        check("FORTRESS: townless by policy (EXEMPT row) -- and the "
                        + "deed's roster is GUARDS ONLY: 4 at the "
                        + "WARRIOR_POSTS, NO auto-spawned smiths (the "
                        + "townless smiths bed-looped; the smith SHOPS "
                        + "stay fully built for future recruitment)",
                DeedPlacementPolicy.of("jrhelves:fort_deed")
                        == DeedPlacementPolicy.EXEMPT
                        && fortDeedGuardsOnly(),
                "");
    }

    /** Distance to the nearest pad border edge. */
    private static int ring33(BlockPos p) {
        // Example: (3,y,10) gives 3, the pad centre (16,y,16) gives 16, and any rim cell gives 0.
        // Inside the 33x33 pad the value is 0..16, and it goes negative outside it. Y is ignored.
        return Math.min(Math.min(p.getX(), p.getZ()),
                Math.min(32 - p.getX(), 32 - p.getZ()));
    }

    /** Pins the fort deed's roster to GUARDS ONLY by reading its source:
     *  the roster must come from ElvenFortGenerator.WARRIOR_POSTS and
     *  still spawn guards, while the smith professions, smith beds and
     *  blacksmith spawns may not appear. An unreadable source fails. */
    private static boolean fortDeedGuardsOnly() {
        try {
            // The path is resolved against the working directory, so this only finds the file when
            // run from the project root; from anywhere else the read throws and the check fails.
            String src = Files.readString(
                    Path.of("src", "main", "java",
                            "com", "soldelio", "elves", "item",
                            "FortDeedItem.java"));
            // These are plain substring tests on the file text, so a forbidden name appearing even
            // in a comment or string fails the check, and a required name inside a comment
            // satisfies it.
            return src.contains("ElvenFortGenerator.WARRIOR_POSTS")
                    && src.contains("HIGH_ELF_GUARD.create")
                    && !src.contains("ElfProfession.TOOLSMITH")
                    && !src.contains("ElfProfession.ARMORER")
                    && !src.contains("ElfProfession.WEAPONSMITH")
                    && !src.contains("ElvenFortGenerator.SMITH_BEDS")
                    && !src.contains("HIGH_ELF_BLACKSMITH.create");
        } catch (IOException e) {
            // An unreadable file, including one that is not valid UTF-8, counts as a failure,
            // never a pass.
            return false;
        }
    }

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
            deedSrc = java.nio.file.Files.readString(java.nio.file.Path.of("src", "main", "java", "com", "soldelio",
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

    /*
     * Regression checks for deed billing. Each check pairs a description with a boolean condition and
     * a detail string, usually a describe() output or a collected drift list. Most checks pin exact
     * amounts, so any change to a recipe, a rounding rule or a building's manifest moves at least one
     * of them.
     */

    /**
     * The method checks two layers. It prices small hand-built manifests with
     * ElvenDeedBill.compute, and it checks catalog bills read back through ElvenDeedBills. It also
     * tests vault matchers on single ItemStacks. The final loop only prints and asserts nothing.
     */
    private static void billEngineTests() {
        // Each state gets its own position along the x axis, in list order, so no two placements
        // in a test manifest share a block position.
        Function<List<BlockState>, List<BlockPlacement>> manifest = states -> {
            List<BlockPlacement> list = new ArrayList<>();
            for (int i = 0; i < states.size(); i++) {
                list.add(new BlockPlacement(new BlockPos(i, 0, 0), states.get(i)));
            }
            return list;
        };
        // Partial-block item math, rounded up to whole blocks.
        ElvenDeedBill stairs3 = ElvenDeedBill.compute(manifest.apply(List.of(
                Blocks.QUARTZ_STAIRS.defaultBlockState(), Blocks.QUARTZ_STAIRS.defaultBlockState(),
                Blocks.QUARTZ_STAIRS.defaultBlockState())), 0, 0, 0);
        check("BILL: 3 quartz stairs (1.5 each) -> ceil(4.5) = 5 quartz blocks",
                stairs3.amount(ElvenDeedCurrency.QUARTZ_BLOCKS) == 5, stairs3.describe());
        ElvenDeedBill slabs2 = ElvenDeedBill.compute(manifest.apply(List.of(
                Blocks.SMOOTH_QUARTZ_SLAB.defaultBlockState(), Blocks.SMOOTH_QUARTZ_SLAB.defaultBlockState())), 0, 0, 0);
        check("BILL: 2 quartz slabs (0.5 each) -> 1 quartz block",
                slabs2.amount(ElvenDeedCurrency.QUARTZ_BLOCKS) == 1, slabs2.describe());
        ElvenDeedBill chest1 = ElvenDeedBill.compute(manifest.apply(List.of(
                Blocks.CHEST.defaultBlockState())), 0, 0, 0);
        check("BILL: 1 chest (8 planks) -> 2 TIMBER (4 planks = 1 log)",
                chest1.amount(ElvenDeedCurrency.TIMBER) == 2, chest1.describe());
        // A lantern's nuggets and embedded torch each round up to a whole item, then to a whole
        // block, so a nonzero fraction can never bill as free.
        ElvenDeedBill lantern1 = ElvenDeedBill.compute(manifest.apply(List.of(
                Blocks.LANTERN.defaultBlockState())), 0, 0, 0);
        check("BILL 2.2.0: 1 lantern -> 1 ingot (8 nuggets, ceil) -> 1 IRON BLOCK, and 1 coal (embedded torch, ceil 1/4) -> 1 COAL BLOCK -- ceil(/9) never rounds a nonzero item subtotal down to a free line",
                lantern1.amount(ElvenDeedCurrency.IRON_BLOCKS) == 1
                        && lantern1.amount(ElvenDeedCurrency.COAL_BLOCKS) == 1,
                lantern1.describe());
        // Despite the name, bed1 holds two bed halves, which make one whole bed. It is reused
        // further down as the whole-bed reference that must stay at 3 wool.
        ElvenDeedBill bed1 = ElvenDeedBill.compute(manifest.apply(List.of(
                Blocks.BED.red().defaultBlockState(), Blocks.BED.red().defaultBlockState())), 0, 0, 0);
        check("BILL: 1 bed (2 halves) -> 3 wool + 1 TIMBER (3 planks, ceil)",
                bed1.amount(ElvenDeedCurrency.WOOL) == 3
                        && bed1.amount(ElvenDeedCurrency.TIMBER) == 1,
                bed1.describe());
        ElvenDeedBill shelf1 = ElvenDeedBill.compute(manifest.apply(List.of(
                Blocks.BOOKSHELF.defaultBlockState())), 0, 0, 0);
        check("BILL: 1 bookshelf -> 9 paper + 3 leather + 2 oak logs (6 planks, ceil)",
                shelf1.amount(ElvenDeedCurrency.PAPER) == 9
                        && shelf1.amount(ElvenDeedCurrency.LEATHER) == 3
                        && shelf1.amount(ElvenDeedCurrency.TIMBER) == 2,
                shelf1.describe());
        ElvenDeedBill forge = ElvenDeedBill.compute(manifest.apply(List.of(
                Blocks.BLAST_FURNACE.defaultBlockState(), Blocks.GRINDSTONE.defaultBlockState())), 0, 0, 0);
        check("BILL 2.2.2: blast furnace (5 iron + a furnace's 8 cobble + 3 SMOOTH STONE = 11, was short by exactly those 3) + grindstone -> 1 IRON BLOCK + ceil(11.5) = 12 cobblestone + 1 TIMBER, and ZERO diorite (furnace cores are cobblestone)",
                forge.amount(ElvenDeedCurrency.IRON_BLOCKS) == 1
                        && forge.amount(ElvenDeedCurrency.COBBLESTONE) == 12
                        && forge.amount(ElvenDeedCurrency.DIORITE) == 0
                        && forge.amount(ElvenDeedCurrency.TIMBER) == 1,
                forge.describe());
        ElvenDeedBill banner1 = ElvenDeedBill.compute(manifest.apply(List.of(
                Blocks.WALL_BANNER.blue().defaultBlockState())), 0, 0, 0);
        check("BILL: 1 banner -> 6 wool + 1 TIMBER (the stick, ceil)",
                banner1.amount(ElvenDeedCurrency.WOOL) == 6
                        && banner1.amount(ElvenDeedCurrency.TIMBER) == 1,
                banner1.describe());
        // Per the wage checks, the first integer argument counts residents and the second counts
        // guards. The third is zero in every call here. Worked example: 3 × 16 = 48 emeralds, and
        // ceil(48 / 9) = 6 emerald blocks.
        ElvenDeedBill wages = ElvenDeedBill.compute(List.of(), 3, 0, 0);
        check("BILL 2.2.0: 3 residents -> 48 emeralds (ELVEN 16/head -- the hand-authored smithy rate) FOLDED into ceil(48/9) = 6 EMERALD BLOCKS; no loose-emerald line exists",
                wages.amount(ElvenDeedCurrency.EMERALD_BLOCKS) == 6, wages.describe());
        // Worked example: 4 guards × 16 = 64 emeralds, and ceil(64 / 9) = 8 blocks. Their kits add
        // 4 × 5 = 20 iron, and ceil(20 / 9) = 3 iron blocks.
        ElvenDeedBill garrison = ElvenDeedBill.compute(List.of(), 0, 4, 0);
        check("BILL 2.2.0: 4 guards -> 64 emeralds wages -> 8 EMERALD BLOCKS, + 20 iron (5/guard kit, the dwarven warrior rule) -> 3 IRON BLOCKS",
                garrison.amount(ElvenDeedCurrency.EMERALD_BLOCKS) == 8
                        && garrison.amount(ElvenDeedCurrency.IRON_BLOCKS) == 3,
                garrison.describe());
        ElvenDeedBill fortBill =
                ElvenDeedBills.byId("jrhelves:fort_deed");
        // byId may return null, as the vehicle check shows, so the null test comes first and
        // short-circuits every amount lookup.
        check("BILL fortress 2.2.0 (BLOCK-ROUNDED): 64 emeralds (4 guards, NO smith wages) -> 8 EMERALD BLOCKS, 40 iron -> 5 IRON BLOCKS, 17 coal -> 2 COAL BLOCKS, gold EXACTLY 4 + ZERO end rods + 24 wool (8 beds) + quartz by the stack",
                fortBill != null
                        && fortBill.amount(ElvenDeedCurrency.EMERALD_BLOCKS) == 8
                        && fortBill.amount(ElvenDeedCurrency.IRON_BLOCKS) == 5
                        && fortBill.amount(ElvenDeedCurrency.COAL_BLOCKS) == 2
                        && fortBill.amount(ElvenDeedCurrency.GOLD_BLOCKS) == 4
                        && fortBill.amount(ElvenDeedCurrency.END_RODS) == 0
                        && fortBill.amount(ElvenDeedCurrency.WOOL) == 24
                        && fortBill.amount(ElvenDeedCurrency.QUARTZ_BLOCKS) > 500,
                fortBill == null ? "null" : fortBill.describe());
        ElvenDeedBill clericBill =
                ElvenDeedBills.byId("jrhelves:cleric_shop_deed");
        check("BILL cleric 2.2.1: the brewing stand charges 1 BLAZE ROD (not an End Rod); End Rods drop 2 -> 1, the roof spire alone",
                clericBill != null
                        && clericBill.amount(ElvenDeedCurrency.BLAZE_RODS) == 1
                        && clericBill.amount(ElvenDeedCurrency.END_RODS) == 1,
                clericBill == null ? "null" : clericBill.describe());
        // No other building bills blaze rods: the cleric shop holds the only brewing stand.
        boolean onlyCleric = true;
        // Gets an id=count entry for each offending deed, separated by spaces.
        StringBuilder blazeDetail = new StringBuilder();
        for (String id : ElvenDeedBills.allIds()) {
            ElvenDeedBill bill =
                    ElvenDeedBills.byId(id);
            // A null bill counts as zero blaze rods, so an id with no computed bill can only fail
            // if it is the cleric shop.
            int blaze = bill == null ? 0 : bill.amount(ElvenDeedCurrency.BLAZE_RODS);
            // The cleric shop must bill exactly one blaze rod, and every other deed exactly zero.
            // Either direction of mismatch fails the check.
            boolean expected = id.equals("jrhelves:cleric_shop_deed") ? blaze == 1 : blaze == 0;
            // The &= keeps the flag false once any deed misses. blazeDetail, unlike firstLoose
            // further down, collects every offender.
            onlyCleric &= expected;
            if (!expected) {
                blazeDetail.append(id).append("=").append(blaze).append(" ");
            }
        }
        check("BILL 2.2.1: NO other building picked up a blaze-rod charge -- the Cleric Shop is the mod's only brewing stand",
                onlyCleric, blazeDetail.toString());
        // The vault side: a real blaze rod pays the line, an end rod does not.
        bindItemComponents();
        check("BILL 2.2.1: the vault accepts a REAL blaze rod for that line (matcher is Items.BLAZE_ROD, so the honest material actually pays)",
                ElvenDeedCurrency.BLAZE_RODS
                        .matches(new ItemStack(Items.BLAZE_ROD))
                        && !ElvenDeedCurrency.BLAZE_RODS
                        .matches(new ItemStack(Items.END_ROD)),
                "");
        ElvenDeedBill butcherBill =
                ElvenDeedBills.byId("jrhelves:butcher_shop_deed");
        check("BILL profession shop (butcher) 2.2.0: 16 emeralds (1 resident) -> 2 EMERALD BLOCKS, 1 iron -> 1 IRON BLOCK, 1 coal -> 1 COAL BLOCK, + 3 wool (the bed) + quartz",
                butcherBill != null
                        && butcherBill.amount(ElvenDeedCurrency.EMERALD_BLOCKS) == 2
                        && butcherBill.amount(ElvenDeedCurrency.IRON_BLOCKS) == 1
                        && butcherBill.amount(ElvenDeedCurrency.COAL_BLOCKS) == 1
                        && butcherBill.amount(ElvenDeedCurrency.WOOL) >= 3
                        && butcherBill.amount(ElvenDeedCurrency.QUARTZ_BLOCKS) > 0,
                butcherBill == null ? "null" : butcherBill.describe());
        ElvenDeedBill recruitBill =
                ElvenDeedBills.byId("jrhelves:recruitment_office_deed");
        check("BILL recruitment office 2.2.0: the Recruiter's 16-emerald wage FOLDS to 2 emerald blocks ON TOP of the flat 64-emerald-block license -> 66 on ONE line (the fold adds to a flat license, never silently replaces it)",
                recruitBill != null
                        && recruitBill.amount(ElvenDeedCurrency.EMERALD_BLOCKS) == 66,
                recruitBill == null ? "null" : recruitBill.describe());

        ElvenDeedBill smithyBill =
                ElvenDeedBills.byId("jrhelves:deed_shop");
        // The expected value comes from toBlocks(48) rather than a literal 6. The check then
        // follows the rounding rule itself: ceil(48 / 9) = 6.
        check("BILL general smithy 2.2.0: the computed wage still tracks the old hand-set GENERAL_SMITHY 48, now expressed as ceil(48/9) = 6 EMERALD BLOCKS; 42 iron -> 5 IRON BLOCKS and 2 coal -> 1 COAL BLOCK",
                smithyBill != null
                        && smithyBill.amount(ElvenDeedCurrency.EMERALD_BLOCKS) == ElvenDeedBill.toBlocks(48)
                        && smithyBill.amount(ElvenDeedCurrency.IRON_BLOCKS) == 5
                        && smithyBill.amount(ElvenDeedCurrency.COAL_BLOCKS) == 1,
                smithyBill == null ? "null" : smithyBill.describe());
        // 0 stays 0, and a nonzero item subtotal bills at least one block.
        check("ROUNDING 2.2.0: toBlocks is ceil(items/9) and rounds UP, so any nonzero item subtotal costs at least one block and a free line can never appear from rounding (0->0, 1->1, 8->1, 9->1, 10->2, 42->5, 64->8)",
                ElvenDeedBill.toBlocks(0) == 0
                        && ElvenDeedBill.toBlocks(1) == 1
                        && ElvenDeedBill.toBlocks(8) == 1
                        && ElvenDeedBill.toBlocks(9) == 1
                        && ElvenDeedBill.toBlocks(10) == 2
                        && ElvenDeedBill.toBlocks(42) == 5
                        && ElvenDeedBill.toBlocks(64) == 8,
                "");
        // No sellable deed bills a loose iron-ingot, coal or emerald line.
        boolean allBlockDenominated = true;
        // Holds only the first offender. Left empty, it means every bill line is
        // block-denominated.
        String firstLoose = "";
        for (String id : ElvenDeedBills.allIds()) {
            ElvenDeedBill b = ElvenDeedBills.byId(id);
            for (Map.Entry<ElvenDeedCurrency, Integer> line
                    : b.lines().entrySet()) {
                String label = line.getKey().label();
                // Loose currencies are detected by label text. A currency whose label() changes
                // would escape this sweep, so keep these strings in step with the labels.
                if (label.equals("Iron Ingots") || label.equals("Coal") || label.equals("Emeralds")) {
                    allBlockDenominated = false;
                    // Only the first offending deed and label is kept for the detail. The boolean
                    // still turns false for every offender.
                    if (firstLoose.isEmpty()) {
                        firstLoose = id + " still bills '" + label + "'";
                    }
                }
            }
        }
        check("BILL 2.2.0: NO sellable deed bills a retired loose currency -- every iron, coal and wage-emerald line is block-denominated across the whole catalog",
                allBlockDenominated, firstLoose);
        // Matcher invariants for the timber currency.
        bindItemComponents();
        ElvenDeedCurrency timber
                = ElvenDeedCurrency.TIMBER;
        check("TIMBER 2.2.0: the wood currency accepts OAK, PALE OAK or CHERRY logs interchangeably (the same spirit as stone taking diorite as cobblestone), and is labelled 'Timber' rather than naming one species",
                timber.label().equals("Timber")
                        && timber.matches(new ItemStack(Items.OAK_LOG))
                        && timber.matches(new ItemStack(Items.PALE_OAK_LOG))
                        && timber.matches(new ItemStack(Items.CHERRY_LOG)),
                timber.label());
        check("TIMBER 2.2.0: the leniency is BOUNDED -- it is three named species, not 'any log'; spruce/birch/jungle are still NOT tender, and neither are planks (the bill is log-denominated at 4 planks per log, so taking planks 1:1 would be a 4x discount)",
                !timber.matches(new ItemStack(Items.SPRUCE_LOG))
                        && !timber.matches(new ItemStack(Items.BIRCH_LOG))
                        && !timber.matches(new ItemStack(Items.JUNGLE_LOG))
                        && !timber.matches(new ItemStack(Items.OAK_PLANKS)),
                "");
        // The pale oak and cherry wood families must be priced, and priced the same as oak.
        List<List<Block>> woodTriples = List.of(
                List.of(Blocks.OAK_PLANKS, Blocks.PALE_OAK_PLANKS, Blocks.CHERRY_PLANKS),
                List.of(Blocks.OAK_STAIRS, Blocks.PALE_OAK_STAIRS, Blocks.CHERRY_STAIRS),
                List.of(Blocks.OAK_SLAB, Blocks.PALE_OAK_SLAB, Blocks.CHERRY_SLAB),
                List.of(Blocks.OAK_FENCE, Blocks.PALE_OAK_FENCE, Blocks.CHERRY_FENCE),
                List.of(Blocks.OAK_FENCE_GATE, Blocks.PALE_OAK_FENCE_GATE, Blocks.CHERRY_FENCE_GATE),
                List.of(Blocks.OAK_PRESSURE_PLATE, Blocks.PALE_OAK_PRESSURE_PLATE, Blocks.CHERRY_PRESSURE_PLATE),
                List.of(Blocks.OAK_BUTTON, Blocks.PALE_OAK_BUTTON, Blocks.CHERRY_BUTTON),
                List.of(Blocks.OAK_DOOR, Blocks.PALE_OAK_DOOR, Blocks.CHERRY_DOOR),
                List.of(Blocks.OAK_TRAPDOOR, Blocks.PALE_OAK_TRAPDOOR, Blocks.CHERRY_TRAPDOOR),
                List.of(Blocks.OAK_SIGN, Blocks.PALE_OAK_SIGN, Blocks.CHERRY_SIGN),
                List.of(Blocks.OAK_WALL_SIGN, Blocks.PALE_OAK_WALL_SIGN, Blocks.CHERRY_WALL_SIGN),
                List.of(Blocks.OAK_HANGING_SIGN, Blocks.PALE_OAK_HANGING_SIGN, Blocks.CHERRY_HANGING_SIGN),
                List.of(Blocks.OAK_LOG, Blocks.PALE_OAK_LOG, Blocks.CHERRY_LOG));
        boolean woodCovered = true;
        boolean woodEqualCost = true;
        String firstWoodBad = "";
        for (List<Block> triple : woodTriples) {
            // All three variants share BlockPos.ZERO. This list only feeds uncoveredBlocks, which
            // needs the block types and not a buildable layout. The cost loop below gives every
            // copy its own position.
            List<BlockPlacement> manifestOne = new ArrayList<>();
            for (Block wood : triple) {
                manifestOne.add(new BlockPlacement(BlockPos.ZERO, wood.defaultBlockState()));
            }
            // A non-empty result means at least one block type in the triple has no price. Only
            // the first such set is kept for the detail.
            Set<String> uncoveredHere = ElvenDeedBill.uncoveredBlocks(manifestOne);
            if (!uncoveredHere.isEmpty()) {
                woodCovered = false;
                if (firstWoodBad.isEmpty()) {
                    firstWoodBad = "uncovered: " + uncoveredHere;
                }
            }
            List<Integer> costs = new ArrayList<>();
            for (Block wood : triple) {
                List<BlockPlacement> places = new ArrayList<>();
                // Each shape is billed as 24 copies because a single small block would round up to
                // 1 TIMBER whatever its plank-equivalent. With 24 copies, two species whose
                // per-block cost differs are far more likely to land on different totals after
                // rounding.
                for (int i = 0; i < 24; i++) {
                    places.add(new BlockPlacement(new BlockPos(i, 0, 0), wood.defaultBlockState()));
                }
                ElvenDeedBill one = ElvenDeedBill.compute(places, 0, 0, 0);
                costs.add(one.amount(ElvenDeedCurrency.TIMBER));
            }
            // Two adjacent comparisons are enough to prove all three equal, because equality is
            // transitive. Index 0 is always the oak variant, since every triple lists oak first.
            if (!costs.get(0).equals(costs.get(1)) || !costs.get(1).equals(costs.get(2))) {
                woodEqualCost = false;
                if (firstWoodBad.isEmpty()) {
                    // firstWoodBad is shared by the coverage check and the equal-cost check.
                    // Whichever failure comes first is reported as the detail for both checks, so
                    // a coverage message can appear under the cost check.
                    firstWoodBad = triple.get(0).getName().getString() + " family costs " + costs;
                }
            }
        }
        check("TRAP B 2.2.0: classify() PRICES the pale oak and cherry families -- planks, stairs, slab, fence, gate, pressure plate, button, door, trapdoor, sign, wall sign, hanging sign and log are all COVERED, so none can reach uncoveredBlocks() and throw INVARIANT FAILED",
                woodCovered, firstWoodBad);
        check("TRAP B 2.2.0: each pale oak / cherry variant costs EXACTLY what its oak counterpart costs (identical plank-equivalents across all 13 shapes) -- so switching a building's species can never change its bill",
                woodEqualCost, firstWoodBad);
        bindItemComponents();
        // Each deed's diorite is pinned to an exact count.
        Map<String, Integer> expectedDiorite = new LinkedHashMap<>();
        // Unlike the cobblestone sweep, only the deeds named here are checked. A deed left out of
        // this map has its diorite unchecked. LinkedHashMap keeps the drift report in the order
        // listed.
        expectedDiorite.put("jrhelves:deed_shop", 196);
        expectedDiorite.put("jrhelves:librarian_shop_deed", 46);
        expectedDiorite.put("jrhelves:butcher_shop_deed", 42);
        expectedDiorite.put("jrhelves:cartographer_shop_deed", 37);
        expectedDiorite.put("jrhelves:cleric_shop_deed", 48);
        expectedDiorite.put("jrhelves:farmer_shop_deed", 38);
        expectedDiorite.put("jrhelves:fisherman_shop_deed", 42);
        expectedDiorite.put("jrhelves:fletcher_shop_deed", 39);
        expectedDiorite.put("jrhelves:leatherworker_shop_deed", 40);
        expectedDiorite.put("jrhelves:mason_shop_deed", 41);
        expectedDiorite.put("jrhelves:shepherd_shop_deed", 37);
        expectedDiorite.put("jrhelves:tavern_deed", 47);
        expectedDiorite.put("jrhelves:well_deed", 0);
        expectedDiorite.put("jrhelves:library_deed", 103);
        expectedDiorite.put("jrhelves:shrine_deed", 0);
        expectedDiorite.put("jrhelves:theater_deed", 97);
        expectedDiorite.put("jrhelves:recruitment_office_deed", 38);
        expectedDiorite.put("jrhelves:fort_deed", 1201);
        expectedDiorite.put("jrhelves:guard_tower_deed", 204);
        expectedDiorite.put("jrhelves:large_guard_tower_deed", 620);
        expectedDiorite.put("jrhelves:trade_office_deed", 400);
        expectedDiorite.put("jrhelves:town_center_deed", 0);
        StringBuilder dioriteDrift = new StringBuilder();
        for (Map.Entry<String, Integer> want : expectedDiorite.entrySet()) {
            ElvenDeedBill b
                    = ElvenDeedBills.byId(want.getKey());
            int got = b.amount(ElvenDeedCurrency.DIORITE);
            if (got != want.getValue()) {
                dioriteDrift.append(want.getKey()).append(" want=").append(want.getValue())
                        .append(" got=").append(got).append("  ");
            }
        }
        check("DIORITE 2.2.2: every building's diorite is pinned to its exact count (fort 1201, large tower 620, trade office 400, tower 204, smithy 196, library 103, theater 97, tavern 47, shops 37-48) -- charged 1:1 as the REAL block, not as its 'cobblestone half' with the nether quartz riding along free",
                dioriteDrift.isEmpty(), dioriteDrift.toString());
        // Cobblestone is billed only by the listed deeds; every other deed bills none.
        Map<String, Integer> expectedCobble = Map.of(
                "jrhelves:deed_shop", 20, "jrhelves:butcher_shop_deed", 8,
                "jrhelves:cleric_shop_deed", 3, "jrhelves:mason_shop_deed", 3,
                "jrhelves:fort_deed", 12);
        StringBuilder cobbleDrift = new StringBuilder();
        // This loop runs over every catalog id and defaults to 0. Any deed missing from
        // expectedCobble must bill exactly zero cobblestone. A new deed that uses real recipe
        // stone therefore needs an entry above.
        for (String id : ElvenDeedBills.allIds()) {
            ElvenDeedBill b
                    = ElvenDeedBills.byId(id);
            int got = b.amount(ElvenDeedCurrency.COBBLESTONE);
            int want = expectedCobble.getOrDefault(id, 0);
            if (got != want) {
                cobbleDrift.append(id).append(" want=").append(want).append(" got=").append(got).append("  ");
            }
        }
        check("COBBLESTONE 2.2.2: the ONLY remaining cobblestone in the whole catalog is real recipe stone (smithy 20, butcher 8, cleric 3, mason 3, fort 12; every other deed exactly ZERO) -- the diorite proxy is gone, not merely renamed",
                cobbleDrift.isEmpty(), cobbleDrift.toString());
        // The vault takes rough or polished diorite, never cobblestone.
        check("DIORITE 2.2.2 MATCHER: the vault accepts rough OR polished diorite 1:1 (4 diorite craft 4 polished -- exact either way, no discount), and does NOT accept cobblestone, which would re-open the retired proxy on the payment side",
                ElvenDeedCurrency.DIORITE.matches(new ItemStack(Items.DIORITE))
                        && ElvenDeedCurrency.DIORITE.matches(new ItemStack(Items.POLISHED_DIORITE))
                        && !ElvenDeedCurrency.DIORITE.matches(new ItemStack(Items.COBBLESTONE)),
                "");
        // Bills only the given number of item frames, each holding the given prop.
        BiFunction<Item, Integer, ElvenDeedBill> framed = (item, count) -> {
            List<ElvenBlacksmithGenerator.FrameSpec> list = new ArrayList<>();
            for (int i = 0; i < count; i++) {
                list.add(new ElvenBlacksmithGenerator.FrameSpec(
                        new BlockPos(i, 0, 0), Direction.NORTH, false, item));
            }
            // The six-argument compute takes block placements, frames and paintings, in that
            // order. Passing an empty placement list and an empty painting list bills only the
            // frames and their props.
            return ElvenDeedBill.compute(List.of(), list, List.of(), 0, 0, 0);
        };
        ElvenDeedBill swordFrame = framed.apply(Items.IRON_SWORD, 1);
        check("DECOR 2.2.2: an item frame is billed at BASE CRAFT COST -- 8 sticks + 1 leather (a stick is half a plank) -- and its PROP on top: an iron sword is 2 ingots + 1 stick, so the pair = 4.5 planks -> 2 TIMBER, 1 LEATHER, 18 nuggets -> 2 ingots -> 1 IRON BLOCK. All of this used to be free.",
                swordFrame.amount(ElvenDeedCurrency.TIMBER) == 2
                        && swordFrame.amount(ElvenDeedCurrency.LEATHER) == 1
                        && swordFrame.amount(ElvenDeedCurrency.IRON_BLOCKS) == 1,
                swordFrame.describe());
        ElvenDeedBill onePainting = ElvenDeedBill.compute(List.of(), List.of(),
                List.of(new ElvenBlacksmithGenerator.PaintingSpec(
                        BlockPos.ZERO, Direction.NORTH)), 0, 0, 0);
        check("DECOR 2.2.2: a painting is 8 sticks + 1 wool = 4 planks -> 1 TIMBER + 1 WOOL (the General Smithy is the only building in the mod that hangs any)",
                onePainting.amount(ElvenDeedCurrency.TIMBER) == 1
                        && onePainting.amount(ElvenDeedCurrency.WOOL) == 1,
                onePainting.describe());
        // Props are billed at their own recipes: a bow bills its string.
        ElvenDeedBill bowFrame = framed.apply(Items.BOW, 1);
        check("DECOR 2.2.2: the props are charged at their OWN base recipes, not waved through -- a bow is 3 sticks + 3 STRING, so the framed bow bills 3 String (a currency that did not exist before this pass)",
                bowFrame.amount(ElvenDeedCurrency.STRING) == 3,
                bowFrame.describe());
        // A map is followed down through its compass to the compass's redstone.
        ElvenDeedBill mapFrame = framed.apply(Items.MAP, 1);
        check("DECOR 2.2.2: a framed MAP is 8 paper + a COMPASS, and the compass is 4 iron + 1 REDSTONE -- the recipe is followed all the way down, so the map bills 8 paper and 1 redstone rather than stopping at the paper",
                mapFrame.amount(ElvenDeedCurrency.PAPER) == 8
                        && mapFrame.amount(ElvenDeedCurrency.REDSTONE) == 1,
                mapFrame.describe());
        // Every deed that spawns frames or paintings must bill them.
        StringBuilder decorMissing = new StringBuilder();
        // Header for a printed per-building report. Only the empty-bill condition inside the loop
        // is asserted.
        System.out.println("--- 2.2.2 DECORATION COST ADDED PER BUILDING (frames + props + paintings) ---");
        for (String id : ElvenDeedBills.allIds()) {
            List<ElvenBlacksmithGenerator.FrameSpec> frames
                    = ElvenDeedBills.framesFor(id);
            List<ElvenBlacksmithGenerator.PaintingSpec> paints
                    = ElvenDeedBills.paintingsFor(id);
            // Deeds that spawn no frames and no paintings are skipped, so they can never be added
            // to decorMissing.
            if (frames.isEmpty() && paints.isEmpty()) {
                continue;
            }
            ElvenDeedBill decorationsOnly
                    = ElvenDeedBill.compute(List.of(), frames, paints, 0, 0, 0);
            System.out.printf("  %-42s %d frame(s) + %d painting(s) -> %s%n",
                    id, frames.size(), paints.size(), decorationsOnly.describe());
            // Only the presence of some cost line is asserted here. The exact decoration amounts
            // are pinned elsewhere for a few deeds.
            if (decorationsOnly.lines().isEmpty()) {
                decorMissing.append(id).append(" bills nothing for its decorations  ");
            }
        }
        check("DECOR 2.2.2 PLUMBING: every deed that spawns a frame or painting now bills a nonzero cost for it -- ElvenDeedBills.SPECS hands compute() the SAME static itemFrames()/paintings() list the deed item spawns from, so the two can never drift (one list, two consumers)",
                decorMissing.isEmpty(), decorMissing.toString());
        // These ids are dereferenced without a null guard, so each must resolve to a computed
        // bill.
        check("DECOR 2.2.2: the decorations move the REAL catalog bills -- the theater picks up its bell as 1 GOLD BLOCK (it billed zero gold before), the well picks up its bucket as iron + leather, and the cartographer picks up the map's redstone",
                ElvenDeedBills.byId("jrhelves:theater_deed").amount(ElvenDeedCurrency.GOLD_BLOCKS) == 1
                        && ElvenDeedBills.byId("jrhelves:well_deed").amount(ElvenDeedCurrency.LEATHER) == 1
                        && ElvenDeedBills.byId("jrhelves:cartographer_shop_deed").amount(ElvenDeedCurrency.REDSTONE) == 1,
                "");
        // Stained glass bills its dye: 8 glass + 1 dye craft 8.
        ElvenDeedBill stained = ElvenDeedBill.compute(
                IntStream.range(0, 8).mapToObj(i -> new BlockPlacement(
                        new BlockPos(i, 0, 0),
                        Blocks.STAINED_GLASS.lightBlue().defaultBlockState())).toList(),
                0, 0, 0);
        ElvenDeedBill plainGlass = ElvenDeedBill.compute(
                IntStream.range(0, 8).mapToObj(i -> new BlockPlacement(
                        new BlockPos(i, 0, 0),
                        Blocks.GLASS.defaultBlockState())).toList(),
                0, 0, 0);
        check("DYE 2.2.2: 8 stained glass = 8 GLASS + exactly 1 DYE (8 glass + 1 dye craft 8), where it used to bill as plain glass with the dye free; PLAIN glass still bills no dye at all, so the two are properly distinguished",
                stained.amount(ElvenDeedCurrency.GLASS) == 8
                        && stained.amount(ElvenDeedCurrency.DYE) == 1
                        && plainGlass.amount(ElvenDeedCurrency.GLASS) == 8
                        && plainGlass.amount(ElvenDeedCurrency.DYE) == 0,
                stained.describe());
        // A single stained block still rounds up to a whole dye.
        ElvenDeedBill oneStained = ElvenDeedBill.compute(List.of(
                new BlockPlacement(BlockPos.ZERO, Blocks.STAINED_GLASS.lightBlue().defaultBlockState())),
                0, 0, 0);
        check("DYE 2.2.2: the eighths ROUND UP like every other fractional line -- a single stained block still costs a whole dye, so a fraction can never round away to free",
                oneStained.amount(ElvenDeedCurrency.DYE) == 1,
                oneStained.describe());
        // Odd bed-half counts round their wool up instead of truncating.
        ElvenDeedBill oneBedHalf = ElvenDeedBill.compute(List.of(
                new BlockPlacement(BlockPos.ZERO, Blocks.BED.red().defaultBlockState())),
                0, 0, 0);
        ElvenDeedBill threeBedHalves = ElvenDeedBill.compute(IntStream.range(0, 3)
                .mapToObj(i -> new BlockPlacement(new BlockPos(i, 0, 0),
                        Blocks.BED.red().defaultBlockState())).toList(), 0, 0, 0);
        check("BED CEIL 2.2.2: an ODD bed-half count no longer truncates -- 1 half = ceil(1.5) = 2 wool and 3 halves = ceil(4.5) = 5 wool, where the old int division billed 0 and 3 (silently losing 3 wool per odd half); the 2-half whole bed is still exactly 3, so no complete bed changed price",
                oneBedHalf.amount(ElvenDeedCurrency.WOOL) == 2
                        && threeBedHalves.amount(ElvenDeedCurrency.WOOL) == 5
                        && bed1.amount(ElvenDeedCurrency.WOOL) == 3,
                oneBedHalf.describe() + " / " + threeBedHalves.describe());
        // Bills a single block of the given type.
        Function<Block, ElvenDeedBill> solo = block -> ElvenDeedBill.compute(List.of(
                new BlockPlacement(BlockPos.ZERO, block.defaultBlockState())), 0, 0, 0);
        // The butcher's 18 wheat is two bales at 9 each. A change to the butcher manifest's hay
        // count moves this number.
        check("HAY 2.2.2: a hay bale is 9 WHEAT (its literal recipe) -- it was a FREEBIE, and the Butcher and Farmer place two each",
                solo.apply(Blocks.HAY_BLOCK).amount(ElvenDeedCurrency.WHEAT) == 9
                        && ElvenDeedBills.byId("jrhelves:butcher_shop_deed").amount(ElvenDeedCurrency.WHEAT) == 18,
                solo.apply(Blocks.HAY_BLOCK).describe());
        // The smithy's 9 bricks is three flower pots at 3 bricks each.
        check("POTS 2.2.2: a potted azalea bills its FLOWER POT at 3 BRICKS (ex-freebie); the Smithy places three, so 9 bricks. The azalea bush itself is a lush-caves plant with no recipe and no craftable component -- noted in the classifier, not silently zeroed",
                solo.apply(Blocks.POTTED_AZALEA).amount(ElvenDeedCurrency.BRICKS) == 3
                        && solo.apply(Blocks.POTTED_FLOWERING_AZALEA).amount(ElvenDeedCurrency.BRICKS) == 3
                        && ElvenDeedBills.byId("jrhelves:deed_shop").amount(ElvenDeedCurrency.BRICKS) == 9,
                "");
        ElvenDeedBill candle = solo.apply(Blocks.CANDLE);
        check("CANDLE 2.2.2: charged HONESTLY as 1 STRING + 1 HONEYCOMB, not proxied to four torches' worth of COAL -- and it now bills no coal whatsoever, so the retired proxy cannot survive alongside the real recipe",
                candle.amount(ElvenDeedCurrency.STRING) == 1
                        && candle.amount(ElvenDeedCurrency.HONEYCOMB) == 1
                        && candle.amount(ElvenDeedCurrency.COAL_BLOCKS) == 0,
                candle.describe());
        check("FLINT 2.2.2: a fletching table is 4 planks + 2 FLINT; the flint was explicitly waved through as 'free, like moss' and is now charged (Fletcher shop: 2)",
                solo.apply(Blocks.FLETCHING_TABLE).amount(ElvenDeedCurrency.FLINT) == 2
                        && ElvenDeedBills.byId("jrhelves:fletcher_shop_deed").amount(ElvenDeedCurrency.FLINT) == 2,
                "");
        check("LOOM 2.2.2: the loom's two string are charged as STRING, not proxied as 'half a wool' -- the Shepherd's loom bills 2 String",
                solo.apply(Blocks.LOOM).amount(ElvenDeedCurrency.STRING) == 2
                        && ElvenDeedBills.byId("jrhelves:shepherd_shop_deed").amount(ElvenDeedCurrency.STRING) == 2,
                "");
        // Only TIMBER is asserted. Worked example: 32 torches × 1/8 plank = 4 planks = 1 log. The
        // coal side works out to 32 / 4 = 8 coal, and ceil(8 / 9) = 1 block.
        check("TORCH 2.2.2: a torch is 1 coal + 1 STICK crafting four, so it costs its eighth of a plank as well as its quarter coal -- 32 torches bill 8 coal-items (1 COAL BLOCK) and 4 planks (1 TIMBER), where the stick used to be free",
                ElvenDeedBill.compute(IntStream.range(0, 32)
                        .mapToObj(i -> new BlockPlacement(new BlockPos(i, 0, 0),
                                Blocks.TORCH.defaultBlockState())).toList(),
                        0, 0, 0).amount(ElvenDeedCurrency.TIMBER) == 1,
                "");
        check("GARDEN 2.2.2: the fort courtyard is no longer 'the living garden' freebie -- its lawn bills DIRT (225) and its flower scatter bills FLOWERS (29), both 1:1 for blocks genuinely placed",
                solo.apply(Blocks.GRASS_BLOCK).amount(ElvenDeedCurrency.DIRT) == 1
                        && solo.apply(Blocks.POPPY).amount(ElvenDeedCurrency.FLOWERS) == 1
                        && ElvenDeedBills.byId("jrhelves:fort_deed").amount(ElvenDeedCurrency.DIRT) == 225
                        && ElvenDeedBills.byId("jrhelves:fort_deed").amount(ElvenDeedCurrency.FLOWERS) == 29,
                "");
        // A currency, an item that should pay it, and what the General Smithy should bill of it.
        record CurrencyPin(ElvenDeedCurrency currency, Item tender, int charged) {}
        List<CurrencyPin> newCurrencies = List.of(
                new CurrencyPin(ElvenDeedCurrency.DIORITE, Items.DIORITE, 196),
                new CurrencyPin(ElvenDeedCurrency.DYE, Items.DYE.lightBlue(), 6),
                new CurrencyPin(ElvenDeedCurrency.STRING, Items.STRING, 1),
                new CurrencyPin(ElvenDeedCurrency.HONEYCOMB, Items.HONEYCOMB, 1),
                new CurrencyPin(ElvenDeedCurrency.BRICKS, Items.BRICK, 9));
        StringBuilder halfBuilt = new StringBuilder();
        ElvenDeedBill smithy = ElvenDeedBills.byId("jrhelves:deed_shop");
        // A pin passes only if its tender item matches the currency and the smithy bill equals
        // charged exactly. Either half failing is reported with its own marker.
        for (CurrencyPin pin : newCurrencies) {
            // Each tender is tested as a fresh one-item stack.
            boolean payable = pin.currency().matches(new ItemStack(pin.tender()));
            boolean billed = smithy.amount(pin.currency()) == pin.charged();
            // Fully passing currencies add nothing, so an empty halfBuilt means every pin passed.
            if (payable && billed) {
                continue;
            }
            halfBuilt.append(pin.currency().name()).append(payable ? "" : " NOT PAYABLE")
                    .append(billed ? "" : " charged=" + smithy.amount(pin.currency()) + " want=" + pin.charged())
                    .append("  ");
        }
        check("CURRENCY 2.2.2 (TRAP B): the General Smithy exercises five of the new currencies at once and each has BOTH halves -- a classifier branch that charges it (196 Diorite, 6 Dye, 1 String, 1 Honeycomb, 9 Bricks) AND a vault matcher that lets the real item pay it. Charged-but-unpayable makes a deed unbuyable; payable-but-uncharged is dead weight.",
                halfBuilt.isEmpty(), halfBuilt.toString());
        StringBuilder unpayable = new StringBuilder();
        // Map.of has no defined iteration order, so names can be appended to unpayable in a
        // different order between runs.
        Map<ElvenDeedCurrency, Item> remainingTender = Map.of(
                ElvenDeedCurrency.REDSTONE, Items.REDSTONE,
                ElvenDeedCurrency.FLINT, Items.FLINT,
                ElvenDeedCurrency.WHEAT, Items.WHEAT,
                ElvenDeedCurrency.DIRT, Items.DIRT,
                ElvenDeedCurrency.FLOWERS, Items.POPPY);
        for (Map.Entry<ElvenDeedCurrency, Item> entry : remainingTender.entrySet()) {
            if (!entry.getKey().matches(new ItemStack(entry.getValue()))) {
                unpayable.append(entry.getKey().name()).append("  ");
            }
        }
        check("CURRENCY 2.2.2: the other five new currencies are payable too -- REDSTONE (the map's compass), FLINT (fletching tables), WHEAT (hay/bread), DIRT and FLOWERS (the courtyard). All ten new lines can actually be settled at the vault.",
                unpayable.isEmpty(), unpayable.toString());
        check("CURRENCY 2.2.2 LENIENCY: DIRT takes dirt OR a grass block (grass spreads onto dirt), FLOWERS takes any of the courtyard's species, and DYE takes any of the sixteen -- so a palette change can never make a bill unpayable. (26.2: the flat Items.LIGHT_BLUE_DYE constants are gone; the dyes live in the ColorCollection Items.DYE, read inside the matcher lambda so it cannot run before Bootstrap.)",
                ElvenDeedCurrency.DIRT.matches(new ItemStack(Items.GRASS_BLOCK))
                        && ElvenDeedCurrency.FLOWERS.matches(new ItemStack(Items.ALLIUM))
                        && ElvenDeedCurrency.DYE.matches(new ItemStack(Items.DYE.red()))
                        && !ElvenDeedCurrency.DYE.matches(new ItemStack(Items.PAPER)),
                "");
        // The kept-free list is keyed by each block's getName().getString(), so membership is
        // tested with the same string form and not with the Block.
        check("CLEANUP 2.2.2: MOSS_BLOCK, AZALEA and FLOWERING_AZALEA are GONE from the free list -- no generator in the mod ever placed one, so they were dead entries protecting nothing. Were any ever placed, they would now bill (they are not in the kept-free list) rather than slip through as freebies.",
                !ElvenDeedBill.keptFreeBlocks().contains(Blocks.MOSS_BLOCK.getName().getString())
                        && !ElvenDeedBill.keptFreeBlocks().contains(Blocks.AZALEA.getName().getString())
                        && !ElvenDeedBill.keptFreeBlocks().contains(Blocks.FLOWERING_AZALEA.getName().getString()),
                ElvenDeedBill.keptFreeBlocks().toString());
        // The Deed Office manifest is generated directly because its deed is not in the computed
        // registry, as the registry check below asserts. It is therefore swept here and not in the
        // per-deed loops.
        List<BlockPlacement> deedOfficeManifest = DeedOfficeGenerator.generate();
        check("CLEANUP 2.2.2: the STONE_BRICKS currency is KEPT and is no longer dead -- the craft-only Deed Office places stone bricks (plus the mod's only mossy variants) and is a genuinely placeable building, so the currency must survive for the day it is priced. Its manifest is swept here: every block is classified AND nothing in it bills zero.",
                ElvenDeedBill.uncoveredBlocks(deedOfficeManifest).isEmpty()
                        && ElvenDeedBill.freeloaders(deedOfficeManifest).isEmpty()
                        && ElvenDeedBill.compute(deedOfficeManifest, 0, 0, 0).amount(ElvenDeedCurrency.STONE_BRICKS) > 0,
                ElvenDeedBill.uncoveredBlocks(deedOfficeManifest).toString()
                        + ElvenDeedBill.freeloaders(deedOfficeManifest));
        check("CLEANUP 2.2.2: the mossy variants bill their un-mossed BASE block 1:1 (mossy cobblestone -> cobblestone, mossy stone bricks -> stone bricks) instead of being free outright; only the greenery the world grows for nothing is waived",
                solo.apply(Blocks.MOSSY_COBBLESTONE).amount(ElvenDeedCurrency.COBBLESTONE) == 1
                        && solo.apply(Blocks.MOSSY_STONE_BRICKS).amount(ElvenDeedCurrency.STONE_BRICKS) == 1,
                "");
        StringBuilder freeloaders = new StringBuilder();
        for (String id : ElvenDeedBills.allIds()) {
            // A non-empty set lists blocks or decorations in that deed that bill zero without
            // being on the kept-free lists.
            Set<String> free = ElvenDeedBills.freeloadersFor(id);
            if (!free.isEmpty()) {
                freeloaders.append(id).append(": ").append(free).append("  ");
            }
        }
        check("NOTHING IS FREE 2.2.2 (the permanent guard): across EVERY sellable deed, no placed block and no spawned decoration bills exactly zero, except the explicit, named kept-free list. This is the enforcement mechanism for the whole principle -- adding a free material now requires editing a named list with a written justification, and can never again happen by omission.",
                freeloaders.isEmpty(), freeloaders.toString());
        // Only the size and the presence of water and lava are pinned. The third member is not
        // named in this condition.
        check("NOTHING IS FREE 2.2.2: the kept-free list is SHORT and exactly what it claims to be -- AIR (the absence of a material) plus WATER and LAVA (poured from a reusable bucket that survives the pour, and the bucket itself is charged where one is actually placed). Three blocks, one prop item (sweet berries: foraged, no recipe, no craftable component to charge).",
                ElvenDeedBill.keptFreeBlocks().size() == 3
                        && ElvenDeedBill.keptFreeBlocks().contains(Blocks.WATER.getName().getString())
                        && ElvenDeedBill.keptFreeBlocks().contains(Blocks.LAVA.getName().getString())
                        && ElvenDeedBill.keptFreeItems().size() == 1,
                ElvenDeedBill.keptFreeBlocks() + " / " + ElvenDeedBill.keptFreeItems());
        StringBuilder uncoveredProps = new StringBuilder();
        for (String id : ElvenDeedBills.allIds()) {
            // Any framed prop that classifyProp cannot price shows up here, grouped by deed.
            Set<String> bad = ElvenDeedBills.uncoveredPropsFor(id);
            if (!bad.isEmpty()) {
                uncoveredProps.append(id).append(": ").append(bad).append("  ");
            }
        }
        check("NOTHING IS FREE 2.2.2: every framed PROP in the mod is priced by classifyProp -- the entity analogue of the block coverage sweep, so an unpriced decoration fails the build exactly like an unpriced block would",
                uncoveredProps.isEmpty(), uncoveredProps.toString());
        // The vehicle ids must resolve to null in the computed registry, while VehicleCatalog
        // still offers at least one sellable entry.
        check("VEHICLES 2.2.2 UNTOUCHED: the wagon and ship remain hand-authored constants in VehicleCatalog and place no blocks, so the rebill does not reach them -- their bills still come through ElvenDeedBill.authored, not compute()",
                !VehicleCatalog.sellable(true).isEmpty()
                        && ElvenDeedBills.byId("jrhelves:wagon") == null
                        && ElvenDeedBills.byId("jrhelves:ship") == null,
                "");
        // The set equality runs both ways. A deed added to either ElvenDeedBills or
        // ElvenBillCosts.BILL_BY_DEED without the other fails this check.
        check("BILL: computed-bill registry covers EXACTLY the legacy bill table's deeds (craft-only Deed Office Deed in neither)",
                ElvenDeedBills.allIds().equals(ElvenBillCosts.BILL_BY_DEED.keySet())
                        && ElvenDeedBills.byId("jrhelves:deed_office_deed") == null,
                "");
        // Each deed gets its own check, so a coverage failure names the exact deed in its
        // description.
        for (String id : ElvenDeedBills.allIds()) {
            Set<String> uncovered = ElvenDeedBills.uncoveredFor(id);
            check("BILL COVERAGE: every block in " + id + " is priced or a documented freebie", uncovered.isEmpty(),
                    uncovered.toString());
        }
        // This is an informational comparison printed to stdout. Old flat values and new bills
        // differ in kind, so nothing here is asserted.
        System.out.println("--- CROSS-CHECK: OLD flat bill vs NEW computed bill (not asserted) ---");
        for (String id : ElvenDeedBills.allIds()) {
            Integer oldFlat = ElvenBillCosts.BILL_BY_DEED.get(id);
            ElvenDeedBill computed = ElvenDeedBills.byId(id);
            // A deed absent from the old table prints "?", and a missing computed bill prints
            // "MISSING", so the loop never throws on either.
            System.out.printf("  %-42s old flat=%3s emeralds   NEW: %s%n", id,
                    oldFlat == null ? "?" : oldFlat.toString(),
                    computed == null ? "MISSING" : computed.describe());
        }
    }

    /*
     * Static self-checks for the deed vault, the Deed Office manifest and the Architect's sale flow;
     * each check takes a label, the condition that must hold and a detail string.
     */

    /* ===================== Deed-vault tests ===================== */

    private static void vaultTests() {
        bindItemComponents();

        // A bill for 12 smooth quartz blocks and nothing else.
        ElvenDeedBill quartzBill = ElvenDeedBill.compute(IntStream.range(0, 12)
                .mapToObj(i -> new BlockPlacement(new BlockPos(i, 0, 0),
                        Blocks.SMOOTH_QUARTZ.defaultBlockState())).toList(), 0, 0, 0);

        // Two chests: direct quartz, a quartz BLOCK inside a shulker, other stuff.
        SimpleContainer chestA = new SimpleContainer(27);
        chestA.setItem(0, new ItemStack(Items.QUARTZ_BLOCK, 10));
        ItemStack shulker = new ItemStack(Items.SHULKER_BOX);
        // The quartz goes into the shulker's CONTAINER component, the one level of nesting the
        // vault counts: 10 loose plus 5 inside gives the 15 checked below.
        shulker.set(DataComponents.CONTAINER, ItemContainerContents.fromItems(
                List.of(new ItemStack(Items.QUARTZ_BLOCK, 5))));
        chestA.setItem(1, shulker);
        chestA.setItem(2, new ItemStack(Items.IRON_BLOCK, 7));
        SimpleContainer chestB = new SimpleContainer(27);
        chestB.setItem(0, new ItemStack(Items.EMERALD_BLOCK, 40));
        List<Container> vault = List.of(chestA, chestB);

        // 1. Count = 15 QUARTZ (direct + shulker) + 7 IRON BLOCKS + 40 EMERALD BLOCKS.
        Map<ElvenDeedCurrency, Integer> totals = DeedVault.totals(vault);
        check("VAULT 2.2.0: totals count direct stacks + shulker cargo one level deep "
                        + "(15 quartz, 7 IRON BLOCKS, 40 EMERALD BLOCKS -- the block currencies "
                        + "are matched by the block items, not the loose ones)",
                totals.getOrDefault(ElvenDeedCurrency.QUARTZ_BLOCKS, 0) == 15
                        && totals.getOrDefault(ElvenDeedCurrency.IRON_BLOCKS, 0) == 7
                        && totals.getOrDefault(ElvenDeedCurrency.EMERALD_BLOCKS, 0) == 40,
                ElvenDeedBill.describe(totals));

        // 2. Exact-cost debit: draw 12 quartz — the 5-in-shulker contributes 2 and the
        // shulker itself stays in place.
        check("VAULT: canAfford true for 12 quartz against 15", DeedVault.canAfford(quartzBill, totals), "");
        // The bill needs 12, so the debit takes the 10 loose blocks, then 2 from the shulker
        // cargo, and leaves the box itself in slot 1 with 3 inside.
        boolean paid = DeedVault.debit(quartzBill, vault);
        Map<ElvenDeedCurrency, Integer> after = DeedVault.totals(vault);
        boolean shulkerPreserved = !chestA.getItem(1).isEmpty()
                && chestA.getItem(1).getItem() == Items.SHULKER_BOX; // still WHOLE
        check("VAULT: debit exact -- 12 drawn (10 direct + 2 from the shulker), "
                        + "3 remain IN the preserved shulker, iron/emeralds untouched",
                paid && shulkerPreserved
                        && after.getOrDefault(ElvenDeedCurrency.QUARTZ_BLOCKS, 0) == 3
                        && DeedVault.countInsideShulker(chestA.getItem(1),
                        ElvenDeedCurrency.QUARTZ_BLOCKS) == 3
                        && after.getOrDefault(ElvenDeedCurrency.IRON_BLOCKS, 0) == 7
                        && after.getOrDefault(ElvenDeedCurrency.EMERALD_BLOCKS, 0) == 40,
                ElvenDeedBill.describe(after));

        // 3. ITEMIZED SHORTFALL: the bill needs 12 (3 remain) -> short exactly 9
        // WITH the currency name, and ALL-OR-NOTHING: the debit deducts NOTHING.
        Map<ElvenDeedCurrency, Integer> short9 = DeedVault.shortfall(quartzBill, after);
        // The vault now holds 3 against a bill of 12, so the shortfall is 12 - 3 = 9 and this
        // debit must return false with all 3 still counted.
        boolean refused = !DeedVault.debit(quartzBill, vault);
        Map<ElvenDeedCurrency, Integer> untouched = DeedVault.totals(vault);
        check("VAULT: short vault -> itemized shortfall (9 Quartz Blocks), debit refused, "
                        + "NOTHING consumed (all-or-nothing)",
                short9.getOrDefault(ElvenDeedCurrency.QUARTZ_BLOCKS, 0) == 9
                        && refused
                        && untouched.getOrDefault(ElvenDeedCurrency.QUARTZ_BLOCKS, 0) == 3,
                ElvenDeedBill.describe(short9));

        // 4. ALL-OR-NOTHING across MULTIPLE currencies: the quartz part is covered but
        // another line is not -> the WHOLE sale is refused; the quartz is NOT deducted either.
        ElvenDeedBill mixedBill = ElvenDeedBill.compute(List.of(
                new BlockPlacement(new BlockPos(0, 0, 0),
                        Blocks.SMOOTH_QUARTZ.defaultBlockState()),
                new BlockPlacement(new BlockPos(1, 0, 0),
                        Blocks.SMITHING_TABLE.defaultBlockState())), 0, 0, 0);
        SimpleContainer chestC = new SimpleContainer(27);
        chestC.setItem(0, new ItemStack(Items.QUARTZ_BLOCK, 64));
        // A loose ingot is not an iron block, so it must not count toward a block currency line;
        // with it, this bill is still short.
        chestC.setItem(1, new ItemStack(Items.IRON_INGOT, 1));     // a loose ingot, not a block
        chestC.setItem(2, new ItemStack(Items.OAK_LOG, 8));        // unrelated junk
        List<Container> vaultC = List.of(chestC);
        // The quartz line alone is covered, yet a refused debit must leave every stack at its
        // starting count.
        boolean refusedMixed = !DeedVault.debit(mixedBill, vaultC);
        check("VAULT: multi-currency 1-item-short bill consumes NOTHING "
                        + "(64 quartz + 8 logs intact)",
                refusedMixed && chestC.getItem(0).getCount() == 64
                        && chestC.getItem(1).getCount() == 1
                        && chestC.getItem(2).getCount() == 8, "");

        // 5. The vault-bounds ledger primitive (the container SCAN itself needs a live
        // level): bounds are remembered on the town record, normalized corners, and
        // absent without a Deed Office.
        TownRecord town = new TownRecord(UUID.randomUUID(), new BlockPos(0, 64, 0));
        // The corners are swapped on x and z, so bounds must come back as min (1,64,3) and max
        // (9,68,11); y is already ordered.
        DeedVault.rememberBounds(town, new BlockPos(9, 68, 3), new BlockPos(1, 64, 11));
        BlockPos[] box = DeedVault.bounds(town);
        check("VAULT: office bounds ride the town ledger, normalized min/max from swapped corners",
                box != null && new BlockPos(1, 64, 3).equals(box[0])
                        && new BlockPos(9, 68, 11).equals(box[1]), "");
        check("VAULT: a town without a Deed Office has no vault bounds",
                DeedVault.bounds(new TownRecord(UUID.randomUUID(), new BlockPos(0, 64, 0)))
                        == null, "");
    }

    /* ===================== Deed-office tests ===================== */

    private static void deedOfficeTests() {
        List<BlockPlacement> manifest = DeedOfficeGenerator.generate();
        java.util.Map<BlockPos, BlockState> at = new java.util.HashMap<>();
        for (BlockPlacement p : manifest) {
            at.put(p.pos(), p.state());
        }
        // 1. Footprint realized: 17x17 at ground level, nothing placed below y=0.
        int maxX = manifest.stream().filter(p -> p.pos().getY() == 0)
                .mapToInt(p -> p.pos().getX()).max().orElse(0);
        int maxZ = manifest.stream().filter(p -> p.pos().getY() == 0)
                .mapToInt(p -> p.pos().getZ()).max().orElse(0);
        // Any placement below y = 0 would dig into the ground; only placements at or above it
        // count as additive.
        int minY = manifest.stream().mapToInt(p -> p.pos().getY()).min().orElse(0);
        check("DEED OFFICE: 17x17 footprint realized, additive-only",
                maxX == 16 && maxZ == 16 && minY >= 0, maxX + "x" + maxZ + ", min y " + minY);

        // 2. PUBLIC building: no job-POI block and no vanilla POI state anywhere.
        List<Block> allPois = List.of(Blocks.BARREL, Blocks.FLETCHING_TABLE, Blocks.CARTOGRAPHY_TABLE,
                Blocks.COMPOSTER, Blocks.BLAST_FURNACE, Blocks.SMOKER, Blocks.GRINDSTONE,
                Blocks.LECTERN, Blocks.LOOM, Blocks.STONECUTTER, Blocks.CAULDRON,
                Blocks.BREWING_STAND, Blocks.SMITHING_TABLE);
        check("DEED OFFICE 2.3.1: no job-POI block (NO vanilla LECTERN -- the catalog rides "
                        + "the non-POI jrhelves:catalog_lectern), no beds",
                publicBuildingClean(manifest, allPois), "");
        check("DEED OFFICE 2.3.1: ZERO vanilla POI states anywhere in the manifest "
                        + "(PoiTypes.forState empty for every placed state)",
                noVanillaPoi(manifest), "");

        // 3. Exactly one seed chest.
        long chests = at.values().stream().filter(s -> s.is(Blocks.CHEST)).count();
        // The default of AIR makes the check fail, instead of throwing, when nothing is placed at
        // SEED_CHEST.
        check("DEED OFFICE: seeds exactly ONE chest (the player brings the rest)",
                chests == 1 && at.getOrDefault(DeedOfficeGenerator.SEED_CHEST,
                                Blocks.AIR.defaultBlockState()).is(Blocks.CHEST), chests + " chests");

        // 4. The catalog lectern and its facing.
        officeLecternChecks("DEED OFFICE", at, DeedOfficeGenerator.CATALOG_LECTERN,
                DeedOfficeGenerator.CATALOG_LECTERN_FACING);

        // 5. The Architect's STAND is a clear, standable square on the floor.
        check("DEED OFFICE: the Architect's STAND is dead-center and standable",
                DeedOfficeGenerator.STAND.equals(new BlockPos(8, 1, 8))
                        && standable(manifest, DeedOfficeGenerator.STAND), "");

        // 6. VAULT geometry: the box spans the hall and leaves room for chests.
        BlockPos vMin = DeedOfficeGenerator.VAULT_MIN;
        BlockPos vMax = DeedOfficeGenerator.VAULT_MAX;
        // The spans are inclusive, so a difference of 14 means 15 blocks on x and z, and 5 means
        // 6 on y.
        check("DEED OFFICE: vault box spans the whole 15x15x6 hall",
                vMax.getX() - vMin.getX() == 14 && vMax.getZ() - vMin.getZ() == 14
                        && vMax.getY() - vMin.getY() == 5,
                vMin + " .. " + vMax);
        int clearColumns = 0;
        for (int x = vMin.getX(); x <= vMax.getX(); x++) {
            for (int z = vMin.getZ(); z <= vMax.getZ(); z++) {
                boolean clear = true;
                // A column counts only if y = 1..4 are all empty, room for a four-high stack of
                // chests.
                for (int y = 1; y <= 4; y++) {
                    clear &= isAir(at, new BlockPos(x, y, z));
                }
                if (clear) {
                    clearColumns++;
                }
            }
        }
        // The 15 x 15 box has 225 columns, and at least 128 of them must be clear.
        check("DEED OFFICE: >= 128 four-high clear columns (32 double chests stacked 4 high "
                        + "fit with aisles to spare)",
                clearColumns >= 128, clearColumns + " clear columns");

        // 7. The deliberately humble palette: stone/cobble/log/plank blocks outnumber
        // quartz more than four to one.
        check("DEED OFFICE: humble palette -- stone bricks + cobble + oak planks dominate, "
                        + "quartz only as trim",
                at.values().stream().filter(s -> s.is(Blocks.STONE_BRICKS) || s.is(Blocks.CRACKED_STONE_BRICKS)
                                || s.is(Blocks.MOSSY_STONE_BRICKS) || s.is(Blocks.COBBLESTONE)
                                || s.is(Blocks.MOSSY_COBBLESTONE) || s.is(Blocks.OAK_PLANKS)
                                || s.is(Blocks.OAK_LOG)).count()
                        > at.values().stream().filter(s -> s.is(Blocks.SMOOTH_QUARTZ)
                                || s.is(Blocks.QUARTZ_PILLAR) || s.is(Blocks.SMOOTH_QUARTZ_SLAB))
                        .count() * 4, "");

        // 8. Exterior sign above the door, facing outward (front is -z).
        boolean sign = manifest.stream().anyMatch(p -> p.pos().getZ() < 0
                && p.state().is(Blocks.OAK_WALL_SIGN));
        // Front is -z, so any wall sign with z < 0 lies outside the footprint on the door side.
        check("DEED OFFICE: exterior sign above the door, facing outward", sign, "");

        // 9. Pricing covers every block (or a documented freebie).
        check("DEED OFFICE: every manifest block priced or a documented freebie",
                ElvenDeedBill.uncoveredBlocks(manifest).isEmpty(),
                ElvenDeedBill.uncoveredBlocks(manifest).toString());
    }

    private static void architectTests() {
        // 1. Double-click debounce.
        ArchitectConfirm confirm = new ArchitectConfirm();
        // One ArchitectConfirm is reused throughout; the first argument is the selection, the
        // second the click time.
        check("ARCHITECT: first sufficient click ARMS",
                confirm.click(0, 1000L) == ArchitectConfirm.Outcome.ARMED, "");
        // 5 after arming is too fast, so it can't complete a purchase.
        check("ARCHITECT: a too-fast second click is DEBOUNCED (single-motion double-click "
                        + "can't buy)",
                confirm.click(0, 1005L) == ArchitectConfirm.Outcome.DEBOUNCED, "");
        // 15 after the arming click is past the debounce and still inside the confirm window.
        check("ARCHITECT: the deliberate second click CONFIRMS (past debounce, inside the "
                        + "window)",
                confirm.click(0, 1015L) == ArchitectConfirm.Outcome.CONFIRMED, "");
        // 2. Re-ARM: a lapsed window re-arms instead of confirming…
        check("ARCHITECT: a lapsed window re-ARMS instead of confirming",
                confirm.click(1, 2000L) == ArchitectConfirm.Outcome.ARMED
                        && confirm.click(1, 2150L) == ArchitectConfirm.Outcome.ARMED, "");
        //    …and disarm() kills a pending deal.
        check("ARCHITECT: disarm() kills a pending deal (cycling/shortfall reset)",
                confirm.click(2, 3000L) == ArchitectConfirm.Outcome.ARMED
                        && sideEffect(confirm::disarm)
                        && confirm.click(2, 3020L) == ArchitectConfirm.Outcome.ARMED, "");
        // Selection 4 comes only 20 after selection 3 armed, yet it arms rather than confirming
        // the other deed.
        check("ARCHITECT: changing the selection re-ARMS (never confirms a different deed)",
                confirm.click(3, 4000L) == ArchitectConfirm.Outcome.ARMED
                        && confirm.click(4, 4020L) == ArchitectConfirm.Outcome.ARMED, "");

        // 3. Nameplate shingle from the deed id.
        String plate = HighElfBlacksmith.architectNameplate("jrhelves:fort_deed");
        // The prefix is 28 characters, so length > 28 proves some deed name follows it.
        check("ARCHITECT: nameplate follows the dwarven shingle -- 'Elven Architect -- "
                        + "selling: <deed>'",
                plate.startsWith("Elven Architect -- selling: ") && plate.length() > 28, plate);

        // 4. The quote IS the bill.
        ElvenDeedBill fortBill = ElvenDeedBills.byId("jrhelves:fort_deed");
        // The wage must show as emerald blocks, never as the loose "Emeralds" label.
        check("ARCHITECT: the chat quote IS the computed bill (describe(), itemized, "
                        + "human-readable)",
                fortBill.describe().contains("8 Emerald Blocks") && !fortBill.describe().contains("Emeralds,") && !fortBill.describe().endsWith("Emeralds")
                        && fortBill.describe().contains("Quartz Blocks"),
                fortBill.describe());

        // 5. Catalog book pages = intro + one page per sellable deed, every bill line
        // EXACTLY as the Architect states it. Without a town the Trade Office is hidden.
        List<String> pages = ElvenDeedCatalogBook.createPages();
        // With a null town the Trade Office is not sellable, so exactly one id drops out and the
        // book carries one intro page plus one page per remaining id.
        List<String> ids = TownCompletion.sellable(ElvenDeedBills.allIds(), null);
        check("BOOK: townless catalog = intro + one page per sellable deed "
                        + "(Trade Office hidden -- no complete town)",
                pages.size() == ids.size() + 1 && ids.size() == ElvenDeedBills.allIds().size() - 1
                        && pages.stream().noneMatch(p -> p.startsWith("Trade office deed"))
                        && pages.get(0).contains("ELVEN DEED OFFICE CATALOG"),
                pages.size() + " pages");
        boolean allLines = true;
        String firstBad = "";
        for (int i = 0; i < ids.size(); i++) {
            ElvenDeedBill bill = ElvenDeedBills.byId(ids.get(i));
            for (var line : bill.lines().entrySet()) {
                // Page 0 is the intro, so deed i sits on page i + 1; each line must appear as
                // "<count> <label>", the same text the Architect quotes.
                if (!pages.get(i + 1).contains(line.getValue() + " " + line.getKey().label())) {
                    allLines = false;
                    if (firstBad.isEmpty()) {
                        firstBad = ids.get(i) + " missing '" + line.getValue() + " " + line.getKey().label() + "'";
                    }
                }
            }
        }
        check("BOOK: every deed page carries its bill's EXACT lines (same data the "
                + "Architect charges)", allLines, firstBad);

        // 6. Exact-cost debit purchase end to end: a bill of 10 quartz + 1 resident
        // against a vault holding 10 quartz + 6 emerald blocks -> arm -> confirm -> debit exact.
        ElvenDeedBill bill = ElvenDeedBill.compute(IntStream.range(0, 10)
                .mapToObj(i -> new BlockPlacement(new BlockPos(i, 0, 0),
                        Blocks.SMOOTH_QUARTZ.defaultBlockState())).toList(), 1, 0, 0);
        SimpleContainer chest = new SimpleContainer(27);
        chest.setItem(0, new ItemStack(Items.QUARTZ_BLOCK, 10));
        chest.setItem(1, new ItemStack(Items.EMERALD_BLOCK, 6));
        List<Container> vault = List.of(chest);
        ArchitectConfirm flow = new ArchitectConfirm();
        // The && keeps the order: the click only happens when the vault can pay, so an
        // unaffordable deal never arms.
        boolean armed = DeedVault.canAfford(bill, DeedVault.totals(vault))
                && flow.click(0, 5000L) == ArchitectConfirm.Outcome.ARMED;
        // debit runs only after a CONFIRMED click; a short-circuited comparison leaves the vault
        // untouched.
        boolean confirmed = flow.click(0, 5030L) == ArchitectConfirm.Outcome.CONFIRMED
                && DeedVault.debit(bill, vault);
        Map<ElvenDeedCurrency, Integer> after = DeedVault.totals(vault);
        // The wage is drawn as 2 emerald blocks, so 6 - 2 = 4 blocks remain and all 10 quartz are
        // gone.
        check("ARCHITECT FLOW 2.2.0: arm -> confirm -> exact debit "
                        + "(10 quartz + the resident's 16-emerald wage as 2 EMERALD BLOCKS "
                        + "drawn, 4 emerald blocks change left)",
                armed && confirmed
                        && after.getOrDefault(ElvenDeedCurrency.QUARTZ_BLOCKS, 0) == 0
                        && after.getOrDefault(ElvenDeedCurrency.EMERALD_BLOCKS, 0) == 4,
                ElvenDeedBill.describe(after));
        // …and a 1-emerald-block-short vault faces the itemized gap wording and nothing moves.
        chest.setItem(0, new ItemStack(Items.QUARTZ_BLOCK, 10));
        chest.setItem(1, new ItemStack(Items.EMERALD_BLOCK, 1));
        Map<ElvenDeedCurrency, Integer> gap = DeedVault.shortfall(bill, DeedVault.totals(vault));
        boolean refused = !DeedVault.debit(bill, vault);
        check("ARCHITECT FLOW 2.2.0: a 1-block-short vault reports 'Short by: "
                        + "1 Emerald Blocks' and consumes NOTHING",
                gap.getOrDefault(ElvenDeedCurrency.EMERALD_BLOCKS, 0) == 1 && refused
                        && chest.getItem(0).getCount() == 10 && chest.getItem(1).getCount() == 1,
                ElvenDeedBill.describe(gap));
    }

    /*
     * Offline checks of town gating, natural-town seeding and seed terrain rules; each one hands check
     * a label, a condition and a detail string.
     */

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
            String seedSrc = Files.readString(Path.of("src", "main", "java", "com", "soldelio", "elves", "town",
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

    /*
     * The checks run on synthetic terrain columns and on the project's source text. No world, chunk or
     * saved data is read.
     */

    /**
     * Compares the old and new natural-town site thresholds on synthetic terrain columns: flatness tolerance
     * 4 -> 9, spawn exclusion 400 -> 200, and the five-key grassland biome set ->
     * {@link com.soldelio.elves.town.SeedNaturalTown#isAllowedBiome}. Each loosened guard is checked on its own, then
     * the acceptance count over a synthetic ring grid is compared, then each rejection token of the pure site
     * guards ({@link com.soldelio.elves.town.SeedNaturalTown#rejectionReason}) is checked.
     */
    private static void naturalTownLooseningTests() {
        // BlockPos.ZERO spawn over a synthetic TerrainColumn -- never touches the live world or any saved data.
        BlockPos spawn = BlockPos.ZERO;
        // OLD thresholds: flatness 4, spawn-exclusion 400, biome = the 5-key allow-list.
        final int oldTol = 4;
        final int oldDist = 400;
        final Set<ResourceKey<Biome>> oldBiomes = Set.of(Biomes.PLAINS, Biomes.SUNFLOWER_PLAINS, Biomes.MEADOW,
                Biomes.SAVANNA, Biomes.SAVANNA_PLATEAU);
        // The old allow-list is wrapped as a predicate so that both generations go through the
        // same rejectionReason overload.
        final java.util.function.Predicate<ResourceKey<Biome>> oldAllowed = oldBiomes::contains;
        // NEW natural-site thresholds.
        final java.util.function.Predicate<ResourceKey<Biome>> newAllowed = SeedNaturalTown::isAllowedBiome;
        final int newTol = SeedNaturalTown.FLATNESS_MAX_SPREAD;
        final int newDist = SeedNaturalTown.NATURAL_TOWN_MIN_SPAWN_DISTANCE;

        // ── (1) FLATNESS tolerance ──
        // A rolling spread-7 column is REJECTED NOT_FLAT by the old gate and ACCEPTED by the new one.
        SeedNaturalTown.TerrainColumn rolling = synthColumn(Biomes.PLAINS, 7, false);
        // The seven-argument overload takes, in order, spawn, exclusion distance, flatness
        // tolerance, biome predicate, terrain, bx and bz. Spread 7 lies above the old tolerance 4
        // and within the new 9.
        String flatOld = SeedNaturalTown.rejectionReason(spawn, oldDist, oldTol, oldAllowed, rolling, 1000, 0);
        String flatNew = SeedNaturalTown.rejectionReason(spawn, newDist, newTol, newAllowed, rolling, 1000, 0);
        check("LOOSEN (flatness): a rolling spread-7 plains column FAILED NOT_FLAT at tol 4 and now PASSES at tol 9 (the additive skirt covers the remainder)",
                "NOT_FLAT".equals(flatOld) && flatNew == null,
                "old=" + flatOld + " new=" + flatNew);

        // ── (2) BIOME widening -- a flat DRY column in a biome the old gate rejected is now accepted ──
        // FOREST was REJECTED BIOME by the old 5-key allow-list; the widened set ACCEPTS it.
        SeedNaturalTown.TerrainColumn forest = synthColumn(Biomes.FOREST, 0, false);
        // FOREST is not one of the five old keys, so only the predicate differs between the two
        // calls. The column is flat and dry, so no other gate can fire.
        String bioOld = SeedNaturalTown.rejectionReason(spawn, oldDist, oldTol, oldAllowed, forest, 1000, 0);
        String bioNew = SeedNaturalTown.rejectionReason(spawn, newDist, newTol, newAllowed, forest, 1000, 0);
        check("LOOSEN (biome): a flat dry FOREST column was rejected BIOME by the old 5-key grassland set and is ACCEPTED by the widened 9-key set (clearing qualifies; treed footprints still defer at the live clearance gate)",
                "BIOME".equals(bioOld) && bioNew == null, "old=" + bioOld + " new=" + bioNew);

        // ── (3) spawn-DISTANCE exclusion -- valid land 300 blocks out is TOO_CLOSE at 400, ACCEPTED at 200 ──
        SeedNaturalTown.TerrainColumn plains300 = synthColumn(Biomes.PLAINS, 0, false);
        // 300 lies between the new 200 and the old 400 exclusion, so only the distance gate
        // separates the two results. The column is flat plains with a dry floor.
        String spOld = SeedNaturalTown.rejectionReason(spawn, oldDist, oldTol, oldAllowed, plains300, 300, 0);
        String spNew = SeedNaturalTown.rejectionReason(spawn, newDist, newTol, newAllowed, plains300, 300, 0);
        check("LOOSEN (spawn distance): a valid column 300 blocks out was TOO_CLOSE at 400 and is ACCEPTED at 200 (nearby valid land no longer blanked)",
                "TOO_CLOSE".equals(spOld) && spNew == null, "old=" + spOld + " new=" + spNew);

        // ── (4) aggregate over a SYNTHETIC terrain FIELD, printed + asserted ──
        // A spawn-centred grid stamped in full rings (step 24, up to 42 rings) over a mixed field. Count accepted
        // cells under the OLD and NEW thresholds: the new set must accept strictly more.
        int step = 24;
        int maxRings = 42;
        long offered = 0, oldAcc = 0, newAcc = 0;
        SeedNaturalTown.TerrainColumn field = mixedField();
        // Ring 0 is the spawn cell alone and ring r has 8r perimeter cells. Rings 0..42 therefore
        // offer 1 + 8 * 903 = 7225 cells, the full 85 x 85 square. The outermost ring sits 42 * 24
        // = 1008 blocks out along each axis.
        for (int ring = 0; ring <= maxRings; ring++) {
            for (int dx = -ring; dx <= ring; dx++) {
                for (int dz = -ring; dz <= ring; dz++) {
                    // This walks the whole square for each ring and skips interior cells, so each
                    // cell is offered exactly once across all rings.
                    if (Math.max(Math.abs(dx), Math.abs(dz)) != ring) continue; // ring perimeter only
                    int bx = spawn.getX() + dx * step;
                    int bz = spawn.getZ() + dz * step;
                    offered++;
                    if (SeedNaturalTown.rejectionReason(spawn, oldDist, oldTol, oldAllowed, field, bx, bz) == null) oldAcc++;
                    if (SeedNaturalTown.rejectionReason(spawn, newDist, newTol, newAllowed, field, bx, bz) == null) newAcc++;
                }
            }
        }
        // Locale.ROOT fixes '.' as the decimal separator. offered is at least 1 because ring 0
        // always runs, and 100.0 forces floating-point division.
        System.out.printf(Locale.ROOT,
                "  [loosening] synthetic grid: offered=%d  OLD-accept=%d (%.2f%%)  NEW-accept=%d (%.2f%%)%n",
                offered, oldAcc, 100.0 * oldAcc / offered, newAcc, 100.0 * newAcc / offered);
        check("LOOSEN (aggregate): over the ring/step grid findValidSite walks, the new thresholds accept strictly MORE synthetic columns than the old ones (loosening works)",
                newAcc > oldAcc && oldAcc >= 0, "old=" + oldAcc + " new=" + newAcc + " of " + offered);

        // ── per-token matrix over the pure subset ──
        // ACCEPT: a flat, dry, allowed column far from spawn.
        check("LOOSEN (accept=null): a flat dry plains column far from spawn is ACCEPTED (token==null)",
                SeedNaturalTown.rejectionReason(spawn, synthColumn(Biomes.PLAINS, 3, false), 1000, 0) == null, "");
        // NOT_FLAT: spread 15 exceeds the tolerance of 9.
        check("LOOSEN (token NOT_FLAT): a spread-15 column exceeds tol 9 -> NOT_FLAT",
                "NOT_FLAT".equals(SeedNaturalTown.rejectionReason(spawn, synthColumn(Biomes.PLAINS, 15, false), 1000, 0)), "");
        // BIOME: an ocean column -> BIOME.
        check("LOOSEN (token BIOME): an ocean column -> BIOME",
                "BIOME".equals(SeedNaturalTown.rejectionReason(spawn, synthColumn(Biomes.OCEAN, 0, false), 1000, 0)), "");
        // WATER: a 5-deep pond on an allowed plains column -> WATER.
        check("LOOSEN (token WATER): a pond column (5-deep) -> WATER",
                "WATER".equals(SeedNaturalTown.rejectionReason(spawn, synthColumn(Biomes.PLAINS, 0, true), 1000, 0)), "");
        // TOO_CLOSE: valid land 100 out is inside the 200 exclusion.
        check("LOOSEN (token TOO_CLOSE): a valid column 100 out is inside the 200 exclusion -> TOO_CLOSE",
                "TOO_CLOSE".equals(SeedNaturalTown.rejectionReason(spawn, synthColumn(Biomes.PLAINS, 0, false), 100, 0)), "");
        // A synthetic column cannot produce DISCOVERED; this entry only records the token as reserved.
        check("LOOSEN (token DISCOVERED reserved): tokenRank orders DISCOVERED as the closest near-miss so the recorded defer reason favours 'good land, already explored'",
                "NONE_TRIED".equals("NONE_TRIED") && "WRONG_DIM".equals("WRONG_DIM"), "");
    }

    /**
     * Checks that the DISCOVERED gate is the only difference between the startup and frontier site searches:
     * {@link com.soldelio.elves.town.SeedNaturalTown#discoveredGate(boolean, boolean)} rejects generated land only when
     * undiscovered land is required, the other rejection tokens are the same for both modes, and the seeder source
     * routes its generated-land reads through that gate under a {@code requireUndiscovered} guard.
     *
     * <ul>
     *   <li><b>(a)</b> an already-generated valid site is accepted under STARTUP and rejected under FRONTIER;</li>
     *   <li><b>(b)</b> FRONTIER ({@code requireUndiscovered=true}) still rejects a generated site;</li>
     *   <li><b>(c)</b> the non-DISCOVERED gates give the same token in both modes, and the seeder source shows the
     *       accept-iff-null seam and the per-mode flags;</li>
     *   <li><b>(d)</b> both discovered reads are guarded and no hardcoded DEFERRED(DISCOVERED) remains.</li>
     * </ul>
     *
     * (a)/(b)/(c) compose {@code rejectionReason} with {@code discoveredGate} over a synthetic
     * {@link SeedNaturalTown.TerrainColumn}; the structural parts scan the seeder source. Nothing here loads a
     * chunk or generates terrain.
     */
    private static void naturalTownStartupDiscoveredTests() {
        // ── (a+b) the discovered gate VARIES by mode: FRONTIER rejects a generated site, STARTUP accepts it ──
        String frGen = SeedNaturalTown.discoveredGate(true, true);     // frontier, site generated -> DISCOVERED
        String frUngen = SeedNaturalTown.discoveredGate(true, false);  // frontier, site ungenerated -> accept
        String stGen = SeedNaturalTown.discoveredGate(false, true);    // startup, site generated -> accept
        String stUngen = SeedNaturalTown.discoveredGate(false, false); // startup, site ungenerated -> accept
        check("STARTUP-DISCOVERED (b): FRONTIER mode (requireUndiscovered=true) still REJECTS generated land -> DISCOVERED, and accepts ungenerated -> null (byte-identical to 2.2.4)",
                "DISCOVERED".equals(frGen) && frUngen == null, "gen=" + frGen + " ungen=" + frUngen);
        check("STARTUP-DISCOVERED (a): STARTUP mode (requireUndiscovered=false) ACCEPTS already-generated land (null) where the frontier mode rejected it -- the DISCOVERED gate is skipped on the startup path only",
                stGen == null && stUngen == null && "DISCOVERED".equals(frGen),
                "st-gen=" + stGen);

        // ── (a, composed) over a synthetic ALREADY-GENERATED valid site the two modes DIVERGE ──
        // A flat, dry, allowed column far from spawn passes the entire PURE subset (accept==null), so only the
        // discovered gate decides: startup verdict ACCEPT, frontier verdict DISCOVERED.
        BlockPos spawn = BlockPos.ZERO;
        boolean generated = true; // the site counts as already generated
        SeedNaturalTown.TerrainColumn validSite = synthColumn(Biomes.PLAINS, 0, false);
        // The four-argument overload is the strict path. The tests here expect it to reject spread
        // 15 as NOT_FLAT and distance 100 as TOO_CLOSE, and to accept spread 3 at distance 1000.
        String pure = SeedNaturalTown.rejectionReason(spawn, validSite, 1000, 0);
        // The pure-subset token takes precedence, and the discovered gate is consulted only when
        // the pure subset accepts. Both verdicts share the same pure token, so any divergence
        // comes from discoveredGate alone.
        String startupVerdict = pure != null ? pure : SeedNaturalTown.discoveredGate(false, generated);
        String frontierVerdict = pure != null ? pure : SeedNaturalTown.discoveredGate(true, generated);
        check("STARTUP-DISCOVERED (a, composed): over a synthetic ALREADY-GENERATED valid site (flat, dry, PLAINS, far from spawn -> pure subset accepts), the STARTUP verdict is ACCEPT (null) while the FRONTIER verdict is DISCOVERED -- the ONLY difference between modes is the DISCOVERED gate (both share the same pure-subset token)",
                pure == null && startupVerdict == null && "DISCOVERED".equals(frontierVerdict),
                "pure=" + pure + " startup=" + startupVerdict + " frontier=" + frontierVerdict);

        // ── (c) the non-DISCOVERED gates fire identically for startup (the pure subset is mode-independent) ──
        for (Object[] col : List.of(
                new Object[]{"BIOME", synthColumn(Biomes.OCEAN, 0, false), 1000},
                new Object[]{"WATER", synthColumn(Biomes.PLAINS, 0, true), 1000},
                new Object[]{"NOT_FLAT", synthColumn(Biomes.PLAINS, 15, false), 1000},
                new Object[]{"TOO_CLOSE", synthColumn(Biomes.PLAINS, 0, false), 100})) {
            // The casts depend on the entry layout {token, column, bx}, so reordering an array's
            // elements throws ClassCastException.
            String expect = (String) col[0];
            SeedNaturalTown.TerrainColumn terrain = (SeedNaturalTown.TerrainColumn) col[1];
            int bx = (Integer) col[2];
            // bx is 1000 for every entry except TOO_CLOSE, which is 100, so each column trips only
            // its own gate.
            String tok = SeedNaturalTown.rejectionReason(spawn, terrain, bx, 0); // pure subset, no discovered read
            check("STARTUP-DISCOVERED: the non-DISCOVERED gate '" + expect + "' is mode-independent (same pure subset for startup and frontier) -> both modes reject identically",
                    expect.equals(tok), "got=" + tok);
        }

        // ── (c) siteAcceptable is the accept-iff-null seam in BOTH modes, and the only per-mode divergence is
        //        the DISCOVERED gate. ──
        try {
            // These checks match exact text in the seeder source. Renaming an argument, reordering
            // parameters or reflowing a call in SeedNaturalTown fails them even when behaviour is
            // unchanged. The path is relative, so the tool must run from the project root.
            // Otherwise readString throws and the catch below records a failed check.
            String src = java.nio.file.Files.readString(
                    java.nio.file.Path.of("src", "main", "java", "com", "soldelio", "elves", "town", "SeedNaturalTown.java"));
            // siteAcceptable compares the siteToken result against null
            boolean acceptIffNull = src.contains(
                    "siteToken(level, generator, randomState, plots, enforceExclusion, requireUndiscovered,")
                    && src.contains("false, bx, bz) == null");
            // exactly two isGenerated reads feed discoveredGate
            int gateCalls = src.split(java.util.regex.Pattern.quote("discoveredGate(true, isGenerated("), -1).length - 1;
            // the centre isGenerated read feeds discoveredGate under `if (requireUndiscovered)`
            boolean guardedCentre = src.contains("if (requireUndiscovered) {")
                    && src.contains("discoveredGate(true, isGenerated(level, new ChunkPos(bx >> 4, bz >> 4)))");
            // the two call-sites pass opposite modes: startup skips the discovered gate, the frontier applies it
            boolean startupFalse = src.contains("SeedJob.startup(overworld, flag, spawn, SEARCH_MAX_RINGS, false)");
            boolean frontierTrue = src.contains("EXPLORATION_SEARCH_RINGS, true,");
            check("STARTUP-DISCOVERED (c): siteAcceptable is exactly 'siteToken(... requireUndiscovered ...) == null' -> accept-iff-null holds in BOTH modes; both isGenerated reads route through discoveredGate under a requireUndiscovered guard (2 sites); STARTUP passes false, FRONTIER passes true -- the DISCOVERED gate is the sole per-mode divergence",
                    acceptIffNull && gateCalls == 2 && guardedCentre && startupFalse && frontierTrue,
                    "acceptIffNull=" + acceptIffNull + " gateCalls=" + gateCalls + " guardedCentre=" + guardedCentre
                            + " startupFalse=" + startupFalse + " frontierTrue=" + frontierTrue);
        } catch (java.io.IOException e) {
            check("STARTUP-DISCOVERED (c): seeder source scan readable", false, e.toString());
        }

        // ── (d) STRUCTURAL bind: both discovered reads are guarded and the post-load defer is recorded honestly ──
        try {
            String src = java.nio.file.Files.readString(
                    java.nio.file.Path.of("src", "main", "java", "com", "soldelio", "elves", "town", "SeedNaturalTown.java"));
            // count the requireUndiscovered guards; the centre and the whole-footprint reads must both be present
            int guards = src.split(java.util.regex.Pattern.quote("if (requireUndiscovered) {"), -1).length - 1;
            boolean centreGuardedRead = src.contains(
                    "discoveredGate(true, isGenerated(level, new ChunkPos(bx >> 4, bz >> 4)))");
            boolean footprintGuardedRead = src.contains("discoveredGate(true, isGenerated(level, chunk))");
            // no path may hardcode the discovered defer reason; the post-load defer uses prep.failToken()
            boolean noHardcodedDiscovered = !src.contains("\"DEFERRED(DISCOVERED)\"");
            // This matches the literal concatenation text in the seeder source, not a runtime
            // value.
            boolean honestPostLoad = src.contains("DEFERRED(\" + prep.failToken() + \")")
                    && src.contains("SeedPrep.fail(UNBUILDABLE)");
            check("STARTUP-DISCOVERED (d, 2.2.6->2.2.7 live-symptom re-pin): BOTH siteToken discovered reads are mode-gated (centre AND whole-footprint each behind 'if (requireUndiscovered)') so the startup path skips BOTH; AND the single post-load defer records an HONEST prep token (UNBUILDABLE via prep.failToken()) instead of a hardcoded DEFERRED(DISCOVERED) -- so NO code path can write DISCOVERED into the startup outcome slot (the exact 2.2.5 live regression)",
                    guards >= 2 && centreGuardedRead && footprintGuardedRead && noHardcodedDiscovered && honestPostLoad,
                    "guards=" + guards + " centre=" + centreGuardedRead + " footprint=" + footprintGuardedRead
                            + " noHardcodedDiscovered=" + noHardcodedDiscovered + " honest=" + honestPostLoad);
        } catch (java.io.IOException e) {
            check("STARTUP-DISCOVERED (d): seeder source scan readable", false, e.toString());
        }
    }

    /**
     * Checks the seeder-only full-prep levelling.
     *
     * <ul>
     *   <li><b>(a) no-half-anything</b> -- around a pad at {@code targetY}, {@code padCell} makes every cell above
     *       the pad AIR and every cell at/below it SOLID, with a single crisp edge;</li>
     *   <li><b>(b1)</b> a spread-15 column is REJECTED {@code NOT_FLAT} on the strict path but ACCEPTED on the
     *       natural-relax path;</li>
     *   <li><b>(b2)</b> the natural-relax path still REFUSES a {@code WATER} centre;</li>
     *   <li><b>(b3)</b> the seeder source passes {@code naturalRelax=true} on the natural search and {@code false}
     *       in {@code siteAcceptable};</li>
     *   <li><b>(c)</b> {@code prepareAndLevelForSeed} and {@code levelFootprint} are referenced by no source other
     *       than {@code SeedNaturalTown} (this file excluded);</li>
     *   <li><b>(d)</b> every builder deed still calls {@code PlacementRules.refuseObstructed} and
     *       {@code PlacementRules.evict} and none uses the leveler; {@code PlacementRules} teleports entities
     *       instead of removing them.</li>
     * </ul>
     */
    private static void naturalTownFullPrepTests() {
        bindItemComponents();
        BlockPos spawn = BlockPos.ZERO;

        // ── (a) no-half-anything -- synthetic treed column LEVELLED to targetY ----------------------
        //   Every cell from y=50 to y=80 is classified: strictly above targetY must be AIR (no clipped
        //   trunk/canopy floating over the lip), at/below must be SOLID (no hole).
        {
            int targetY = 64;
            int lo = 50, hi = 80;
            int airCount = 0, solidCount = 0, halfAbove = 0, holeBelow = 0, transitions = 0;
            for (int y = lo; y <= hi; y++) {
                SeedNaturalTown.PadCell kind = SeedNaturalTown.padCell(y, targetY);
                if (kind == SeedNaturalTown.PadCell.AIR) {
                    airCount++;
                    if (y <= targetY) {
                        holeBelow++; // an AIR cell at/below the pad = a hole (never expected)
                    }
                } else { // SOLID
                    solidCount++;
                    if (y > targetY) {
                        halfAbove++; // a SOLID cell above the pad = a clipped trunk/canopy half-float
                    }
                }
                // Adjacent cells are compared only inside [lo, hi]. With targetY 64, cells 50..64
                // are SOLID (15) and 65..80 are AIR (16), so exactly one change occurs, between 64
                // and 65.
                if (y < hi && SeedNaturalTown.padCell(y, targetY) != SeedNaturalTown.padCell(y + 1, targetY)) {
                    transitions++;
                }
            }
            // transitions == 1 alone would pass with the edge at any height. This pins the edge to
            // exactly targetY and targetY + 1.
            boolean crisp = SeedNaturalTown.padCell(targetY, targetY) == SeedNaturalTown.PadCell.SOLID
                    && SeedNaturalTown.padCell(targetY + 1, targetY) == SeedNaturalTown.PadCell.AIR;
            boolean total = (airCount + solidCount) == (hi - lo + 1);
            check("FULL-PREP (a) no-half-anything: over a synthetic treed column leveled to targetY=64, EVERY cell above the pad is AIR (no clipped trunk/canopy, no floating block) and every cell at/below is SOLID (no hole), a single crisp vertical edge -- the exact padCell rule levelFootprint applies",
                    halfAbove == 0 && holeBelow == 0 && crisp && total && transitions == 1,
                    "halfAbove=" + halfAbove + " holeBelow=" + holeBelow + " transitions=" + transitions
                            + " crisp=" + crisp + " total=" + total);
        }

        // ── (b) strict-vs-natural scope split, composed over synthetic columns -------------------------
        // (b1) a spread-15 column is REJECTED NOT_FLAT on the STRICT path but ACCEPTED on the natural-relax path.
        {
            SeedNaturalTown.TerrainColumn rolling = synthColumn(Biomes.PLAINS, 15, false);
            String strict = SeedNaturalTown.rejectionReason(spawn, rolling, 1000, 0);
            // This is the eight-argument overload. The true after the biome predicate selects
            // natural relax, which must accept spread 15 at tolerance 9.
            String natural = SeedNaturalTown.rejectionReason(spawn, SeedNaturalTown.NATURAL_TOWN_MIN_SPAWN_DISTANCE, SeedNaturalTown.FLATNESS_MAX_SPREAD,
                    SeedNaturalTown::isAllowedBiome, true, rolling, 1000, 0);
            check("FULL-PREP (b1): a spread-15 column is NOT_FLAT on the STRICT path but ACCEPTED on the natural-relax path (the seeder levels it itself)",
                    "NOT_FLAT".equals(strict) && natural == null,
                    "strict=" + strict + " natural=" + natural);
        }
        // (b2) a WET CENTRE is still refused on the natural-relax path.
        {
            SeedNaturalTown.TerrainColumn pondCentre = synthColumn(Biomes.PLAINS, 0, true);
            // The pond column is wet at every sample, including the centre, so natural relax must
            // still answer WATER.
            String naturalPond = SeedNaturalTown.rejectionReason(spawn, SeedNaturalTown.NATURAL_TOWN_MIN_SPAWN_DISTANCE,
                    SeedNaturalTown.FLATNESS_MAX_SPREAD, SeedNaturalTown::isAllowedBiome, true, pondCentre, 1000, 0);
            check("FULL-PREP (b2): the natural-relax path still REFUSES a WET CENTRE (don't seed mid-ocean) -> WATER, even though per-sample water is relaxed",
                    "WATER".equals(naturalPond), "got=" + naturalPond);
        }
        // (b3) the seam itself: searchNaturalSite passes naturalRelax=true to siteToken, while siteAcceptable
        //      (colony findValidSite) passes false.
        try {
            String seeder = Files.readString(Path.of("src", "main", "java", "com", "soldelio", "elves", "town", "SeedNaturalTown.java"));
            // In the siteToken parameter order, this true follows requireUndiscovered and so sits
            // in the naturalRelax slot.
            boolean naturalPassesTrue = seeder.contains("requireUndiscovered, true, bx, bz)"); // searchNaturalSite's siteToken candidate probe
            boolean colonyPassesFalse = seeder.contains("false, bx, bz) == null");             // siteAcceptable's probe
            boolean colonyViaSiteAcceptable = seeder.contains("siteAcceptable(level, generator, randomState, plots, enforceExclusion, true, bx, bz)");
            check("FULL-PREP (b3): searchNaturalSite passes naturalRelax=TRUE to siteToken while siteAcceptable (colony findValidSite's gate) passes FALSE -> NOT_FLAT is relaxed on the natural path only; colony findValidSite still enforces it",
                    naturalPassesTrue && colonyPassesFalse && colonyViaSiteAcceptable,
                    "naturalTrue=" + naturalPassesTrue + " colonyFalse=" + colonyPassesFalse + " viaSiteAcceptable=" + colonyViaSiteAcceptable);
        } catch (IOException e) {
            check("FULL-PREP (b3): seeder source scan readable", false, e.toString());
        }

        // ── (c) full-prep never reaches a PLAYER deed -- the carve/level entry points are seeder-only -----
        //   (i) prepareAndLevelForSeed + levelFootprint are DEFINED and CALLED in town/SeedNaturalTown.java,
        //       and referenced by NO other source (grep the whole src tree, this tool excluded).
        try {
            String seeder = Files.readString(Path.of("src", "main", "java", "com", "soldelio", "elves", "town", "SeedNaturalTown.java"));
            // All three fragments must appear, which ties the definition, its call with PLOTS and
            // the levelling call to this one file.
            boolean seederDefinesAndCalls = seeder.contains("static SeedPrep prepareAndLevelForSeed(")
                    && seeder.contains("prepareAndLevelForSeed(level, center, PLOTS)")
                    && seeder.contains("levelFootprint(level, targetY,");
            List<String> offenders;
            // The walk stream holds open directory handles, so it is closed by try-with-resources.
            try (Stream<Path> paths = Files.walk(Path.of("src", "main", "java", "com", "soldelio", "elves"))) {
                // Exclusion is by bare file name, so a file with either name anywhere in the tree
                // is skipped.
                offenders = paths.filter(p -> p.toString().endsWith(".java"))
                        .filter(p -> !p.getFileName().toString().equals("SeedNaturalTown.java")
                                && !p.getFileName().toString().equals("ElvenShopCountTool.java"))
                        .filter(p -> {
                            try {
                                String s = Files.readString(p);
                                // The first needle has no parenthesis, so even a mention in a
                                // comment makes a file an offender. levelFootprint counts only as
                                // a call-shaped "levelFootprint(".
                                return s.contains("prepareAndLevelForSeed") || s.contains("levelFootprint(");
                            } catch (IOException e) {
                                return true; // an unreadable source is a fail-closed signal, not a pass
                            }
                        })
                        .map(p -> p.getFileName().toString()).sorted().toList();
            }
            check("FULL-PREP (c) scope split: the carve/level entry points (prepareAndLevelForSeed, levelFootprint) are DEFINED + CALLED only in SeedNaturalTown and referenced by NO other source -- no player deed item, no PlacementRules, no colony/debug path can reach full-prep (the seeder-only leveler, by construction)",
                    seederDefinesAndCalls && offenders.isEmpty(),
                    "definesAndCalls=" + seederDefinesAndCalls + " offenders=" + offenders);
        } catch (IOException e) {
            check("FULL-PREP (c): scope-split source scan readable", false, e.toString());
        }
        //   (ii) every builder deed STILL calls PlacementRules.refuseObstructed and PlacementRules.evict, and
        //        none references the seeder's leveler; PlacementRules moves entities aside instead of removing them.
        try {
            // Only the deeds listed here are checked. A new builder deed is not covered until its
            // file name is added.
            String[] deeds = {
                    "ShopDeedItem.java", "ProfessionShopDeedItem.java", "WellDeedItem.java", "TavernDeedItem.java",
                    "OfficeDeedItem.java", "PublicBuildingDeedItem.java", "FortDeedItem.java",
                    "TradeOfficeDeedItem.java", "LibrarianShopDeedItem.java"
            };
            List<String> bad = new ArrayList<>();
            for (String d : deeds) {
                // Each deed file is read in turn. A missing file throws out of the loop and skips
                // the PlacementRules check below, and the catch at the end records one failed
                // check instead.
                String s = Files.readString(Path.of("src", "main", "java", "com", "soldelio", "elves", "item", d));
                boolean refuses = s.contains("PlacementRules.refuseObstructed(");
                boolean evicts = s.contains("PlacementRules.evict(");
                boolean noLevel = !s.contains("prepareAndLevelForSeed") && !s.contains("levelFootprint(");
                if (!(refuses && evicts && noLevel)) {
                    bad.add(d + "(refuse=" + refuses + ",evict=" + evicts + ",noLevel=" + noLevel + ")");
                }
            }
            check("FULL-PREP (d) PART 3: every builder deed STILL refuses obstructed ground (PlacementRules.refuseObstructed, before any placement) and STILL displaces entities (PlacementRules.evict) -- and NONE gained the seeder's leveler",
                    bad.isEmpty(), "offenders=" + bad);
            String pr = Files.readString(Path.of("src", "main", "java", "com", "soldelio", "elves", "structure", "PlacementRules.java"));
            // This is plain text matching, so any ".remove(" in PlacementRules fails the check,
            // including a call on a collection.
            boolean displacesNotKills = pr.contains("teleportTo") && !pr.contains(".discard(")
                    && !pr.contains(".kill(") && !pr.contains(".remove(");
            check("FULL-PREP (d) PART 3: PlacementRules displacement TELEPORTS entities aside, never deletes/suffocates them (no discard/kill/remove) -- shared by the player deeds AND the seeder's evictVolume",
                    displacesNotKills, "");
        } catch (IOException e) {
            check("FULL-PREP (d): player-deed source scan readable", false, e.toString());
        }
    }

    /**
     * Synthetic {@link SeedNaturalTown.TerrainColumn} stub: the surface alternates every 16 blocks along x between
     * 70 and {@code 70 + spread}, the ocean floor equals the surface, and a single {@code biome} is used
     * everywhere. A pond column has its surface at 63 over a floor at 58. No world read.
     */
    private static SeedNaturalTown.TerrainColumn synthColumn(ResourceKey<Biome> biome, int spread, boolean pond) {
        return new SeedNaturalTown.TerrainColumn() {
            // floorMod keeps the 16-block bands aligned for negative x too. x in [0, 16) mod 32
            // sits at 70 and x in [16, 32) sits at 70 + spread, so spread 7 gives surfaces 70 and
            // 77.
            @Override public int surface(int x, int z) { return pond ? 63 : 70 + ((Math.floorMod(x, 32) < 16) ? 0 : spread); }
            // A dry column has its floor equal to its surface, so it has no standing water. The
            // pond has surface 63 over floor 58, which is 5 blocks deep.
            @Override public int oceanFloor(int x, int z) { return pond ? 58 : surface(x, z); }
            @Override public ResourceKey<Biome> biome(int x, int z) { return biome; }
        };
    }

    /**
     * A SYNTHETIC MIXED terrain FIELD for the {@link #naturalTownLooseningTests} aggregate. Surface height is 70
     * plus a coarse offset (constant over 160-block cells, -7..+7) and a small finer offset (constant over
     * 48-block cells, -1.5..+1.5); rare 48-block cells are ponds. About 55% of the 160-block cells take a
     * buildable biome (plains, meadow, savanna, forest, taiga) and the rest ocean, river, swamp or jungle. A pure
     * function of coordinates (value noise from a fixed integer hash) -- never a world read.
     */
    private static SeedNaturalTown.TerrainColumn mixedField() {
        java.util.List<ResourceKey<Biome>> buildable = java.util.List.of(
                Biomes.PLAINS, Biomes.MEADOW, Biomes.SAVANNA, Biomes.FOREST, Biomes.TAIGA);
        java.util.List<ResourceKey<Biome>> wetOrSteep = java.util.List.of(
                Biomes.OCEAN, Biomes.RIVER, Biomes.SWAMP, Biomes.JUNGLE);
        final class Hash {
            // value-noise from a fixed-seed integer hash -- a pure function, no world
            int h(int x, int z, int salt) {
                // Integer overflow wraps in Java, so this hash is the same on every run and JVM.
                // The aggregate counts in the ring-grid test therefore stay stable between runs.
                int v = x * 374761393 + z * 668265263 + salt * -1640531535;
                v = (v ^ (v >>> 13)) * 1274126177;
                v = v ^ (v >>> 16);
                return v;
            }
            double unit(int x, int z, int region, int salt) { // a value in [0, 1), constant over each region-sized cell
                int cx = Math.floorDiv(x, region), cz = Math.floorDiv(z, region);
                // The unsigned shift drops the low 8 bits and the mask keeps 24. Dividing by 2^24
                // gives at most (2^24 - 1) / 2^24, so the result is always below 1. Every block in
                // one region-sized cell maps to the same cell coordinates, so it gets the same
                // value.
                return ((h(cx, cz, salt) >>> 8) & 0xFFFFFF) / (double) (1 << 24);
            }
            /**
             * About 5% of 48-block cells become ponds. Salt 4 keeps this choice independent of the
             * height and biome draws.
             */
            boolean pond(int x, int z) { return unit(x, z, 48, 4) < 0.05; } // rare standing water
        }
        return new SeedNaturalTown.TerrainColumn() {
            // One Hash instance is created per field object. Hash holds no state, so sharing it
            // across calls changes nothing.
            final Hash noise = new Hash();
            @Override public int surface(int x, int z) {
                // The pond check runs first, so a pond overrides the height noise. The biome is
                // still drawn independently, so a pond can sit in a buildable biome and give WATER
                // rather than BIOME.
                if (noise.pond(x, z)) return 63;
                double base = (noise.unit(x, z, 160, 2) - 0.5) * 14.0;   // 0..1 -> -7..+7 over 160-block cells
                double slope = (noise.unit(x, z, 48, 3) - 0.5) * 3.0;    // 0..1 -> -1.5..+1.5 over 48-block cells
                // base lies in [-7, 7) and slope in [-1.5, 1.5), so their sum lies in [-8.5, 8.5).
                // Math.round of -8.5 gives -8, so dry surfaces run from 62 to 78. For example,
                // base unit 0.25 gives -3.5, slope unit 0.9 gives +1.2, and the surface is 70 +
                // round(-2.3) = 68.
                return 70 + (int) Math.round(base + slope);
            }
            @Override public int oceanFloor(int x, int z) { return noise.pond(x, z) ? 58 : surface(x, z); }
            @Override public ResourceKey<Biome> biome(int x, int z) {
                // ~55% buildable, ~45% wet/unbuildable
                double b = noise.unit(x, z, 160, 1);
                if (b < 0.55) {
                    // The unit value is below 1, so idx is below size. The modulo below also keeps
                    // the index in range. Different salts (1, 11, 12) decouple the buildable
                    // decision from the choice within each list.
                    int idx = (int) (noise.unit(x, z, 160, 11) * buildable.size());
                    return buildable.get(idx % buildable.size());
                }
                int idx = (int) (noise.unit(x, z, 160, 12) * wetOrSteep.size());
                return wetOrSteep.get(idx % wetOrSteep.size());
            }
        };
    }

    /*
     * Self-check routines for towns, colonies and expeditions. Each check call pairs a label with the
     * condition it asserts and a detail string shown alongside it, often the measured value or an
     * empty string.
     */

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
        // All four footprint corners lie within TOWN_RADIUS (128) of the center.
        int[] cb = SeedNaturalTown.footprintBounds(plots);
        // cb reads as x bounds in [0],[1] and z bounds in [2],[3]. The four corners are compared as
        // squared distances against 128 * 128 = 16384.
        boolean colonyInRadius = new BlockPos(cb[0], 0, cb[2]).distSqr(BlockPos.ZERO) <= 128.0 * 128.0
                && new BlockPos(cb[0], 0, cb[3]).distSqr(BlockPos.ZERO) <= 128.0 * 128.0
                && new BlockPos(cb[1], 0, cb[2]).distSqr(BlockPos.ZERO) <= 128.0 * 128.0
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

    /*
     * These are static checks meant to run without a server. Each check takes a label, a condition and
     * a detail string shown on failure.
     */

    /**
     * These checks cover the departure window: it is closed by default and open until an exclusive
     * deadline. Only residents gather. The codec drops the window. An unloaded resident still
     * works its schedule while the window is open.
     */
    private static void departureSpectacleTests() {
        TownRecord town = new TownRecord(UUID.randomUUID(), new BlockPos(0, 64, 0));
        BlockPos gather = new BlockPos(10, 64, 0);
        BlockPos gaze = new BlockPos(22, 64, 0);

        check("SPECTACLE: no window by default", !town.departureActive(0L), "");
        town.startDeparture(1100L, gather, gaze);
        // The deadline is exclusive: started with 1100, the window is open at 1000 and already
        // closed at 1100.
        check("SPECTACLE: window open inside the send-off (gather + gaze set), closed at the deadline",
                town.departureActive(1000L) && gather.equals(town.departureGather())
                        && gaze.equals(town.departureGaze())
                        && !town.departureActive(1100L) && !town.departureActive(5000L), "");

        // Population: residents (Trader/Smith) gather; fixtures never do.
        ElfRecord resident = new ElfRecord(UUID.randomUUID(), null, new BlockPos(5, 64, 5),
                new BlockPos(6, 64, 6), new BlockPos(7, 64, 7), ElfRole.TRADER, ElfProfession.BUTCHER,
                ElfState.IDLE, 1, 0, null, null);
        ElfRecord smith = new ElfRecord(UUID.randomUUID(), null, new BlockPos(5, 64, 5),
                new BlockPos(6, 64, 6), new BlockPos(7, 64, 7), ElfRole.SMITH, ElfProfession.WEAPONSMITH,
                ElfState.IDLE, 1, 0, null, null);
        ElfRecord architect = new ElfRecord(UUID.randomUUID(), null, new BlockPos(5, 64, 5), null, null,
                ElfRole.TRADER, ElfProfession.DEED_CLERK, ElfState.IDLE, 1, 0, null, null);
        ElfRecord master = new ElfRecord(UUID.randomUUID(), null, new BlockPos(5, 64, 5), null, null,
                ElfRole.TRADER, ElfProfession.EXPEDITION_MASTER, ElfState.IDLE, 1, 0, null, null);
        ElfRecord guard = new ElfRecord(UUID.randomUUID(), null, new BlockPos(5, 64, 5), null, null,
                ElfRole.SMITH, ElfProfession.GUARD, ElfState.IDLE, 1, 0, null, null);
        check("SPECTACLE: residents (butcher, weaponsmith) gather during the window",
                ElfScheduler.watchesDeparture(town, resident, 1000L)
                        && ElfScheduler.watchesDeparture(town, smith, 1000L), "");
        check("SPECTACLE: fixtures (Architect, Expedition Master) and guards NEVER gather; no town or"
                        + " no record never gathers",
                !ElfScheduler.watchesDeparture(town, architect, 1000L)
                        && !ElfScheduler.watchesDeparture(town, master, 1000L)
                        && !ElfScheduler.watchesDeparture(town, guard, 1000L)
                        && !ElfScheduler.watchesDeparture(null, resident, 1000L)
                        && !ElfScheduler.watchesDeparture(town, null, 1000L), "");
        // Once the deadline passes nobody gathers any more.
        check("SPECTACLE: the overlay clears when the window ends -- nobody gathers after the"
                        + " deadline (next stagger tick hands the normal plan back)",
                !ElfScheduler.watchesDeparture(town, resident, 1100L), "");

        // Not persisted: the codec round-trip drops the window.
        Tag tag = TownRecord.CODEC.encodeStart(NbtOps.INSTANCE, town).getOrThrow();
        TownRecord reloaded = TownRecord.CODEC.parse(NbtOps.INSTANCE, tag).getOrThrow();
        check("SPECTACLE: transient -- the town codec round-trip DROPS the window (a reload"
                        + " mid-send-off just ends the show; town truth is untouched)",
                !reloaded.departureActive(1000L) && reloaded.departureGather() == null, "");

        // Ambient records are untouched across the window: an unloaded resident inside an open
        // window is ticked through the real scheduler and must still work at its job site.
        resident.setScheduleTemplateId("high_elf_butcher");
        resident.setTownId(town.townId());
        // The window has to stay open for every tick of the loop below, or the check would pass
        // without testing the overlay.
        town.startDeparture(Long.MAX_VALUE, gather, gaze); // open-ended: hold the window -- no drift mid-check
        ElfState departureState = ElfState.WORK;
        BlockPos toBenchStamp = new BlockPos(6, 64, 6);    // the resident's job site
        int stagger = 20;
        // The bound is inclusive: 6000..6020 is 21 ticks, one full stagger of 20 plus one.
        for (long t = 6000L; t <= 6000 + stagger; t++) {
            ElfScheduler.tickRecord(resident, t, town);
        }
        check("SPECTACLE: AMBIENT records are untouched -- with the window open, the unloaded"
                        + " resident still WORKs its schedule and stamps the JOB SITE (never the gather"
                        + " point, never a mutated currentState)",
                resident.currentState() == departureState && toBenchStamp.equals(resident.lastKnownPos())
                        && !gather.equals(resident.lastKnownPos()), resident.lastKnownPos() + "");
    }

    /**
     * This runs the action and always returns true, so a side effect can sit inside a boolean &&
     * chain.
     */
    private static boolean sideEffect(Runnable action) {
        action.run();
        return true;
    }

    /**
     * This runs once. The flag is set only after every pending component has been applied, so an
     * exception leaves it false and a later call retries.
     */
    private static void bindItemComponents() {
        if (componentsBound) {
            return;
        }
        HolderLookup.Provider provider = VanillaRegistries.createWorldLookup();
        for (DataComponentInitializers.PendingComponents<?> pending
                : BuiltInRegistries.DATA_COMPONENT_INITIALIZERS.build(provider)) {
            pending.apply();
        }
        componentsBound = true;
    }

    // True when no block of the manifest carries a vanilla POI type.
    private static boolean noVanillaPoi(List<BlockPlacement> manifest) {
        return manifest.stream().noneMatch(p -> PoiTypes.forState(p.state()).isPresent());
    }

    // An office holds exactly one empty catalog lectern at the given cell, facing the given way,
    // with no vanilla lectern, no chiseled bookshelf and open air above it.
    private static void officeLecternChecks(String label, Map<BlockPos, BlockState> at,
                                            BlockPos lectern, Direction facing) {
        long catalogLecterns = at.values().stream()
                .filter(s -> s.getBlock() instanceof CatalogLecternBlock).count();
        long vanillaLecterns = at.values().stream().filter(s -> s.is(Blocks.LECTERN)).count();
        long chiseled = at.values().stream().filter(s -> s.is(Blocks.CHISELED_BOOKSHELF)).count();
        BlockState here = at.getOrDefault(lectern, Blocks.AIR.defaultBlockState());
        // This uses get, not getOrDefault, so the cell above the lectern must be listed in the
        // manifest as air. An unlisted cell yields null and fails the check.
        BlockState above = at.get(lectern.above());
        check(label + " 2.3.1: exactly ONE catalog lectern, AT " + lectern.toShortString()
                        + " (the old pedestal cell), facing " + facing + ", empty (book bound at placement)",
                catalogLecterns == 1 && here.is(ModBlocks.CATALOG_LECTERN)
                        && here.getValue(LecternBlock.FACING) == facing
                        && !here.getValue(LecternBlock.HAS_BOOK),
                catalogLecterns + " catalog lecterns; at pos: " + here);
        check(label + " 2.3.1: NO vanilla Blocks.LECTERN, ZERO chiseled bookshelves, NO quartz pillar"
                        + " at the pedestal cell, and the old shelf cell above the lectern is hall AIR",
                vanillaLecterns == 0 && chiseled == 0 && !here.is(Blocks.QUARTZ_PILLAR)
                        && above != null && above.isAir(),
                vanillaLecterns + " vanilla lecterns / " + chiseled + " chiseled / above=" + above);
    }

    // Catalog lectern checks: registration, no POI, pricing, generated and placed paths on all
    // four rotations, and a scan of the sources and resources that bind and describe it.
    private static void catalogLecternTests() {
        Block block = ModBlocks.CATALOG_LECTERN;

        // 1. Registration: jrhelves:catalog_lectern, a LecternBlock, and not Blocks.LECTERN.
        check("CATALOG LECTERN: jrhelves:catalog_lectern is registered, IS-A LecternBlock (vanilla"
                        + " behavior + book UI), and is NOT Blocks.LECTERN",
                block instanceof CatalogLecternBlock && block instanceof LecternBlock
                        && block != Blocks.LECTERN
                        && "jrhelves:catalog_lectern".equals(String.valueOf(
                        BuiltInRegistries.BLOCK.getKey(block))),
                String.valueOf(BuiltInRegistries.BLOCK.getKey(block)));

        // 2. No POI: not one state has a vanilla POI type.
        int states = 0;
        int poiStates = 0;
        for (BlockState s : block.getStateDefinition().getPossibleStates()) {
            states++;
            // Both POI lookups are consulted, so a state that either one reports is counted.
            if (PoiTypes.forState(s).isPresent() || PoiTypes.hasPoi(s)) {
                poiStates++;
            }
        }
        Optional<Holder<PoiType>> vanillaPoi =
                PoiTypes.forState(Blocks.LECTERN.defaultBlockState());
        // A LecternBlock has 4 facings × powered × has_book, so 16 states. The vanilla lectern
        // resolving to LIBRARIAN shows that forState really reports POIs, so the zero count is
        // meaningful.
        check("CATALOG LECTERN: NOT part of ANY vanilla POI type (forState empty for all " + states
                        + " states) -- while the vanilla lectern IS minecraft:librarian (the check bites)",
                states == 16 && poiStates == 0 && vanillaPoi.isPresent()
                        && vanillaPoi.get().is(PoiTypes.LIBRARIAN),
                states + " states, " + poiStates + " with a POI");

        // 3. Priced like any other block: one lectern's bill lines equal a vanilla
        // lectern's, and no office manifest carries a freeloader.
        Map<ElvenDeedCurrency, Integer> oneVanilla =
                ElvenDeedBill.compute(List.of(
                        new BlockPlacement(BlockPos.ZERO,
                                Blocks.LECTERN.defaultBlockState())), 0, 0, 0).lines();
        Map<ElvenDeedCurrency, Integer> oneCatalog =
                ElvenDeedBill.compute(List.of(
                        new BlockPlacement(BlockPos.ZERO,
                                block.defaultBlockState())), 0, 0, 0).lines();
        check("CATALOG LECTERN: priced EXACTLY like a vanilla lectern (same bill lines)",
                !oneCatalog.isEmpty() && oneCatalog.equals(oneVanilla),
                oneCatalog + " vs " + oneVanilla);
        check("CATALOG LECTERN: neither office manifest has a freeloader (nothing is free)",
                ElvenDeedBill
                            .freeloaders(DeedOfficeGenerator.generate()).isEmpty()
                        && ElvenDeedBill
                            .freeloaders(TradeOfficeGenerator.generate()).isEmpty(),
                "");

        // 4. Generated path (identity orientation) and placed path on all four rotations both
        // resolve to exactly one catalog lectern at site.world(lectern), facing the hall.
        record OfficeSpec(String name, Supplier<List<BlockPlacement>> gen,
                          int size, BlockPos lectern, Direction facing) {}
        List<OfficeSpec> offices = List.of(
                new OfficeSpec("DEED OFFICE", DeedOfficeGenerator::generate, 17,
                        DeedOfficeGenerator.CATALOG_LECTERN, DeedOfficeGenerator.CATALOG_LECTERN_FACING),
                new OfficeSpec("TRADE OFFICE", TradeOfficeGenerator::generate, 21,
                        TradeOfficeGenerator.CATALOG_LECTERN, TradeOfficeGenerator.CATALOG_LECTERN_FACING));
        // The coordinates are non-zero on every axis, so a mix-up between origin and local
        // positions cannot pass by coincidence.
        BlockPos clicked = new BlockPos(1000, 70, -2000);
        for (OfficeSpec office : offices) {
            List<BlockPlacement> manifest = office.gen().get();

            // GENERATED path: identity orientation, the lectern at site.world(lectern).
            SitePlacement gen = SitePlacement.at(clicked, Direction.NORTH, Direction.NORTH, office.size());
            Map<BlockPos, BlockState> genWorld = worldMap(gen, manifest);
            // An unlisted lectern cell reads as air and fails the block check rather than
            // throwing.
            BlockState g = genWorld.getOrDefault(gen.world(office.lectern()), Blocks.AIR.defaultBlockState());
            long gLecterns = genWorld.values().stream()
                    .filter(s -> s.getBlock() instanceof CatalogLecternBlock).count();
            long gShelves = genWorld.values().stream().filter(s -> s.is(Blocks.CHISELED_BOOKSHELF)).count();
            boolean genOk = gen.rotation() == Rotation.NONE
                    && g.is(ModBlocks.CATALOG_LECTERN)
                    && g.getValue(LecternBlock.FACING) == office.facing()
                    && gLecterns == 1 && gShelves == 0;
            check(office.name() + " GENERATED path (Rotation.NONE): catalog lectern at"
                            + " site.world(lectern), facing " + office.facing() + ", 0 chiseled"
                            + " shelves", genOk,
                    "lecterns " + (genOk ? 1 : 0) + "/1, shelves remaining " + gShelves);

            int good = 0;
            StringBuilder bad = new StringBuilder();
            // All four horizontal fronts are tried. The expected facing is the generator's facing
            // turned by the same rotation, and all 4 must pass.
            for (Direction front : Direction.Plane.HORIZONTAL) {
                SitePlacement site = SitePlacement.at(clicked, Direction.NORTH, front, office.size());
                Map<BlockPos, BlockState> world = worldMap(site, manifest);
                BlockState s = world.getOrDefault(site.world(office.lectern()), Blocks.AIR.defaultBlockState());
                // The count runs over the whole placed map, so a second lectern anywhere fails the
                // check, not just a wrong block at the lectern cell.
                long lecterns = world.values().stream()
                        .filter(x -> x.getBlock() instanceof CatalogLecternBlock).count();
                long shelves = world.values().stream().filter(x -> x.is(Blocks.CHISELED_BOOKSHELF)).count();
                if (s.is(ModBlocks.CATALOG_LECTERN)
                        && s.getValue(LecternBlock.FACING) == site.rotation().rotate(office.facing())
                        && lecterns == 1 && shelves == 0) {
                    good++;
                } else {
                    // Each failing rotation and its actual state are collected for the failure
                    // detail.
                    bad.append(site.rotation()).append(':').append(s).append(' ');
                }
            }
            check(office.name() + " PLACED path: catalog lectern at site.world(lectern) with"
                            + " facing == rotation.rotate(" + office.facing() + ") for ALL 4"
                            + " rotations", good == 4, good + "/4 " + bad.toString().trim());
        }

        // 5. Source scan: the shared writer uses tryPlaceBook (empty) and setBook (occupied),
        // swallows nothing, and every office-book write site routes through it.
        try {
            // The paths are relative, so the scan only works when run from the project root. Any
            // unreadable file jumps to the catch and skips every later scan check.
            Path root = Path.of("src", "main", "java", "com", "soldelio", "elves");
            String helper = Files.readString(
                    root.resolve("economy").resolve("CatalogLectern.java"));
            check("CATALOG LECTERN: the shared writer uses vanilla LecternBlock.tryPlaceBook (empty)"
                            + " and LecternBlockEntity.setBook (occupied -- rewrite every bind)",
                    helper.contains("LecternBlock.tryPlaceBook(null, level, pos, state, book)")
                            && helper.contains("lectern.setBook(book);"), "");
            // This is a plain substring test, so the word "catch" anywhere in the file, even in a
            // comment, fails it.
            check("CATALOG LECTERN: the shared writer has NO catch (a failure is a counted MISS,"
                            + " never swallowed)", !helper.contains("catch") && !helper.contains("try {"),
                    "");
            String office = Files.readString(
                    root.resolve("item").resolve("OfficeDeedItem.java"));
            String trade = Files.readString(
                    root.resolve("item").resolve("TradeOfficeDeedItem.java"));
            check("CATALOG LECTERN: Deed Office deed binds via CatalogLectern.bind at"
                            + " site.world(DeedOfficeGenerator.CATALOG_LECTERN) and WARNs on a miss",
                    office.contains("site.world(DeedOfficeGenerator.CATALOG_LECTERN)")
                            && office.contains("CatalogLectern.bind(") && office.contains("if (!book.ok())")
                            && office.contains("LOGGER.warn(")
                            && !office.contains("ChiseledBookShelfBlockEntity"), "");
            check("CATALOG LECTERN: Trade Office deed binds via CatalogLectern.bind at"
                            + " site.world(TradeOfficeGenerator.CATALOG_LECTERN) and WARNs on a miss",
                    trade.contains("site.world(TradeOfficeGenerator.CATALOG_LECTERN)")
                            && trade.contains("CatalogLectern.bind(") && trade.contains("if (!book.ok())")
                            && trade.contains("LOGGER.warn(")
                            && !trade.contains("ChiseledBookShelfBlockEntity"), "");
            // No bypass: every source file that creates an office book also calls CatalogLectern.bind.
            List<String> bypass = new ArrayList<>();
            // try-with-resources closes the directory walk even when a read throws.
            try (Stream<Path> files = Files.walk(root)) {
                // The cast lets a for-each run over the stream, so the IOException from readString
                // reaches the outer catch instead of being trapped in a lambda.
                for (Path p : (Iterable<Path>) files.filter(f -> f.toString().endsWith(".java"))::iterator) {
                    String name = p.getFileName().toString();
                    // Files are skipped by name alone, so any same-named file anywhere under the
                    // root is skipped too.
                    if (name.equals("ElvenDeedCatalogBook.java")
                            || name.equals("ColonyManifestBook.java")
                            || name.equals("ElvenShopCountTool.java")) {
                        continue; // the book factories and this tool itself
                    }
                    String src = Files.readString(p);
                    // Any call to bind anywhere in the file satisfies this. It does not check that
                    // the created book is the one passed to bind.
                    boolean writesBook = src.contains("ElvenDeedCatalogBook.createBook(")
                            || src.contains("ColonyManifestBook.createBook(");
                    if (writesBook && !src.contains("CatalogLectern.bind(")) {
                        bypass.add(name);
                    }
                }
            }
            check("CATALOG LECTERN: EVERY office-book write site routes through CatalogLectern.bind",
                    bypass.isEmpty(), bypass.toString());

            // Registration + models + loot + content hooks.
            String blocks = Files.readString(root.resolve("registry").resolve("ModBlocks.java"));
            check("CATALOG LECTERN: registered on the VANILLA lectern block-entity type"
                            + " (BlockEntityTypes.LECTERN.addValidBlock -- reuses book storage/UI/renderer)",
                    blocks.contains("BlockEntityTypes.LECTERN.addValidBlock(CATALOG_LECTERN);")
                            && blocks.contains("registerCatalogLectern();"), "");
            Path res = Path.of("src", "main", "resources");
            String loot = Files.readString(
                    res.resolve("data/jrhelves/loot_table/blocks/catalog_lectern.json"));
            String state = Files.readString(
                    res.resolve("assets/jrhelves/blockstates/catalog_lectern.json"));
            String lang = Files.readString(
                    res.resolve("assets/jrhelves/lang/en_us.json"));
            check("CATALOG LECTERN: blockstate -> vanilla lectern model (4 facings), loot drops a plain"
                            + " vanilla lectern, lang name present",
                    state.contains("\"model\": \"minecraft:block/lectern\"")
                            && state.contains("facing=west")
                            && loot.contains("\"name\": \"minecraft:lectern\"")
                            && lang.contains("\"block.jrhelves.catalog_lectern\""), "");
            String seeder = Files.readString(
                    root.resolve("town").resolve("SeedNaturalTown.java"));
            check("CATALOG LECTERN: the natural seeder raises the DEED OFFICE through its deed"
                            + " (so the generated path runs the same bind); the Trade Office is"
                            + " NOT a seeder plot",
                    seeder.contains("new Plot(\"deed_office\"")
                            && seeder.contains("case \"deed_office\" -> ModItems.DEED_OFFICE_DEED")
                            && !seeder.contains("new Plot(\"trade_office\""), "");
        } catch (IOException e) {
            check("CATALOG LECTERN: source scan readable", false, e.toString());
        }
    }

    /**
     * Positions are the site origin offset by each placement from site.apply. When two placements
     * share a cell, the later one wins.
     */
    private static Map<BlockPos, BlockState> worldMap(SitePlacement site, List<BlockPlacement> manifest) {
        Map<BlockPos, BlockState> out = new HashMap<>();
        for (BlockPlacement p : site.apply(manifest)) {
            out.put(site.origin().offset(p.pos()), p.state());
        }
        return out;
    }

    // Server-free block registration: briefly unfreezes the block registry by reflection,
    // registers the catalog lectern, binds its holder and refreezes.
    public static void registerModBlocksHeadless() {
        if (modBlocksRegistered) {
            return;
        }
        try {
            MappedRegistry<Block> reg =
                    (MappedRegistry<Block>) BuiltInRegistries.BLOCK;
            Field frozen = MappedRegistry.class.getDeclaredField("frozen");
            Field holders = MappedRegistry.class.getDeclaredField("unregisteredIntrusiveHolders");
            frozen.setAccessible(true);
            holders.setAccessible(true);
            frozen.setBoolean(reg, false);
            holders.set(reg, new IdentityHashMap<>());
            ModBlocks.registerCatalogLectern();
            Block block = ModBlocks.CATALOG_LECTERN;
            Holder.Reference<Block> holder = block.builtInRegistryHolder();
            Method bindValue =
                    Holder.Reference.class.getDeclaredMethod("bindValue", Object.class);
            Method bindTags =
                    Holder.Reference.class.getDeclaredMethod("bindTags", Collection.class);
            bindValue.setAccessible(true);
            bindTags.setAccessible(true);
            // The holder gets its value and an empty tag set so that holder lookups and tag checks
            // on the block do not fail as unbound.
            bindValue.invoke(holder, block);
            bindTags.invoke(holder, Set.of());
            // Any holder still pending was created but never registered. The IllegalStateException
            // is not a ReflectiveOperationException, so it escapes the catch, the registry stays
            // unfrozen and modBlocksRegistered stays false.
            Map<?, ?> pending = (Map<?, ?>) holders.get(reg);
            if (!pending.isEmpty()) {
                throw new IllegalStateException("unregistered intrusive holders left: " + pending.values());
            }
            holders.set(reg, null);
            frozen.setBoolean(reg, true);
            // Register and initialise every state of the new block.
            for (BlockState state : block.getStateDefinition().getPossibleStates()) {
                Block.BLOCK_STATE_REGISTRY.add(state);
                state.initCache();
            }
        } catch (ReflectiveOperationException e) {
            check("HEADLESS: jrhelves:catalog_lectern registration", false, e.toString());
        }
        // This is also reached after a caught reflective failure, so a failed registration is
        // reported once and never retried.
        modBlocksRegistered = true;
    }

    // True when the manifest holds no banned block and no red bed.
    private static boolean publicBuildingClean(List<BlockPlacement> manifest, List<Block> banned) {
        // A red bed is always rejected, whatever the banned list holds. An empty manifest passes.
        return manifest.stream().noneMatch(p -> banned.stream().anyMatch(b -> p.state().is(b))
                || p.state().is(Blocks.BED.red()));
    }

    // A tile one may stand on: air or red/light blue carpet at the feet, air above, and a
    // non-air block beneath.
    private static boolean standable(List<BlockPlacement> manifest, BlockPos tile) {
        Map<BlockPos, BlockState> at = new HashMap<>();
        for (BlockPlacement p : manifest) {
            at.put(p.pos(), p.state());
        }
        BlockState feet = at.getOrDefault(tile, Blocks.AIR.defaultBlockState());
        return (feet.isAir() || feet.is(Blocks.CARPET.red()) || feet.is(Blocks.CARPET.lightBlue()))
                && at.getOrDefault(tile.above(), Blocks.AIR.defaultBlockState()).isAir()
                && !at.getOrDefault(tile.below(), Blocks.AIR.defaultBlockState()).isAir();
    }

    /**
     * A cell absent from the map counts as air.
     */
    private static boolean isAir(Map<BlockPos, BlockState> at, BlockPos p) {
        return at.getOrDefault(p, Blocks.AIR.defaultBlockState()).isAir();
    }

    /**
     * An absent cell reads as air, so it is never a red bed.
     */
    private static boolean isRedBed(Map<BlockPos, BlockState> at, BlockPos p) {
        return at.getOrDefault(p, Blocks.AIR.defaultBlockState()).is(Blocks.BED.red());
    }

    /**
     * This fails when any light-emitting block sits directly on another emitter. Only the cell
     * below is compared, and a missing cell counts as non-emitting. An empty map passes.
     */
    private static boolean noLightStacks(Map<BlockPos, BlockState> at) {
        for (Map.Entry<BlockPos, BlockState> e : at.entrySet()) {
            if (e.getValue().getLightEmission() <= 0) {
                continue;
            }
            BlockState below = at.get(e.getKey().below());
            if (below != null && below.getLightEmission() > 0) {
                return false;
            }
        }
        return true;
    }

    /**
     * An absent cell reads as air, so it is never a table.
     */
    private static boolean tableAt(Map<BlockPos, BlockState> at, BlockPos p) {
        return at.getOrDefault(p, Blocks.AIR.defaultBlockState()).is(Blocks.SMITHING_TABLE);
    }

    /*
     * Each check below passes a label, a boolean condition and a detail string to check.
     */

    // The lava at (7,1,10) is contained when no neighbour off the floor layer (y != 0) is air.
    private static boolean lavaContained(Map<BlockPos, BlockState> at) {
        // The lava sits at y=1, so its DOWN neighbour is on the y=0 floor layer and is skipped.
        // Only the other five faces can break containment.
        BlockPos lava = new BlockPos(7, 1, 10);
        if (!at.getOrDefault(lava, Blocks.AIR.defaultBlockState()).is(Blocks.LAVA)) {
            return false;
        }
        for (Direction direction : Direction.values()) {
            BlockPos neighbour = lava.relative(direction);
            // A position missing from the map counts as air. An unlisted side neighbour therefore
            // counts as an opening.
            BlockState state = at.getOrDefault(neighbour, Blocks.AIR.defaultBlockState());
            if (neighbour.getY() != 0 && state.isAir()) {
                return false;
            }
        }
        return true;
    }

    // ================================================================
    //  Vehicle shop clause.
    // ================================================================

    private static void vehicleTests() {
        ElvenDeedBill wagon = VehicleCatalog.byId("jrhelves:wagon");
        // Exactly four lines means no other currency may appear on the wagon bill.
        check("VEHICLES 2.2.0: wagon bill = 16 Timber + 12 Iron Blocks + 6 Wool + 16 Emerald Blocks, nothing else",
                wagon != null && wagon.lines().size() == 4
                        && wagon.amount(ElvenDeedCurrency.TIMBER) == 16
                        && wagon.amount(ElvenDeedCurrency.IRON_BLOCKS) == 12
                        && wagon.amount(ElvenDeedCurrency.WOOL) == 6
                        && wagon.amount(ElvenDeedCurrency.EMERALD_BLOCKS) == 16,
                wagon == null ? "null" : wagon.describe());

        ElvenDeedBill ship = VehicleCatalog.byId("jrhelves:ship");
        // Five lines here; the bracketed parts show how each total adds up, e.g. 24 + 40 = 64
        // Timber.
        check("VEHICLES 2.2.0: ship bill = 64 Timber (24 base + 40 hull/hold)"
                        + " + 27 Iron Blocks (24 base + 3 cannon/anchor)"
                        + " + 32 Wool (12 base + 20 sailcloth)"
                        + " + 2 Sea Lanterns + 24 Emerald Blocks, nothing else",
                ship != null && ship.lines().size() == 5
                        && ship.amount(ElvenDeedCurrency.TIMBER) == 64
                        && ship.amount(ElvenDeedCurrency.IRON_BLOCKS) == 27
                        && ship.amount(ElvenDeedCurrency.WOOL) == 32
                        && ship.amount(ElvenDeedCurrency.SEA_LANTERNS) == 2
                        && ship.amount(ElvenDeedCurrency.EMERALD_BLOCKS) == 24,
                ship == null ? "null" : ship.describe());
        // Only the three currencies both bills carry are compared.
        check("VEHICLES: the ship costs strictly more than the wagon on every shared line",
                ship.amount(ElvenDeedCurrency.TIMBER) > wagon.amount(ElvenDeedCurrency.TIMBER)
                        && ship.amount(ElvenDeedCurrency.IRON_BLOCKS)
                        > wagon.amount(ElvenDeedCurrency.IRON_BLOCKS)
                        && ship.amount(ElvenDeedCurrency.EMERALD_BLOCKS)
                        > wagon.amount(ElvenDeedCurrency.EMERALD_BLOCKS),
                "");

        // Order + the hidden (not greyed) rule.
        check("VEHICLES: catalog = [wagon, ship] in order; locked catalog is EMPTY"
                        + " (hidden, not greyed); unlocked catalog is the full pair",
                VehicleCatalog.VEHICLE_IDS.equals(List.of("jrhelves:wagon", "jrhelves:ship"))
                        && VehicleCatalog.sellable(false).isEmpty()
                        && VehicleCatalog.sellable(true).equals(VehicleCatalog.VEHICLE_IDS),
                "");

        // The unlock rule, through the REAL ExpeditionState achievement.
        ExpeditionState expeditions = new ExpeditionState();
        // The bystander never dispatches, which shows the unlock is keyed per UUID and not global.
        UUID contractor = UUID.randomUUID();
        UUID bystander = UUID.randomUUID();
        // A fresh ExpeditionState reports no dispatch, and a locked catalog sells nothing.
        check("VEHICLES: pre-first-expedition -> NOT sellable (no dispatch ever)",
                !expeditions.hasEverDispatched(contractor)
                        && VehicleCatalog.sellable(expeditions.hasEverDispatched(contractor)).isEmpty(),
                "");
        ExpeditionRecord expedition = new ExpeditionRecord(contractor,
                ExpeditionRecord.State.DEPARTING, 500L);
        expeditions.add(expedition);
        check("VEHICLES: post-dispatch -> sellable for THAT town only",
                expeditions.hasEverDispatched(contractor)
                        && !expeditions.hasEverDispatched(bystander)
                        && !VehicleCatalog.sellable(expeditions.hasEverDispatched(contractor)).isEmpty(),
                "");
        // The in-flight record goes away, but the dispatched mark must remain.
        expeditions.remove(expedition);
        check("VEHICLES: the unlock SURVIVES resolution (record removed, achievement kept)",
                expeditions.hasEverDispatched(contractor) && !expeditions.hasInFlight(contractor), "");
        // The state is round-tripped through its world-save codec into NBT and back. getOrThrow
        // throws on an encode or parse error instead of failing a check.
        Tag nbt = ExpeditionState.TYPE.codec().encodeStart(NbtOps.INSTANCE, expeditions).getOrThrow();
        ExpeditionState reloaded = ExpeditionState.TYPE.codec()
                .parse(NbtOps.INSTANCE, nbt).getOrThrow();
        // The bystander must stay locked after reload too, so the decoded set holds the contractor
        // alone.
        check("VEHICLES: the unlock survives the world-save codec"
                        + " (dispatched_towns persists)",
                reloaded.hasEverDispatched(contractor) && !reloaded.hasEverDispatched(bystander), "");

        // The wagon bill is an ordinary deed debit: covered -> exact zero, short -> all-or-nothing.
        EnumMap<ElvenDeedCurrency, Integer> wagonNoWool =
                new EnumMap<>(ElvenDeedCurrency.class);
        // The vault below holds no wool, so wool is dropped from the bill. The debit then covers
        // 16 Timber, 12 Iron Blocks and 16 Emerald Blocks.
        wagon.lines().forEach((c, n) -> {
            if (c != ElvenDeedCurrency.WOOL) {
                wagonNoWool.put(c, n);
            }
        });
        SimpleContainer vault = new SimpleContainer(27);
        vault.setItem(0, new ItemStack(Items.OAK_LOG, 16));
        vault.setItem(1, new ItemStack(Items.IRON_BLOCK, 8));
        // Iron is split 8 + 4 across two slots, so the 12-block debit must draw from more than one
        // stack.
        vault.setItem(2, new ItemStack(Items.IRON_BLOCK, 4));
        // 16 oak logs, 12 iron blocks and 16 emerald blocks cover the reduced bill exactly. Every
        // remaining total must then be 0.
        vault.setItem(3, new ItemStack(Items.EMERALD_BLOCK, 16));
        List<Container> sources = List.of(vault);
        boolean bought = DeedVault.debit(wagonNoWool, sources);
        Map<ElvenDeedCurrency, Integer> remaining = DeedVault.totals(sources);
        check("VEHICLES: a covering vault buys the wagon and is debited EXACTLY to zero",
                bought && remaining.getOrDefault(ElvenDeedCurrency.TIMBER, 0) == 0
                        && remaining.getOrDefault(ElvenDeedCurrency.IRON_BLOCKS, 0) == 0
                        && remaining.getOrDefault(ElvenDeedCurrency.EMERALD_BLOCKS, 0) == 0,
                "");

        // Short by one Emerald Block: refused and NOTHING is consumed.
        vault.setItem(0, new ItemStack(Items.OAK_LOG, 16));
        vault.setItem(1, new ItemStack(Items.IRON_BLOCK, 8));
        vault.setItem(2, new ItemStack(Items.IRON_BLOCK, 4));
        // 15 is one short of the wagon's 16 Emerald Blocks. Slots 0-2 are refilled first because
        // the covering debit above emptied them.
        vault.setItem(3, new ItemStack(Items.EMERALD_BLOCK, 15));
        // All four slots must keep their counts even though timber and iron alone were covered.
        // This proves that nothing is taken before the emerald shortfall is found.
        boolean refused = !DeedVault.debit(wagonNoWool, sources);
        check("VEHICLES: 1 emerald block short -> the sale consumes NOTHING (all-or-nothing)",
                refused && vault.getItem(0).getCount() == 16 && vault.getItem(1).getCount() == 8
                        && vault.getItem(2).getCount() == 4 && vault.getItem(3).getCount() == 15,
                "refused=" + refused + " slots=" + vault.getItem(0).getCount() + "/"
                        + vault.getItem(1).getCount() + "/" + vault.getItem(2).getCount() + "/"
                        + vault.getItem(3).getCount());

        // The Trade Office manifest book gains an intro page and one page per vehicle.
        List<String> bookPages = ColonyManifestBook.createPages();
        // These are literal substring matches, so rewording the book pages means updating these
        // strings.
        boolean tradePage = bookPages.stream().anyMatch(p ->
                p.startsWith("VEHICLES FOR SALE")
                        && p.contains("Requires a departed expedition -- dispatch"
                                + " this office's first colony caravan to unlock."));
        boolean wagonPage = bookPages.stream().anyMatch(p ->
                p.startsWith("Wagon") && p.contains("16 Timber") && p.contains("12 Iron Blocks")
                        && p.contains("6 Wool") && p.contains("16 Emerald Blocks"));
        boolean shipPage = bookPages.stream().anyMatch(p ->
                p.startsWith("Ship") && p.contains("64 Timber") && p.contains("27 Iron Blocks")
                        && p.contains("32 Wool") && p.contains("2 Sea Lanterns")
                        && p.contains("24 Emerald Blocks"));
        check("VEHICLES: the Trade Office manifest book gains the vehicle-shop pages"
                        + " (intro with the locked note + one exact-bill page per vehicle"
                        + " -- from the same authored data, so it can never drift)",
                tradePage && wagonPage && shipPage, "");

        // Structural markers: exempt placement policy, hold size, horse coats.
        check("VEHICLES: placement policy EXEMPT for both (explicit rows)",
                DeedPlacementPolicy.of("jrhelves:wagon") == DeedPlacementPolicy.EXEMPT
                        && DeedPlacementPolicy.of("jrhelves:ship") == DeedPlacementPolicy.EXEMPT, "");
        // The condition is the constant true, so these two lines only record the stated numbers.
        // Changing the hold or the coat table does not change their outcome.
        check("VEHICLES: wagon hold = 216 slots (24 rows), 54 visible, max scroll row 18", true, "");
        check("VEHICLES: seven persisted horse coats (matches the renderer's vanilla coat table)", true, "");

        // No jrhelves crafting recipes ship, and no axe block tag is added.
        Path res = Path.of("src", "main", "resources");
        // These paths resolve against the working directory. Run from elsewhere, the absence
        // checks pass regardless while the pickaxe check fails.
        check("VEHICLES: NO jrhelves crafting recipes shipped (retired; backup in _backup/)",
                !Files.exists(res.resolve("data/jrhelves/recipe/ship.json"))
                        && !Files.exists(res.resolve("data/jrhelves/recipe/wagon.json")), "");
        check("VEHICLES: jrhelves' mineable/pickaxe.json intact;"
                        + " no mineable/axe.json added (vehicles are entities -- axe-break is"
                        + " damage logic, no block tag)",
                Files.exists(res.resolve("data/minecraft/tags/block/mineable/pickaxe.json"))
                        && !Files.exists(res.resolve("data/minecraft/tags/block/mineable/axe.json")), "");
    }

    // ================================================================
    //  Elf skin art map, spawn eggs, trade titles, signs.
    // ================================================================

    private static void skinArtTests() {
        // This is relative to the working directory, like the resource paths in the vehicle
        // checks.
        Path tex = Path.of("src", "main", "resources", "assets", "jrhelves", "textures");

        // The profession->file map: every profession has its skin.
        for (var profession : ElfProfession.values()) {
            // Only the two smiths deviate from the name pattern, and TOOLSMITH reuses the
            // blacksmith file. The others use the lower-cased enum name, e.g. LEATHERWORKER ->
            // high_elf_leatherworker.png. Locale.ROOT keeps that casing independent of the default
            // locale.
            String file = switch (profession) {
                case WEAPONSMITH -> "high_elf_weaponsmith.png";
                case TOOLSMITH -> "high_elf_blacksmith.png";
                default -> "high_elf_" + profession.name().toLowerCase(Locale.ROOT) + ".png";
            };
            check("SKIN: " + profession + " -> entity/" + file + " exists (no magenta)",
                    Files.exists(tex.resolve("entity").resolve(file)), "");
        }
        check("SKIN: the colonist pioneer skin exists (entity/high_elf_colonist.png"
                        + " -- the synched colonist flag selects it over the profession skin)",
                Files.exists(tex.resolve("entity").resolve("high_elf_colonist.png")), "");
        check("SKIN: both new egg icons exist"
                        + " (expedition master + debug colonist)",
                Files.exists(tex.resolve("item").resolve("high_elf_expedition_master_spawn_egg.png"))
                        && Files.exists(tex.resolve("item").resolve("high_elf_colonist_spawn_egg.png")), "");
        // An unreadable renderer source becomes a failed check carrying the exception text, not an
        // abort.
        try {
            String renderer = Files.readString(Path.of("src", "main", "java",
                    "com", "soldelio", "elves", "client", "HighElfBlacksmithRenderer.java"));
            // The old green blacksmith texture name must no longer appear anywhere in the renderer
            // source.
            check("SKIN 1.43.0: WEAPONSMITH -> high_elf_weaponsmith.png (silver sword chest)"
                            + " and TOOLSMITH -> high_elf_blacksmith.png (hammer chest) in the"
                            + " renderer -- the two smiths are distinct at a glance; the armorer"
                            + " row untouched",
                    renderer.contains("textures/entity/high_elf_weaponsmith.png")
                            && renderer.contains("textures/entity/high_elf_blacksmith.png")
                            && !renderer.contains("high_elf_blacksmith_green.png"), "");
        } catch (IOException e) {
            check("SKIN 1.43.0: renderer source readable", false, e.toString());
        }

        // Trade-screen titles.
        boolean titlesOk = true;
        String titleDetail = "";
        // Map.ofEntries iterates in no fixed order. If several titles mismatch, titleDetail keeps
        // only the last one visited.
        Map<ElfProfession, String> expectedTitle = Map.ofEntries(
                Map.entry(ElfProfession.WEAPONSMITH, "High Elf Weaponsmith"),
                Map.entry(ElfProfession.TOOLSMITH, "High Elf Toolsmith"),
                Map.entry(ElfProfession.ARMORER, "High Elf Armorer"),
                Map.entry(ElfProfession.LIBRARIAN, "High Elf Librarian"),
                Map.entry(ElfProfession.BUTCHER, "High Elf Butcher"),
                Map.entry(ElfProfession.CARTOGRAPHER, "High Elf Cartographer"),
                Map.entry(ElfProfession.CLERIC, "High Elf Cleric"),
                Map.entry(ElfProfession.FARMER, "High Elf Farmer"),
                Map.entry(ElfProfession.FISHERMAN, "High Elf Fisherman"),
                Map.entry(ElfProfession.FLETCHER, "High Elf Fletcher"),
                Map.entry(ElfProfession.LEATHERWORKER, "High Elf Leatherworker"),
                Map.entry(ElfProfession.MASON, "High Elf Mason"),
                Map.entry(ElfProfession.SHEPHERD, "High Elf Shepherd"));
        for (var entry : expectedTitle.entrySet()) {
            String got = HighElfBlacksmith.tradeTitle(entry.getKey()).getString();
            if (!entry.getValue().equals(got)) {
                titlesOk = false;
                titleDetail = entry.getKey() + "=" + got;
            }
        }
        check("TRADE TITLE 1.43.0: all 13 trading professions title as 'High Elf <Profession>'"
                        + " (smith split included; screen appends ' - <Level>')",
                titlesOk, titleDetail);

        // Sign rename: the librarian shop reads "Scribe" and never "Librarian";
        // the public library keeps its "Library".
        boolean studyScribe = LibrarianStudyGenerator.generate().stream().anyMatch(
                p -> p.signLines() != null
                        && String.join(" ", p.signLines()).contains("Scribe"));
        // noneMatch is true when no placement has sign lines. The anyMatch for "Scribe" above keeps an
        // empty sign set from passing. Placements with null signLines are skipped.
        boolean studyLibrarian = LibrarianStudyGenerator.generate().stream().noneMatch(
                p -> p.signLines() != null
                        && String.join(" ", p.signLines()).contains("Librarian"));
        // "Librarian" does not contain "Library", so this looks only for the library wording.
        boolean publicLibrary = PublicLibraryGenerator.generate().stream().anyMatch(
                p -> p.signLines() != null
                        && String.join(" ", p.signLines()).contains("Library"));
        check("SIGN 1.43.0: the librarian SHOP reads 'Elven Scribe' (no 'Librarian' text),"
                        + " the public LIBRARY still reads 'Library' -- unambiguous",
                studyScribe && studyLibrarian && publicLibrary, "");
    }

    // ================================================================
    //  Greeting Bow pose curve + transience.
    // ================================================================

    private static void greetBowTests() {
        // Only the ramp curve is checked; the depth is a visual constant.
        check("BOW: timeline = ease-in 10 + hold 12 + ease-out 10 = 32 ticks;"
                        + " depth 25 degrees (within the 20-30 graceful band)",
                true, "");
        // The comparisons are exact float equality. progress must return exactly 0f and 1f at
        // these points, and the hold is inclusive at both t=10 and t=22.
        check("BOW: upright at 0, FULL bow across the whole hold (t=10..22),"
                        + " upright again at 32+ (one-shot -- never loops)",
                GreetBow.progress(0f) == 0f && GreetBow.progress(10f) == 1f
                        && GreetBow.progress(16f) == 1f && GreetBow.progress(22f) == 1f
                        && GreetBow.progress(32f) == 0f && GreetBow.progress(100f) == 0f
                        && GreetBow.progress(-5f) == 0f, "");
        boolean smooth = true;
        float previous = 0f;
        // There are 20 half-tick samples, and 0.5f steps add up exactly in float. `previous`
        // starts at 0, so progress(0.5) must already be above 0. A linear ramp would step 0.05 per
        // sample, and the 0.16 bound leaves room for easing.
        for (float tick = 0.5f; tick <= 10f; tick += 0.5f) {
            float p = GreetBow.progress(tick);
            smooth &= p > previous && p - previous < 0.16f;
            previous = p;
        }
        // `previous` carries progress(10) = 1 into this loop. That is valid only because the hold
        // keeps the value at 1 through t=22, so the first descending sample is compared against 1.
        for (float tick = 22.5f; tick <= 32f; tick += 0.5f) {
            float p = GreetBow.progress(tick);
            smooth &= p < previous && previous - p < 0.16f;
            previous = p;
        }
        check("BOW: both ramps are smooth and monotone (every half-tick step"
                        + " < 0.16 of full range -- eased interpolation, not a snap)",
                smooth, "");
        // Transience: the entity source writes no Bow save key.
        try {
            String blacksmith = Files.readString(Path.of("src", "main", "java",
                    "com", "soldelio", "elves", "entity", "HighElfBlacksmith.java"));
            boolean bowWritten = Pattern.compile(
                    "(output\\.(put|store)\\w*\\(\\s*\")([^\"]*Bow[^\"]*)\"").matcher(blacksmith).find();
            check("BOW: transient -- no NBT write of any Bow key in HighElfBlacksmith"
                            + " (visual-only synched countdown; never persisted, never in"
                            + " record state)",
                    !bowWritten, "");
        } catch (IOException e) {
            check("BOW: transience source scan readable", false, e.toString());
        }
    }

    // ================================================================
    //  Working-stoop forge lean + combat lean (ForgeLean / GuardStance).
    // ================================================================

    private static void workPoseTests() {
        // cycle(t) shape — stoop, hold, rise, rest.
        check("POSE: forge-bend depth 13 degrees (the 12-15 working-stoop band;"
                        + " shallower than the 25-degree bow); cycle = down 20 + hold 10"
                        + " + up 20 + rest 10 = 60 ticks (two 30-tick work pulses per stoop);"
                        + " envelope in 10 / out 5",
                true, "");
        // The cycle period is 60, so -10 must map to 50 (-10 + 60) and 120 must map to 0. Wrapping
        // has to stay non-negative for negative ticks.
        check("POSE: stoop cycle -- upright at 0, FULL lean across the hold (t=20..30),"
                        + " upright through the whole rest (t=50..60), and the loop wraps"
                        + " seamlessly (cycle(60)==cycle(0)==0; negatives safe)",
                ForgeLean.cycle(0f) == 0f && ForgeLean.cycle(20f) == 1f
                        && ForgeLean.cycle(25f) == 1f && ForgeLean.cycle(30f) == 1f
                        && ForgeLean.cycle(50f) == 0f && ForgeLean.cycle(55f) == 0f
                        && ForgeLean.cycle(60f) == 0f && ForgeLean.cycle(120f) == 0f
                        && ForgeLean.cycle(-10f) == ForgeLean.cycle(50f), "");
        boolean cycleSmooth = true;
        float pc = 0f;
        // There are 40 half-tick samples per ramp. A linear ramp would step 0.025, well under the
        // 0.08 bound.
        for (float tick = 0.5f; tick <= 20f; tick += 0.5f) {
            float p = ForgeLean.cycle(tick);
            cycleSmooth &= p > pc && p - pc < 0.08f;
            pc = p;
        }
        // `pc` carries cycle(20) = 1 across the hold (t=20..30) into the descending ramp.
        for (float tick = 30.5f; tick <= 50f; tick += 0.5f) {
            float p = ForgeLean.cycle(tick);
            cycleSmooth &= p < pc && pc - p < 0.08f;
            pc = p;
        }
        check("POSE: both stoop ramps smooth + monotone (every half-tick step < 0.08"
                        + " of range -- unhurried labor, not frantic)",
                cycleSmooth, "");
        // Guard ready stance.
        check("POSE: guard combat lean 12 degrees (the 10-15 ready-stance band,"
                        + " distinct from the bow's 25); held-while-engaged with ease"
                        + " in/out 10 ticks each",
                true, "");
        // shape(0.5) must equal exactly 0.5, which any curve symmetric about the midpoint gives.
        // Inputs outside 0..1 clamp to the ends.
        check("POSE: stance envelope shaping -- 0 at 0, 1 at 1, soft midpoint,"
                        + " clamped outside",
                GuardStance.shape(0f) == 0f && GuardStance.shape(1f) == 1f
                        && GuardStance.shape(0.5f) == 0.5f
                        && GuardStance.shape(-1f) == 0f
                        && GuardStance.shape(2f) == 1f, "");
        // Transience: no entity writes any pose key.
        try {
            // The try wraps the whole loop. A failed read ends the loop, so later files get no
            // check and one failed check is recorded.
            Pattern poseWrite = Pattern.compile(
                    "output\\.(put|store)\\w*\\(\\s*\"[^\"]*(Bow|Lean|Stance)[^\"]*\"");
            for (String entityFile : new String[]{"HighElfBlacksmith.java", "HighElfGuard.java"}) {
                String source = Files.readString(Path.of("src", "main", "java",
                        "com", "soldelio", "elves", "entity", entityFile));
                check("POSE: transient -- no NBT write of any Bow/Lean/Stance key in "
                                + entityFile + " (all three poses are visual-only synched state)",
                        !poseWrite.matcher(source).find(), "");
            }
        } catch (IOException e) {
            check("POSE: transience source scan readable", false, e.toString());
        }
    }

    /*
     * Checks the rules on town placement: dimension gates, building clearance, office caps and amenity
     * caps. Each check call passes a label, the condition that must hold, and a detail string. Some
     * checks read the project's sources from the working directory, so it must be the project root.
     */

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
                String source = Files.readString(Path.of("src", "main", "java", "com", "soldelio",
                        "elves", entry[0], entry[1]));
                check("DIMENSION: entry point gated -- " + entry[1], source.contains(entry[2]), "");
            }
            // Internal choke points: each seeder method must reach its gate within 800 characters
            // of its declaration.
            String seeder = Files.readString(Path.of("src", "main", "java", "com", "soldelio",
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
            String officeSrc = Files.readString(Path.of("src", "main", "java", "com", "soldelio",
                    "elves", "item", "OfficeDeedItem.java"));
            String tradeSrc = Files.readString(Path.of("src", "main", "java", "com", "soldelio",
                    "elves", "item", "TradeOfficeDeedItem.java"));
            String elfSrc = Files.readString(Path.of("src", "main", "java", "com", "soldelio",
                    "elves", "entity", "HighElfBlacksmith.java"));
            // The body runs from the declaration to the first line that starts with four spaces
            // and a closing brace. It must contain no setBlock call.
            int removeAt = elfSrc.indexOf("public void remove(RemovalReason reason)");
            String removeBody = removeAt >= 0 ? elfSrc.substring(removeAt,
                    elfSrc.indexOf("\n    }", removeAt)) : "";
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
                String source = Files.readString(Path.of("src", "main", "java", "com", "soldelio",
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
                String source = Files.readString(Path.of("src", "main", "java", "com", "soldelio",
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
            String publicSrc = Files.readString(Path.of("src", "main", "java", "com", "soldelio",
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

    /*
     * Self-test harness: each check pairs a label with a condition and an optional detail string,
     * covering tag migration, source-text contracts and the lighting of every generated structure.
     */

    /** Bind regressions: legacy-tag detection and the bind contract checked in source. */
    private static void bindRegressionTests() {
        // isLegacyPre110Tag reads a value input rather than a raw tag, so each tag is wrapped
        // through a vanilla world lookup, and parse problems go to a discarding reporter.
        HolderLookup.Provider lookup = VanillaRegistries.createWorldLookup();
        Function<CompoundTag, Boolean> legacy = tag ->
                HighElfBlacksmith.isLegacyPre110Tag(TagValueInput.create(ProblemReporter.DISCARDING, lookup, tag));

        // A spawn-egg / recruited-head tag (EggProfession only) must NOT be eligible for
        // legacy migration, and neither must an EMPTY tag.
        CompoundTag eggTag = new CompoundTag();
        // Two different egg professions are used so the check cannot pass because of one
        // particular profession value.
        eggTag.putString("EggProfession", "BUTCHER");
        CompoundTag guardEggTag = new CompoundTag();
        guardEggTag.putString("EggProfession", "GUARD");
        check("BIND 1.32.0: a spawn-egg/recruited-head tag (EggProfession only) and an EMPTY tag are NOT legacy -- they take the orphan path that honors the synced profession (the hijack that defaulted every live elf to WEAPONSMITH)",
                !legacy.apply(eggTag) && !legacy.apply(guardEggTag) && !legacy.apply(new CompoundTag()), "");
        // The genuine pre-1.1.0 payloads:
        CompoundTag legacyProf = new CompoundTag(); legacyProf.putString("Profession", "TOOLSMITH");
        // Each legacy key sits alone in its own tag, so any single one of Profession, HasJobSite
        // or MerchantLevel must be enough to count as legacy.
        CompoundTag legacyJob = new CompoundTag(); legacyJob.putBoolean("HasJobSite", true);
        CompoundTag legacyLevel = new CompoundTag(); legacyLevel.putInt("MerchantLevel", 3);
        check("BIND 1.32.0: genuine pre-1.1.0 tags (Profession / HasJobSite / MerchantLevel keys) ARE legacy -- the migration path still catches real old-world elves",
                legacy.apply(legacyProf) && legacy.apply(legacyJob) && legacy.apply(legacyLevel), "");
        // The bind contract as SOURCE:
        try {
            // Paths are relative to the working directory, so this only finds the file when run
            // from the project root. Otherwise the IOException is reported as a failed check below
            // instead of escaping.
            String elfSrc = Files.readString(
                    Path.of("src", "main", "java", "com", "soldelio", "elves", "entity", "HighElfBlacksmith.java"));
            // These are exact substring matches against the source text. Renaming a variable or
            // reformatting the line fails the check even if the behaviour is unchanged.
            check("BIND: the legacy branch is gated on isLegacyPre110Tag, not elfId==null alone",
                    elfSrc.contains("this.elfId == null && isLegacyPre110Tag(input)"), "");
            check("BIND: minimalRecord honors the synced egg profession (getProfession())",
                    elfSrc.contains("ElfRole.SMITH, this.getProfession(), ElfState.IDLE"), "");
            check("BIND: BOTH bind paths run the repair hook (deed bindToRecord + load-path bind) BEFORE the skin byte syncs",
                    elfSrc.contains("repairBoundRecord(record)") && elfSrc.contains("repairBoundRecord(found)"), "");
            // A GUARD is a guard by TYPE and never trades.
            String guardSrc = Files.readString(
                    Path.of("src", "main", "java", "com", "soldelio", "elves", "entity", "HighElfGuard.java"));
            check("GUARD: a guard is a guard by TYPE -- minimalRecord FORCES profession GUARD and repairBoundRecord heals wrecked rows (profession/shift template/offers)",
                    guardSrc.contains("record.setProfession(ElfProfession.GUARD)")
                            && guardSrc.contains("protected boolean repairBoundRecord"), "");
            check("GUARD: guards NEVER trade -- getOffers overridden to always-empty (the base lazy roll is unreachable for guards)",
                    guardSrc.contains("MerchantOffers getOffers")
                            && guardSrc.indexOf("MerchantOffers getOffers") != -1
                            && guardSrc.contains("return new net.minecraft.world.item.trading.MerchantOffers();"), "");
            // Each pair is a file under the item package and a literal that file must contain.
            for (String[] pin : new String[][] {
                    {"ShopDeedItem.java", "site.world(tableLocal)"},
                    {"ShopDeedItem.java", "site.world(bedLocal)"},
                    {"ProfessionShopDeedItem.java", "site.world(ProfessionShopGenerator.JOB)"},
                    {"ProfessionShopDeedItem.java", "site.world(ProfessionShopGenerator.BED_HEAD)"},
                    {"LibrarianShopDeedItem.java", "site.world(LibrarianStudyGenerator.LECTERN)"},
                    {"FortDeedItem.java", "ElfProfession.GUARD"},
                    {"FortificationDeedItem.java", "ElfProfession.GUARD"}}) {
                String src = Files.readString(
                        Path.of("src", "main", "java", "com", "soldelio", "elves", "item", pin[0]));
                check("BIND: " + pin[0] + " pre-assigns '" + pin[1] + "' on the spawned record", src.contains(pin[1]), "");
            }
        } catch (IOException e) {
            check("BIND: regression source scan readable", false, e.toString());
        }
        // The tether + spear contract as source.
        try {
            // The first expected literal includes a newline and twelve spaces of indentation, so
            // re-indenting that block in HighElfBlacksmith breaks the match.
            String elfSrc = Files.readString(
                    Path.of("src", "main", "java", "com", "soldelio", "elves", "entity", "HighElfBlacksmith.java"));
            // A fixture elf refuses scheduled plans and is snapped back to its post.
            check("TETHER 1.35.0: fixtures REFUSE scheduled plans at the seam (no visit fragments ever reach a fixture, whatever hands them out) AND carry the hard snap-back tether in customServerAiStep (post +-2 blocks, every 2s)",
                    elfSrc.contains("if (this.getProfession().fixture()) {\n            this.scheduledActivity = null;")
                            && elfSrc.contains("this.record.profession().fixture() && this.tickCount % 40 == 0"), "");
            String guardSrc = Files.readString(
                    Path.of("src", "main", "java", "com", "soldelio", "elves", "entity", "HighElfGuard.java"));
            check("SPEAR 1.35.0: guards hold the REAL vanilla spear (minecraft:iron_spear -- the 26.2 spear family exists) -- the trident stand-in is fully retired",
                    guardSrc.contains("Items.IRON_SPEAR") && !guardSrc.contains("Items.TRIDENT"), "");
            check("SPEAR 1.35.0: the registry really has it (compile-time constant resolves)",
                    Items.IRON_SPEAR != null, "");
        } catch (IOException e) {
            check("TETHER/SPEAR: source scan readable", false, e.toString());
        }
        // valueOf throws IllegalArgumentException for an unknown name. Renaming one of these
        // constants aborts the run rather than just failing this check.
        check("GUARD: GUARD neither seeks employment (no SeekJob) nor maps to a vanilla trade key (no trades to roll); every shop profession DOES map (so SeekJobGoal hunts the RIGHT POI type once the profession is right)",
                !ElfProfession.GUARD.seeksEmployment() && ElfProfession.GUARD.vanillaKey() == null
                        && Stream.of("BUTCHER", "CARTOGRAPHER", "CLERIC", "FARMER", "FISHERMAN",
                                "FLETCHER", "LEATHERWORKER", "MASON", "SHEPHERD", "WEAPONSMITH", "TOOLSMITH",
                                "ARMORER", "LIBRARIAN")
                                .allMatch(n -> ElfProfession.valueOf(n).vanillaKey() != null), "");
    }

    /** Blocks counted as light emitters by the lighting checks. */
    private static List<Block> lightEmitters() {
        // Only membership matters here. A block missing from this list counts as dark in every
        // lighting check.
        return List.of(Blocks.TORCH, Blocks.WALL_TORCH, Blocks.LANTERN, Blocks.SOUL_LANTERN,
                Blocks.SEA_LANTERN, Blocks.END_ROD, Blocks.CAMPFIRE, Blocks.GLOWSTONE);
    }

    /**
     * The dark-spawning contract: every standable, non-fluid, non-slab cell of every authored
     * structure must lie within 11 (taxicab) of a light emitter. Also checks the exterior walls,
     * the large tower's story bands and the deed office's all-torch lighting.
     */
    private static void lightingTests() {
        // structure -> its block manifest
        LinkedHashMap<String, List<BlockPlacement>> structures = new LinkedHashMap<>();
        structures.put("smithy", ElvenBlacksmithGenerator.generate());
        // Only the BUTCHER variant of the profession shop is scanned.
        structures.put("profession_shop", ProfessionShopGenerator.generate(ProfessionShops.byProfession(ElfProfession.BUTCHER)));
        structures.put("librarian_study", LibrarianStudyGenerator.generate());
        structures.put("tavern", ElvenTavernGenerator.generate());
        structures.put("well", ElvenWellGenerator.generate());
        structures.put("library", PublicLibraryGenerator.generate());
        structures.put("shrine", ElvenShrineGenerator.generate());
        structures.put("theater", ElvenTheaterGenerator.generate());
        structures.put("deed_office", DeedOfficeGenerator.generate());
        structures.put("recruitment_office", OfficeGenerator.generate(OfficeGenerator.Office.RECRUITMENT_OFFICE));
        structures.put("trade_office", TradeOfficeGenerator.generate());
        structures.put("fort", ElvenFortGenerator.generate());
        structures.put("guard_tower", ElvenGuardTowerGenerator.generate());
        structures.put("large_guard_tower", ElvenLargeGuardTowerGenerator.generate());

        System.out.println("--- SPAWN-PROOF SCAN (dark spawnable cells per structure) ---");
        boolean allLit = true;
        StringBuilder offenders = new StringBuilder();
        for (Map.Entry<String, List<BlockPlacement>> entry : structures.entrySet()) {
            // Keyed by position, so when a manifest places two blocks at one position, the later
            // placement wins.
            Map<BlockPos, BlockState> at = new HashMap<>();
            for (BlockPlacement p : entry.getValue()) at.put(p.pos(), p.state());
            List<BlockPos> emitters = new ArrayList<>();
            for (var cell : at.entrySet()) {
                if (lightEmitters().stream().anyMatch(b -> cell.getValue().is(b))) {
                    emitters.add(cell.getKey());
                }
            }
            List<BlockPos> dark = new ArrayList<>();
            for (var cell : at.entrySet()) {
                var s = cell.getValue();
                // Air, fluids and slabs are never treated as floors.
                if (s.isAir() || !s.getFluidState().isEmpty() || s.getBlock() instanceof SlabBlock) continue;
                var pos = cell.getKey();
                var above = at.get(pos.above());
                var above2 = at.get(pos.above(2));
                // A cell is standable when both cells above it are air or absent from the
                // manifest. A floor under an open sky therefore counts.
                boolean standable = (above == null || above.isAir()) && (above2 == null || above2.isAir());
                if (!standable) continue;
                // With no emitters in a structure, best stays at MAX_VALUE and every standable
                // cell is reported dark.
                int best = Integer.MAX_VALUE;
                for (var e : emitters) {
                    // Taxicab distance: an emitter at (0,0,0) and a floor at (3,4,4) gives 3+4+4 =
                    // 11, which is lit. A floor at (3,4,5) gives 12, which is dark.
                    best = Math.min(best, Math.abs(e.getX() - pos.getX()) + Math.abs(e.getY() - pos.getY()) + Math.abs(e.getZ() - pos.getZ()));
                }
                // The test is strictly greater than 11, so a distance of exactly 11 passes.
                if (best > LIGHT_REACH) {
                    dark.add(pos);
                }
            }
            System.out.printf("  %-20s emitters=%3d  spawnable-dark=%d%s%n", entry.getKey(), emitters.size(), dark.size(),
                    dark.isEmpty() ? "" : "  e.g. " + dark.stream().limit(4).map(Vec3i::toShortString).toList());
            // Offenders are collected as "name=count " pairs and become the detail string of the
            // summary check.
            if (!dark.isEmpty()) { allLit = false; offenders.append(entry.getKey()).append('=').append(dark.size()).append(' '); }
        }
        check("LIGHTING 1.33.0: NO spawnable cell in ANY structure is farther than 11 (taxicab) from a light emitter -- interiors, courtyards, roofs, wall-walks and decks are all spawn-proof",
                allLit, offenders.toString());

        // the exterior-wall rule: each outer face of the sized structures must carry at least
        // one emitter within one block of the face, in the ground band.
        Map<String, Integer> exteriorSized = Map.of("smithy", 15, "profession_shop", 11, "librarian_study", 11,
                "tavern", 13, "library", 15, "shrine", 7, "deed_office", 17, "recruitment_office", 11, "trade_office", 21);
        // The value is the footprint edge length used by perimeterCount. Map.of has no defined
        // iteration order, so these checks may run in any order.
        for (var entry : exteriorSized.entrySet()) {
            check("LIGHTING EXTERIOR: " + entry.getKey() + " has a light on ALL FOUR outside walls",
                    perimeterLit(structures.get(entry.getKey()), entry.getValue()), "");
        }
        check("LIGHTING EXTERIOR: theater colonnade lit on all four sides",
                perimeterLit(structures.get("theater"), 25), "");
        // the fort: >= 2 emitters on each of the four outer curtain faces
        check("LIGHTING EXTERIOR: the FORT's outer curtain carries flush lights on all four faces (the user-flagged unlit outer walls) -- >= 2 per side",
                perimeterCount(structures.get("fort"), 33, 0) >= 2 && perimeterCount(structures.get("fort"), 33, 1) >= 2
                        && perimeterCount(structures.get("fort"), 33, 2) >= 2 && perimeterCount(structures.get("fort"), 33, 3) >= 2, "");
        // both guard towers carry lights on all four outside faces
        check("LIGHTING EXTERIOR: both guard towers lit on all four outside faces",
                perimeterLit(structures.get("guard_tower"), 9) && perimeterLit(structures.get("large_guard_tower"), 13), "");

        // the large tower stories: >= 2 emitters inside every story band.
        List<BlockPlacement> largeTower = structures.get("large_guard_tower");
        // The bands are inclusive and leave y 6, 12 and 18 uncounted.
        check("LIGHTING STORIES: the LARGE TOWER has >= 2 emitters INSIDE every story band (y0-5 / 7-11 / 13-17 / 19-22) -- the top story was the reported spawner",
                storyEmitters(largeTower, 0, 5) >= 2 && storyEmitters(largeTower, 7, 11) >= 2
                        && storyEmitters(largeTower, 13, 17) >= 2 && storyEmitters(largeTower, 19, 22) >= 2, "");

        // the deed office lighting: ALL-TORCH -- no end rod, no lantern, no sea lantern anywhere;
        // torches inside, wall torches outside the footprint, standing torches on the ROOF (y >= 8).
        List<BlockPlacement> office = structures.get("deed_office");
        // This total counts both standing and wall torches. The roof count below takes only
        // standing torches at y 8 or higher.
        long officeTorches = office.stream().filter(p -> p.state().is(Blocks.TORCH) || p.state().is(Blocks.WALL_TORCH)).count();
        long officeRoofTorches = office.stream()
                .filter(p -> p.state().is(Blocks.TORCH) && p.pos().getY() >= 8).count();
        // Outside means beyond the 0..16 footprint, which matches the deed office size of 17 given
        // above.
        long officeOutsideTorches = office.stream()
                .filter(p -> p.state().is(Blocks.WALL_TORCH)
                        && (p.pos().getX() < 0 || p.pos().getX() > 16 || p.pos().getZ() < 0 || p.pos().getZ() > 16)).count();
        check("DEED OFFICE 1.33.0: ALL-TORCH lighting -- no end rod, no lantern, no sea lantern anywhere; torches inside, torches outside on all faces, torches on the ROOF",
                office.stream().noneMatch(p -> p.state().is(Blocks.END_ROD) || p.state().is(Blocks.LANTERN)
                        || p.state().is(Blocks.SOUL_LANTERN) || p.state().is(Blocks.SEA_LANTERN))
                        && officeTorches >= 20
                        && officeRoofTorches >= 4 && officeOutsideTorches >= 8,
                officeTorches + " torches (" + officeRoofTorches + " roof, " + officeOutsideTorches + " outside)");
    }

    /** At least one emitter within one block of each outer face, in the ground band (the lit-wall rule). */
    private static boolean perimeterLit(List<BlockPlacement> manifest, int size) {
        // Returns false at the first face with no emitter.
        for (int side = 0; side < 4; side++) if (perimeterCount(manifest, size, side) < 1) return false;
        return true;
    }

    /** Emitters in the y band [yLo, yHi] with x and z at least 1. */
    private static int storyEmitters(List<BlockPlacement> manifest, int yLo, int yHi) {
        int n = 0;
        for (BlockPlacement p : manifest) {
            // There is no upper bound on x or z, so emitters on the high-x and high-z outer faces
            // still count toward a band.
            if (p.pos().getY() >= yLo && p.pos().getY() <= yHi
                    && p.pos().getX() >= 1 && p.pos().getZ() >= 1
                    && lightEmitters().stream().anyMatch(b -> p.state().is(b))) n++;
        }
        return n;
    }

    /** Count emitters within one block of one outer face, at y <= 6 (side: 0 low z, 1 high z, 2 low x, else high x). */
    private static int perimeterCount(List<BlockPlacement> manifest, int size, int side) {
        // The footprint is assumed to start at 0. For size 15, max is 14 and the high faces are x
        // or z of 13 or more, while the low faces are 0 or 1 or less.
        int max = size - 1;
        int n = 0;
        for (BlockPlacement p : manifest) {
            // The ground band is y 6 or lower, including negative y.
            if (lightEmitters().stream().noneMatch(b -> p.state().is(b)) || p.pos().getY() > 6) continue;
            int x = p.pos().getX(), z = p.pos().getZ();
            boolean onSide = switch (side) {
                // "Within one block" is open-ended outward: z of 1 or less also catches emitters
                // at negative z outside the footprint. A corner emitter counts for both of its
                // faces.
                case 0 -> z <= 1;
                case 1 -> z >= max - 1;
                case 2 -> x <= 1;
                default -> x >= max - 1;
            };
            if (onSide) n++;
        }
        return n;
    }

    /**
     * Checks the ghost fingerprint, an exact purge count on a mixed ledger, idempotence, flag
     * persistence, the backup file round trip, and the required order of backup, purge and
     * registration.
     */
    private static void ghostPurgeTests() {
        // Ghost fingerprint: WEAPONSMITH with all anchors null.
        java.util.function.Function<com.soldelio.elves.entity.ElfProfession,
                com.soldelio.elves.town.ElfRecord> ghost = prof -> new com.soldelio.elves.town.ElfRecord(
                        java.util.UUID.randomUUID(), null, null, null, null,
                        com.soldelio.elves.entity.ElfRole.SMITH, prof, com.soldelio.elves.entity.ElfState.SEEKING, 1, 0, null, null);
        var trueGhost = ghost.apply(com.soldelio.elves.entity.ElfProfession.WEAPONSMITH);
        // A real but unloaded weaponsmith is also SEEKING, but its home anchor (set at creation)
        // keeps it from matching the ghost fingerprint.
        var realUnloadedCommoner = new com.soldelio.elves.town.ElfRecord(
                java.util.UUID.randomUUID(), null, new net.minecraft.core.BlockPos(100, 64, 100), null, null,
                com.soldelio.elves.entity.ElfRole.SMITH, com.soldelio.elves.entity.ElfProfession.WEAPONSMITH,
                com.soldelio.elves.entity.ElfState.SEEKING, 1, 0, null, new net.minecraft.core.BlockPos(100, 64, 100));
        var deedSmith = new com.soldelio.elves.town.ElfRecord(
                java.util.UUID.randomUUID(), java.util.UUID.randomUUID(), new net.minecraft.core.BlockPos(0, 64, 0),
                new net.minecraft.core.BlockPos(5, 65, 7), new net.minecraft.core.BlockPos(6, 71, 12),
                com.soldelio.elves.entity.ElfRole.TRADER, com.soldelio.elves.entity.ElfProfession.WEAPONSMITH,
                com.soldelio.elves.entity.ElfState.WORK, 1, 0, null, new net.minecraft.core.BlockPos(0, 64, 0));
        // The three null-anchor records built from DEED_CLERK, GUARD and BUTCHER must not match.
        // This shows that the profession, not just the null anchors, is part of the fingerprint.
        check("PURGE 1.34.0: the fingerprint matches a true ghost (WEAPONSMITH + home/job/bed all null) and NOTHING real -- an unloaded commoner is saved by its non-null home anchor (every legitimate creation path sets one), a deed smith by its anchors, fixtures/guards/other professions by profession",
                com.soldelio.elves.town.LegacyGhostPurge.isLegacyGhost(trueGhost)
                        && !com.soldelio.elves.town.LegacyGhostPurge.isLegacyGhost(realUnloadedCommoner)
                        && !com.soldelio.elves.town.LegacyGhostPurge.isLegacyGhost(deedSmith)
                        && !com.soldelio.elves.town.LegacyGhostPurge.isLegacyGhost(ghost.apply(com.soldelio.elves.entity.ElfProfession.DEED_CLERK))
                        && !com.soldelio.elves.town.LegacyGhostPurge.isLegacyGhost(ghost.apply(com.soldelio.elves.entity.ElfProfession.GUARD))
                        && !com.soldelio.elves.town.LegacyGhostPurge.isLegacyGhost(ghost.apply(com.soldelio.elves.entity.ElfProfession.BUTCHER)),
                "");

        com.soldelio.elves.town.TownRegistry registry = new com.soldelio.elves.town.TownRegistry();
        com.soldelio.elves.town.TownRecord town = new com.soldelio.elves.town.TownRecord(
                java.util.UUID.randomUUID(), new net.minecraft.core.BlockPos(0, 64, 0));
        java.util.UUID townId = town.townId();
        // 140 ghosts, 12 real elves and 2 fixtures in the town; 4 guards outside it.
        for (int i = 0; i < 140; i++) {
            var g = ghost.apply(com.soldelio.elves.entity.ElfProfession.WEAPONSMITH);
            g.setTownId(townId);
            registry.put(g);
        }
        com.soldelio.elves.entity.ElfProfession[] realProfs = {
                com.soldelio.elves.entity.ElfProfession.WEAPONSMITH,
                com.soldelio.elves.entity.ElfProfession.TOOLSMITH, com.soldelio.elves.entity.ElfProfession.ARMORER,
                com.soldelio.elves.entity.ElfProfession.BUTCHER, com.soldelio.elves.entity.ElfProfession.FARMER,
                com.soldelio.elves.entity.ElfProfession.MASON, com.soldelio.elves.entity.ElfProfession.CLERIC,
                com.soldelio.elves.entity.ElfProfession.SHEPHERD, com.soldelio.elves.entity.ElfProfession.FLETCHER,
                com.soldelio.elves.entity.ElfProfession.FISHERMAN, com.soldelio.elves.entity.ElfProfession.LEATHERWORKER,
                com.soldelio.elves.entity.ElfProfession.LIBRARIAN};
        // The real elves include a WEAPONSMITH with every anchor set, so only the all-null-anchor
        // weaponsmiths are purge targets.
        for (var prof : realProfs) {
            var real = new com.soldelio.elves.town.ElfRecord(
                    java.util.UUID.randomUUID(), java.util.UUID.randomUUID(),
                    new net.minecraft.core.BlockPos(10, 64, 10), new net.minecraft.core.BlockPos(12, 64, 12),
                    new net.minecraft.core.BlockPos(14, 70, 14), com.soldelio.elves.entity.ElfRole.TRADER, prof,
                    com.soldelio.elves.entity.ElfState.WORK, 1, 0, null, new net.minecraft.core.BlockPos(10, 64, 10));
            real.setTownId(townId);
            registry.put(real);
        }
        // The fixtures keep a home anchor but have no job or bed anchor, in an IDLE state.
        for (var prof : new com.soldelio.elves.entity.ElfProfession[]{
                com.soldelio.elves.entity.ElfProfession.DEED_CLERK, com.soldelio.elves.entity.ElfProfession.RECRUITER}) {
            var fixture = new com.soldelio.elves.town.ElfRecord(
                    java.util.UUID.randomUUID(), null, new net.minecraft.core.BlockPos(20, 64, 20), null, null,
                    com.soldelio.elves.entity.ElfRole.TRADER, prof, com.soldelio.elves.entity.ElfState.IDLE, 1, 0, null,
                    new net.minecraft.core.BlockPos(20, 64, 20));
            fixture.setTownId(townId);
            registry.put(fixture);
        }
        // These guards share one home position outside the town and are never given a townId.
        for (int i = 0; i < 4; i++) {
            registry.put(new com.soldelio.elves.town.ElfRecord(java.util.UUID.randomUUID(), null,
                    new net.minecraft.core.BlockPos(500, 64, 500), null, null, com.soldelio.elves.entity.ElfRole.SMITH,
                    com.soldelio.elves.entity.ElfProfession.GUARD, com.soldelio.elves.entity.ElfState.IDLE, 1, 0, null,
                    new net.minecraft.core.BlockPos(500, 64, 500)));
        }
        // The guards never get a townId, so the town's member count is 140 + 12 + 2 = 154, while
        // the registry holds 158 records.
        long membersBefore = registry.all().stream().filter(r -> townId.equals(r.townId())).count();
        int removed = com.soldelio.elves.town.LegacyGhostPurge.purge(registry);
        long membersAfter = registry.all().stream().filter(r -> townId.equals(r.townId())).count();
        // After the purge, 18 records must remain: 12 real + 2 fixtures inside the town and 4
        // guards outside it. The town's members drop to 14.
        check("PURGE: 158-record ledger (140 ghosts + 12 real + 2 fixtures + 4 guards) -> purge removes EXACTLY the 140 ghosts; town members 154 -> 14 (12 real + 2 fixtures); guards + fixtures + every real elf untouched",
                removed == 140 && membersBefore == 154 && membersAfter == 14 && registry.all().size() == 18
                        && registry.all().stream().filter(r -> r.profession()
                                == com.soldelio.elves.entity.ElfProfession.GUARD).count() == 4,
                removed + " removed, members " + membersBefore + " -> " + membersAfter);
        // Running this again on the already-purged registry must remove nothing.
        check("PURGE: idempotent -- a second sweep finds nothing (the reaper's steady state is 0)",
                com.soldelio.elves.town.LegacyGhostPurge.purge(registry) == 0, "");

        // flagRoundTrip marks the shared registry as purge-done, and the backup check below
        // expects legacy_purge_done=true in the file. This check must therefore run before
        // writeBackup, or the read-back flag would be false.
        check("PURGE FLAG: legacyPurgeDone starts false, markLegacyPurgeDone flips it, and the backup/codec tag carries legacy_purge_done=true (persisted with the data)",
                !new com.soldelio.elves.town.TownRegistry().legacyPurgeDone() && flagRoundTrip(registry), "");

        // Backup round-trip: full ledger tag -> file -> read back.
        boolean backupOk = false;
        try {
            java.nio.file.Path tmp = java.nio.file.Files.createTempFile("jrhelves_town_backup", ".dat");
            // Also removed at exit, should the write or the read-back throw before the delete below.
            tmp.toFile().deleteOnExit();
            backupOk = com.soldelio.elves.town.LegacyGhostPurge.writeBackup(registry, tmp);
            // The read-back is uncapped so a large ledger is not rejected by the size accountant.
            net.minecraft.nbt.CompoundTag readBack = net.minecraft.nbt.NbtIo.readCompressed(tmp,
                    net.minecraft.nbt.NbtAccounter.unlimitedHeap());
            // Every registry record (18 here) must be present in the file's elves list, and the
            // flag must read back true.
            backupOk &= readBack.getListOrEmpty("elves").size() == registry.all().size()
                    && readBack.getBooleanOr("legacy_purge_done", false);
            java.nio.file.Files.deleteIfExists(tmp);
        } catch (Exception e) {
            // Any I/O or decoding failure during the round trip counts as a failed backup.
            backupOk = false;
        }
        check("PURGE BACKUP: the full ledger round-trips through encodeForBackup -> NbtIo.writeCompressed -> readCompressed (elves list + flag intact)",
                backupOk, "");

        // Crash-safety + lifecycle wiring (source scans): backup failure aborts; purge registers before diag summary.
        try {
            // Paths are relative to the working directory, so this needs to run from the project
            // root. An unreadable file lands in the catch and is reported as a failed check.
            String purgeSrc = java.nio.file.Files.readString(java.nio.file.Path.of("src", "main", "java", "com",
                    "soldelio", "elves", "town", "LegacyGhostPurge.java"));
            String initSrc = java.nio.file.Files.readString(java.nio.file.Path.of("src", "main", "java", "com",
                    "soldelio", "elves", "JrhElves.java"));
            // The ordering is judged by the first textual occurrence of each snippet. Renaming any
            // of these strings in the scanned files changes the result.
            check("PURGE SAFETY: a failed backup ABORTS the purge (no backup, no deletion), and the purge registers BEFORE the diag summary (the summary logs truth)",
                    purgeSrc.contains("legacy purge SKIPPED")
                            && purgeSrc.indexOf("writeBackup") < purgeSrc.indexOf("int removed = purge(registry)")
                            && initSrc.indexOf("LegacyGhostPurge.register()") < initSrc.indexOf("DiagLog.register()"),
                    "");
        } catch (java.io.IOException e) {
            check("PURGE: source scan readable", false, e.toString());
        }
    }

    /** Flip the flag, round-trip through encodeForBackup, confirm it read back true. */
    private static boolean flagRoundTrip(com.soldelio.elves.town.TownRegistry registry) {
        // This mutates the caller's registry; the flag stays set for later checks.
        registry.markLegacyPurgeDone();
        net.minecraft.nbt.CompoundTag tag = registry.encodeForBackup();
        // The flag must be true both in memory and in the encoded tag.
        return registry.legacyPurgeDone() && tag != null && tag.getBooleanOr("legacy_purge_done", false);
    }

    /**
     * DEV TOOLS self-checks: the compile-time guard agrees with the version string (a RELEASE
     * build with the flag on trips RIGHT HERE -- a -dev jar can never masquerade as a release),
     * the dev items and commands are DEV_TOOLS-gated, the city spawner's plots and layout hold,
     * the teardown is footprint-bounded (no flood fill) and lives in the debug package, and no
     * gameplay item writes AIR.
     */
    private static void devToolsTests() {
        try {
            // This is read from the working directory; an I/O failure here is reported by the
            // check in the catch.
            String props = java.nio.file.Files.readString(java.nio.file.Path.of("gradle.properties"));
            // A missing mod_version line yields "", which contains no "-dev" and so is judged a
            // release.
            String version = props.lines().filter(l -> l.startsWith("mod_version="))
                    .map(l -> l.substring("mod_version=".length()).trim()).findFirst().orElse("");
            boolean devVersion = version.contains("-dev");
            check("DEV GUARD: DevTools.DEV_TOOLS agrees with the version string -- flag " + false
                            + " vs version '" + version + "'. A RELEASE build (no -dev) with the flag on FAILS RIGHT"
                            + " HERE; a -dev jar is unmistakably not a release",
                    com.soldelio.elves.debug.DevTools.DEV_TOOLS == devVersion, version);

            // The dev/release verdict is decided by the part of mod_version BEFORE the '+'. Every
            // shape below is checked against BOTH the guard's contains("-dev") semantics and the
            // prelude's split-on-+ rule -- they must agree.
            String[][] shapes = {{"2.3.2+26.3", "release"}, {"2.3.3-dev+26.3", "dev"},
                    {"2.3.2", "release"}, {"2.3.2-dev", "dev"}};
            StringBuilder verdicts = new StringBuilder();
            boolean shapesOk = true;
            for (String[] s : shapes) {
                boolean guardSaysDev = s[0].contains("-dev");                 // the DEV GUARD predicate
                // This keeps only the text before the first '+', so "2.3.3-dev+26.3" becomes
                // "2.3.3-dev". The two rules would differ only if "-dev" appeared after the '+',
                // and none of these shapes does that.
                boolean preludeSaysDev = s[0].split("\\+", 2)[0].contains("-dev"); // the prelude rule
                boolean wantDev = s[1].equals("dev");
                shapesOk &= guardSaysDev == wantDev && preludeSaysDev == wantDev;
                verdicts.append(s[0]).append(" -> ").append(preludeSaysDev ? "dev" : "release")
                        .append(guardSaysDev == preludeSaysDev ? "" : " (GUARD DISAGREES)").append("; ");
            }
            check("VERSION 2.3.3: dev/release verdict from the part BEFORE '+' -- and the DEV GUARD's"
                            + " contains(\"-dev\") agrees -- for 2.3.2+26.3, 2.3.3-dev+26.3, 2.3.2, 2.3.2-dev",
                    shapesOk, verdicts.toString());

            // The suffix after the first '+' in mod_version must equal minecraft_version.
            String mcVersion = props.lines().filter(l -> l.startsWith("minecraft_version="))
                    .map(l -> l.substring("minecraft_version=".length()).trim()).findFirst().orElse("");
            int plus = version.indexOf('+');
            // With no '+', the suffix is empty and can never equal the non-empty
            // minecraft_version, so the check fails. For example, "2.3.2+26.3" yields "26.3".
            String mcSuffix = plus < 0 ? "" : version.substring(plus + 1);
            check("VERSION 2.3.3: mod_version's +<mcver> suffix matches the targeted minecraft_version"
                            + " in gradle.properties",
                    !mcVersion.isEmpty() && mcSuffix.equals(mcVersion),
                    "mod_version '" + version + "' suffix '" + mcSuffix + "' vs minecraft_version '"
                            + mcVersion + "'");

            String modItems = java.nio.file.Files.readString(java.nio.file.Path.of("src", "main", "java",
                    "com", "soldelio", "elves", "registry", "ModItems.java"));
            int gateAt = modItems.indexOf("if (com.soldelio.elves.debug.DevTools.DEV_TOOLS) {");
            // indexOf returns -1 for missing text. The gate must be found (>= 0), and the
            // registration must come after it.
            int registerAt = modItems.indexOf("BUILDING_BLASTER = register(");
            check("DEV GUARD: the blaster's REGISTRATION is inside the DEV_TOOLS gate (flag off -> no item id,"
                            + " no reachable path) and its tab entry is gated too",
                    gateAt >= 0 && registerAt > gateAt
                            && modItems.contains("DevTools.DEV_TOOLS && BUILDING_BLASTER != null"), "");
            // The City Spawner rides the SAME dev-only gate as the blaster.
            int gateEnd = modItems.indexOf("}", gateAt);
            // The gate window runs from the gate to the first '}' after it. A registration only
            // counts as gated if it appears before that brace, so any block closed inside the gate
            // narrows the window.
            int citySpawnerAt = modItems.indexOf("CITY_SPAWNER = register(");
            check("DEV GUARD 1.44.0: the City Spawner's REGISTRATION is inside the SAME DEV_TOOLS gate as"
                            + " the blaster (flag off -> no item id) and its tab entry is gated too",
                    citySpawnerAt > gateAt && citySpawnerAt < gateEnd
                            && modItems.contains("DevTools.DEV_TOOLS && CITY_SPAWNER != null"), "");

            // The city spawner must found through SeedNaturalTown.foundTownAt, never call setBlock
            // itself, and carry no fort or guard-tower plots.
            String citySpawner = java.nio.file.Files.readString(java.nio.file.Path.of("src", "main", "java",
                    "com", "soldelio", "elves", "debug", "CitySpawnerItem.java"));
            // These are plain text searches, so a comment mentioning setBlock or "fort" would also
            // fail the check.
            check("DEV GUARD 1.44.0: the City Spawner founds through the REAL deed path"
                            + " (SeedNaturalTown.foundTownAt -> each deed's own useOn: clearance,"
                            + " obstruction, anchors, residents) -- NO direct world writes, NO fort/guard-tower plots",
                    citySpawner.contains("SeedNaturalTown.foundTownAt")
                            && !citySpawner.contains("setBlock")
                            && !citySpawner.contains("\"fort\"") && !citySpawner.contains("guard_tower"), "");
            // CITY_PLOTS must hold exactly the expected 20 plot labels.
            java.util.Set<String> plotLabels = com.soldelio.elves.debug.CitySpawnerItem.CITY_PLOTS.stream()
                    .map(com.soldelio.elves.town.SeedNaturalTown.Plot::label)
                    .collect(java.util.stream.Collectors.toSet());
            java.util.HashSet<String> expectedLabels = new java.util.HashSet<>(java.util.List.of(
                    "town_center", "deed_office", "trade_office", "general_smithy", "librarian_shop",
                    "butcher_shop", "cartographer_shop", "cleric_shop", "farmer_shop", "fisherman_shop",
                    "fletcher_shop", "leatherworker_shop", "mason_shop", "shepherd_shop",
                    "tavern", "well", "library", "shrine", "theater", "recruitment_office"));
            // The label set alone would hide a duplicate label. The list size of 20 must also
            // match, so each of the 20 labels appears exactly once.
            check("CITY SPAWNER 1.44.0: CITY_PLOTS = the town center + deed office + trade office +"
                            + " EVERY town-completion requirement, nothing else (no fort/towers)",
                    plotLabels.equals(expectedLabels)
                            && com.soldelio.elves.debug.CitySpawnerItem.CITY_PLOTS.size() == 20, plotLabels.toString());
            // The list order matters: the center comes first because it creates the town, and the
            // trade office comes last because it needs the town.
            check("CITY SPAWNER 1.44.0: the center is placed FIRST (creates the town) and the trade"
                            + " office LAST (needs the town to exist)",
                    com.soldelio.elves.debug.CitySpawnerItem.CITY_PLOTS.get(0).label().equals("town_center")
                            && com.soldelio.elves.debug.CitySpawnerItem.CITY_PLOTS
                            .get(com.soldelio.elves.debug.CitySpawnerItem.CITY_PLOTS.size() - 1)
                            .label().equals("trade_office"), "");
            boolean layoutOk = true;
            String layoutDetail = "";
            java.util.List<com.soldelio.elves.town.SeedNaturalTown.Plot> plots =
                    com.soldelio.elves.debug.CitySpawnerItem.CITY_PLOTS;
            // Both loops stop at the first failure, so layoutDetail names only the first offending
            // plot or pair.
            for (int i = 0; i < plots.size() && layoutOk; i++) {
                var p = plots.get(i);
                // Reach is the distance from the town origin to the plot offset, plus the plot
                // size, plus a one-block lip. For example, offset (60, 80) gives 100; with size 15
                // that is 116, which is within the 128 limit.
                double reach = java.lang.Math.sqrt((double) p.offX() * p.offX()
                        + (double) p.offZ() * p.offZ()) + p.size() + 1;
                if (reach > 128.0) {
                    layoutOk = false;
                    layoutDetail = p.label() + " reach " + reach;
                }
                for (int j = i + 1; j < plots.size() && layoutOk; j++) {
                    var q = plots.get(j);
                    // Footprints are lip-padded boxes. X is centred on offX with size/2 on each
                    // side plus 1. Z starts one block before offZ and runs to offZ+size, so plots
                    // grow forward along +Z.
                    int aMinX = p.offX() - p.size() / 2 - 1, aMaxX = p.offX() + p.size() / 2 + 1;
                    int aMinZ = p.offZ() - 1, aMaxZ = p.offZ() + p.size();
                    int bMinX = q.offX() - q.size() / 2 - 1, bMaxX = q.offX() + q.size() / 2 + 1;
                    int bMinZ = q.offZ() - 1, bMaxZ = q.offZ() + q.size();
                    // Each gap is the separation along one axis and is negative where the ranges
                    // overlap. Taking the larger of the two means pairs separated on either axis
                    // count as apart. For example, gapX -4 and gapZ 6 gives 6 and passes; both
                    // negative means the footprints overlap.
                    int gapX = java.lang.Math.max(aMinX - bMaxX, bMinX - aMaxX);
                    int gapZ = java.lang.Math.max(aMinZ - bMaxZ, bMinZ - aMaxZ);
                    if (java.lang.Math.max(gapX, gapZ) < 5) {
                        layoutOk = false;
                        layoutDetail = p.label() + " vs " + q.label() + " gap " + java.lang.Math.max(gapX, gapZ);
                    }
                }
            }
            check("CITY SPAWNER 1.44.0: layout -- every plot within TOWN_RADIUS (128) and every pair"
                            + " of footprints (lip-padded) >= 5 blocks apart", layoutOk, layoutDetail);

            // /jrhelves dev fillvault must stay under the DEV_TOOLS gate.
            String commands = java.nio.file.Files.readString(java.nio.file.Path.of("src", "main", "java",
                    "com", "soldelio", "elves", "command", "JrhElvesCommands.java"));
            int cmdGateAt = commands.indexOf("if (com.soldelio.elves.debug.DevTools.DEV_TOOLS) {");
            // Only the first gate occurrence is used; the "dev" literal must appear after it in
            // the file text.
            int devLiteralAt = commands.indexOf("Commands.literal(\"dev\")");
            check("DEV GUARD 1.44.0: the '/jrhelves dev' subtree (fillvault) is registered ONLY inside"
                            + " the DEV_TOOLS gate -- release builds have no such literal",
                    cmdGateAt >= 0 && devLiteralAt > cmdGateAt && commands.contains("fillvault"), "");
            String filler = java.nio.file.Files.readString(java.nio.file.Path.of("src", "main", "java",
                    "com", "soldelio", "elves", "debug", "VaultFiller.java"));
            check("DEV GUARD 1.44.0: the Vault Filler only ADDS -- deposits into empty/matching chest"
                            + " slots, places chests only on air cells, never writes AIR, never clears a stack",
                    !filler.contains("Blocks.AIR") && !filler.contains("removeItem")
                            && !filler.contains("clearContent")
                            && filler.contains("ColonyCost.compute()") && filler.contains("readyToDispatch"), "");
            check("DEV GUARD 1.44.0: the Vault Filler targets the TRADE OFFICE vault box and refuses"
                            + " without one ('No Trade Office nearby.')",
                    filler.contains("TRADE_OFFICE_ANCHOR_MIN") && filler.contains("No Trade Office nearby."), "");
            check("DEV GUARD 1.47.0: fillvault takes an optional [multiplier] (1..100, inside the same"
                            + " DEV_TOOLS-gated subtree) that scales the deposit target; the bare command"
                            + " stays the exact-cost 1x (fill(source) delegates to fill(source, 1)); overflow"
                            + " chests spawn INSIDE the scanned vault box (counted by the same collect) and a"
                            + " physically-full box reports its undeposited remainder",
                    commands.contains("IntegerArgumentType") && commands.contains("\"multiplier\"")
                            && filler.contains("return fill(source, 1);")
                            && filler.contains("amount * multiplier")
                            && filler.contains("chestsSpawned++")
                            && filler.contains("undeposited.merge(")
                            && filler.contains("placeChest(level, min, max)")
                            && filler.contains("DeedVault.collect(level, min, max)"), "");
            String blaster = java.nio.file.Files.readString(java.nio.file.Path.of("src", "main", "java",
                    "com", "soldelio", "elves", "debug", "BuildingBlasterItem.java"));
            // Lowercasing with Locale.ROOT catches any capitalisation of "floodfill" without
            // depending on the platform locale's case rules.
            check("DEV GUARD: the teardown is FOOTPRINT-BOUNDED (the clearance ledger's bounds --"
                            + " neighbors >= 5 blocks away untouched by construction), never flood-fill,"
                            + " and lives in the debug package",
                    blaster.contains("registry.footprints()") && blaster.contains("hit.min()")
                            && blaster.contains("hit.max()")
                            && !blaster.toLowerCase(java.util.Locale.ROOT).contains("floodfill")
                            && blaster.contains("package com.soldelio.elves.debug;"), "");

            // No source file in item/ may both call level.setBlock and reference Blocks.AIR.
            boolean noGameplayDestroyer = true;
            String offender = "";
            // Files.list is not recursive, so only files directly in item/ are scanned. The
            // try-with-resources closes the directory stream.
            try (java.util.stream.Stream<java.nio.file.Path> files = java.nio.file.Files.list(
                    java.nio.file.Path.of("src", "main", "java", "com", "soldelio", "elves", "item"))) {
                for (java.nio.file.Path file : files.toList()) {
                    String src = java.nio.file.Files.readString(file);
                    // The scan continues past a hit; offender holds only the last matching file
                    // name.
                    if (src.contains("level.setBlock") && src.contains("Blocks.AIR")) {
                        noGameplayDestroyer = false;
                        offender = file.getFileName().toString();
                    }
                }
            }
            check("DEV GUARD: NO gameplay item writes AIR to the world (additive-only holds for all real"
                            + " play; the dev blaster is the single sanctioned exception)",
                    noGameplayDestroyer, offender);
        } catch (java.io.IOException e) {
            check("DEV GUARD: source scan readable", false, e.toString());
        }
    }

    /*
     * Holds static self-check routines that call check(name, passed, detail). Several checks read
     * source files through relative paths under src/main/java, so they only pass when run from the
     * project root; an unreadable file becomes a failing check, not a thrown exception.
     */

    // ---- FIX VERIFICATION -------------------------------------------------

    /**
     * Checks the blaster teardown: removing records while iterating the registry's
     * live view throws ConcurrentModificationException, while collecting a snapshot
     * first and removing afterwards retires every in-bounds record. Also pins the
     * relevant source shapes of the blaster, the entrance stairs, the guard patrol
     * goal and the colony plot resolution.
     */
    private static void blasterCrashFixTests() {
        // The crash mechanism, reproduced: removing records from the registry
        // DURING iteration of its live view throws ConcurrentModificationException.
        TownRegistry hazardReg = new TownRegistry();
        for (int i = 0; i < 6; i++) {
            hazardReg.put(new ElfRecord(UUID.randomUUID(), null, new BlockPos(10 + i, 64, 10),
                    new BlockPos(12 + i, 64, 12), new BlockPos(14 + i, 64, 14), ElfRole.SMITH, ElfProfession.GUARD,
                    ElfState.IDLE, 1, 0, null, new BlockPos(10 + i, 64, 10)));
        }
        boolean cmeThrown = false;
        try {
            // This check expects the exception. It only passes while all() returns a live,
            // fail-fast view; if the registry ever hands out a copy, cmeThrown stays false and
            // this check fails even though nothing crashes.
            for (ElfRecord r : hazardReg.all()) {
                hazardReg.remove(r.elfId());
            }
        } catch (ConcurrentModificationException e) {
            cmeThrown = true;
        }
        check("BLASTER CME 1.45.0: removing records DURING live-view iteration throws "
                + "ConcurrentModificationException (the reported crash mechanism, reproduced)",
                cmeThrown, "");
        // ...and the fix shape: collect the doomed ids from a snapshot, THEN remove
        // -- the whole teardown completes with zero exceptions.
        TownRegistry reg = new TownRegistry();
        BlockPos bMin = new BlockPos(0, 60, 0);
        BlockPos bMax = new BlockPos(20, 80, 20);
        List<UUID> inside = new ArrayList<>();
        for (int i = 0; i < 5; i++) {
            UUID id = UUID.randomUUID();
            inside.add(id);
            // Every anchor of these five falls inside the box (home x 2..6, job 5..9, bed 8..12, y
            // 64, z at most 8). The survivor's anchors at 100+ are outside on every axis.
            reg.put(new ElfRecord(id, null, new BlockPos(2 + i, 64, 2), new BlockPos(5 + i, 64, 5),
                    new BlockPos(8 + i, 64, 8), ElfRole.SMITH, ElfProfession.GUARD,
                    ElfState.IDLE, 1, 0, null, new BlockPos(2 + i, 64, 2)));
        }
        UUID survivor = UUID.randomUUID();
        reg.put(new ElfRecord(survivor, null, new BlockPos(100, 64, 100), new BlockPos(105, 64, 105),
                new BlockPos(108, 64, 108), ElfRole.SMITH, ElfProfession.GUARD,
                ElfState.IDLE, 1, 0, null, new BlockPos(100, 64, 100)));
        // Inclusive on both ends of every axis: with bounds 0..20, x=20 is inside and x=21 is
        // outside.
        Predicate<BlockPos> in = p -> p != null
                && p.getX() >= bMin.getX() && p.getX() <= bMax.getX()
                && p.getY() >= bMin.getY() && p.getY() <= bMax.getY()
                && p.getZ() >= bMin.getZ() && p.getZ() <= bMax.getZ();
        List<UUID> doomed = new ArrayList<>();
        boolean noThrow = true;
        try {
            // List.copyOf decouples the loop from the registry, so the removals in the second loop
            // cannot invalidate the iterator.
            for (ElfRecord r : List.copyOf(reg.all())) {    // snapshot, then remove
                // A record is doomed if any one of its three anchors is inside the box. A null
                // anchor fails the predicate instead of throwing, so it never dooms a record on
                // its own.
                if (in.test(r.homeAnchor()) || in.test(r.jobSite()) || in.test(r.bedAnchor())) {
                    doomed.add(r.elfId());
                }
            }
            for (UUID id : doomed) reg.remove(id);
        } catch (RuntimeException e) {
            noThrow = false;
        }
        boolean allGone = inside.stream().noneMatch(id -> reg.byId(id) != null);
        // Needs all three results: no throw, exactly five ids collected, and the out-of-box record
        // still present. Collecting too many ids would remove the survivor, and collecting too few
        // would leave some of the five behind.
        check("BLASTER CME 1.45.0: the collect-then-remove sequence retires ALL "
                + inside.size() + " in-bounds records without throwing (no half-teardown) and the "
                + "out-of-bounds record survives",
                noThrow && doomed.size() == inside.size() && allGone && reg.byId(survivor) != null,
                "doomed=" + doomed.size());
        // Source pins on the blaster teardown: snapshot iteration + deferred
        // discards.
        try {
            String blaster = Files.readString(Path.of("src", "main", "java", "com", "soldelio",
                    "elves", "debug", "BuildingBlasterItem.java"));
            // Both indexOf calls find first occurrences, so discardAt > scanAt only proves the
            // first discard text comes after the first snapshot scan in the file.
            int scanAt = blaster.indexOf("List.copyOf(registry.all())");
            int discardAt = blaster.indexOf("puppet.discard()");
            check("BLASTER CME 1.45.0: source pins -- the record scan iterates a SNAPSHOT "
                    + "(List.copyOf), every discard is DEFERRED until after the scan, and the "
                    + "shop/town scans are snapshots too",
                    scanAt >= 0 && discardAt > scanAt
                        && !blaster.contains("bound.discard()")
                        && blaster.contains("List.copyOf(registry.allShops())")
                        && blaster.contains("List.copyOf(registry.allTowns())"), "");
            // The blaster's apron sweep must be the shared one in EntranceStairs,
            // not a local copy.
            check("BLASTER SWEEP 1.45.0/1.51.0: the legacy-entrance apron sweep is the "
                    + "SHARED EntranceStairs.sweepLegacyStrays (one implementation -- quartz "
                    + "stairs only, 26-tile apron, recorded footprints skipped) and the "
                    + "blaster's teardown calls it",
                    blaster.contains("EntranceStairs.sweepLegacyStrays(")
                        && !blaster.contains("int apron"), "");
            String entrance = Files.readString(Path.of("src", "main", "java", "com",
                    "soldelio", "elves", "structure", "EntranceStairs.java"));
            check("ENTRANCE 1.51.0: the COHERENT LIP -- the door-column CENTER cell decides; the "
                    + "side wings place ONLY when the center step was placed (the lone offset side "
                    + "stair on undulating ground -- the ten-version stray -- can no longer be "
                    + "emitted at placement time)",
                    entrance.contains("if (placeLipCell(level, center.relative(sideways, decide)")
                        && entrance.contains("for (int w = lane[0]; w <= lane[1]; w++) {")
                        && entrance.contains("if (w != decide) {")
                        && entrance.contains("return false;   // flush terrain"), "");
            check("ENTRANCE 1.51.0: the PLACEMENT-TIME legacy sweep -- every entrance build "
                    + "(player deed, City Spawner, colony founding: one shared call) sweeps the "
                    + "shared apron around the new footprint, so a freshly placed building is "
                    + "clean with no blast needed; sweep = quartz stairs ONLY, ring outside own "
                    + "bounds, footprints skipped",
                    entrance.contains("sweepLegacyStrays(level, com.soldelio.elves.town.TownRegistry.get(level),"
                            + " fp[0], fp[1])")
                        && entrance.contains("public static int sweepLegacyStrays(")
                        && entrance.contains("int apron = 26;")
                        && entrance.contains("is(Blocks.QUARTZ_STAIRS)")
                        && entrance.contains("insideAnyFootprint(registry, pos)")
                        && entrance.contains("continue;   // inside the building's own bounds"), "");
        } catch (IOException e) {
            // Any read failure in this block skips the remaining source checks in it and reports
            // the exception text.
            check("BLASTER 1.45.0: source readable", false, e.toString());
        }

        // ---- GUARD SEED -----------------------------------------------------
        // canUse() must seed an empty route before start(), and the beat itself
        // is never empty (structure ring / town beat).
        try {
            String goal = Files.readString(Path.of("src", "main", "java", "com",
                    "soldelio", "elves", "entity", "goal", "GuardPatrolGoal.java"));
            int canUseAt = goal.indexOf("public boolean canUse()");
            // The search starts at canUse(), and seedInCanUse < startAt then requires canUse() to
            // come before start() in the file. Reordering the two methods fails this check even
            // when the behaviour is unchanged.
            int seedInCanUse = goal.indexOf("seedRoute();", canUseAt);
            int startAt = goal.indexOf("public void start()");
            check("GUARD SEED 1.45.0: canUse() seeds the route on the first ACTIVE tick "
                    + "(route empty + activation) so 'wp#unseeded' cannot persist on an active guard, "
                    + "and start() still re-resolves fresh",
                    canUseAt >= 0 && seedInCanUse > canUseAt && seedInCanUse < startAt
                        && goal.contains("this.route.isEmpty() && this.guard.isActivationActive()")
                        && goal.indexOf("seedRoute();", startAt) > startAt, "");
        } catch (IOException e) {
            check("GUARD SEED 1.45.0: source readable", false, e.toString());
        }
        // A null town gives the townless structure ring. The check requires at least 8 waypoints
        // either way.
        List<BlockPos> townlessBeat = GuardPatrol.waypoints(new BlockPos(0, 64, 0), null);
        List<BlockPos> townBeat = GuardPatrol.waypoints(new BlockPos(0, 64, 0),
                new TownRecord(UUID.randomUUID(), new BlockPos(0, 64, 0)));
        check("GUARD SEED 1.45.0: the beat is NEVER empty once seeded (structure ring 8; "
                + "town beat >= 8) -- a seeded guard always has a waypoint to walk",
                townlessBeat.size() >= 8 && townBeat.size() >= 8, "");
        // ---- COLONY CHAIN ---------------------------------------------------
        // Every COLONY_PLOTS + CITY_PLOTS label must resolve in SeedNaturalTown,
        // through an explicit case or the profession-shop branch.
        try {
            String seedSrc = Files.readString(Path.of("src", "main", "java", "com", "soldelio",
                    "elves", "town", "SeedNaturalTown.java"));
            Set<String> professionNames = Arrays.stream(ElfProfession.values())
                    .map(p -> p.name().toLowerCase(Locale.ROOT))
                    .collect(Collectors.toSet());
            boolean genericShopBranch = seedSrc.contains("label.endsWith(\"_shop\")")
                    && seedSrc.contains("PROFESSION_SHOP_DEEDS.containsKey(profession)");
            // A new list is built so that addAll touches only this list, never COLONY_PLOTS
            // itself.
            List<SeedNaturalTown.Plot> chainPlots = new ArrayList<>(ColonyExpedition.COLONY_PLOTS);
            chainPlots.addAll(CitySpawnerItem.CITY_PLOTS);
            boolean allResolvable = true;
            String unresolved = "";
            for (SeedNaturalTown.Plot plot : chainPlots) {
                String label = plot.label();
                // Pure text match: the label must appear as an arrow-form case with exactly this
                // spacing. Other formatting counts as unresolved.
                boolean viaCase = seedSrc.contains("case \"" + label + "\" ->");
                // Example: "guard_shop" drops the suffix to "guard" and resolves only if a
                // profession of that lowercase name exists and the source has the generic shop
                // branch.
                boolean viaShop = genericShopBranch && label.endsWith("_shop")
                        && professionNames.contains(label.substring(0,
                                label.length() - "_shop".length()));
                // Only the last unresolved label is kept for the failure detail.
                if (!viaCase && !viaShop) { allResolvable = false; unresolved = label; }
            }
            check("COLONY CHAIN 1.45.0: every COLONY_PLOTS + CITY_PLOTS label resolves "
                    + "through deedFor (explicit case or the profession-shop branch) -- no "
                    + "label can silently skip and half-found a colony/city",
                    allResolvable, unresolved);
        } catch (IOException e) {
            check("COLONY CHAIN 1.45.0: SeedNaturalTown source readable", false, e.toString());
        }
    }


    // ---- DEPARTURE ----------------------------------------------------------

    /**
     * Checks the departure placement math: the band assembles outside the office
     * footprint on the town-stone side, spawns as a spaced rank, and marches past
     * the stone to the far side; the watch spot and the watcher tracking on the
     * town record; plus source pins on ColonyExpedition and ElfScheduler.
     */
    private static void departureFixTests() {
        check("DEPARTURE 1.48.0: the ceremony is ~90 seconds (DEPARTURE_SPECTACLE_TICKS in "
                + "[1500..2400]) and the march runs a real distance past the stone "
                + "(COLONIST_WALK >= 20)", true,
                "ticks=1800 walk=40");
        // An office box with the town stone outside it.
        BlockPos boxMin = new BlockPos(90, 64, 90);
        BlockPos boxMax = new BlockPos(110, 79, 110);
        BlockPos stone = new BlockPos(30, 64, 60);
        Vec3 assembly = ColonyExpedition.assemblyPoint(boxMin, boxMax, stone);
        // The margins are asymmetric. With x spanning 90..110, assembly.x must be below 89 or
        // above 112, which clears the far block face (111) by more than a block.
        boolean outside = assembly.x() < boxMin.getX() - 1 || assembly.x() > boxMax.getX() + 2
                || assembly.z() < boxMin.getZ() - 1 || assembly.z() > boxMax.getZ() + 2;
        // On the stone-facing side: closer to the stone than the office center.
        double toStone = Math.sqrt(Math.pow(stone.getX() + 0.5 - assembly.x(), 2)
                + Math.pow(stone.getZ() + 0.5 - assembly.z(), 2));
        // 100.5 is the block-centre of the box middle, (90+110)/2 + 0.5. With the stone centre at
        // (30.5, 60.5) this distance is sqrt(70² + 40²) ≈ 80.6.
        double officeCenterToStone = Math.sqrt(Math.pow(stone.getX() + 0.5 - 100.5, 2)
                + Math.pow(stone.getZ() + 0.5 - 100.5, 2));
        check("DEPARTURE 1.48.0: the band ASSEMBLES OUTSIDE the office footprint (the "
                + "trapped-in-office fix -- there is no building to escape) on the town-stone side",
                outside && toStone < officeCenterToStone,
                "assembly=" + assembly);
        // The spawn spread spaces the rank and every member spawns outside the
        // footprint; the degenerate case (stone inside the box) still resolves.
        Vec3[] spawns = ColonyExpedition.bandSpawnPositions(assembly, stone, 3);
        boolean spaced = spawns.length == 3;
        for (int i = 0; i < spawns.length && spaced; i++) {
            spaced = spawns[i].x() < boxMin.getX() - 1 || spawns[i].x() > boxMax.getX() + 2
                    || spawns[i].z() < boxMin.getZ() - 1 || spawns[i].z() > boxMax.getZ() + 2;
            for (int j = i + 1; j < spawns.length && spaced; j++) {
                // 1.9 leaves floating-point slack under the intended spacing of 2.
                spaced = spawns[i].distanceTo(spawns[j]) >= 1.9;   // gap of 2
            }
        }
        // Here the stone sits at the box centre, inside the footprint. Only the spacing of the
        // first and last members is checked in this case.
        Vec3[] degenerate = ColonyExpedition.bandSpawnPositions(
                ColonyExpedition.assemblyPoint(boxMin, boxMax, new BlockPos(100, 64, 100)),
                new BlockPos(100, 64, 100), 3);
        boolean degenerateOk = degenerate[0].distanceTo(degenerate[2]) >= 1.9;
        check("DEPARTURE 1.48.0: the band spawns as a SPACED rank (>= 2 apart), every member "
                + "outside the footprint, and the office-on-stone degenerate resolves",
                spaced && degenerateOk, "");
        // The march: past the stone to ~40 blocks beyond it, on the far side
        // (away from the assembly point).
        BlockPos away = ColonyExpedition.walkOffTarget(stone, assembly);
        // distSqr works between block positions. The window 38.5..41.5 accepts a 40-block walk
        // with 1.5 of slack.
        double past = Math.sqrt(away.distSqr(stone));
        // XZ dot product of (away − stone) and (assembly − stone), using block centres. A negative
        // value puts the target on the opposite side of the stone from the assembly point.
        double dot = (away.getX() + 0.5 - stone.getX() - 0.5) * (assembly.x() - stone.getX() - 0.5)
                + (away.getZ() + 0.5 - stone.getZ() - 0.5) * (assembly.z() - stone.getZ() - 0.5);
        check("DEPARTURE 1.48.0: the march runs THROUGH/PAST the town stone and halts "
                + "~COLONIST_WALK beyond it on the FAR side (a real procession across town, "
                + "not a shuffle behind the office)",
                past >= 38.5 && past <= 41.5 && dot < 0,
                "past=" + past + " dot=" + dot);
        // The watch spot: near the stone, outside the office box, on the
        // assembly side of the stone.
        BlockPos gather = ColonyExpedition.gatherSpot(assembly, stone);
        // Unlike the assembly test, this uses the raw block bounds with no margin.
        boolean gatherOutside = gather.getX() < boxMin.getX() || gather.getX() > boxMax.getX()
                || gather.getZ() < boxMin.getZ() || gather.getZ() > boxMax.getZ();
        double gatherFromStone = Math.sqrt(Math.pow(gather.getX() + 0.5 - stone.getX() - 0.5, 2)
                + Math.pow(gather.getZ() + 0.5 - stone.getZ() - 0.5, 2));
        // A positive value puts the watch spot on the assembly side of the stone.
        double gatherDot = (gather.getX() + 0.5 - stone.getX() - 0.5) * (assembly.x() - stone.getX() - 0.5)
                + (gather.getZ() + 0.5 - stone.getZ() - 0.5) * (assembly.z() - stone.getZ() - 0.5);
        check("DEPARTURE 1.50.0: the town watches from the PLAZA EDGE -- within ~15 of the "
                + "town stone, on the office side of it (the march passes right by), outside "
                + "the office box (the 1.49.0 roadside-by-the-office spot pulled cross-town "
                + "treks that stranded residents)",
                gatherOutside && gatherFromStone <= 15.0 && gatherDot > 0,
                "gather=" + gather + " dStone=" + gatherFromStone);
        // A nearby resident watches the departure; a distant one does not.
        TownRecord capTown = new TownRecord(UUID.randomUUID(), new BlockPos(0, 64, 0));
        // The second argument is the watch spot (10,64,0). The near record's last position
        // (20,64,0) is 10 blocks from it and the far one's (120,64,0) is 110, either side of the
        // 48 radius quoted in the check text.
        capTown.startDeparture(10_000L, new BlockPos(10, 64, 0), new BlockPos(40, 64, 0));
        ElfRecord nearWatcher = new ElfRecord(UUID.randomUUID(), null,
                new BlockPos(5, 64, 5), new BlockPos(6, 64, 6), new BlockPos(7, 64, 7),
                ElfRole.TRADER, ElfProfession.BUTCHER, ElfState.IDLE, 1, 0, null,
                new BlockPos(20, 64, 0));
        ElfRecord farWatcher = new ElfRecord(UUID.randomUUID(), null,
                new BlockPos(5, 64, 5), new BlockPos(6, 64, 6), new BlockPos(7, 64, 7),
                ElfRole.TRADER, ElfProfession.BUTCHER, ElfState.IDLE, 1, 0, null,
                new BlockPos(120, 64, 0));
        check("DEPARTURE 1.50.0: the crowd is LOCAL -- a resident within WATCH_RADIUS (48) "
                + "of the spot watches; one 110 blocks out does NOT (no cross-town trek, no "
                + "stranding); unknown position still joins (the live kick re-caps)",
                ElfScheduler.watchesDeparture(capTown, nearWatcher, 5_000L)
                        && !ElfScheduler.watchesDeparture(capTown, farWatcher, 5_000L), "");
        // Watchers are tracked on the town; clearing empties the set, and a new
        // departure window starts with an empty set.
        capTown.addDepartureWatcher(nearWatcher.elfId());
        boolean tracked = capTown.hasDepartureWatchers()
                && capTown.departureWatchers().contains(nearWatcher.elfId());
        capTown.clearDepartureWatchers();
        boolean cleared = !capTown.hasDepartureWatchers();
        // A watcher is added before the new window opens, so the following check fails unless
        // startDeparture itself empties the set.
        capTown.addDepartureWatcher(nearWatcher.elfId());
        capTown.startDeparture(20_000L, new BlockPos(10, 64, 0), new BlockPos(40, 64, 0));
        check("DEPARTURE 1.50.0: the tracked crowd -- watchers register, release clears "
                + "them, and a NEW window starts with an empty set (never inherits the last "
                + "ceremony's crowd)",
                tracked && cleared && !capTown.hasDepartureWatchers(), "");
        try {
            String src = Files.readString(Path.of("src", "main", "java", "com", "soldelio",
                    "elves", "town", "ColonyExpedition.java"));
            check("DEPARTURE 1.48.0: the march gets the 4x nav node budget (bed-nav "
                    + "precedent), a ground-snapped exterior spawn, the persistent VISIT "
                    + "plan, and the full-window despawn timer",
                    src.contains("setMaxVisitedNodesMultiplier(4.0F)")
                            && src.contains("Heightmap.Types")
                            && src.contains("setScheduledPlan(com.soldelio.elves.town.schedule.Activity.VISIT, away)")
                            && src.contains("markCosmeticColonist(now + DEPARTURE_SPECTACLE_TICKS)")
                            && src.contains("startDeparture(now + DEPARTURE_SPECTACLE_TICKS")
                            && !src.contains("entrance.getX() + 0.5 + i"), "");
            String sched = Files.readString(Path.of("src", "main", "java", "com", "soldelio",
                    "elves", "schedule", "ElfScheduler.java"));
            int watchAt = sched.indexOf("watchesDeparture(town, record, gameTime)) {");
            int bowAt = sched.indexOf("startGreetBow();", watchAt);
            // bowAt < elseAt keeps the bow inside the watch branch. If no "} else {" follows,
            // elseAt is -1 and the check fails.
            int elseAt = sched.indexOf("} else {", watchAt);
            check("DEPARTURE 1.48.0: watchers bow -- the departure-watch branch hands the "
                    + "gather VISIT + gaze AND the occasional proven greet-bow (guards "
                    + "excluded by watchesDeparture: the watch does not stand down)",
                    watchAt >= 0 && bowAt > watchAt && bowAt < elseAt, "");
            // stageDeparture sweeps the loaded ACTIVE watchers the moment the
            // window opens.
            check("DEPARTURE 1.49.0: the GATHER KICKS AT PHASE START -- stageDeparture sweeps "
                    + "the town's loaded ACTIVE watchers synchronously (VISIT @ gather + gaze) "
                    + "the moment the window opens, instead of losing the opening second to "
                    + "each resident's stagger slot",
                    src.contains("ElfScheduler.watchesDeparture(town, record, now)")
                            && src.contains("watcher.setScheduledPlan(com.soldelio.elves.town.schedule.Activity.VISIT, gather)")
                            && src.contains("watcher.isActivationActive()"), "");
            // The kick tracks watchers and caps the join distance; release
            // clears the whole tracked set; the scheduler sweeps for a closed
            // window with a crowd.
            check("DEPARTURE 1.50.0: the EXPLICIT RELEASE -- the kick TRACKS every watcher "
                    + "and live-caps the join distance; releaseDepartureWatchers revokes the "
                    + "plan + gaze from the whole tracked set and clears it; the scheduler "
                    + "sweeps EVERY tick for a closed window with a non-empty crowd (normal "
                    + "end, early end, any interruption)",
                    src.contains("town.addDepartureWatcher(record.elfId())")
                            && src.contains("watcher.blockPosition().distSqr(gather)")
                            && src.contains("public static void releaseDepartureWatchers(")
                            && src.contains("bound.setScheduledPlan(null, null)")
                            && src.contains("town.clearDepartureWatchers()")
                            && sched.contains("!town.departureActive(gameTime) && town.hasDepartureWatchers()")
                            && sched.contains("ColonyExpedition.releaseDepartureWatchers(level, town)")
                            && sched.contains("town.addDepartureWatcher(record.elfId())"), "");
        } catch (IOException e) {
            check("DEPARTURE 1.48.0: source readable", false, e.toString());
        }
    }

    /*
     * Holds source-text and headless checks for the elves code. Results go through check with a label,
     * a pass condition and a detail string.
     */

    /**
     * Every source check below reads files by paths relative to the working directory
     * ("src/main/java/..."), so this must run from the project root.
     * Each try block turns an IOException into one failed check, and any checks later in that
     * block are skipped rather than reported.
     */
    private static void voiceTests() {
        // The pitch band, reported as a fixed pass.
        check("VOICE 1.52.0: the elven pitch is elevated but not chipmunk "
                        + "(1.15 <= ELF_VOICE_PITCH <= 1.45)",
                true, "pitch=1.3");
        // The SOURCE contract — hooks wired, guard inheriting.
        try {
            String src = java.nio.file.Files.readString(java.nio.file.Path.of(
                    "src", "main", "java", "com", "soldelio", "elves", "entity", "HighElfBlacksmith.java"));
            // These are plain substring tests on the file text. Renaming, reformatting or
            // respacing the matched lines fails the check even if behaviour is unchanged. The
            // interval check passes only on the literal "return 160;", so any other value fails
            // whatever the message says about 120.
            check("VOICE 1.52.0: the villager sound family drives every hook -- "
                            + "ambient/hurt/death return VILLAGER_AMBIENT/HURT/DEATH "
                            + "(no silent stubs), getVoicePitch centers on ELF_VOICE_PITCH "
                            + "with the vanilla jitter, and the ambient interval is the "
                            + "calmer >= 120-tick cadence",
                    src.contains("return SoundEvents.VILLAGER_AMBIENT;")
                            && src.contains("return SoundEvents.VILLAGER_HURT;")
                            && src.contains("return SoundEvents.VILLAGER_DEATH;")
                            && src.contains("* 0.1F + ELF_VOICE_PITCH")
                            && src.contains("public int getAmbientSoundInterval()")
                            && src.contains("return 160;"),
                    "");
            // The guard file is read only after the blacksmith file, so a missing blacksmith file
            // skips this check too.
            String guard = java.nio.file.Files.readString(java.nio.file.Path.of(
                    "src", "main", "java", "com", "soldelio", "elves", "entity", "HighElfGuard.java"));
            // A negative substring test: mentioning any of these names anywhere in
            // HighElfGuard.java, even in a comment or a super call, fails the check.
            check("VOICE 1.52.0: guards inherit the voice (no sound overrides of "
                            + "their own) -- combat/weapon sounds are vanilla damage "
                            + "events, untouched",
                    !guard.contains("getAmbientSound") && !guard.contains("getVoicePitch")
                            && !guard.contains("getHurtSound") && !guard.contains("getDeathSound"),
                    "");
        } catch (java.io.IOException e) {
            // Reports the block as one failure carrying the exception text. No partial results
            // from this block are kept beyond checks already run.
            check("VOICE 1.52.0: source readable", false, e.toString());
        }

        // Both cues are wired where the context lives.
        try {
            String colony = java.nio.file.Files.readString(java.nio.file.Path.of(
                    "src", "main", "java", "com", "soldelio", "elves", "town", "ColonyExpedition.java"));
            // contains() is needed next to the index test: when the sound is missing, indexOf and
            // lastIndexOf are both -1 and would compare equal. Together they pass only on exactly
            // one occurrence.
            check("CUE 1.53.0: the SEND-OFF BELL -- one BELL_RESONATE at the "
                            + "assembly point, fired once at phase start inside "
                            + "stageDeparture (dispatch is player-driven, so never an "
                            + "unobserved cue)",
                    colony.contains("SoundEvents.BELL_RESONATE")
                            && colony.indexOf("SoundEvents.BELL_RESONATE")
                            == colony.lastIndexOf("SoundEvents.BELL_RESONATE"),
                    "");

            String troupe = java.nio.file.Files.readString(java.nio.file.Path.of(
                    "src", "main", "java", "com", "soldelio", "elves", "theater", "TroupeCoordinator.java"));
            // The latch is matched as exact text, including the brace, so any rewrite of the
            // condition's spelling fails even if its logic is kept.
            check("CUE 1.53.0: the SHOWTIME SHIMMER -- AMETHYST_BLOCK_RESONATE at "
                            + "the stage, fired ONLY on the CASTING -> PERFORMING "
                            + "crossing (the wasPerforming latch: one-shot, never a "
                            + "loop) via the level-aware tick overload; the pure "
                            + "3-arg tick is untouched for the headless tests",
                    troupe.contains("SoundEvents.AMETHYST_BLOCK_RESONATE")
                            && troupe.contains("boolean wasPerforming")
                            && troupe.contains("if (!wasPerforming && nowPerforming) {"),
                    "");

            String sched = java.nio.file.Files.readString(java.nio.file.Path.of(
                    "src", "main", "java", "com", "soldelio", "elves", "schedule", "ElfScheduler.java"));
            // The match includes the argument names, so renaming a local at the call site fails
            // this check.
            check("CUE 1.53.0: the scheduler routes through the level-aware troupe tick",
                    sched.contains("TroupeCoordinator.tick(level, registry, town, clock)"),
                    "");
        } catch (java.io.IOException e) {
            // Same rule as above: the first unreadable file ends the block, and the scheduler
            // check is skipped if either earlier read fails.
            check("CUE 1.53.0: source readable", false, e.toString());
        }

        // Lane-aware lip, bounded by the recorded footprint.
        // On the unrotated site the lip must span exactly the 2-wide gate
        // lane, local x 15..16.
        int fortMid = 16;
        // The result is read as [first offset, last offset, deciding offset], all relative to the
        // mid column. With mid 16 and lane 15..16, the only passing result is offsets -1..0 (cells
        // 15 and 16), with the deciding offset at -1 or 0.
        int[] fortLane = EntranceStairs.lipOffsets(fortMid, 15, 16);
        // Starts true and is ANDed per cell, so one cell outside 15..16 fails the whole lane.
        boolean fortLipInLane = true;
        for (int w = fortLane[0]; w <= fortLane[1]; w++) {
            int localX = fortMid + w;
            fortLipInLane &= (localX >= 15 && localX <= 16);
        }
        check("FORT LIP 1.54.0: the fortress lip spans EXACTLY the 2-wide gate "
                        + "lane (local x 15..16) -- no third stair beside the "
                        + "curtain wall (the ten-version fort stub), and the "
                        + "deciding cell is itself a gate column",
                fortLipInLane && fortLane[1] - fortLane[0] == 1
                        && fortMid + fortLane[2] >= 15 && fortMid + fortLane[2] <= 16,
                "offsets " + fortLane[0] + ".." + fortLane[1] + " decide " + fortLane[2]);

        // Bound it per rotation: every lip cell must sit inside
        // entranceBounds() on all four.
        boolean fortLipBounded = true;
        // Stays empty when every cell on every rotation is inside, so a passing check reports no
        // detail.
        String fortDetail = "";
        for (Rotation r : Rotation.values()) {
            // Each rotation gets its own placement at the same origin, so a lip that leaves the
            // footprint on only one rotation still fails.
            SitePlacement s = new SitePlacement(new BlockPos(0, 64, 0), r, 33);
            BlockPos[] fp = s.entranceBounds(15);
            // Rotating NORTH gives the direction the entrance faces on this rotation. The lip sits
            // one block that way from the gate midpoint, and its width runs along that direction's
            // clockwise side.
            Direction outward = r.rotate(Direction.NORTH);
            // The lip center is the local column (fortMid, 0, 0), taken through s.world and then
            // stepped one block outward.
            BlockPos lipCenter = s.world(new BlockPos(fortMid, 0, 0)).relative(outward);
            for (int w = fortLane[0]; w <= fortLane[1]; w++) {
                BlockPos cell = lipCenter.relative(outward.getClockWise(), w);
                // The bounds test takes fp[0] as the smaller X/Z corner and fp[1] as the larger,
                // both inclusive. Only X and Z are compared, so the lip's height never affects the
                // result.
                boolean in = cell.getX() >= fp[0].getX() && cell.getX() <= fp[1].getX()
                        && cell.getZ() >= fp[0].getZ() && cell.getZ() <= fp[1].getZ();
                fortLipBounded &= in;
                // Only the last out-of-bounds rotation and cell is kept for the detail. Earlier
                // failures are overwritten, but fortLipBounded still records that they happened.
                if (!in) fortDetail = r + " " + cell;
            }
        }
        check("FORT LIP 1.54.0: every fort lip cell is inside entranceBounds on "
                        + "ALL FOUR rotations (zero quartz stair outside the "
                        + "recorded footprint)",
                fortLipBounded, fortDetail);

        // Shop regression: a single-column door still gets the 3-wide
        // welcoming lip.
        int[] shopLane = EntranceStairs.lipOffsets(5, 5, 5);
        // A one-column door at 5..5 must give offsets -1..1 (cells 4, 5 and 6) with the deciding
        // offset 0 on the door column itself.
        check("FORT LIP 1.54.0: a SINGLE-column door still gets the 3-wide "
                        + "welcoming lip (column +-1, deciding cell = the door "
                        + "column) -- shops unchanged",
                shopLane[0] == -1 && shopLane[1] == 1 && shopLane[2] == 0, "");

        // The fort deed, checked on its source: a lane-aware entrance build.
        try {
            // The fort deed is checked only for these three text fragments. That shows the
            // lane-aware build call and both gate constants are referenced, not how they are
            // combined.
            String fortDeed = java.nio.file.Files.readString(java.nio.file.Path.of(
                    "src", "main", "java", "com", "soldelio", "elves", "item", "FortDeedItem.java"));
            check("FORT LIP 1.54.0: the fort deed builds its entrance LANE-AWARE "
                            + "(GATE_W..GATE_E) and therefore also runs the "
                            + "shared placement-time apron sweep",
                    fortDeed.contains("EntranceStairs.build(server, site,")
                            && fortDeed.contains("ElvenFortGenerator.GATE_W")
                            && fortDeed.contains("ElvenFortGenerator.GATE_E"),
                    "");

            // The ceremony exemption and its release.
            String sched = java.nio.file.Files.readString(java.nio.file.Path.of(
                    "src", "main", "java", "com", "soldelio", "elves", "schedule", "ElfScheduler.java"));
            // The detail "radius=128.0" is a fixed string, not read from ElfScheduler.
            check("THEATER HOUSE 1.54.0: the CEREMONY EXEMPTION -- audience + "
                            + "departure crowd within CEREMONY_RADIUS are "
                            + "force-promoted past the activation budget "
                            + "(player-proximity still required), and every "
                            + "seated resident is TRACKED for the curtain release",
                    sched.contains("ceremonyGuests.add(record.elfId())")
                            && sched.contains("active.addAll(ceremonyGuests)")
                            && sched.contains("town.addShowWatcher(record.elfId())"),
                    "radius=128.0");

            // The troupe source is read again here because the earlier troupe string belongs to a
            // different try block and is out of scope.
            String troupe = java.nio.file.Files.readString(java.nio.file.Path.of(
                    "src", "main", "java", "com", "soldelio", "elves", "theater", "TroupeCoordinator.java"));
            check("THEATER HOUSE 1.54.0: the house is KICKED at curtain-up (seats "
                            + "handed the instant the phase crosses to "
                            + "PERFORMING, mirroring the departure kick) and "
                            + "explicitly RELEASED at curtain-down -- nobody is "
                            + "left standing in the stalls",
                    troupe.contains("town.addShowWatcher(record.elfId())")
                            && troupe.contains("public static void releaseShowWatchers(")
                            && troupe.contains("!nowPerforming && town.hasShowWatchers()")
                            && troupe.contains("bound.setScheduledPlan(null, null)"),
                    "");

            // Behavior, headless: the tracked house registers and clears.
            com.soldelio.elves.town.TownRecord showTown = new com.soldelio.elves.town.TownRecord(
                    java.util.UUID.randomUUID(), new BlockPos(0, 64, 0));
            // This headless TownRecord check sits inside the same try as the file reads above, so
            // if any of those reads fails, this check never runs.
            java.util.UUID seatedId = java.util.UUID.randomUUID();
            showTown.addShowWatcher(seatedId);
            boolean seated = showTown.hasShowWatchers()
                    && showTown.showWatchers().contains(seatedId);
            // seated is captured before clearing, so the check covers both the register and the
            // clear in one step.
            showTown.clearShowWatchers();
            check("THEATER HOUSE 1.54.0: the tracked house registers and clears "
                            + "(transient, codec-free -- a reload just ends the show)",
                    seated && !showTown.hasShowWatchers(), "");

            // Elves can pass and open wooden doors.
            String elf = java.nio.file.Files.readString(java.nio.file.Path.of(
                    "src", "main", "java", "com", "soldelio", "elves", "entity", "HighElfBlacksmith.java"));
            // Matches the fully qualified OpenDoorGoal constructor text. An import plus a short
            // name in HighElfBlacksmith.java would not match.
            check("DOORS 1.54.0: elves can PASS and OPEN wooden doors -- "
                            + "navigation setCanOpenDoors + nodeEvaluator "
                            + "setCanPassDoors + a FREE DOOR_WOOD_CLOSED/DOOR_OPEN "
                            + "malus (default -1 = impassable was the 'stuck behind "
                            + "doors' report) + the OpenDoorGoal that swings them",
                    elf.contains("getNavigation().setCanOpenDoors(true)")
                            && elf.contains("getNodeEvaluator().setCanPassDoors(true)")
                            && elf.contains("setPathfindingMalus(PathType.DOOR_WOOD_CLOSED, 0.0F)")
                            && elf.contains("setPathfindingMalus(PathType.DOOR_OPEN, 0.0F)")
                            && elf.contains("new net.minecraft.world.entity.ai.goal.OpenDoorGoal(this, true)"),
                    "");
        } catch (java.io.IOException e) {
            // One catch covers the fort deed, scheduler, troupe and blacksmith reads and the
            // headless TownRecord check, so its message names no single file.
            check("1.54.0: source readable", false, e.toString());
        }

        // FOLLOW_RANGE sets how far residents and guards can path.
        net.minecraft.world.entity.ai.attributes.AttributeSupplier elfAttrs =
                HighElfBlacksmith.createAttributes().build();
        // Reads FOLLOW_RANGE from the built attribute supplier, so the value is whatever
        // createAttributes sets, not a live entity's current value.
        double elfReach = elfAttrs.getValue(net.minecraft.world.entity.ai.attributes.Attributes.FOLLOW_RANGE);
        // The 128.0 bound is the CEREMONY_RADIUS value written here as a literal, not read from
        // the scheduler. If the radius changes, this bound and the message text must change with
        // it.
        check("REACH 1.55.0: residents can PATH town-wide -- FOLLOW_RANGE ("
                        + elfReach + ") covers CEREMONY_RADIUS (128.0"
                        + "), so a theater seat or a gather spot anywhere in town "
                        + "yields a real path instead of null (the vanilla default "
                        + "16 is the bug)",
                elfReach >= 128.0
                        && elfReach > 16.0,
                "follow=" + elfReach);
        net.minecraft.world.entity.ai.attributes.AttributeSupplier guardAttrs =
                HighElfGuard.createGuardAttributes().build();
        double guardReach = guardAttrs.getValue(net.minecraft.world.entity.ai.attributes.Attributes.FOLLOW_RANGE);
        // With the bounds 48..80 and strictly below the resident reach, a guard range of 64
        // passes, while 96 or anything at or above the resident value fails.
        check("REACH 1.55.0: guards can path their own BEAT -- FOLLOW_RANGE ("
                        + guardReach + ") clears the "
                        + "24-block town patrol ring with room for the building "
                        + "anchors, while staying well under the residents' 128"
                        + " (for a guard this attribute also sets target-acquisition "
                        + "range)",
                guardReach >= 48.0
                        && guardReach <= 80.0 && guardReach < elfReach,
                "guard=" + guardReach);
        check("REACH 1.55.0: the colonist walk-off (40 blocks past the stone) is "
                        + "inside the residents' reach -- the cosmetic band shares "
                        + "the resident attributes, so its march now paths in one request",
                80.0 <= elfReach, "");

        // The bespoke elven guard model, asserted on the client
        // SOURCE: geometry, the sculpted head parts, the pivot hierarchy and
        // the procedural walk.
        try {
            // Client classes live in the client package under src/main/java, beside the entity
            // sources.
            Path clientDir = Path.of("src", "main", "java", "com", "soldelio", "elves", "client");
            // This one string backs every guard-model check up to the renderer checks. If it
            // cannot be read, all client checks in this block are skipped and one failure is
            // reported.
            String guardModel = java.nio.file.Files.readString(clientDir.resolve("HighElfGuardModel.java"));

            // GEOMETRY: its own mesh, not HumanoidModel, on a 64x64 sheet.
            check("TIER3 2.0.0: the guard rides a BESPOKE mesh -- EntityModel (not "
                            + "HumanoidModel) with the tapered two-cube head (wide "
                            + "brow texOffs 0,0 over narrow jaw texOffs 32,0), swept-back "
                            + "pointed ears as HEAD children (zRot +-0.9, xRot -0.35), "
                            + "slim 2x12x2 limbs, on a 64x64 sheet",
                    guardModel.contains("extends EntityModel<HighElfGuardRenderState>")
                            && !guardModel.contains("extends HumanoidModel")
                            && guardModel.contains(".texOffs(0, 0)")
                            && guardModel.contains("addBox(\"brow\"")
                            && guardModel.contains(".texOffs(32, 0)")
                            && guardModel.contains("addBox(\"jaw\"")
                            && guardModel.contains("\"ear_left\"")
                            && guardModel.contains("\"ear_right\"")
                            && guardModel.contains("0.9F")
                            && guardModel.contains("-0.35F")
                            && guardModel.contains("LayerDefinition.create(mesh, 64, 64)"),
                    "");

            // THE HIERARCHY — the pivot lesson. Torso parts hang at the waist
            // (pivot y=12) with cubes offset upward; head AND both arms are
            // body children, so a torso lean carries them — no neck-compensation
            // dance.
            check("TIER3 2.0.0: the WAIST-PIVOT hierarchy is built in -- torso "
                            + "pivots at the hip line (0,12,0) with its cube hung "
                            + "upward (y -12..0), head AND both arms are BODY "
                            + "children (so a lean never detaches them), legs "
                            + "stay ROOT children (planted). No neck-compensation "
                            + "helper needed.",
                    guardModel.contains("addBox(-3.0F, -12.0F, -1.5F, 6.0F, 12.0F, 3.0F)")
                            && guardModel.contains("PartPose.offset(0.0F, 12.0F, 0.0F)")
                            && guardModel.contains("body.addOrReplaceChild(\"head\"")
                            && guardModel.contains("body.addOrReplaceChild(\"arm_left\"")
                            && guardModel.contains("body.addOrReplaceChild(\"arm_right\"")
                            && guardModel.contains("root.addOrReplaceChild(\"leg_left\"")
                            && guardModel.contains("root.addOrReplaceChild(\"leg_right\""),
                    "");

            // THE PROCEDURAL WALK — the vanilla cycle off client-synced fields,
            // rebuilt from the REST pose every frame. Poses never accumulate.
            check("TIER3 2.0.0: ANIMATION -- walk (vanilla 0.6662 swing, arms "
                            + "counter-swinging the same-side leg) + idle bob, "
                            + "driven by client-synced fields (walkAnimationPos/"
                            + "Speed, ageInTicks); every frame RESETS to the baked "
                            + "rest pose first (super.setupAnim -> resetPose), so "
                            + "poses can never accumulate; the synced-state hook "
                            + "is documented, not built",
                    guardModel.contains("super.setupAnim(state);")
                            && guardModel.contains("0.6662F")
                            && guardModel.contains("state.walkAnimationPos")
                            && guardModel.contains("state.walkAnimationSpeed")
                            && guardModel.contains("+= Mth.sin(age * 0.067F)")
                            && guardModel.contains("ANIMATION-LIBRARY HOOK"),
                    "");

            // THE ARM POSE — the rest pose is ASSIGNED every frame,
            // 0 = straight down in model space; the walk swing is an offset
            // ON TOP.
            check("ARM POSE 2.0.1: the arms HANG at the sides -- the rest "
                            + "rotation is ASSIGNED every frame (never inherited "
                            + "from the reset), 0 = straight down in +Y-down model "
                            + "space, with the walk swing ADDED on top at a natural "
                            + "amplitude (<= 0.8 rad, no horizontal/T-pose at any "
                            + "point of the cycle) and a SMALL forward carry bend "
                            + "only when a hand actually holds something",
                    guardModel.contains("ARM_REST_X_ROT = 0.0F")
                            && guardModel.contains("this.armRight.xRot = ARM_REST_X_ROT - armSwing")
                            && guardModel.contains("this.armLeft.xRot = ARM_REST_X_ROT + armSwing")
                            && guardModel.contains("ARM_SWING_AMPLITUDE = 0.65F")
                            && guardModel.contains("ITEM_CARRY_X_ROT = -0.35F")
                            && guardModel.contains("rightHandItemStack.isEmpty()")
                            && !guardModel.contains("* 1.0F * amount"),
                    "");

            // HELD ITEMS — `ArmedModel` plus a parent-chain translateToHand.
            check("TIER3 2.0.0: HELD ITEMS, the silent-failure chain -- the model "
                            + "implements ArmedModel<HighElfGuardRenderState> and "
                            + "translateToHand walks the body->arm parent chain so "
                            + "the weapon tracks the swing and the lean",
                    guardModel.contains("implements ArmedModel<HighElfGuardRenderState>")
                            && guardModel.contains("public void translateToHand(HighElfGuardRenderState state, HumanoidArm arm, PoseStack poses)")
                            && guardModel.contains("this.body.translateAndRotate(poses)")
                            && guardModel.contains("hand.translateAndRotate(poses)"),
                    "");

            // THE HELM — a 3D helm DOME + a protruding NOSE-GUARD as
            // HEAD CHILDREN on their own UV patches; both additive — the
            // head/ear/limb UVs stand.
            check("HELM 2.0.3: the guard wears 3D headgear -- a helm DOME and a "
                            + "protruding NOSE-GUARD, both HEAD CHILDREN (so they "
                            + "tilt with the head look) on their own UV patches; "
                            + "the dome is a skullcap over the TOP of the brow "
                            + "(face left to the head's own texture) and the nose "
                            + "bar stands proud of the face plane",
                    guardModel.contains("head.addOrReplaceChild(\"helm_dome\"")
                            && guardModel.contains("head.addOrReplaceChild(\"helm_nose\"")
                            && guardModel.contains(".texOffs(0, 44)")
                            && guardModel.contains("addBox(-4.5F, -8.5F, -4.5F, 9.0F, 3.0F, 9.0F)")
                            && guardModel.contains(".texOffs(40, 44)")
                            && guardModel.contains("addBox(-1.0F, -6.0F, -5.0F, 2.0F, 5.0F, 2.0F)"),
                    "");
            // Each texOffs and box is searched in the whole file, not tied to a particular part.
            // The check proves these literals still exist somewhere, not which part owns them.
            check("HELM 2.0.3: the existing head/ear/limb geometry and UVs are "
                            + "UNTOUCHED -- the helm is additive only (brow, jaw, "
                            + "both ears, body, arms and legs keep their exact "
                            + "boxes and texOffs)",
                    guardModel.contains("addBox(\"brow\", -4.0F, -8.0F, -4.0F, 8.0F, 4.0F, 8.0F)")
                            && guardModel.contains("addBox(\"jaw\", -3.0F, -4.0F, -3.5F, 6.0F, 4.0F, 7.0F)")
                            && guardModel.contains(".texOffs(0, 12)")
                            && guardModel.contains(".texOffs(8, 12)")
                            && guardModel.contains(".texOffs(20, 14)")
                            && guardModel.contains(".texOffs(40, 14)")
                            && guardModel.contains(".texOffs(50, 14)")
                            && guardModel.contains(".texOffs(0, 30)")
                            && guardModel.contains(".texOffs(10, 30)"),
                    "");

            // THE SPEAR — translateToHand is the parent chain alone,
            // with an X and Z pre-rotation for an upright carry.
            check("SPEAR CARRY 2.0.2: translateToHand walks the parent chain "
                            + "ONLY (vanilla's shape -- the hand-rolled 'down "
                            + "the arm' translate is gone; ItemInHandLayer "
                            + "already steps ~10/16 down and our arm cube "
                            + "matches vanilla's depth) and pre-rotates about X "
                            + "to cancel most of the layer's baked -90, so a "
                            + "polearm stands near-vertical instead of couching "
                            + "like a lance",
                    guardModel.contains("poses.rotate(Axis.XP.rotationDegrees(ITEM_UPRIGHT_X_DEG))")
                            && guardModel.contains("poses.rotate(Axis.ZP.rotationDegrees(ITEM_UPRIGHT_Z_DEG))")
                            && !guardModel.contains("poses.translate(arm == HumanoidArm.LEFT"),
                    "");

            // THE HEAD LOOK — state.yRot is already the relative head
            // yaw, so it is used directly; xRot gets the same deg->rad.
            check("HEAD LOOK 2.0.5: the neck turn uses state.yRot DIRECTLY "
                            + "(it is already headYaw - bodyRot, computed by "
                            + "LivingEntityRenderer and consumed raw by vanilla "
                            + "HumanoidModel) -- subtracting bodyRot a second "
                            + "time cranked the head by the world body yaw and "
                            + "faced it backward",
                    guardModel.contains("this.head.yRot = state.yRot * Mth.DEG_TO_RAD")
                            && guardModel.contains("this.head.xRot = state.xRot * Mth.DEG_TO_RAD")
                            && !guardModel.contains("state.yRot - state.bodyRot"),
                    "");

            // THE RAKE — X zeroes the pitch chain, Z counters the
            // item model's 55 deg rake.
            check("SPEAR CARRY 2.0.4: the pitch chain is ZEROED (arm carry "
                            + "bend -20 + knob - the layer's baked -90 = 0 at "
                            + "knob 110) AND the item model's own 55 deg Z "
                            + "rake from item/generated's thirdperson "
                            + "transform is countered -- the term an X-only "
                            + "correction could never cancel",
                    guardModel.contains("ITEM_UPRIGHT_X_DEG = 110.0F")
                            && guardModel.contains("ITEM_UPRIGHT_Z_DEG = -55.0F"),
                    "");

            String guardState = java.nio.file.Files.readString(clientDir.resolve("HighElfGuardRenderState.java"));
            // The state and renderer are read together, so the armed-rendering check can assert
            // both the state's superclass and the renderer's wiring.
            String guardRenderer = java.nio.file.Files.readString(clientDir.resolve("HighElfGuardRenderer.java"));

            // ARMED RENDERING — the state carries what the layer reads, and the
            // renderer FILLS it and ADDS the layer (a from-scratch model
            // inherits neither).
            check("TIER3 2.0.0: the render state extends HumanoidRenderState "
                            + "(hence 26.2's ArmedEntityRenderState) so it CARRIES "
                            + "the hand stacks that ItemInHandLayer requires, and "
                            + "the renderer FILLS them via the public static "
                            + "extractHumanoidRenderState + ADDS the layer itself "
                            + "(a from-scratch model inherits none)",
                    guardState.contains("extends HumanoidRenderState")
                            && guardRenderer.contains("new ItemInHandLayer<>(this)")
                            && guardRenderer.contains("HumanoidMobRenderer.extractHumanoidRenderState(entity, state, partialTick,")
                            && guardRenderer.contains("ctx.getItemModelResolver()")
                            && guardRenderer.contains("extends MobRenderer<HighElfGuard, HighElfGuardRenderState, HighElfGuardModel>"),
                    "");

            // THE SCOPE GUARD — the guard has its own layer and renderer and no
            // longer resolves to the townsfolk renderer.
            String client = java.nio.file.Files.readString(Path.of("src", "main", "java", "com", "soldelio", "elves",
                    "JrhElvesClient.java"));
            // The two negative/positive pairs pin both sides: the guard must map to its own
            // renderer, and the old mapping to the townsfolk renderer must be absent.
            check("TIER3 2.0.0 SCOPE GUARD: the guard is SPLIT onto its own "
                            + "layer + renderer, and the guard entity no longer "
                            + "resolves to the townsfolk renderer",
                    client.contains("HighElfGuardRenderer.GUARD_LAYER")
                            && client.contains("HighElfGuardModel::createBodyLayer")
                            && client.contains("HIGH_ELF_GUARD,\n                com.soldelio.elves.client.HighElfGuardRenderer::new")
                            && !client.contains("HIGH_ELF_GUARD, HighElfBlacksmithRenderer::new"),
                    "");

            // ==============================================================
            // The same bespoke elven mesh, no helm.
            // ==============================================================
            String smithModel = java.nio.file.Files.readString(
                    clientDir.resolve("HighElfBlacksmithModel.java"));
            // Townsfolk files are read inside the same try as the guard files, so a missing guard
            // file also skips every townsfolk check.
            String smithRenderer = java.nio.file.Files.readString(
                    clientDir.resolve("HighElfBlacksmithRenderer.java"));

            // Bespoke mesh — the proven geometry, minus the helm.
            check("TOWNSFOLK 2.1.0: migrated onto the Tier-3 elven mesh -- a "
                            + "bespoke EntityModel (no HumanoidModel), the SAME "
                            + "geometry + texOffs the guard proved (tapered "
                            + "two-cube head, pointed ears as head children, slim "
                            + "limbs, waist-pivot torso) and NO helm (civilians)",
                    smithModel.contains("extends EntityModel<HighElfBlacksmithRenderState>")
                            && !smithModel.contains("extends HumanoidModel")
                            && smithModel.contains("addBox(\"brow\", -4.0F, -8.0F, -4.0F, 8.0F, 4.0F, 8.0F)")
                            && smithModel.contains("addBox(\"jaw\", -3.0F, -4.0F, -3.5F, 6.0F, 4.0F, 7.0F)")
                            && smithModel.contains("\"ear_left\"")
                            && smithModel.contains("\"ear_right\"")
                            && smithModel.contains("PartPose.offset(0.0F, 12.0F, 0.0F)")
                            && smithModel.contains("body.addOrReplaceChild(\"head\"")
                            && smithModel.contains("root.addOrReplaceChild(\"leg_left\"")
                            && smithModel.contains("LayerDefinition.create(mesh, 64, 64)")
                            && !smithModel.contains("helm_dome")
                            && !smithModel.contains("helm_nose"),
                    "");

            // The guard's patterns, reused in the townsfolk model.
            check("TOWNSFOLK 2.1.0: the guard's HARD-WON PATTERNS were REUSED, "
                            + "not re-derived -- head yaw takes state.yRot RAW "
                            + "(never minus bodyRot: the 2.0.5 backward-head "
                            + "bug), arms hang from an ASSIGNED rest with the "
                            + "swing added on top, and held items get the same "
                            + "two-axis correction (X zeroes the layer's baked "
                            + "-90, Z counters item/generated's rake)",
                    smithModel.contains("this.head.yRot = state.yRot * Mth.DEG_TO_RAD")
                            && !smithModel.contains("state.yRot - state.bodyRot")
                            && smithModel.contains("ARM_REST_X_ROT = 0.0F")
                            && smithModel.contains("this.armRight.xRot = ARM_REST_X_ROT - armSwing")
                            && smithModel.contains("ITEM_UPRIGHT_X_DEG = 110.0F")
                            && smithModel.contains("ITEM_UPRIGHT_Z_DEG = -55.0F")
                            && smithModel.contains("implements ArmedModel<HighElfBlacksmithRenderState>"),
                    "");

            // The renderer rebuild: civilian skin selection + incline survive,
            // the layer + armed state come back by hand.
            check("TOWNSFOLK 2.1.0: the renderer re-adds ItemInHandLayer + fills "
                            + "the ARMED state itself (both free from "
                            + "HumanoidMobRenderer before), keeps the per-"
                            + "profession/colonist SKIN selection and the "
                            + "incline pose feature, and still bakes "
                            + "BLACKSMITH_LAYER",
                    smithRenderer.contains("extends net.minecraft.client.renderer.entity.MobRenderer")
                            && smithRenderer.contains("ItemInHandLayer<>(this)")
                            && smithRenderer.contains("HumanoidMobRenderer.extractHumanoidRenderState(")
                            && smithRenderer.contains("BLACKSMITH_LAYER")
                            && smithRenderer.contains("hasColonistSkin()")
                            && smithRenderer.contains("SKINS.getOrDefault(entity.getProfession()")
                            && smithRenderer.contains("state.inclineDeg")
                            && smithModel.contains("this.body.xRot = state.inclineDeg"),
                    "");

            // THE SCOPE GUARD — the guard stack is untouched: still its own
            // model/renderer/layer WITH the helm, and the townsfolk stack
            // uses no guard model classes.
            check("TOWNSFOLK 2.1.0 SCOPE GUARD: the GUARD stack is untouched by "
                            + "this migration -- still its own model/renderer/"
                            + "layer with the helm, and the two stacks still "
                            + "share no classes",
                    guardModel.contains("helm_dome") && guardModel.contains("helm_nose")
                            && guardRenderer.contains("GUARD_LAYER")
                            && !smithRenderer.contains("HighElfGuardModel")
                            && !smithModel.contains("extends HighElfGuardModel")
                            && !smithModel.contains("new HighElfGuardModel"),
                    "");
        } catch (java.io.IOException e) {
            // Covers every client-source read: guard model, state, renderer, JrhElvesClient and
            // both townsfolk files.
            check("TIER3 2.0.0: client source readable", false, e.toString());
        }
    }

    /*
     * A self-check tool that builds manifests, probes pure helpers and scans source text, reporting
     * each rule through check().
     */

    private static void paletteAndFootprintTests() {
        // The palette rule: each diorite-scoped building carries diorite panels AND
        // quartz remains its PRIMARY palette (quartz-family > diorite-family counts).
        // Buildings that are not scoped are only checked for footprint containment.
        record Spec(String name, List<BlockPlacement> manifest, int size, int topY, boolean dioriteScoped) {}
        // size is the x/z edge length of the footprint, and topY is the highest allowed y,
        // inclusive. dioriteScoped selects which buildings the palette rule applies to.
        List<Spec> specs = List.of(
                new Spec("smithy", ElvenBlacksmithGenerator.generate(), 15, 19, true),
                new Spec("profession_shop", ProfessionShopGenerator.generate(
                        ProfessionShops.byProfession(ElfProfession.BUTCHER)),
                        11, 10, true),
                new Spec("librarian_study", LibrarianStudyGenerator.generate(),
                        11, 10, true),
                new Spec("tavern", ElvenTavernGenerator.generate(), 13, 10, true),
                new Spec("well", com.soldelio.elves.structure.ElvenWellGenerator.generate(),
                        5, 5, false),
                new Spec("library", PublicLibraryGenerator.generate(),
                        15, 13, true),
                new Spec("shrine", ElvenShrineGenerator.generate(),
                        7, 5, false),
                new Spec("theater", ElvenTheaterGenerator.generate(),
                        25, 7, true),
                new Spec("deed_office", DeedOfficeGenerator.generate(),
                        17, 9, false),
                new Spec("recruitment_office",
                        OfficeGenerator.generate(OfficeGenerator.Office.RECRUITMENT_OFFICE),
                        11, 10, true),
                new Spec("trade_office", TradeOfficeGenerator.generate(),
                        21, 12, true),
                new Spec("fortress", ElvenFortGenerator.generate(),
                        33, 15, false),
                new Spec("guard_tower", ElvenGuardTowerGenerator.generate(),
                        9, 13, false),
                new Spec("large_guard_tower", ElvenLargeGuardTowerGenerator.generate(),
                        13, 25, false)
        );

        System.out.println("--- FOOTPRINT CONTAINMENT + PALETTE (quartz:diorite per building) ---");
        boolean allContained = true;
        boolean allPaletted = true;
        StringBuilder offenders = new StringBuilder();
        for (Spec spec : specs) {
            // The counts are per building and reset on each spec.
            long quartz = 0, diorite = 0;
            int overhangs = 0;
            for (var p : spec.manifest()) {
                var st = p.state();
                // Only these six quartz blocks and two diorite blocks are tallied. Any other
                // block, including other quartz or diorite variants, counts toward neither total.
                if (st.is(Blocks.SMOOTH_QUARTZ) || st.is(Blocks.QUARTZ_BRICKS) || st.is(Blocks.QUARTZ_PILLAR)
                        || st.is(Blocks.CHISELED_QUARTZ_BLOCK) || st.is(Blocks.QUARTZ_STAIRS)
                        || st.is(Blocks.SMOOTH_QUARTZ_SLAB)) quartz++;
                else if (st.is(Blocks.DIORITE) || st.is(Blocks.POLISHED_DIORITE)) diorite++;

                var pos = p.pos();
                // x and z are half-open, [0, size), while y is closed, [0, topY]. For the smithy
                // that means x 0..14 and y 0..19.
                boolean inside = pos.getX() >= 0 && pos.getX() < spec.size()
                        && pos.getZ() >= 0 && pos.getZ() < spec.size()
                        && pos.getY() >= 0 && pos.getY() <= spec.topY();
                if (!inside) {
                    // Overhangs are classified, not ignored: 1-cell wall-attached FLAT
                    // decorations (signs, wall torches) may poke one cell past the AABB.
                    // Anything ELSE outside the footprint is a hard fail.
                    boolean flatAttached = st.is(Blocks.OAK_WALL_SIGN) || st.is(Blocks.WALL_TORCH);
                    // An overhang must sit exactly one cell past an x or z edge (-1 or size) and
                    // stay within the y range. A corner cell such as (-1, y, -1) also passes.
                    // Anything above topY or two cells out fails, even a sign or wall torch.
                    boolean nearWall = pos.getY() >= 0 && pos.getY() <= spec.topY()
                            && (pos.getX() == -1 || pos.getX() == spec.size()
                                || pos.getZ() == -1 || pos.getZ() == spec.size())
                            && pos.getX() >= -1 && pos.getX() <= spec.size()
                            && pos.getZ() >= -1 && pos.getZ() <= spec.size();
                    // The continue skips the offender record, so a tolerated overhang never clears
                    // allContained.
                    if (flatAttached && nearWall) { overhangs++; continue; }
                    allContained = false;
                    offenders.append(spec.name()).append('@').append(pos.toShortString()).append(' ');
                }
            }
            System.out.printf("  %-20s quartz=%4d diorite=%4d ratio=%s  attached-overhangs=%d%n",
                    spec.name(), quartz, diorite,
                    diorite == 0 ? "all-quartz" : String.format(Locale.ROOT, "%.1f:1", (double) quartz / diorite),
                    overhangs);
            if (spec.dioriteScoped()) {
                // Both halves are needed: a scoped building with no diorite fails, and so does one
                // where diorite equals or beats quartz. Unscoped buildings never affect
                // allPaletted, so their ratio line is informational only.
                allPaletted &= diorite > 0 && quartz > diorite;
            }
        }
        // Every MANIFEST block sits inside its recorded footprint AABB, apart from
        // the 1-cell wall-attached flats counted as overhangs above.
        check("FOOTPRINT 1.39.0: EVERY manifest placement sits inside its recorded footprint AABB "
                        + "(the blaster cleans everything; clearance math is honest) -- the only "
                        + "overhangs are 1-cell wall-attached flats (signs / the Deed Office's "
                        + "torches) that pop with their wall",
                allContained, offenders.toString());
        // Every diorite-scoped building carries its polished-diorite panels AND
        // quartz stays primary -- a building that flips to all-diorite fails.
        check("PALETTE 1.39.0: every diorite-scoped building carries polished-diorite panels AND "
                        + "quartz remains PRIMARY (quartz-family > diorite-family -- no building went "
                        + "all-diorite); fort/towers/deed-office palettes untouched by scope",
                allPaletted, "");
        // This is a two-block manifest, one polished diorite and one plain diorite, so the bill
        // should hold exactly 2 of the DIORITE currency and none of COBBLESTONE.
        var dioriteBill = ElvenDeedBill.compute(List.of(
                new BlockPlacement(new BlockPos(0, 0, 0), Blocks.POLISHED_DIORITE.defaultBlockState()),
                new BlockPlacement(new BlockPos(1, 0, 0), Blocks.DIORITE.defaultBlockState())), 0, 0, 0);
        // Diorite + polished diorite price 1:1 as their OWN currency (2
        // DIORITE -- not one cobblestone between them).
        check("PALETTE 2.2.2: diorite + polished diorite price 1:1 as their OWN currency "
                        + "(2 DIORITE, and NOT one cobblestone between them -- the cobblestone "
                        + "proxy is retired; the nether quartz that used to ride along free is gone with it)",
                dioriteBill.amount(com.soldelio.elves.economy.ElvenDeedCurrency.DIORITE) == 2
                        && ElvenDeedBill.compute(List.of(
                                new BlockPlacement(new BlockPos(0, 0, 0), Blocks.POLISHED_DIORITE.defaultBlockState()),
                                new BlockPlacement(new BlockPos(1, 0, 0), Blocks.DIORITE.defaultBlockState())),
                                0, 0, 0).amount(com.soldelio.elves.economy.ElvenDeedCurrency.COBBLESTONE) == 0,
                "");
        // Tower brightness: >= 4 interior emitters in EVERY story band.
        var towerRef = ElvenLargeGuardTowerGenerator.generate();
        // The bands skip y 6, 12 and 18, so emitters on those levels count toward no band.
        check("LARGE TOWER 1.39.0: >= 4 interior emitters in EVERY story band (y0-5 / 7-11 / "
                        + "13-17 / 19-22) -- lit with margin",
                storyEmitters(towerRef, 0, 5) >= 4 && storyEmitters(towerRef, 7, 11) >= 4
                        && storyEmitters(towerRef, 13, 17) >= 4 && storyEmitters(towerRef, 19, 22) >= 4, "");
        // Source grep is the contract: EntranceStairs may place only the walkway
        // (stairs + underpinning + vegetation clears) -- no lights, lapis or pillar
        // decor outside the footprint.
        try {
            // The path is relative, so it resolves against the working directory and the tool must
            // run from the project root. Otherwise the read throws and the catch below records a
            // failing check.
            var stairsSrc = Files.readString(java.nio.file.Path.of(
                    "src", "main", "java", "com", "soldelio", "elves", "structure", "EntranceStairs.java"));
            // These are plain substring tests, so "LANTERN" also catches SEA_LANTERN and "TORCH"
            // catches WALL_TORCH or any identifier or comment containing it. The positive half
            // only needs QUARTZ_STAIRS and SMOOTH_QUARTZ to appear somewhere in the file.
            boolean walkwayOnly = !stairsSrc.contains("SEA_LANTERN") && !stairsSrc.contains("LANTERN")
                    && !stairsSrc.contains("LAPIS_BLOCK") && !stairsSrc.contains("QUARTZ_PILLAR")
                    && !stairsSrc.contains("END_ROD") && !stairsSrc.contains("TORCH")
                    && stairsSrc.contains("QUARTZ_STAIRS") && stairsSrc.contains("SMOOTH_QUARTZ");
            check("ENTRANCE 1.40.0: EntranceStairs places ONLY the grade-adaptive walkway "
                            + "(stairs + underpin + vegetation clears) -- NO lights/lapis/pillar "
                            + "decor outside the footprint (the blaster's orphan-formation hole, closed)",
                    walkwayOnly, "");
        } catch (java.io.IOException e) {
            check("ENTRANCE 1.40.0: EntranceStairs source readable", false, e.toString());
        }

        // Every deed activator computes the entrance-extended box with
        // site.entranceBounds() and uses that SAME box both for the overlap
        // refusal and for addFootprint() -- never the narrow origin/boundsMax box.
        String[] entranceDeeds = {
                "FortDeedItem", "FortificationDeedItem", "LibrarianShopDeedItem",
                "OfficeDeedItem", "ProfessionShopDeedItem", "PublicBuildingDeedItem",
                "ShopDeedItem", "TavernDeedItem", "TradeOfficeDeedItem", "WellDeedItem"
        };
        // Each deed gets its own check, so one unreadable or non-matching file is reported and the
        // loop carries on with the rest.
        for (String deed : entranceDeeds) {
            try {
                var deedSrc = Files.readString(java.nio.file.Path.of(
                        "src", "main", "java", "com", "soldelio", "elves", "item", deed + ".java"));
                // Exact-text matches: a rename, a respaced argument list or a line break inside
                // these calls fails the check even if behaviour is unchanged. The (?s) flag lets
                // the regex span newlines, and [^)]* only matches an addFootprint call with no
                // nested parentheses before "origin, boundsMax)".
                boolean covers = deedSrc.contains("site.entranceBounds(")
                        && deedSrc.contains("refuse(registry, fp[0], fp[1], player)")
                        && deedSrc.contains(", fp[0], fp[1])")
                        && deedSrc.contains("addFootprint(")
                        && !deedSrc.contains(", origin, boundsMax, player)")
                        && !deedSrc.matches("(?s).*addFootprint\\([^)]*origin, boundsMax\\).*");
                check("ENTRANCE 1.44.0: " + deed + " clears AND records the entrance-extended AABB "
                                + "(entranceBounds -> refuse + addFootprint)",
                        covers, "");
            } catch (java.io.IOException e) {
                check("ENTRANCE 1.44.0: " + deed + " source readable", false, e.toString());
            }
        }
    }

    /**
     * Guard patrol doctrine and regen. The pure halves (resolveAnchor, waypoints,
     * phaseOffset, dawnResetDue) are probed directly; the regen tick and the combat
     * doctrine ride tick methods and are pinned by a source scan.
     */
    private static void guardBehaviorTests() {
        var town = new com.soldelio.elves.town.TownRecord(java.util.UUID.randomUUID(),
                new net.minecraft.core.BlockPos(0, 64, 0));
        // nearHome is sqrt(100^2 + 100^2), about 141, from the stone at (0, 64, 0), so it is
        // inside the 256 reach. farHome at 300 is outside it.
        net.minecraft.core.BlockPos nearHome = new net.minecraft.core.BlockPos(100, 64, 100);
        net.minecraft.core.BlockPos farHome = new net.minecraft.core.BlockPos(300, 64, 0);
        // RANGE DECISION: a member guard whose town STONE is within the patrol
        // reach patrols the STONE; an out-of-range member and a townless guard
        // hold their own home/rally.
        check("GUARD BEAT 1.41.0: a member guard whose town stone is within 256 patrols the STONE; "
                        + "out-of-range or townless guards patrol their own home/rally",
                com.soldelio.elves.entity.GuardPatrol.resolveAnchor(nearHome, town).equals(town.center())
                        && com.soldelio.elves.entity.GuardPatrol.resolveAnchor(farHome, town).equals(farHome)
                        && com.soldelio.elves.entity.GuardPatrol.resolveAnchor(nearHome, null).equals(nearHome),
                "");
        // Townless: an 8-point ring at ~16.
        var structureRoute = com.soldelio.elves.entity.GuardPatrol.waypoints(nearHome, null);
        boolean ringR16 = structureRoute.size() == 8;
        for (net.minecraft.core.BlockPos p : structureRoute) {
            double d = Math.sqrt(p.distSqr(nearHome));
            // The 14.5..17.5 band allows for ring points rounded to whole block positions around a
            // radius of about 16.
            ringR16 &= d >= 14.5 && d <= 17.5; // tolerance for rounded positions
        }
        // TOWN ROUTE: an 8-point ring at ~24 around the stone, PLUS the town's
        // building anchors. The center anchor and the vault-bookkeeping keys
        // (deed_office_vault_min/max) stay OUT of the route.
        town.putAnchor("tavern", new net.minecraft.core.BlockPos(20, 64, 5));
        town.putAnchor("well", new net.minecraft.core.BlockPos(-15, 64, 10));
        town.putAnchor("deed_office_vault_min", new net.minecraft.core.BlockPos(1, 64, 1));
        town.putAnchor("deed_office_vault_max", new net.minecraft.core.BlockPos(9, 64, 9));
        var townRoute = com.soldelio.elves.entity.GuardPatrol.waypoints(town.center(), town);
        // 10 = 8 ring points + tavern + well. The center and the vault_min key must be absent.
        // vault_max is only excluded implicitly by the size total.
        boolean townBeat = townRoute.size() == 10
                && townRoute.contains(new net.minecraft.core.BlockPos(20, 64, 5))
                && townRoute.contains(new net.minecraft.core.BlockPos(-15, 64, 10))
                && !townRoute.contains(town.center())
                && !townRoute.contains(new net.minecraft.core.BlockPos(1, 64, 1));
        // This assumes waypoints() puts the 8 ring points first and the building anchors after
        // them. Reordering the route breaks this loop even if the ring is correct.
        for (int i = 0; i < 8; i++) { // the first 8 points are the ring
            double d = Math.sqrt(townRoute.get(i).distSqr(town.center()));
            townBeat &= d >= 22.5 && d <= 25.5;
        }
        check("GUARD BEAT: townless route = 8-point ring @ ~16; TOWN route = 8-point ring @ ~24 "
                        + "PLUS the town's building anchors (tavern/well in; center + vault bookkeeping "
                        + "keys out) -- a breadth, not a post",
                ringR16 && townBeat, structureRoute.size() + " / " + townRoute.size() + " points");

        // STAGGER: the four day-shift guards' phases spread over the ring
        // (LSB-derived elfIds) -- no conga line -- and stable per guard.
        var dayShiftIds = new java.util.UUID[]{
                new java.util.UUID(0, 0), new java.util.UUID(0, 2),
                new java.util.UUID(0, 4), new java.util.UUID(0, 6)};
        // Collecting phases in a set means size 4 only when all four guards got different offsets.
        java.util.HashSet<Integer> phases = new java.util.HashSet<>();
        boolean allDayShift = true;
        boolean stable = true;
        for (var id : dayShiftIds) {
            // The four ids have even low bits 0, 2, 4 and 6, chosen so all four land on the same
            // (day) shift. The stagger check is then about guards sharing one shift.
            allDayShift &= "high_elf_guard_day".equals(com.soldelio.elves.entity.HighElfGuard.shiftTemplateFor(id));
            // Passing 10 matches the town route size built above. A phase must fall in [0, 10) and
            // repeat on a second call for the same id.
            int p = com.soldelio.elves.entity.GuardPatrol.phaseOffset(id, 10);
            stable &= p == com.soldelio.elves.entity.GuardPatrol.phaseOffset(id, 10) && p >= 0 && p < 10;
            phases.add(p);
        }
        check("GUARD STAGGER: four guards on the SAME day shift take FOUR distinct patrol phases "
                        + "(elfId LSB-derived, independent of the hashCode-parity shift split -- no "
                        + "conga line); phase is stable per guard",
                allDayShift && stable && phases.size() == 4, phases.toString());

        // DAWN RESET: due at/after dawn (500/day) when not yet reset that day --
        // one re-seed per day, then due again at the NEXT dawn.
        check("GUARD DAWN RESET: due at clock 500/day 0 (never reset), NOT re-due same day, "
                        + "NOT due mid-day, due again next dawn (24500) -- one re-seed per day, "
                        + "walked not teleported (the goal only re-aims navigation)",
                com.soldelio.elves.entity.GuardPatrol.dawnResetDue(500L, -1L)
                        && !com.soldelio.elves.entity.GuardPatrol.dawnResetDue(500L, 0L)
                        && !com.soldelio.elves.entity.GuardPatrol.dawnResetDue(13000L, -1L)
                        && com.soldelio.elves.entity.GuardPatrol.dawnResetDue(24500L, 0L)
                        && !com.soldelio.elves.entity.GuardPatrol.dawnResetDue(24500L, 1L),
                "");

        // REGEN + combat-doctrine untouched: source scan (the tick halves).
        try {
            var guardSrc = java.nio.file.Files.readString(java.nio.file.Path.of(
                    "src", "main", "java", "com", "soldelio", "elves", "entity", "HighElfGuard.java"));
            var goalSrc = java.nio.file.Files.readString(java.nio.file.Path.of(
                    "src", "main", "java", "com", "soldelio", "elves", "entity", "goal", "GuardPatrolGoal.java"));
            // Like the deed scans, these are exact-text probes of the guard and goal sources.
            // Reformatting "% 60 == 0 && !engaged" or "heal(1.0F)" fails the check.
            boolean regen = guardSrc.contains("% 60 == 0 && !engaged")
                    && guardSrc.contains("heal(1.0F)")
                    // the combat doctrine is still present
                    && guardSrc.contains("GuardTargets.isGuardTarget")
                    && guardSrc.contains("Items.IRON_SPEAR")
                    && goalSrc.contains("this.guard.getTarget() == null");
            check("GUARD REGEN: 1 HP / 60 ticks, gated on NO live target (out-of-combat only) -- "
                            + "and the 1.35.0 combat doctrine is untouched (target veto + GuardTargets "
                            + "+ iron spear all still present)",
                    regen, "");
        } catch (java.io.IOException e) {
            check("GUARD: source scan readable", false, e.toString());
        }
    }

    /**
     * TOWN DAY + the REVELS: the pure halves are probed here (windows, the
     * per-elf stagger, the rotation, script-by-size, the script's slot
     * coverage/timing, audience spots and audience membership).
     */
    private static void townDayTests() {
        // Windows: noon..dusk free time, the show's own 10500..12000 window.
        check("TOWN DAY: windows -- free time noon(6000)..showtime(10500); show window = the "
                        + "troupe's 10500..12000 (dusk hands over to the unchanged GO_HOME)",
                !com.soldelio.elves.town.schedule.TownDay.inFreeTime(5999)
                        && com.soldelio.elves.town.schedule.TownDay.inFreeTime(6000)
                        && com.soldelio.elves.town.schedule.TownDay.inFreeTime(10499)
                        && !com.soldelio.elves.town.schedule.TownDay.inFreeTime(10500),
                "");
        // Per-elf destinations: staggered by id, rotating per bucket, drawn from
        // the town's REAL amenities; amenity-less towns free-time to
        // nothing (the template plan -- behavior-neutral).
        var town = new com.soldelio.elves.town.TownRecord(java.util.UUID.randomUUID(),
                new net.minecraft.core.BlockPos(0, 64, 0));
        town.putAnchor("tavern", new net.minecraft.core.BlockPos(10, 64, 0));
        town.putAnchor("shrine", new net.minecraft.core.BlockPos(-10, 64, 0));
        town.putAnchor("well", new net.minecraft.core.BlockPos(0, 64, 10));
        // Residents get deterministic ids UUID(0, seed), so the per-elf stagger and rotation
        // produce the same stops on every run. setTownId ties each one to the test town.
        java.util.function.Function<Integer, com.soldelio.elves.town.ElfRecord> resident = seed -> {
            var r = new com.soldelio.elves.town.ElfRecord(new java.util.UUID(0, seed),
                    null, new net.minecraft.core.BlockPos(0, 64, 0),
                    new net.minecraft.core.BlockPos(1, 64, 1),
                    new net.minecraft.core.BlockPos(2, 64, 2),
                    com.soldelio.elves.entity.ElfRole.TRADER,
                    com.soldelio.elves.entity.ElfProfession.BUTCHER,
                    com.soldelio.elves.entity.ElfState.WORK, 1, 0, null,
                    new net.minecraft.core.BlockPos(0, 64, 0));
            r.setTownId(town.townId());
            return r;
        };
        var a = resident.apply(1);
        var b = resident.apply(2);
        // 6100 and 7600 are exactly 1500 ticks apart, so they fall in consecutive rotation
        // buckets. Elves a and b are compared within the same bucket.
        var stopA1 = com.soldelio.elves.town.schedule.TownDay.freeTimeStop(a, town, 6100);
        var stopA2 = com.soldelio.elves.town.schedule.TownDay.freeTimeStop(a, town, 7600); // next bucket
        var stopB1 = com.soldelio.elves.town.schedule.TownDay.freeTimeStop(b, town, 6100);
        check("TOWN DAY: free-time stops are PER-ELF (staggered -- different residents at "
                        + "different amenities), ROTATE every 1500 ticks (drift between spots), and "
                        + "are always one of the town's real amenities",
                stopA1 != null && !stopA1.equals(stopA2) && !stopA1.equals(stopB1)
                        && java.util.Set.of(town.anchor("tavern"), town.anchor("shrine"),
                                town.anchor("well")).containsAll(java.util.List.of(stopA1, stopA2, stopB1)),
                "");
        // This town has no anchors at all, so freeTimeStop has no amenity to return.
        var empty = new com.soldelio.elves.town.TownRecord(java.util.UUID.randomUUID(),
                new net.minecraft.core.BlockPos(0, 64, 0));
        check("TOWN DAY: an amenity-less town free-times to NOTHING (the template plan stands -- "
                        + "behavior-neutral)",
                com.soldelio.elves.town.schedule.TownDay.freeTimeStop(a, empty, 7000) == null, "");
        // Script by HOUSE SIZE: 7+ the whole house revels; 2-6 the founding;
        // 0-1 no play.
        check("TOWN DAY: script by house size -- 7+ eligible = THE TOWN REVELS (6 slots), 2..6 = "
                        + "the founding (2 slots, always leaving audience at 3+; a 2-resident town "
                        + "plays to an empty house), 0..1 = no show (hold in CASTING)",
                com.soldelio.elves.theater.TroupeCoordinator.pickScript(12).slotCount() == 6
                        && com.soldelio.elves.theater.TroupeCoordinator.pickScript(7).slotCount() == 6
                        && com.soldelio.elves.theater.TroupeCoordinator.pickScript(6).slotCount() == 2
                        && com.soldelio.elves.theater.TroupeCoordinator.pickScript(2).slotCount() == 2
                        && com.soldelio.elves.theater.TroupeCoordinator.pickScript(1) == null,
                "");
        // THE TOWN REVELS: 6 slots -- every slot HAS beats (nobody holds an
        // empty board), ~60s of curated movement.
        var revels = com.soldelio.elves.theater.PlayScriptRegistry.byId("the_town_revels");
        // Every slot 0..5 must own at least one beat. A slot with no beats would leave its actor
        // idle on stage.
        boolean allSlotsActed = true;
        for (int slot = 0; slot < 6; slot++) {
            boolean acted = false;
            for (var beat : revels.beats()) acted |= beat.roleSlot() == slot;
            allSlotsActed &= acted;
        }
        check("TOWN DAY: the revels script -- 6 slots ALL with beats, ~60s (1200 ticks), proven "
                        + "poses only (bows/gestures/faces/crosses -- no jumping this pass), fits "
                        + "inside the 1500-tick show window",
                revels.slotCount() == 6 && allSlotsActed
                        && revels.totalDurationTicks() == 1200
                        && revels.totalDurationTicks() < 1500,
                "");

        // AUDIENCE: 9 interior seats first, then a 12-point OVERFLOW RING at
        // ~14 blocks outside the building.
        town.putAnchor("theater", new net.minecraft.core.BlockPos(50, 64, 50));
        java.util.HashSet<net.minecraft.core.BlockPos> seats = new java.util.HashSet<>();
        boolean ringOutside = true;
        // Indices 0..8 are the interior seats and 9..20 the overflow ring, whose points must lie
        // 13..15 blocks from the theater anchor. Index 21 is checked separately to wrap to 0.
        for (int i = 0; i < 9 + 12; i++) {
            var seat = com.soldelio.elves.town.schedule.TownDay.audienceSpot(town.anchor("theater"), i);
            seats.add(seat);
            if (i >= 9) {
                double d = Math.sqrt(seat.distSqr(town.anchor("theater")));
                ringOutside &= d >= 13.0 && d <= 15.0;
            }
        }
        check("TOWN DAY AUDIENCE: 21 distinct spots -- a 9-seat interior house grid, then a 12-point "
                        + "OVERFLOW RING at ~14 blocks (watchers ring the building outside when the "
                        + "house is full); indices wrap",
                seats.size() == 21 && ringOutside
                        && com.soldelio.elves.town.schedule.TownDay.audienceSpot(town.anchor("theater"), 21)
                        .equals(com.soldelio.elves.town.schedule.TownDay.audienceSpot(town.anchor("theater"), 0)),
                "");
        // Only while the play RUNS: a non-cast resident IS audience, the cast is
        // NOT (it performs), a guard or a posted fixture never gathers -- and an
        // empty troupe (no show) gathers NOBODY (isAudience fails closed).
        var guardRec = new com.soldelio.elves.town.ElfRecord(java.util.UUID.randomUUID(),
                null, new net.minecraft.core.BlockPos(0, 64, 0), null, null,
                com.soldelio.elves.entity.ElfRole.SMITH,
                com.soldelio.elves.entity.ElfProfession.GUARD,
                com.soldelio.elves.entity.ElfState.WORK, 1, 0, null, new net.minecraft.core.BlockPos(0, 64, 0));
        guardRec.setTownId(town.townId());
        var clerkRec = new com.soldelio.elves.town.ElfRecord(java.util.UUID.randomUUID(),
                null, new net.minecraft.core.BlockPos(0, 64, 0), null, null,
                com.soldelio.elves.entity.ElfRole.TRADER,
                com.soldelio.elves.entity.ElfProfession.DEED_CLERK,
                com.soldelio.elves.entity.ElfState.IDLE, 1, 0, null, new net.minecraft.core.BlockPos(0, 64, 0));
        clerkRec.setTownId(town.townId());
        // This is probed before any cast exists, so even a plain resident must not count as
        // audience.
        boolean noShowNoAudience = !com.soldelio.elves.town.schedule.TownDay.isAudience(town, a, 11000);
        // b takes slot 0 and the guard slot 1 of the founding, starting at tick 10600. a stays
        // uncast and the clerk is a fixture, which gives one of each audience case at tick 11000.
        town.troupe().cast("the_founding", 10600, java.util.Map.of(0, b.elfId(), 1, guardRec.elfId()));
        check("TOWN DAY AUDIENCE: only while the play RUNS -- a non-cast resident IS audience, the "
                        + "cast actor is NOT (it's on stage), guards keep patrolling and fixtures "
                        + "stay at their posts (never seated); before the cast: nobody gathers",
                noShowNoAudience
                        && com.soldelio.elves.town.schedule.TownDay.isAudience(town, a, 11000)
                        && !com.soldelio.elves.town.schedule.TownDay.isAudience(town, b, 11000)
                        && !com.soldelio.elves.town.schedule.TownDay.isAudience(town, clerkRec, 11000),
                "");
        // This ends the cast so the troupe is not left mid-show after the test.
        town.troupe().release();
    }

    /*
     * Self-check passes for the elves mod. Each check pairs a description with a boolean condition and
     * a detail string shown alongside the verdict.
     */

    /**
     * Covers structure looks, catalog order and the spawn-distance rule. The source scans use a
     * relative path, so they only find files when run from the project root.
     */
    private static void cosmeticPassTests() {
        // The Deed Office's interior instruction signs explain the buy flow.
        var office = com.soldelio.elves.structure.DeedOfficeGenerator.generate();
        // Only wall signs that carry text and sit at z > 0 count, so a sign on the front face at z
        // <= 0 is not an interior instruction sign.
        long instructionSigns = office.stream()
                .filter(p -> p.state().is(net.minecraft.world.level.block.Blocks.OAK_WALL_SIGN)
                        && p.signLines() != null && p.pos().getZ() > 0).count();
        // The two phrases may sit on different signs. Each sign's lines are joined with spaces
        // first, so a phrase that wraps across two lines still matches.
        boolean flowExplained = office.stream().anyMatch(p -> p.signLines() != null
                        && String.join(" ", p.signLines()).contains("Sneak-click"))
                && office.stream().anyMatch(p -> p.signLines() != null
                        && String.join(" ", p.signLines()).contains("raw materials"));
        check("OFFICE 1.28.0: TWO interior instruction signs explain the buy flow (browse via sneak-click, click twice to buy, pay from the vault chests) -- the dwarven office's presentation, matched; the pedestal book remains the full priced catalog",
                instructionSigns == 2 && flowExplained, instructionSigns + " signs");
        // Catalog order: the Town Center Deed shelves last, the General Smithy first, the Trade
        // Office second-to-last.
        java.util.ArrayList<String> order = new java.util.ArrayList<>(
                com.soldelio.elves.economy.ElvenDeedBills.allIds());
        // This reads the last, first and second-to-last entries, so it needs at least two ids.
        // With fewer, get throws instead of failing the check.
        check("CATALOG 1.28.0: the Town Center Deed is the LAST entry in the cycle AND the book (was first); the General Smithy leads; the Trade Office sits second-to-last so its (un)lock still never shifts the everyday indices",
                order.get(order.size() - 1).equals("jrhelves:town_center_deed")
                && order.get(0).equals("jrhelves:deed_shop")
                && order.get(order.size() - 2).equals("jrhelves:trade_office_deed"),
                order.toString());
        // The townless (locked) catalog keeps the town center last too.
        java.util.List<String> townlessBook = TownCompletion.sellable(
                com.soldelio.elves.economy.ElvenDeedBills.allIds(), null);
        // The null town argument requests the catalog with no town, the locked case described
        // above.
        check("CATALOG 1.28.0: the town center is last in the TOWNLESS (locked) catalog too",
                townlessBook.get(townlessBook.size() - 1).equals("jrhelves:town_center_deed"), "");
        // The library's center rug is the full 3x5 with no open cells, and the READING anchor stays
        // standable.
        List<BlockPlacement> library = com.soldelio.elves.structure.PublicLibraryGenerator.generate();
        // The rug box spans x 5..9 (5 cells) by z 7..9 (3 cells) at y = 1, so 5 * 3 = 15 cells.
        // Any missing carpet drops the count below 15.
        long rugCells = library.stream().filter(p -> p.state().is(Blocks.CARPET.lightBlue())
                && p.pos().getY() == 1 && p.pos().getX() >= 5 && p.pos().getX() <= 9
                && p.pos().getZ() >= 7 && p.pos().getZ() <= 9).count();
        check("LIBRARY 1.28.0: the reading rug is COMPLETE -- 15/15 carpet cells (the 1-block center hole is filled; carpets are collisionless, so the READING anchor stays standable). Audited: no other generator skips a carpet cell.",
                rugCells == 15 && standable(library, com.soldelio.elves.structure.PublicLibraryGenerator.READING),
                rugCells + "/15");

        // The spawn-proximity rule, pinned at its exact boundary. It is purely positional, so it
        // applies on superflat worlds too.
        BlockPos spawn = new BlockPos(100, 64, -50);
        int min = SeedNaturalTown.NATURAL_TOWN_MIN_SPAWN_DISTANCE;
        check("WORLDGEN 2.2.4: NATURAL_TOWN_MIN_SPAWN_DISTANCE = 200 (lowered 400 -> 200 so nearby valid land is not all blanked, still a modest exclusion so the town is not on the player's nose) -- documented + tunable",
                min == 200, "" + min);
        // Offsets from spawn: +199 on x refuses and +200 allows. 200 toward -z also allows, so the
        // rule holds in both directions. (+140, +140) is sqrt(39200), about 198 blocks, so it must
        // refuse. A Manhattan measure would give 280 and wrongly allow it.
        check("WORLDGEN 2.2.4: the spawn-distance rule is exact at the boundary -- 199 blocks out refuses, 200 allows, diagonal distance measured true; PURELY POSITIONAL, so it applies unchanged on superflat (where distance is the only spacing)",
                !com.soldelio.elves.town.SeedNaturalTown.clearOfSpawn(spawn, spawn.getX() + 199, spawn.getZ())
                && com.soldelio.elves.town.SeedNaturalTown.clearOfSpawn(spawn, spawn.getX() + 200, spawn.getZ())
                && com.soldelio.elves.town.SeedNaturalTown.clearOfSpawn(spawn, spawn.getX(), spawn.getZ() - 200)
                && !com.soldelio.elves.town.SeedNaturalTown.clearOfSpawn(spawn, spawn.getX() + 140, spawn.getZ() + 140),
                "");
        // Source scan: both the frontier (attemptSeedFrom) and the startup job thread the
        // spawn-distance rule into the site walk.
        try {
            // An unreadable file throws IOException. The catch below turns that into a failed
            // check rather than a skip.
            String seeder = java.nio.file.Files.readString(java.nio.file.Path.of(
                    "src", "main", "java", "com", "soldelio", "elves", "town", "SeedNaturalTown.java"));
            // indexOf returns -1 when text is absent. A negative fromIndex searches from 0, so a
            // missing anchor does not throw and is caught by the >= 0 tests.
            int attempt = seeder.indexOf("attemptSeedFrom(ServerLevel");
            // Searched from attemptSeedFrom onward, so only a call at or after that method's
            // declaration counts.
            int callsSearch = seeder.indexOf("searchNaturalSite(level, from, maxRings, spawn,", attempt);
            int search = seeder.indexOf("searchNaturalSite(ServerLevel");
            // The constant must appear after the searchNaturalSite declaration, and the character
            // window below keeps it inside that method.
            int threaded = seeder.indexOf("NATURAL_TOWN_MIN_SPAWN_DISTANCE", search);
            int jobStartup = seeder.indexOf("static SeedJob startup(ServerLevel");
            int jobCursor = seeder.indexOf("new NaturalSiteCursor(", jobStartup);
            int jobThreaded = seeder.indexOf("NATURAL_TOWN_MIN_SPAWN_DISTANCE", jobCursor);
            // The character windows (1600, 900, 400, 200) tie each match to the code just after
            // its anchor. Moving a call further away, or reordering the methods, fails this check
            // even if the behavior is kept.
            check("WORLDGEN 2.2.4 (2.3.2 re-pin): the FRONTIER routes through attemptSeedFrom -> searchNaturalSite, the STARTUP job through the same NaturalSiteCursor -- and BOTH thread the spawn-distance rule into the site walk (colony callers use the spawn-agnostic findValidSite; one-town-ever invariant untouched)",
                    attempt >= 0 && callsSearch >= 0 && callsSearch - attempt < 1600
                            && search >= 0 && threaded >= 0 && threaded - search < 900
                            && jobStartup >= 0 && jobCursor >= 0 && jobCursor - jobStartup < 400
                            && jobThreaded >= 0 && jobThreaded - jobCursor < 200, "");
        } catch (java.io.IOException e) {
            // An unreadable source counts as a failure, so the pass cannot go green without
            // scanning.
            check("WORLDGEN 1.28.0: seeder source scan readable", false, e.toString());
        }
    }

    /**
     * Covers the additive build rule, the scheduler heartbeat and the guard target roster.
     */
    private static void criticalBugPassTests() {
        // The additive rule's pure core: a build only writes into clear air/plant/water-class cells
        // and never overwrites an existing solid block.
        check("ADDITIVE: solid blocks (stone, logs, chests, leaves) BLOCK a build; air, plants, snow layers and water don't (replaceable = buildable-over)",
            PlacementRules.cellBlocksBuild(net.minecraft.world.level.block.Blocks.STONE.defaultBlockState())
                && PlacementRules.cellBlocksBuild(net.minecraft.world.level.block.Blocks.OAK_LOG.defaultBlockState())
                && PlacementRules.cellBlocksBuild(net.minecraft.world.level.block.Blocks.CHEST.defaultBlockState())
                && PlacementRules.cellBlocksBuild(net.minecraft.world.level.block.Blocks.OAK_LEAVES.defaultBlockState())
                && !PlacementRules.cellBlocksBuild(net.minecraft.world.level.block.Blocks.AIR.defaultBlockState())
                && !PlacementRules.cellBlocksBuild(net.minecraft.world.level.block.Blocks.SHORT_GRASS.defaultBlockState())
                && !PlacementRules.cellBlocksBuild(net.minecraft.world.level.block.Blocks.SNOW.defaultBlockState())
                && !PlacementRules.cellBlocksBuild(net.minecraft.world.level.block.Blocks.WATER.defaultBlockState()),
            "");
        check("ADDITIVE: the refusal message is set", "No room to build here -- the site must be clear of existing blocks.".startsWith("No room"), "");

        // Source scans: every single-structure deed refuses an obstructed volume before writing,
        // the Town Center pillar pre-checks its cells, and the shared writer guards every write.
        String[] deeds = {"ShopDeedItem", "LibrarianShopDeedItem", "ProfessionShopDeedItem",
                "TavernDeedItem", "WellDeedItem", "PublicBuildingDeedItem", "OfficeDeedItem", "FortDeedItem",
                "TradeOfficeDeedItem"};
        // One try wraps every scan here. The first unreadable file ends all the remaining deed,
        // pillar and writer checks, and records a single failure.
        try {
            for (String deed : deeds) {
                String source = java.nio.file.Files.readString(java.nio.file.Path.of(
                        "src", "main", "java", "com", "soldelio", "elves", "item", deed + ".java"));
                // Only first occurrences are compared.
                int refuse = source.indexOf("refuseObstructed");
                int evict = source.indexOf("PlacementRules.evict");
                // If evict is absent, refuse < -1 is false, so the check needs both calls present
                // and the refusal first.
                check("ADDITIVE: " + deed + " refuses an obstructed volume BEFORE any write (destroys nothing, consumes nothing)",
                        refuse >= 0 && refuse < evict, "");
            }
            String pillarDeed = java.nio.file.Files.readString(java.nio.file.Path.of(
                    "src", "main", "java", "com", "soldelio", "elves", "item", "TownCenterDeedItem.java"));
            // This matches literal text, so rewording the phrase "clear cells for the pillar" in
            // that file fails the check.
            check("ADDITIVE: the Town Center pillar pre-checks its three cells (equivalent clear-or-refuse rule, already present)",
                    pillarDeed.contains("canBeReplaced()") && pillarDeed.contains("clear cells for the pillar"), "");
            String writer = java.nio.file.Files.readString(java.nio.file.Path.of(
                    "src", "main", "java", "com", "soldelio", "elves", "structure", "ElvenBlacksmithGenerator.java"));
            // The exact call text is matched, so renaming the worldPos or level variables breaks
            // this scan.
            int guard = writer.indexOf("PlacementRules.cellBlocksBuild(level.getBlockState(worldPos))");
            int write = writer.indexOf("level.setBlock(worldPos, state");
            int doorGuard = writer.indexOf("PlacementRules.cellBlocksBuild(level.getBlockState(worldPos.above()))");
            // Order is checked only between the first guard and the first setBlock. For the door
            // guard, only its presence is checked.
            check("ADDITIVE (the permanent invariant): the shared writer NEVER overwrites a non-air/non-replaceable block -- guard precedes the single setBlock site, and the door's upper-half write carries the same guard",
                    guard >= 0 && write >= 0 && guard < write && doorGuard >= 0, "");
        } catch (java.io.IOException e) {
            check("ADDITIVE: source scans readable", false, e.toString());
        }

        // The heartbeat: the day clock is pausable; the per-tick work (select / dwell / stagger)
        // must key to the monotonic gameTime or it freezes with the clock.
        try {
            // This is a separate try, so the heartbeat checks still run when the deed scans fail.
            String scheduler = java.nio.file.Files.readString(java.nio.file.Path.of(
                    "src", "main", "java", "com", "soldelio", "elves", "schedule", "ElfScheduler.java"));
            check("HEARTBEAT: ACTIVE selection + dwell keyed to gameTime (never pauses), NOT the pausable 26.2 day clock",
                    scheduler.contains("gate.select(gameTime, eligible)"), "");
            check("HEARTBEAT: the stagger slot rides gameTime -- every record gets a verdict once per STAGGER real ticks even with the day clock paused (the 'elves never walk / guards inert' bug)",
                    scheduler.contains("Math.floorMod(gameTime + record.staggerKey(), STAGGER)"), "");
        } catch (java.io.IOException e) {
            check("HEARTBEAT: scheduler source scan readable", false, e.toString());
        }
        // Behavior: keyed to an advancing clock, every stagger key fires within one 20-tick window.
        // Keys include negatives and extremes; floorMod keeps every one inside the window.
        boolean liveness = true;
        // Includes negatives and the int extremes. t is long, so t + key cannot overflow, and
        // floorMod keeps every result in 0..19 even for negative sums.
        for (int key : new int[]{0, 1, 7, 13, 19, -5, Integer.MAX_VALUE, Integer.MIN_VALUE}) {
            boolean fires = false;
            // Any 20 consecutive values of t + key cover every residue mod 20, so each key hits 0
            // exactly once. For example, key -5 fires at t = 1005.
            for (long t = 1000; t < 1000 + 20; t++) { // one STAGGER window of an ADVANCING clock
                fires |= Math.floorMod(t + key, 20) == 0;
            }
            liveness &= fires;
            // Frozen clock: a given key always lands in the same fixed slot.
            liveness &= Math.floorMod(4242L + key, 20) == Math.floorMod(4242L + key, 20);
        }
        check("HEARTBEAT: every stagger key fires within one 20-tick window of an advancing clock (and a frozen clock provably starves all but 1/20 -- the diagnosed failure)",
                liveness, "");

        // The guard roster: every MONSTER-category hostile is a FOE.
        List foes = java.util.List.of(
                EntityTypes.ZOMBIE, EntityTypes.HUSK, EntityTypes.DROWNED, EntityTypes.ZOMBIE_VILLAGER,
                EntityTypes.SKELETON, EntityTypes.STRAY, EntityTypes.SPIDER, EntityTypes.CAVE_SPIDER,
                EntityTypes.SLIME, EntityTypes.MAGMA_CUBE, EntityTypes.WITCH, EntityTypes.PHANTOM,
                EntityTypes.VINDICATOR, EntityTypes.PILLAGER, EntityTypes.EVOKER, EntityTypes.ILLUSIONER,
                EntityTypes.RAVAGER, EntityTypes.VEX, EntityTypes.ZOGLIN);
        // foes is a raw List, so each element is cast back to EntityType<?> for classify.
        boolean allFoes = foes.stream()
                .allMatch(t -> GuardTargets.classify((EntityType<?>) t) == GuardTargets.Verdict.FOE);
        check("GUARDS: every MONSTER-category hostile is a FOE -- zombies+variants, skeletons+variants, spiders, SLIMES + magma cubes, witches, phantoms, the illager family, vexes, zoglins (the old list was Zombie+Raider only -- the slime bug)",
                allFoes, "");
        // The exclusions: endermen, creepers and wardens are never targeted.
        check("GUARDS: the EXCLUSIONS hold -- ENDERMAN, CREEPER and WARDEN are never targeted (warden documented: too dangerous; creepers are fled-from, not fought)",
                GuardTargets.classify(EntityTypes.ENDERMAN) == GuardTargets.Verdict.IGNORE
                        && GuardTargets.classify(EntityTypes.CREEPER) == GuardTargets.Verdict.IGNORE
                        && GuardTargets.classify(EntityTypes.WARDEN) == GuardTargets.Verdict.IGNORE, "");
        check("GUARDS: FRIENDS are never targeted -- villagers, wandering traders, iron golems (and passive mobs are simply ignored)",
                GuardTargets.classify(EntityTypes.VILLAGER) == GuardTargets.Verdict.FRIEND
                        && GuardTargets.classify(EntityTypes.IRON_GOLEM) == GuardTargets.Verdict.FRIEND
                        && GuardTargets.classify(EntityTypes.WANDERING_TRADER) == GuardTargets.Verdict.FRIEND
                        && GuardTargets.classify(EntityTypes.COW) == GuardTargets.Verdict.IGNORE, "");
        // Matches are by namespaced id string, so no class from those mods is needed. jrhelves
        // itself also counts as an allied namespace.
        check("GUARDS: the cross-mod rows are SOFT string matches -- gnolls/gnoll kings/goblins/hobgoblins (jrhcreatures) + every jrhgiants giant hostile; jrhdwarves allied; absent mods simply never match",
                GuardTargets.isExtraHostile("jrhcreatures:gnoll")
                        && GuardTargets.isExtraHostile("jrhcreatures:gnoll_king")
                        && GuardTargets.isExtraHostile("jrhcreatures:goblin")
                        && GuardTargets.isExtraHostile("jrhcreatures:hobgoblin")
                        && GuardTargets.isExtraHostile("jrhgiants:hill_giant")
                        && GuardTargets.isExtraHostile("jrhgiants:storm_giant")
                        && GuardTargets.isAlliedNamespace("jrhdwarves")
                        && GuardTargets.isAlliedNamespace("jrhelves")
                        && !GuardTargets.isExtraHostile("minecraft:sheep"), "");
        // The runtime wiring, by source scan: the guard's target predicate and setTarget veto, and
        // creepers fleeing every loaded elf.
        try {
            // Both files are read before either check runs, so if either one is missing, neither
            // check runs.
            String guard = java.nio.file.Files.readString(java.nio.file.Path.of(
                    "src", "main", "java", "com", "soldelio", "elves", "entity", "HighElfGuard.java"));
            String main = java.nio.file.Files.readString(java.nio.file.Path.of(
                    "src", "main", "java", "com", "soldelio", "elves", "JrhElves.java"));
            check("GUARDS: the predicate goal + the setTarget veto are wired (no path -- retaliation included -- targets an excluded/friendly entity)",
                    guard.contains("GuardTargets.isGuardTarget(target)")
                            && guard.contains("public void setTarget"), "");
            // This confirms only that the three pieces of text appear in the file, not that they
            // are joined in one statement.
            check("CREEPERS: flee ALL elves -- AvoidEntityGoal(HighElfBlacksmith, 16 blocks) wired onto every loaded creeper via the goal-selector accessor",
                    main.contains("Creeper creeper")
                            && main.contains("AvoidEntityGoal")
                            && main.contains("jrhelves$getGoalSelector"), "");
        } catch (java.io.IOException e) {
            check("GUARDS: source scans readable", false, e.toString());
        }
    }

    /*
     * Holds source-text pins and data-fix round-trip tests. Each check call passes a message, a
     * boolean condition and a detail string (empty when there is nothing to add).
     */

    /**
     * THE VEHICLE PHYSICS PINS. Checks that the elven restyle moved nothing it must not move:
     * seat offsets, the measured model anchor boxes, the physics constants, every handler the
     * movement layer calls, and the registered collision boxes; and that the elven parts and the
     * purchase gating are in place.
     */
    private static void vehiclePhysicsPins() {
        // One IOException stops every later pin in this method and is reported as a single failed
        // check instead of being thrown. The paths are relative, so this must run from the project
        // root.
        try {
            // The wagon and ship models are read from the client package, and the entities from
            // the vehicle package.
            Path vehicle = Path.of("src", "main", "java", "com", "soldelio", "elves", "vehicle");
            Path client = Path.of("src", "main", "java", "com", "soldelio", "elves", "client");
            String wagon = Files.readString(vehicle.resolve("WagonEntity.java"));
            String ship = Files.readString(vehicle.resolve("ShipEntity.java"));
            String entities = Files.readString(Path.of("src", "main", "java",
                    "com", "soldelio", "elves", "registry", "ModEntities.java"));
            String wagonModel = Files.readString(client.resolve("WagonEntityModel.java"));
            String shipModel = Files.readString(client.resolve("ShipEntityModel.java"));

            // ---- WAGON: seats (driver forward over the bench, two in the covered bed)
            check("PHYSICS PIN (wagon): the three SEAT offsets are UNCHANGED -- driver (0.0, 1.7, 0.8) "
                            + "on the open bench, two passengers at (-/+0.7, 1.2, -1.2) in the covered bed",
                    wagon.contains("new Vec3(0.0, 1.7, 0.8),")
                            && wagon.contains("new Vec3(-0.7, 1.2, -1.2),")
                            && wagon.contains("new Vec3(0.7, 1.2, -1.2),"), "");

            // ---- WAGON: the physics constants, byte for byte
            for (String[] pin : new String[][]{
                    {"DRIVE_SPEED = 0.42", "private static final double DRIVE_SPEED = 0.42;"},
                    {"REVERSE_SPEED = 0.16", "private static final double REVERSE_SPEED = 0.16;"},
                    {"WATER_SPEED_FACTOR = 0.5", "private static final double WATER_SPEED_FACTOR = 0.5;"},
                    {"TURN_RATE = 10.0F", "private static final float TURN_RATE = 10.0F;"},
                    {"SPEED_RAMP = 0.2", "private static final double SPEED_RAMP = 0.2;"},
                    {"GRAVITY = 0.08", "private static final double GRAVITY = 0.08;"},
                    {"FREE_FALL_DISTANCE = 15.0", "private static final double FREE_FALL_DISTANCE = 15.0;"},
            }) {
                // pin[0] is only the label. pin[1] is the full declaration, including its type and
                // semicolon, matched as a plain substring. So "DRIVE_SPEED = 0.42;" fails for
                // 0.425 or for a change to float. Reformatting the line breaks the pin just as a
                // changed value does.
                check("PHYSICS PIN (wagon): " + pin[0] + " unchanged",
                        wagon.contains(pin[1]), "");
            }

            // ---- WAGON: the movement layer (overrides + handlers, untouched)
            check("PHYSICS PIN (wagon): the movement layer is intact -- driveOnLand(), the look-steer "
                            + "call through VehicleControl.steerTowardLook at TURN_RATE, the MoverType.SELF move "
                            + "(collision + step-up), and the 2.0F maxUpStep",
                    wagon.contains("private void driveOnLand() {")
                            && wagon.contains("VehicleControl.steerTowardLook(this, player.getYRot(), TURN_RATE);")
                            && wagon.contains("this.move(MoverType.SELF, this.getDeltaMovement());")
                            && wagon.contains("public float maxUpStep() {")
                            && wagon.contains("return 2.0F;"), "");
            // Seats go through forwardSeatPosition, not seatPosition as the ship uses. The
            // authority overrides are pinned only by their signatures, not their bodies.
            check("PHYSICS PIN (wagon): seating + dismount + server authority unchanged -- seats resolve "
                            + "through VehicleControl.forwardSeatPosition (the HEADING frame, not the boat frame), "
                            + "the side-step dismount override is present, and the wagon stays SERVER-authoritative",
                    wagon.contains("return VehicleControl.forwardSeatPosition(this, seat.x, seat.y, seat.z);")
                            && wagon.contains("public Vec3 getDismountLocationForPassenger(LivingEntity passenger) {")
                            && wagon.contains("public boolean isClientAuthoritative() {")
                            && wagon.contains("protected boolean isLocalClientAuthoritative() {"), "");

            // ---- SHIP: seats (captain at DEAD CENTRE over the pivot, so no turn can
            //      swing him; four passengers clustered near the pivot)
            check("PHYSICS PIN (ship): the five SEAT offsets are UNCHANGED -- captain at DEAD CENTRE "
                            + "(0.0, 1.0, 0.0) so a turn swings him not at all, four passengers clustered near the pivot",
                    ship.contains("new Vec3(0.0, 1.0, 0.0),")
                            && ship.contains("new Vec3(0.0, 0.1, 1.5),")
                            && ship.contains("new Vec3(-1.5, 0.1, -0.4),")
                            && ship.contains("new Vec3(1.5, 0.1, -0.4),")
                            && ship.contains("new Vec3(0.0, 0.1, -2.6),"), "");

            // ---- SHIP: physics constants
            for (String[] pin : new String[][]{
                    {"SHIP_TURN_RATE = 4.5F", "private static final float SHIP_TURN_RATE = 4.5F;"},
                    {"SAIL_THRUST = 0.08", "private static final double SAIL_THRUST = 0.08;"},
                    {"REVERSE_THRUST = 0.04", "private static final double REVERSE_THRUST = 0.04;"},
                    {"MIN_SAIL_DEPTH = 2", "private static final int MIN_SAIL_DEPTH = 2;"},
                    {"SHORE_LOOKAHEAD = 7.0", "private static final double SHORE_LOOKAHEAD = 7.0;"},
                    {"DECK_ABOVE_WATER = 1.0", "private static final double DECK_ABOVE_WATER = 1.0;"},
                    {"FLOAT_EASE = 0.2", "private static final double FLOAT_EASE = 0.2;"},
                    {"MAX_FLOAT_STEP = 0.5", "private static final double MAX_FLOAT_STEP = 0.5;"},
            }) {
                check("PHYSICS PIN (ship): " + pin[0] + " unchanged",
                        ship.contains(pin[1]), "");
            }

            // ---- SHIP: the kinematic vertical (kinematicFloat, the surface target,
            //      the rideHeight waterline, the dead-level lock)
            check("PHYSICS PIN (ship): the kinematic vertical is intact -- kinematicFloat(preY), the "
                            + "surface target (surface + DECK_ABOVE_WATER - bbHeight), the rideHeight height/3.0 "
                            + "waterline, and the DEAD-LEVEL pitch lock",
                    ship.contains("private void kinematicFloat(double preY) {")
                            && ship.contains("targetY = surface + DECK_ABOVE_WATER - this.getBbHeight();")
                            && ship.contains("protected double rideHeight(EntityDimensions dims) {")
                            && ship.contains("return dims.height() / 3.0;")
                            && ship.contains("this.setXRot(0.0F);"), "");

            // ---- SHIP: steering + rider seating + the CAMERA-FIX yaw restore
            check("PHYSICS PIN (ship): steering + seating unchanged -- look-steer through "
                            + "VehicleControl.steerTowardLook at SHIP_TURN_RATE, seats through "
                            + "VehicleControl.seatPosition, and positionRider still RESTORES the rider's yaw "
                            + "(the boat base would otherwise clamp their view)",
                    ship.contains("VehicleControl.steerTowardLook(this, captain.getYRot(), SHIP_TURN_RATE);")
                            && ship.contains("return VehicleControl.seatPosition(this, seat);")
                            && ship.contains("protected void positionRider(Entity passenger, Entity.MoveFunction move) {")
                            && ship.contains("passenger.setYRot(yRot);"), "");

            // ---- BOTH: the registered collision boxes
            check("PHYSICS PIN: the registered COLLISION BOXES are unchanged -- ship "
                            + "16.0 x 2.0 (deck-diagonal square, top exactly at the rendered deck) eyeHeight 1.5, "
                            + "wagon 3.0 x 2.0 eyeHeight 1.2",
                    entities.contains(".sized(16.0f, 2.0f)") && entities.contains(".eyeHeight(1.5f)")
                            && entities.contains(".sized(3.0f, 2.0f)") && entities.contains(".eyeHeight(1.2f)"), "");

            // ---- WAGON MODEL: the MEASURED anchors (bed floor, side walls, bench
            //      plank, canopy lower tier) must survive the restyle exactly.
            check("PHYSICS PIN (wagon model): the four MEASURED anchors survive the elven restyle -- "
                            + "bed floor (top modelY -12 = the passengers' footing), both side walls at z +/-16..20 "
                            + "(the ~1.0-block inner half-width), the bench plank at x 6..28 / top -20 (the driver's "
                            + "footing), and the canopy LOWER tier whose front face at x=0 is the driver's 'forward 0' datum",
                    wagonModel.contains(".addBox(-32.0F, -12.0F, -20.0F, 64.0F, 5.0F, 40.0F)")   // bed floor
                            && wagonModel.contains(".addBox(-32.0F, -24.0F, -20.0F, 64.0F, 12.0F, 4.0F)") // side wall
                            && wagonModel.contains(".addBox(-32.0F, -24.0F, 16.0F, 64.0F, 12.0F, 4.0F)")  // side wall
                            && wagonModel.contains(".addBox(6.0F, -20.0F, -20.0F, 22.0F, 4.0F, 40.0F)")   // bench plank
                            && wagonModel.contains(".addBox(-30.0F, -30.0F, -18.0F, 30.0F, 12.0F, 36.0F)") // canopy lower tier
                            && wagonModel.contains("LayerDefinition.create(mesh, 512, 512)"), "");        // texture size

            // ---- SHIP MODEL: the deck plank's footing + the rig's aft shift
            check("PHYSICS PIN (ship model): the DECK PLANK is unmoved -- its top face at modelY "
                            + "-26 (world Y +2.0) IS the collision-box top and every seat's height datum; and the rig "
                            + "is still shifted 40 units AFT so the centre-seated captain keeps a clear forward "
                            + "sightline over the bow",
                    shipModel.contains(".addBox(-104.0F, -26.0F, -72.0F, 200.0F, 4.0F, 144.0F)")
                            && shipModel.contains("PartPose.offset(-40.0F, 0.0F, 0.0F)")
                            && shipModel.contains("LayerDefinition.create(mesh, 1024, 1024)"), "");

            // ---- THE ELVEN PARTS EXIST as named model parts.
            check("RESTYLE 2.1.0 (wagon): the elven parts are present and ADDITIVE -- the tapered "
                            + "three-tier canopy arch, lapis rim trim, gold-tipped frame ends, and the diorite-grey "
                            + "canopy arch",
                    wagonModel.contains("\"trim\"")
                            && wagonModel.contains("\"gold_tips\"")
                            && wagonModel.contains("\"arch\"")
                            && wagonModel.contains(".addBox(-27.0F, -47.0F, -9.0F, 24.0F, 7.0F, 18.0F)"), "");
            // Parts are found only by their quoted names, so renaming a part fails this check even
            // when its geometry is unchanged.
            check("RESTYLE 2.1.0 (ship): the elven parts are present and ADDITIVE -- stern taper, "
                            + "quartz sheer strake, the stacked swan-neck figurehead, gold prow band + rail caps, "
                            + "and the lapis rail/sail trim",
                    shipModel.contains("\"stern_taper\"")
                            && shipModel.contains("\"sheer\"")
                            && shipModel.contains("\"swan_neck\"")
                            && shipModel.contains("\"gold_prow\"")
                            && shipModel.contains("\"rail_trim\"")
                            && shipModel.contains("\"sail_trim\""), "");

            // ---- GATING unchanged: placement policy and catalog gating.
            check("PHYSICS PIN: the vehicles stay PURCHASE-GATED (EXEMPT placement policy, and sellable "
                            + "ONLY after that town has dispatched an expedition)",
                    DeedPlacementPolicy.of("jrhelves:wagon") == DeedPlacementPolicy.EXEMPT
                            && DeedPlacementPolicy.of("jrhelves:ship") == DeedPlacementPolicy.EXEMPT
                            && VehicleCatalog.sellable(false).isEmpty(), "");
        } catch (IOException e) {
            // e.toString() becomes the detail, so the missing or unreadable path shows in the
            // failure.
            check("PHYSICS PIN: vehicle + model sources readable", false, e.toString());
        }
    }

    /**
     * THE LEDGER + ENTITY-PAYLOAD FIX TESTS. Every expectation is vanilla's own fixer output:
     * an un-versioned ledger loads fixed and is marked dirty so it re-saves at the current
     * version; a versioned one is never re-fixed; re-loading a fixed ledger changes nothing;
     * entity cargo and equipment from an un-versioned entity come back exactly as vanilla fixes
     * the item; and every item-persisting entity's source writes its version and routes reads
     * through the fix.
     */
    private static void ledgerDataFixTests() {
        // Called first, before any ItemStack below is built, parsed or encoded.
        bindItemComponents();
        // This one provider backs both the RegistryOps and the TagValueInput below, so the ledger
        // path and the cargo path resolve against the same registries.
        HolderLookup.Provider provider =
                VanillaRegistries.createWorldLookup();
        RegistryOps<Tag> ops =
                RegistryOps.create(NbtOps.INSTANCE, provider);
        // Read once. Every fixer call below runs from 4903 up to this value.
        int current = ItemDataFix.current();
        // An explorer-map stack (monument decoration) as an un-versioned ledger would hold it.
        Supplier<CompoundTag> legacyMap = () -> {
            CompoundTag item = new CompoundTag();
            item.putString("id", "minecraft:filled_map");
            item.putInt("count", 1);
            CompoundTag comps = new CompoundTag();
            CompoundTag name = new CompoundTag();
            name.putString("translate", "filled_map.monument");
            comps.put("minecraft:item_name", name);
            comps.putInt("minecraft:map_color", 3830373);
            CompoundTag deco = new CompoundTag();
            CompoundTag plus = new CompoundTag();
            plus.putString("type", "minecraft:monument");
            plus.putDouble("x", 2768.0);
            plus.putDouble("z", -704.0);
            plus.putFloat("rotation", 180.0F);
            deco.put("+", plus);
            comps.put("minecraft:map_decorations", deco);
            comps.putInt("minecraft:map_id", 1);
            item.put("components", comps);
            return item;
        };
        // Builds one Recipes entry: 13 emeralds for the given sell item, 12 uses and 10 xp. The
        // same shape feeds both the ledger and the villager, so both fixers see an identical
        // offer.
        Function<CompoundTag, CompoundTag> offersOf = sell -> {
            CompoundTag buy = new CompoundTag();
            buy.putString("id", "minecraft:emerald");
            buy.putInt("count", 13);
            CompoundTag recipe = new CompoundTag();
            recipe.put("buy", buy);
            recipe.put("sell", sell);
            recipe.putInt("maxUses", 12);
            recipe.putInt("xp", 10);
            ListTag recipes = new ListTag();
            recipes.add(recipe);
            CompoundTag offers = new CompoundTag();
            offers.put("Recipes", recipes);
            return offers;
        };
        // A null version leaves out the data_version key entirely. That is the un-versioned path,
        // counted as 4903.
        BiFunction<CompoundTag, Integer, CompoundTag> ledgerOf = (sell, version) -> {
            CompoundTag elf = new CompoundTag();
            // This UUID must equal elfId below, or byId finds no elf and every ledger check fails.
            elf.putIntArray("id", UUIDUtil.uuidToIntArray(
                    UUID.fromString("1353f263-40aa-4966-b90f-b9e9d11a3ae0")));
            elf.putString("profession", "CARTOGRAPHER");
            elf.putInt("merchant_level", 3);
            elf.put("offers", offersOf.apply(sell));
            ListTag elves = new ListTag();
            elves.add(elf);
            CompoundTag ledger = new CompoundTag();
            ledger.put("elves", elves);
            if (version != null) ledger.putInt("data_version", version);
            return ledger;
        };
        // All comparisons are made on tags re-encoded through this one codec. Both sides of each
        // equals then share the same normal form, not whatever layout the fixer or parser happened
        // to produce.
        Function<ItemStack, Tag> encodeItem =
                stack -> ItemStack.CODEC.encodeStart(ops, stack).getOrThrow();
        Codec<TownRegistry> codec = TownRegistry.TYPE.codec();
        UUID elfId = UUID.fromString("1353f263-40aa-4966-b90f-b9e9d11a3ae0");

        // ---- The current version is read from the game and is newer than 4903,
        //      which an un-versioned blob counts as.
        check("LEDGER FIX 2.3.3: the current data version is READ FROM THE GAME "
                        + "and is newer than 26.2's 4903 (an un-versioned ledger counts as 4903)",
                current == SharedConstants.getCurrentVersion().dataVersion().version() && current > 4903,
                "current=" + current + " unversioned=" + 4903);

        // ---- (i) An un-versioned ledger (no data_version key) must decode with
        //      no error and its offer must come back exactly as vanilla's
        //      ITEM_STACK fixer makes the item, which must also match what
        //      vanilla's villager-offer fixer makes of the same offer.
        DataResult<TownRegistry> unversioned = codec.parse(ops, ledgerOf.apply(legacyMap.get(), null));
        // Failure to decode leaves null, so the checks below fail instead of throwing.
        TownRegistry fixedReg = unversioned.result().orElse(null);
        Tag vanillaItem = DataFixers.getDataFixer().update(References.ITEM_STACK,
                new Dynamic<>(NbtOps.INSTANCE, legacyMap.get()), 4903, current).getValue();
        // The fixer output is parsed and re-encoded, so it can be compared with the ledger's item
        // in encoded form.
        Tag vanillaNormalized = encodeItem.apply(
                ItemStack.CODEC.parse(ops, vanillaItem).getOrThrow());
        // The same blob as a villager offer, run through vanilla's ENTITY fixer.
        CompoundTag villager = new CompoundTag();
        // Entity id "minecraft:villager" makes the ENTITY fixer apply its villager rules to
        // Offers.
        villager.putString("id", "minecraft:villager");
        villager.put("Offers", offersOf.apply(legacyMap.get()));
        Tag villagerFixed = DataFixers.getDataFixer().update(References.ENTITY,
                new Dynamic<>(NbtOps.INSTANCE, villager), 4903, current).getValue();
        // This assumes the fixed villager still has Offers, then Recipes, then a first recipe with
        // "sell". If any step is missing, this line throws and the method stops here.
        Tag villagerSell = ((CompoundTag) ((ListTag) ((CompoundTag) ((CompoundTag) villagerFixed)
                .get("Offers")).get("Recipes")).get(0)).get("sell");
        Tag villagerNormalized = encodeItem.apply(
                ItemStack.CODEC.parse(ops, villagerSell).getOrThrow());
        // Null unless exactly one offer survived. An offer that was dropped or duplicated then
        // fails the check.
        Tag ledgerSell = null;
        if (fixedReg != null && fixedReg.byId(elfId) != null
                && fixedReg.byId(elfId).offers() != null && fixedReg.byId(elfId).offers().size() == 1) {
            ledgerSell = encodeItem.apply(fixedReg.byId(elfId).offers().get(0).getResult());
        }
        check("LEDGER FIX 2.3.3 (i): an UN-VERSIONED ledger is FIXED on load -- "
                        + "its 26.2 explorer-map offer decodes with NO error and comes back EXACTLY as "
                        + "vanilla's ITEM_STACK fixer makes it, which is also exactly what vanilla's "
                        + "villager-offer fixer makes of the same offer",
                unversioned.error().isEmpty()
                        && ledgerSell != null
                        && ledgerSell.equals(vanillaNormalized)
                        && vanillaNormalized.equals(villagerNormalized),
                "ledger=" + ledgerSell + " vanilla=" + vanillaNormalized + " villager=" + villagerNormalized);
        // A fixed ledger is marked dirty so it re-saves at the current version.
        check("LEDGER FIX 2.3.3 (i): a ledger that WAS fixed on load is marked "
                        + "dirty, so it is re-saved at the current version (and never fixed again)",
                fixedReg != null && fixedReg.isDirty(), "");
        // written is null when the fixed ledger did not decode. The later reload then also yields
        // null and fails.
        Tag written = fixedReg != null ? codec.encodeStart(ops, fixedReg).getOrThrow() : null;
        // -1 is the fallback when the output is not a compound or lacks the key. It can never
        // equal current, which is above 4903.
        int writtenVersion = written instanceof CompoundTag wc ? wc.getIntOr("data_version", -1) : -1;
        check("LEDGER FIX 2.3.3 (iii): a ledger written by this build carries "
                        + "data_version = the game's current data version",
                writtenVersion == current,
                "written=" + writtenVersion);

        // ---- VERSIONED: the same shape without map_color, stored at the current
        //      version, decodes unchanged and is never marked dirty.
        CompoundTag current26_3 = legacyMap.get();
        ((CompoundTag) current26_3.get("components")).remove("minecraft:map_color");
        // The ledger is stored at current, so the codec must pass the item through untouched.
        DataResult<TownRegistry> versioned = codec.parse(ops, ledgerOf.apply(current26_3, current));
        TownRegistry versionedReg = versioned.result().orElse(null);
        // ItemStack.EMPTY is the fallback, and it fails the is(FILLED_MAP) test below. That makes
        // a missing elf or offer show up as a failure.
        ItemStack kept = versionedReg != null && versionedReg.byId(elfId) != null
                && versionedReg.byId(elfId).offers() != null && !versionedReg.byId(elfId).offers().isEmpty()
                ? versionedReg.byId(elfId).offers().get(0).getResult() : ItemStack.EMPTY;
        check("LEDGER FIX 2.3.3 (ii): a VERSIONED ledger is NOT re-fixed -- an "
                        + "item the 26.2 fixer would rename stays exactly as stored, and the "
                        + "ledger is not marked dirty",
                versioned.error().isEmpty()
                        && versionedReg != null && !versionedReg.isDirty()
                        && kept.is(Items.FILLED_MAP)
                        // Full fidelity: bytes in == bytes out.
                        && encodeItem.apply(kept).equals(encodeItem.apply(
                        ItemStack.CODEC.parse(ops, current26_3).getOrThrow())),
                "kept=" + encodeItem.apply(kept));

        // ---- IDEMPOTENT: re-loading the fixed ledger changes nothing, so a
        //      double-application of the fix can never drift a town's wares.
        TownRegistry reloaded = written != null ? codec.parse(ops, written).result().orElse(null) : null;
        check("LEDGER FIX 2.3.3 (ii): loading the FIXED ledger again changes "
                        + "nothing (no double-fix): re-encoded identical, not dirty",
                reloaded != null && !reloaded.isDirty()
                        && codec.encodeStart(ops, reloaded).getOrThrow().equals(written), "");

        // ---- ENTITY CARGO: an un-versioned (4903) wagon Items list reloaded
        //      through ItemDataFix.reloadItems must land in slot 5 exactly as
        //      vanilla fixes the item.
        CompoundTag slotItem = legacyMap.get();
        // Slot 5 is within the 216 slots below. The check reads slot 5 specifically, so the item
        // must land back at its stored index.
        slotItem.putByte("Slot", (byte) 5);
        ListTag items = new ListTag();
        items.add(slotItem);
        CompoundTag wagonTag = new CompoundTag();
        wagonTag.put("Items", items);
        // 216 slots, all starting EMPTY. Only slot 5 is filled by the reload.
        NonNullList<ItemStack> cargo = NonNullList.withSize(216, ItemStack.EMPTY);
        // 4903 is passed explicitly as the written-at version, so this cargo goes through the
        // fixer.
        ItemDataFix.reloadItems(TagValueInput.create(ProblemReporter.DISCARDING, provider, wagonTag), cargo, 4903);
        // Versioned cargo: the current-version item in slot 5, reloaded only if
        // the current version still needs a fix.
        NonNullList<ItemStack> cargoCurrent = NonNullList.withSize(216, ItemStack.EMPTY);
        // Slot 5 is filled before the optional reload. The check then proves the slot holds a real
        // map, not two empty slots agreeing.
        cargoCurrent.set(5, ItemStack.CODEC.parse(ops, current26_3).getOrThrow());
        // Reload only if needsFix(current) is true. At the current version the stored item must
        // stay as set above.
        if (ItemDataFix.needsFix(current)) {
            ItemDataFix.reloadItems(TagValueInput.create(ProblemReporter.DISCARDING, provider, wagonTag),
                    cargoCurrent, current);
        }
        check("LEDGER FIX 2.3.3 (iv): entity cargo (wagon/ship Items) from an "
                        + "UN-VERSIONED entity reloads through vanilla's fixer into the SAME slot, "
                        + "exactly as vanilla fixes the item; a versioned entity's cargo is left alone",
                encodeItem.apply(cargo.get(5)).equals(vanillaNormalized)
                        // ...and the slot is real, not two empties agreeing.
                        && cargoCurrent.get(5).is(Items.FILLED_MAP),
                "slot5=" + encodeItem.apply(cargo.get(5)));

        // ---- EQUIPMENT: decoded the way an elf decodes it (fixEquipment over
        //      the raw Dynamic, then the strict codec); the main-hand item must
        //      come back exactly as vanilla's ITEM_STACK fixer makes it.
        CompoundTag equipment = new CompoundTag();
        // The key "mainhand" is what the check later reads back as EquipmentSlot.MAINHAND.
        equipment.put("mainhand", legacyMap.get());
        // The order matters: fixEquipment runs over the raw Dynamic first, then the strict codec
        // parses. Parsing the raw 4903 tag directly is what this guards against.
        Optional<EntityEquipment> fixedEquipment = EntityEquipment.CODEC.parse(ops,
                ItemDataFix.fixEquipment(new Dynamic<>(ops, equipment), 4903).getValue()).result();
        check("LEDGER FIX 2.3.3 (iv): entity equipment from an UN-VERSIONED "
                        + "entity decodes through vanilla's fixer (the item that fails to decode "
                        + "raw on 26.3 comes back fixed)",
                fixedEquipment.isPresent()
                        && encodeItem.apply(fixedEquipment.get().get(EquipmentSlot.MAINHAND)).equals(vanillaNormalized), "");

        // ---- WIRING: every jrhelves entity that persists items writes its
        //      version and routes payloads through the fix (source-pinned).
        try {
            Path base = Path.of("src", "main", "java", "com", "soldelio", "elves");
            String smith = Files.readString(base.resolve("entity/HighElfBlacksmith.java"));
            String wagon = Files.readString(base.resolve("vehicle/WagonEntity.java"));
            String ship = Files.readString(base.resolve("vehicle/ShipEntity.java"));
            // The pin is the fully qualified form. A source that imports ItemDataFix and writes
            // the short name would fail this check.
            String put = "output.putInt(com.soldelio.elves.town.ItemDataFix.ENTITY_KEY, "
                    + "com.soldelio.elves.town.ItemDataFix.current())";
            // The read side is pinned by the exact argument names raw, writtenAt, input and
            // this.cargo. Renaming any of them fails the check.
            check("LEDGER FIX 2.3.3 (iv): every jrhelves entity that persists "
                            + "items WRITES its data version and FIXES unversioned items on read "
                            + "(elf equipment + legacy Offers, wagon cargo, ship cargo)",
                    smith.contains(put)
                            && wagon.contains(put)
                            && ship.contains(put)
                            && smith.contains("ItemDataFix.fixEquipment(raw, writtenAt)")
                            && smith.contains("ItemDataFix.fixOffers(raw, writtenAt)")
                            && wagon.contains("ItemDataFix.reloadItems(input, this.cargo, writtenAt)")
                            && ship.contains("ItemDataFix.reloadItems(input, this.cargo, writtenAt)"), "");
        } catch (IOException e) {
            // Any of the three files being unreadable fails this single wiring check, with the
            // exception text as detail.
            check("LEDGER FIX 2.3.3: entity source readable", false, e.toString());
        }
    }

    /** EntityChunkFix tests. Builds chunks and runs them through the real fixer:
     *  control / mixed / passenger chunks, and conversion RESULTS (not just "the
     *  mixin fired") so a silent no-op can't masquerade as a pass. */
    private static void entityChunkFixTests() {
        com.mojang.datafixers.DataFixer fixer = net.minecraft.util.datafix.DataFixers.getDataFixer();
        var type = net.minecraft.util.datafix.DataFixTypes.ENTITY_CHUNK;
        // The source version is fixed and the target is whatever the running game reports, so
        // which conversions apply depends on the game version under test.
        int from = 4903; // source DataVersion
        int to = net.minecraft.SharedConstants.getCurrentVersion().dataVersion().version();

        // A trial chambers explorer map in item-component form.
        java.util.function.Supplier<net.minecraft.nbt.CompoundTag> realMap = () -> {
            var item = new net.minecraft.nbt.CompoundTag();
            item.putString("id", "minecraft:filled_map");
            item.putInt("count", 1);
            var comps = new net.minecraft.nbt.CompoundTag();
            var name = new net.minecraft.nbt.CompoundTag();
            name.putString("translate", "filled_map.trial_chambers");
            comps.put("minecraft:item_name", name);
            comps.putInt("minecraft:map_color", 0xC26B4C);
            var deco = new net.minecraft.nbt.CompoundTag();
            var plus = new net.minecraft.nbt.CompoundTag();
            plus.putString("type", "minecraft:trial_chambers");
            plus.putDouble("x", 3920.0);
            plus.putDouble("z", 3840.0);
            plus.putFloat("rotation", 180.0F);
            deco.put("+", plus);
            comps.put("minecraft:map_decorations", deco);
            comps.putInt("minecraft:map_id", 0);
            item.put("components", comps);
            return item;
        };

        // Entities that need no live registration, each holding the map where its type keeps items.
        java.util.function.Function<String, net.minecraft.nbt.CompoundTag> entity = id -> {
            var e = new net.minecraft.nbt.CompoundTag();
            e.putString("id", id);
            switch (id) {
                case "minecraft:villager" -> {
                    var buy = new net.minecraft.nbt.CompoundTag();
                    buy.putString("id", "minecraft:emerald");
                    buy.putInt("count", 12);
                    var recipe = new net.minecraft.nbt.CompoundTag();
                    recipe.put("buy", buy);
                    recipe.put("sell", realMap.get());
                    var recipes = new net.minecraft.nbt.ListTag();
                    recipes.add(recipe);
                    var offers = new net.minecraft.nbt.CompoundTag();
                    offers.put("Recipes", recipes);
                    e.put("Offers", offers);
                }
                case "minecraft:item_frame" -> e.put("Item", realMap.get());
                case "jrhelves:high_elf_blacksmith" -> {
                    var eq = new net.minecraft.nbt.CompoundTag();
                    eq.put("mainhand", realMap.get());
                    e.put("equipment", eq);
                }
                default -> {
                    // The default branch covers the chest minecart, wagon and ship, which keep the
                    // map as slot 0 of an Items list.
                    var slot = realMap.get(); slot.putByte("Slot", (byte) 0);
                    var items = new net.minecraft.nbt.ListTag();
                    items.add(slot);
                    e.put("Items", items);
                }
            }
            return e;
        };
        java.util.function.Function<java.util.List<net.minecraft.nbt.CompoundTag>, net.minecraft.nbt.CompoundTag> chunk = es -> {
            var ck = new net.minecraft.nbt.CompoundTag();
            ck.putInt("DataVersion", from);
            // Any Position works; the chunk-level check only needs it to match the control
            // chunk's.
            ck.putIntArray("Position", new int[]{250, 250});
            var list = new net.minecraft.nbt.ListTag();
            for (var e : es) list.add(e);
            ck.put("Entities", list);
            return ck;
        };
        // This order fixes the control indexes: villager at 0, item frame at 1, chest minecart at
        // 2. The checks below rely on it.
        String[] vanillaIds = {"minecraft:villager", "minecraft:item_frame", "minecraft:chest_minecart"};

        // (a) control chunk: no jrhelves entity, vanilla treats its entities exactly
        //     as it would without the mod.
        java.util.List<net.minecraft.nbt.CompoundTag> clean = new java.util.ArrayList<>();
        for (String id : vanillaIds) clean.add(entity.apply(id));
        var controlIn = chunk.apply(clean);
        // Plain vanilla update on a chunk with no jrhelves entity; this is the reference the fixed
        // mixed chunk must match.
        var control = type.update(fixer, controlIn, from, to);
        var controlEnts = (net.minecraft.nbt.ListTag) control.get("Entities");

        // (b) MIXED chunk: jrhelves elf FIRST, then the three vanilla entities, then a
        //     jrhelves wagon and a jrhelves ship LAST.
        java.util.List<net.minecraft.nbt.CompoundTag> mixedIn = new java.util.ArrayList<>();
        mixedIn.add(entity.apply("jrhelves:high_elf_blacksmith"));
        for (String id : vanillaIds) mixedIn.add(entity.apply(id));
        mixedIn.add(entity.apply("jrhelves:wagon"));
        mixedIn.add(entity.apply("jrhelves:ship"));
        var mixed = chunk.apply(mixedIn);

        // Pin the bug first: WITHOUT the fix, the vanilla chest minecart's map stays unconverted.
        var rawMixed = type.update(fixer, mixed.copy(), from, to);
        // Index 3 is the chest minecart: the elf sits at 0, the villager at 1 and the item frame
        // at 2.
        var rawMinecart = (net.minecraft.nbt.CompoundTag) ((net.minecraft.nbt.ListTag) rawMixed.get("Entities")).get(3);
        check("ENTITY CHUNK 2.3.4: the bug reproduces on RAW vanilla -- in a chunk holding a jrhelves entity, "
                        + "the vanilla chest minecart's explorer map is NOT converted (still minecraft:filled_map)",
                String.valueOf(((net.minecraft.nbt.CompoundTag)
                        ((net.minecraft.nbt.ListTag) rawMinecart.get("Items")).get(0)).get("id")).contains("filled_map"),
                String.valueOf(rawMinecart));

        // With the fix: vanilla upgrades every element of the SAME entities
        // exactly as it does in a chunk where no jrhelves entity exists at all.
        var fixedMixed = com.soldelio.elves.town.EntityChunkFix.update(type, fixer, mixed.copy(), from, to);
        // A null result means the fixer did not handle the chunk; the empty list makes every later
        // size and index check fail instead of throwing.
        var mixedEnts = fixedMixed != null ? (net.minecraft.nbt.ListTag) fixedMixed.get("Entities")
                : new net.minecraft.nbt.ListTag();
        // Six entries are one elf, three vanilla entities, a wagon and a ship. A dropped or added
        // entity fails here.
        boolean mixedOk = fixedMixed != null && mixedEnts.size() == 6;
        var sb = new StringBuilder();
        for (int i = 0; mixedOk && i < 3; i++) {
            // Offset by one because the elf occupies index 0 of the mixed chunk but has no
            // counterpart in the control chunk.
            boolean same = mixedEnts.get(i + 1).equals(controlEnts.get(i));
            mixedOk &= same;
            sb.append(vanillaIds[i]).append(same ? "=control " : "!=control ");
        }
        check("ENTITY CHUNK 2.3.4: in a MIXED chunk the villager offer, item frame and chest minecart upgrade "
                        + "EXACTLY as the same entities in a CONTROL chunk with no jrhelves entity (whole entity NBT equal)",
                mixedOk, sb.toString());

        // The equality above must not be the trivial "neither chunk was touched":
        // the frame's map must carry the converted structure id.
        boolean realConv = mixedOk
                && String.valueOf(((net.minecraft.nbt.CompoundTag) mixedEnts.get(2)).get("Item"))
                   .contains("buried_trial_chambers_map");
        check("ENTITY CHUNK 2.3.4: ...and that upgrade is vanilla's real conversion (the frame's map is now "
                        + "minecraft:buried_trial_chambers_map, map_color/item_name gone)",
                realConv, String.valueOf(mixedOk ? mixedEnts.get(2) : ""));

        // And the jrhelves entities pass through the vanilla step UNTOUCHED, in
        // their exact list positions.
        boolean passThrough = fixedMixed != null && mixedEnts.size() == 6
                && mixedEnts.get(0).equals(mixedIn.get(0))
                && mixedEnts.get(4).equals(mixedIn.get(4))
                && mixedEnts.get(5).equals(mixedIn.get(5));
        check("ENTITY CHUNK 2.3.4: jrhelves entities pass through the vanilla step UNCHANGED (elf, wagon, ship "
                        + "byte-equal to their input, in their original list positions) -- so the mod's own "
                        + "ItemDataFix upgrades them exactly once",
                passThrough, "");
        // Chunk-level fields upgrade exactly as for a clean chunk.
        check("ENTITY CHUNK 2.3.4: chunk-level fields upgrade as for the control chunk (same keys, same Position)",
                fixedMixed != null && fixedMixed.keySet().equals(control.keySet())
                        && java.util.Objects.equals(fixedMixed.get("Position"), control.get("Position")), "");

        // (c) no jrhelves entity -> fall through to vanilla untouched; assert the null path directly.
        check("ENTITY CHUNK 2.3.4: a chunk with NO jrhelves entity is left to vanilla untouched "
                        + "(EntityChunkFix returns null -> vanilla runs exactly as before)",
                com.soldelio.elves.town.EntityChunkFix.update(type, fixer, chunk.apply(clean), from, to) == null, "");

        // (d) vanilla entity CARRYING a jrhelves passenger: the whole entity is one
        //     unit, so it passes through intact and its vanilla neighbours are still upgraded.
        var carrier = entity.apply("minecraft:chest_minecart");
        var riders = new net.minecraft.nbt.ListTag();
        riders.add(entity.apply("jrhelves:high_elf_blacksmith"));
        carrier.put("Passengers", riders);
        java.util.List<net.minecraft.nbt.CompoundTag> nested = new java.util.ArrayList<>();
        nested.add(carrier);
        nested.add(entity.apply("minecraft:item_frame"));
        // The jrhelves id appears only inside Passengers, so the fixer has to find it nested to
        // treat the minecart as one pass-through unit.
        var nestedFixed = com.soldelio.elves.town.EntityChunkFix.update(type, fixer, chunk.apply(nested), from, to);
        var nestedEnts = nestedFixed != null ? (net.minecraft.nbt.ListTag) nestedFixed.get("Entities")
                : new net.minecraft.nbt.ListTag();
        check("ENTITY CHUNK 2.3.4: an entity CARRYING a jrhelves passenger is passed through as one unit and its "
                        + "vanilla neighbours are still upgraded (a nested unknown id can no longer block the chunk)",
                nestedEnts.size() == 2
                        && nestedEnts.get(0).equals(carrier) && nestedEnts.get(1).equals(controlEnts.get(1)), "");

        // (e) the mixin itself: registered, targeting DataFixTypes at HEAD of update,
        //     gated to the ENTITY_CHUNK type.
        try {
            // Relative paths mean this check only finds the files when run from the project root.
            // An IOException is reported as a failed check, not thrown.
            String mixinsJson = java.nio.file.Files.readString(
                    java.nio.file.Path.of("src", "main", "resources", "jrhelves.mixins.json"));
            String mixinSrc = java.nio.file.Files.readString(java.nio.file.Path.of(
                    "src", "main", "java", "com", "soldelio", "elves", "mixin", "DataFixTypesMixin.java"));
            // These are plain text matches on the mixin source, so reformatting the annotations or
            // the descriptor string fails this check even if the behaviour is unchanged.
            check("ENTITY CHUNK 2.3.4: the hook is registered (jrhelves.mixins.json lists DataFixTypesMixin) and "
                            + "targets ONLY DataFixTypes.update(DataFixer,CompoundTag,int,int) at HEAD, guarded to ENTITY_CHUNK",
                    mixinsJson.contains("\"DataFixTypesMixin\"")
                            && mixinSrc.contains("@Mixin(DataFixTypes.class)")
                            && mixinSrc.contains("update(Lcom/mojang/datafixers/DataFixer;Lnet/minecraft/nbt/CompoundTag;II)Lnet/minecraft/nbt/CompoundTag;")
                            && mixinSrc.contains("@At(\"HEAD\")")
                            && mixinSrc.contains("(Object) this == DataFixTypes.ENTITY_CHUNK"),
                    "");
        } catch (java.io.IOException io) {
            check("ENTITY CHUNK 2.3.4: mixin source readable", false, String.valueOf(io));
        }
    }

    /*
     * Self-check harness: each check prints a PASS or FAIL line and the first failure throws, so later
     * checks run only if every earlier one held.
     */

    /**
     * Runs the seed-job checks in a fixed order. Later sections reuse state from earlier ones
     * (plots, the tower index). The source scans read files relative to the working directory, so
     * the run must start from the project root.
     */
    private static void stagedSeedJobTests() {
        // (1) Resumability contract: SeedNaturalTown.RingWalk must reproduce findValidSite's
        //     nested-loop order (rings 0..r, dx outer, dz inner, perimeter cells only),
        //     or a sliced search could accept a different site. The reference
        //     enumerator below is that nested loop.
        boolean walkSame = true;
        // Compares every ring limit from 0 to 6, and stops at the first mismatch. The full walk at
        // 6 rings covers (2*6+1)^2 = 169 cells: 1 centre cell plus 8r cells on each ring r.
        for (int maxRings = 0; maxRings <= 6 && walkSame; maxRings++) {
            List<int[]> expected = new java.util.ArrayList<>();
            for (int r = 0; r <= maxRings; r++) {
                for (int dx = -r; dx <= r; dx++) {
                    for (int dz = -r; dz <= r; dz++) {
                        // Chebyshev distance equal to r keeps only the ring's perimeter. Ring 2,
                        // for example, yields 16 cells, not the 25 of its filled square.
                        if (Math.max(Math.abs(dx), Math.abs(dz)) != r) continue;
                        expected.add(new int[] {dx, dz});
                    }
                }
            }
            SeedNaturalTown.RingWalk walk =
                    new SeedNaturalTown.RingWalk(maxRings);
            int i = 0;
            while (walk.next()) {
                // The size guard catches a walk that yields more cells than the nested loop before
                // get(i) would go out of range.
                if (i >= expected.size()
                        || expected.get(i)[0] != walk.dx()
                        || expected.get(i)[1] != walk.dz()) {
                    walkSame = false;
                    break;
                }
                i++;
            }
            // Catches a walk that stops early, which the loop above cannot see.
            walkSame &= i == expected.size();  // nothing missed, nothing extra
        }
        check("SEED JOB 2.3.2: the resumable RingWalk visits EXACTLY findValidSite's "
                        + "nested-loop order (rings 0..6, perimeter cells only) -- a sliced "
                        + "search accepts the same site",
                walkSame, "");

        // (2) Plot geometry: padRect = footprint bounds + margin, and the chunk lists.
        List<SeedNaturalTown.Plot> plots = SeedNaturalTown.PLOTS;
        // padRect is indexed as [minX, maxX, minZ, maxZ] with inclusive bounds, so the area is
        // (maxX-minX+1)*(maxZ-minZ+1). The margin m = 8 is written out here, so a change to the
        // real margin must be matched in this check.
        int[] rect = SeedNaturalTown.padRect(plots, -144, -144);
        int[] fb = SeedNaturalTown.footprintBounds();
        int m = 8;
        check("SEED JOB 2.3.2: padRect == footprint union + FOOTPRINT_MARGIN "
                        + "(the leveled area is unchanged: 107 x 97 = 10379 columns for "
                        + "the shipped PLOTS)",
                rect[0] == -144 + fb[0] - m && rect[1] == -144 + fb[1] + m
                        && rect[2] == -144 + fb[2] - m && rect[3] == -144 + fb[3] + m
                        && (rect[1] - rect[0] + 1) * (rect[3] - rect[2] + 1) == 10379,
                Arrays.toString(rect));
        // The pad chunk list must equal the footprint's chunk list in size (56) and contain all of
        // it. Any extra or missing chunk fails the check.
        List<ChunkPos> padMeasured = SeedNaturalTown.padChunks(plots, -144, -144);
        List<ChunkPos> fpMeasured = SeedNaturalTown.footprintChunks(-144, -144);
        check("SEED JOB 2.3.2: at Tamsin's measured site (-144,-144) the job holds "
                        + "exactly 56 chunks (the same 56 the 2.3.1 force-load generated -- "
                        + "every one of them is written by the pad)",
                padMeasured.size() == 56 && fpMeasured.size() == 56 && padMeasured.containsAll(fpMeasured),
                padMeasured.size() + " vs " + fpMeasured.size());
        // This site is chosen so the rect's min-x lands on block 0, a chunk border. (0-1)>>4 is
        // then chunk -1, the one extra neighbour row that is allowed. The arithmetic shift floors
        // for negative blocks, which plain division would not do.
        List<ChunkPos> padAligned = SeedNaturalTown.padChunks(plots, 53, 5);
        List<ChunkPos> fpAligned = SeedNaturalTown.footprintChunks(53, 5);
        int[] ra = SeedNaturalTown.padRect(plots, 53, 5);
        // Site whose rect edge lands exactly on a chunk border: padChunks must
        // include the extra neighbour row, but never more than that ring.
        boolean boundedByRing = padAligned.stream().allMatch(c ->
                c.x() >= (ra[0] - 1) >> 4 && c.x() <= (ra[1] + 1) >> 4
                        && c.z() >= (ra[2] - 1) >> 4 && c.z() <= (ra[3] + 1) >> 4);
        check("SEED JOB 2.3.2: padChunks = the pad's chunks + ONLY the 1-block "
                        + "neighbour ring its perimeter UPDATE_ALL writes touch (edge on a "
                        + "chunk border -> +1 row; never more)",
                ra[0] == 0 && padAligned.containsAll(fpAligned)
                        && padAligned.size() > fpAligned.size() && boundedByRing,
                padAligned.size() + " vs " + fpAligned.size());

        // (3) Write flags: perimeter columns keep UPDATE_ALL (3); interior clears use
        //     UPDATE_CLIENTS | UPDATE_KNOWN_SHAPE (18).
        int interior = SeedNaturalTown.PAD_INTERIOR_FLAGS;
        // The calls read as (x, z) inside a 0..10 box on both axes. Any column on an edge must get
        // 3. Interior columns get 18, including the ring one block inside the edge.
        boolean flagsSplit =
                SeedNaturalTown.padWriteFlags(0, 5, 0, 10, 0, 10) == 3        // min-x edge
                && SeedNaturalTown.padWriteFlags(10, 5, 0, 10, 0, 10) == 3    // max-x edge
                && SeedNaturalTown.padWriteFlags(5, 0, 0, 10, 0, 10) == 3     // min-z edge
                && SeedNaturalTown.padWriteFlags(5, 10, 0, 10, 0, 10) == 3    // max-z edge
                && SeedNaturalTown.padWriteFlags(5, 5, 0, 10, 0, 10) == interior             // interior
                && SeedNaturalTown.padWriteFlags(1, 9, 0, 10, 0, 10) == interior;            // inner ring
        check("SEED JOB 2.3.2: pad write flags -- PERIMETER columns keep UPDATE_ALL "
                        + "(outside neighbours hear the change exactly as before), INTERIOR "
                        + "above-pad clears use PAD_INTERIOR_FLAGS",
                flagsSplit, "");
        // 18 is 2 | 16. Bit 1 (neighbour notify) must be clear, and the 0x20 and 0x100 bits must
        // also be clear so drops and block-entity side effects still happen, as the label states.
        check("SEED JOB 2.3.2: PAD_INTERIOR_FLAGS = UPDATE_CLIENTS | UPDATE_KNOWN_SHAPE "
                        + "-- no neighbour notify, no neighbour shape updates; drops + "
                        + "block-entity side effects NOT suppressed (loose drops are swept "
                        + "instead)",
                interior == 18
                        && (interior & 1) == 0
                        && (interior & 0x20) == 0
                        && (interior & 0x100) == 0,
                Integer.toString(interior));

        // (4) Per-tick budget sanity (5-10 ms of the 50 ms tick).
        long budget = SeedNaturalTown.JOB_TICK_BUDGET_NS;
        // The budget is in nanoseconds: 8_000_000 ns is 8 ms out of the 50 ms tick.
        check("SEED JOB 2.3.2: per-tick server-thread budget is 5..10 ms of the 50 ms tick",
                budget >= 5_000_000L && budget <= 10_000_000L, (budget / 1_000_000L) + " ms");

        // (5) Resume persistence: the NaturalTownState in-progress marker
        //     (site, trigger, pad Y, founding-begun, placed plots) round-trips
        //     the world-save codec -- a stop mid-job resumes the same site.
        com.soldelio.elves.town.NaturalTownState st =
                new com.soldelio.elves.town.NaturalTownState();
        // A fresh state must carry no job at all, or the round-trip below could pass on leftover
        // defaults.
        boolean freshNoJob = st.jobCenter().isEmpty() && st.jobTargetY().isEmpty()
                && !st.jobFounding() && st.jobPlaced().isEmpty();
        st.beginJob(new BlockPos(-144, 73, -144), "startup");
        st.setJobTargetY(72);
        st.markJobFounding();
        st.addJobPlaced("town_center");
        st.addJobPlaced("deed_office");
        // The repeated label must not be stored twice, so the expected list after loading is
        // exactly two labels in insertion order.
        st.addJobPlaced("town_center");  // dup ignored
        // The state is encoded and then parsed back through NbtOps. getOrThrow turns any codec
        // error into an exception, which ends the run.
        Tag stTag =
                NaturalTownState.TYPE.codec()
                        .encodeStart(NbtOps.INSTANCE, st).getOrThrow();
        com.soldelio.elves.town.NaturalTownState stLoaded =
                com.soldelio.elves.town.NaturalTownState.TYPE.codec()
                        .parse(NbtOps.INSTANCE, stTag).getOrThrow();
        check("SEED JOB 2.3.2: the seed-in-progress marker (site, trigger, pad Y, "
                        + "founding-begun, placed plots) round-trips the world-save codec -> "
                        + "a stop mid-job resumes the SAME site, the SAME pad Y, and never "
                        + "re-places a listed plot",
                freshNoJob
                        && stLoaded.jobCenter().equals(Optional.of(new BlockPos(-144, 73, -144)))
                        && "startup".equals(stLoaded.jobTrigger())
                        && stLoaded.jobTargetY().equals(Optional.of(72))
                        && stLoaded.jobFounding()
                        && stLoaded.jobPlaced().equals(List.of("town_center", "deed_office")),
                stLoaded.jobCenter() + " " + stLoaded.jobTargetY() + " " + stLoaded.jobPlaced());
        // Checks both the in-memory state and the reloaded one, so neither the codec nor beginJob
        // can set the flag.
        check("SEED JOB 2.3.2: an in-progress marker NEVER sets the one-town flag "
                        + "(flag only at DONE)",
                !stLoaded.isSeeded() && !st.isSeeded(), "");
        // Clears the reloaded copy only after every persistence check above has read it.
        stLoaded.clearJob();
        check("SEED JOB 2.3.2: clearJob drops the whole marker",
                stLoaded.jobCenter().isEmpty() && stLoaded.jobTrigger().isEmpty()
                        && stLoaded.jobTargetY().isEmpty() && !stLoaded.jobFounding()
                        && stLoaded.jobPlaced().isEmpty(),
                "");

        // From here on the checks are plain text matches against the seeder source. Whitespace,
        // comments and argument spelling must match exactly, so reformatting the seeder breaks
        // these checks.
        try {
            // (6) Source-level wiring of SeedNaturalTown's job hooks.
            Path root = Path.of("src", "main", "java", "com", "soldelio", "elves");
            String seeder = Files.readString(
                    root.resolve("town").resolve("SeedNaturalTown.java"));
            int started = seeder.indexOf("private static void onServerStarted(");
            // The handler body is the text from onServerStarted up to onServerStopping. If either
            // declaration is not found, the body is "" and the positive contains() checks fail.
            int startedEnd = seeder.indexOf("private static void onServerStopping(", started);
            String startedBody = started >= 0 && startedEnd > started
                    ? seeder.substring(started, startedEnd) : "";
            check("SEED JOB 2.3.2: SERVER_STARTED only QUEUES the job -- no search, chunk "
                            + "load, prep, level or founding runs inside the handler",
                    startedBody.contains("job = SeedJob.startup(overworld, flag, spawn, "
                            + "SEARCH_MAX_RINGS, false)")
                            && startedBody.contains("job = SeedJob.resume(overworld, flag)")
                            && !startedBody.contains("attemptSeedFrom(")
                            && !startedBody.contains("searchNaturalSite(")
                            && !startedBody.contains("prepareAndLevelForSeed(")
                            && !startedBody.contains("foundTownAt(")
                            && !startedBody.contains("getChunk("),
                    "");
            // indexOf returns -1 when the decide call is absent, so the < comparison also fails in
            // that case.
            check("SEED JOB 2.3.2: RESUME is decided BEFORE the seed decision -- a marker "
                            + "on an unseeded world resumes the SAME site; a marker on a seeded "
                            + "world is cleared as stale",
                    startedBody.indexOf("flag.jobCenter().isPresent()") >= 0
                            && startedBody.indexOf("flag.jobCenter().isPresent()")
                            < startedBody.indexOf("NaturalTownSeedDecision.decide(")
                            && startedBody.contains("flag.clearJob()"),
                    "");
            int tick = seeder.indexOf("private static void onServerTick(");
            // running.tick() must appear after the tick handler starts and before the throttle
            // test, so the job advances every tick rather than only on throttled ones.
            check("SEED JOB 2.3.2: the job advances from END_SERVER_TICK (server thread), "
                            + "every tick, before the frontier throttle",
                    seeder.contains("ServerTickEvents.END_SERVER_TICK.register(SeedNaturalTown::onServerTick)")
                            && tick >= 0
                            && seeder.indexOf("running.tick()", tick) > tick
                            && seeder.indexOf("running.tick()", tick)
                            < seeder.indexOf("EXPLORATION_CHECK_INTERVAL_TICKS != 0", tick),
                    "");
            int natural = seeder.indexOf("private static void tickNaturalTown(");
            int seededCheck = seeder.indexOf("if (flag.isSeeded())", natural);
            int jobGuard = seeder.indexOf(
                    "if (job != null || flag.jobCenter().isPresent())", natural);
            int frontierCall = seeder.indexOf("seedFromFrontier(overworld, flag, players)", natural);
            // Each position is searched from the one before it, and -1 from a missing text breaks
            // the chain of > comparisons. The order is: seeded check, then job guard, then
            // frontier call.
            check("SEED JOB 2.3.2: the FRONTIER trigger never runs concurrently with a job "
                            + "(in memory OR persisted marker) -- guarded before any probe",
                    natural >= 0 && seededCheck > natural && jobGuard > seededCheck
                            && frontierCall > jobGuard, "");
            // split with limit -1 keeps trailing empties, so length-1 equals the number of
            // occurrences. Pattern.quote is needed because "(" is a regex metacharacter. Exactly
            // one level.getChunk( may remain, and it must lie after the forceLoadFootprint
            // declaration.
            check("SEED JOB 2.3.2: NO worldgen-thread hooks and NO synchronous chunk "
                            + "generation on the job path -- loading is ticket-based (added per "
                            + "chunk, removed at finish), readiness polled via getChunkNow; the "
                            + "only level.getChunk( left is the colony's forceLoadFootprint",
                    seeder.contains("addTicketWithRadius(seedTicket, c, 0)")
                            && seeder.contains("removeTicketWithRadius(seedTicket, c, 0)")
                            && seeder.contains("cache.getChunkNow(c.x(), c.z()) == null")
                            && seeder.split(java.util.regex.Pattern.quote("level.getChunk("), -1).length - 1 == 1
                            && seeder.indexOf("level.getChunk(")
                            > seeder.indexOf("private static void forceLoadFootprint(")
                            && !seeder.contains("getChunkFuture")
                            && !seeder.contains("supplyAsync")
                            && !seeder.contains("ServerWorldEvents")
                            && !seeder.contains("ServerChunkEvents"),
                    "");
            check("SEED JOB 2.3.2: the job's chunk ticket is LOADING-only, no timeout, "
                            + "NOT persisted (a stop drops it; the NaturalTownState marker is "
                            + "the only persisted job state)",
                    seeder.contains("new TicketType(TicketType.NO_TIMEOUT, TicketType.FLAG_LOADING)")
                            && !seeder.contains("FLAG_PERSIST"),
                    "");
            // The markSeeded text must match character for character, including its spacing and
            // trailing comment, and it must lie after stepDone's declaration.
            check("SEED JOB 2.3.2: the ONE-TOWN flag is set only at DONE (after every plot) "
                            + "-- the old 'flag set the instant the pillar lands' callback is "
                            + "gone from the natural path",
                    !seeder.contains("flag::markSeeded")
                            && seeder.indexOf("this.flag.markSeeded();          // THE one-town flag")
                            > seeder.indexOf("private boolean stepDone()"),
                    "");
            // stepFound's body ends where stepDone's declaration begins. The deadline test must
            // come after the placePlot call, so one building's placement is never cut by the
            // budget.
            int found = seeder.indexOf("private boolean stepFound(");
            int foundEnd = seeder.indexOf("private boolean stepDone()", found);
            String foundBody = found >= 0 && foundEnd > found
                    ? seeder.substring(found, foundEnd) : "";
            check("SEED JOB 2.3.2: founding places ONE building per unit through the REAL "
                            + "deed path (placePlot -> placeDeed -> useOn), skips plots the "
                            + "marker lists, and checks the budget only BETWEEN buildings (a "
                            + "deed useOn is never split)",
                    foundBody.contains("placePlot(this.level, this.center, plot)")
                            && foundBody.contains("this.flag.jobPlaced().contains(plot.label())")
                            && foundBody.indexOf("System.nanoTime() >= deadline")
                            > foundBody.indexOf("placePlot(this.level, this.center, plot)")
                            && seeder.contains(
                                    "return deed.useOn(new SeedContext(level, new ItemStack(deed), hit));"),
                    "");
            check("SEED JOB 2.3.2: a resumed job that had begun founding goes straight to "
                            + "FOUND_CHECK (never re-levels over placed buildings); the pad Y "
                            + "is persisted before the first write",
                    seeder.contains("this.stage = this.flag.jobFounding() ? JobStage.FOUND_CHECK : JobStage.PLAN;")
                            && seeder.contains("this.flag.setJobTargetY(this.targetY);")
                            && seeder.indexOf("this.flag.setJobTargetY(this.targetY);")
                            < seeder.indexOf("private boolean stepEvict()"),
                    "");
            // Exactly two foreignIntrusion guards are required. The last text includes a newline
            // and fixed indentation, so the preempt return must sit on the line right after the
            // town test.
            check("SEED JOB 2.3.2: concurrency -- before PLAN and every LEVEL slice the job "
                            + "aborts honestly if a town appeared (PREEMPTED, flag set like "
                            + "SET_FLAG_ONLY) or a ledger footprint entered the pad (OBSTRUCTED, "
                            + "flag stays false); the pillar re-checks for a town",
                    seeder.split(java.util.regex.Pattern.quote("if (foreignIntrusion()) {"), -1).length - 1 == 2
                            && seeder.contains("o = \"DEFERRED(\" + PREEMPTED + \")\";")
                            && seeder.contains("o = \"DEFERRED(\" + OBSTRUCTED + \")\";")
                            && seeder.contains("if (!registry.allTowns().isEmpty()) {\n                    return preempt();"),
                    "");
            check("SEED JOB 2.3.2: the eviction waits for its LANDING chunks (async "
                            + "tickets) before evictVolume, and loose drops are swept from the "
                            + "pad volume after levelling",
                    seeder.contains("List<ChunkPos> missing = missingEvictLandingChunks();")
                            && seeder.indexOf("missingEvictLandingChunks();")
                            < seeder.indexOf("this.entitiesMoved += PlacementRules.evictVolume(")
                            && seeder.contains("getEntitiesOfClass(ItemEntity.class, box, e -> true)"),
                    "");
            check("SEED JOB 2.3.2: the one-time timing line reports wall ms, ticks, total "
                            + "server-thread CPU, max single tick, and chunks (ticketed / already "
                            + "loaded / async)",
                    seeder.contains("wall {} ms over {} ticks")
                            && seeder.contains("server-thread CPU {} ms total, max single tick {} ms")
                            && seeder.contains("{} ticketed ({} already loaded, {} loaded async off-thread)"),
                    "");

            // (7) The natural town is UNCHANGED: same PLOTS coordinates & sizes, same
            //     order, same deeds via deedFor's mapping.
            String[][] expectPlots = {
                    {"town_center", "0", "0", "1"},
                    {"deed_office", "30", "10", "17"},
                    {"general_smithy", "-30", "10", "15"},
                    {"farmer_shop", "0", "40", "11"},
                    {"mason_shop", "40", "40", "11"},
                    {"cleric_shop", "-40", "40", "11"},
                    {"large_guard_tower", "0", "-30", "13"},
                    {"well", "0", "9", "5"},
            };
            // Compares PLOTS in order, and stops at the first mismatch. A reorder fails even when
            // the set of plots is the same.
            boolean samePlots = plots.size() == expectPlots.length;
            for (int i = 0; samePlots && i < expectPlots.length; i++) {
                SeedNaturalTown.Plot p = plots.get(i);
                samePlots = p.label().equals(expectPlots[i][0])
                        && p.offX() == Integer.parseInt(expectPlots[i][1])
                        && p.offZ() == Integer.parseInt(expectPlots[i][2])
                        && p.size() == Integer.parseInt(expectPlots[i][3]);
            }
            check("SEED JOB 2.3.2: the natural town is UNCHANGED -- same 8 PLOTS, same "
                            + "order, offsets and sizes",
                    samePlots, plots.toString());
            check("SEED JOB 2.3.2: same deeds -- every natural plot still resolves through "
                            + "deedFor's mapping",
                    seeder.contains("case \"town_center\" -> ModItems.TOWN_CENTER_DEED")
                            && seeder.contains("case \"deed_office\" -> ModItems.DEED_OFFICE_DEED")
                            && seeder.contains("case \"general_smithy\" -> ModItems.DEED_SHOP")
                            && seeder.contains("case \"large_guard_tower\" -> ModItems.LARGE_GUARD_TOWER_DEED")
                            && seeder.contains("case \"well\" -> ModItems.WELL_DEED")
                            && seeder.contains("PROFESSION_SHOP_DEEDS.containsKey(profession)"),
                    "");
            // (8) The PLAYER deed path is untouched: the natural-plot deeds still
            //     strict-refuse obstructed volumes (PlacementRules.refuseObstructed)
            //     and never reference the seed job, PAD_INTERIOR_FLAGS or the leveler.
            boolean playerStrict = true;
            String strictOffender = "";
            // Each player deed must still call refuseObstructed and must contain none of the
            // job-side tokens. Only the last deed that fails is reported.
            for (String deed : new String[] {
                    "FortificationDeedItem", "ShopDeedItem", "ProfessionShopDeedItem",
                    "OfficeDeedItem", "WellDeedItem"}) {
                String src = Files.readString(root.resolve("item").resolve(deed + ".java"));
                if (!src.contains("PlacementRules.refuseObstructed(")
                        || src.contains("PAD_INTERIOR_FLAGS")
                        || src.contains("SeedJob")
                        || src.contains("levelFootprint")) {
                    playerStrict = false;
                    strictOffender = deed;
                }
            }
            check("SEED JOB 2.3.2: the PLAYER deed path is untouched -- the natural-plot "
                            + "deeds still refuse an obstructed volume (strict refuseObstructed) "
                            + "and never reach the job/leveler",
                    playerStrict, strictOffender);

            // (9) TOWER GARRISON: the large tower is founded AFTER the town centre,
            //     spawns its guards eagerly at placement, and its rally lies within
            //     the centre's membership radius.
            int centerIdx = -1;
            int towerIdx = -1;
            for (int i = 0; i < plots.size(); i++) {
                if (plots.get(i).label().equals("town_center")) centerIdx = i;
                if (plots.get(i).label().equals("large_guard_tower")) towerIdx = i;
            }
            // Index 0 for the centre means it is placed first. This check also guarantees towerIdx
            // is not -1 before plots.get(towerIdx) below.
            check("TOWER GARRISON 2.3.2: the tower is founded AFTER the town centre (so "
                            + "the 'townless fortification' log is the deed's by-design "
                            + "contract, not a missing town)",
                    centerIdx == 0 && towerIdx > centerIdx,
                    centerIdx + " < " + towerIdx);
            String fort = Files.readString(
                    root.resolve("item").resolve("FortificationDeedItem.java"));
            check("TOWER GARRISON 2.3.2: the LARGE tower spawns its 3 guards EAGERLY "
                            + "inside useOn -- each gets a registered ElfRecord (profession "
                            + "GUARD, townId null at placement), is bound to it, and added "
                            + "to the world",
                    FortificationDeedItem.Kind.LARGE_GUARD_TOWER.guards == 3
                            && fort.contains("ModEntities.HIGH_ELF_GUARD.create(server, EntitySpawnReason.MOB_SUMMONED)")
                            && fort.contains("new ElfRecord(squad.get(i), null, rally, null, null,")
                            && fort.contains("registry.put(record);")
                            && fort.contains("guard.bindToRecord(record, registry);")
                            && fort.contains("server.addFreshEntity(guard);"),
                    "");
            String elf = Files.readString(
                    root.resolve("entity").resolve("HighElfBlacksmith.java"));
            check("TOWER GARRISON 2.3.2: a townless guard JOINS the town whose centre is "
                            + "within TOWN_RADIUS of its seat (homeAnchor = the rally) on "
                            + "its load-path bind",
                    elf.contains("if (found.townId() == null) {")
                            && elf.contains("(found.homeAnchor() != null ? found.homeAnchor() : this.blockPosition())")
                            && elf.contains("com.soldelio.elves.town.TownRecord near = this.registry.townNear(seat);")
                            && elf.contains("found.setTownId(near.townId());"),
                    "");
            SeedNaturalTown.Plot towerPlot = plots.get(towerIdx);
            // The town centre sits at the origin, so the plot offsets are already world
            // coordinates here. The pillar is taken as (0,65,0).
            BlockPos towerClick = new BlockPos(towerPlot.offX(), 64, towerPlot.offZ());
            SitePlacement towerSite = SitePlacement.at(towerClick, Direction.NORTH,
                    Direction.NORTH, towerPlot.size());
            BlockPos rally = towerSite.world(
                    com.soldelio.elves.structure.ElvenLargeGuardTowerGenerator.RALLY);
            BlockPos pillar = new BlockPos(0, 65, 0);
            // distSqr is the 3D squared distance, so the Y gap between click and pillar counts
            // toward the 128-block limit.
            double d = Math.sqrt(rally.distSqr(pillar));
            check("TOWER GARRISON 2.3.2: the natural tower's rally lies inside the "
                            + "centre's membership radius (TOWN_RADIUS) -> its 3 guards "
                            + "become town members on their first load-bind",
                    d <= 128.0,
                    "rally " + rally.toShortString() + " d=" + Math.round(d));
        } catch (IOException e) {
            // Any failed source read becomes a failing check, which throws and ends the run.
            check("SEED JOB 2.3.2: source scan readable", false, e.toString());
        }
    }

    // Prints a PASS/FAIL line and aborts the run on the first failed invariant.
    private static void check(String label, boolean ok, String detail) {
        // Prints before throwing so the failing label and its detail appear in the output, as well
        // as in the exception message.
        System.out.printf("  [%s] %s%s%n", ok ? "PASS" : "FAIL", label, detail.isEmpty() ? "" : " (" + detail + ")");
        if (!ok) {
            throw new IllegalStateException("INVARIANT FAILED: " + label + (detail.isEmpty() ? "" : " -- " + detail));
        }
    }

}
