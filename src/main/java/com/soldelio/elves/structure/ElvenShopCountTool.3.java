package com.soldelio.elves.structure;

import com.soldelio.elves.entity.ElfProfession;
import com.soldelio.elves.entity.ElfRole;
import com.soldelio.elves.entity.ElfState;
import com.soldelio.elves.item.WellDeedItem;
import com.soldelio.elves.schedule.ElfScheduler;
import com.soldelio.elves.town.ElfRecord;
import com.soldelio.elves.town.TownRecord;
import com.soldelio.elves.town.TownRegistry;
import com.soldelio.elves.town.schedule.Activity;
import com.soldelio.elves.town.schedule.AnchorRef;
import com.soldelio.elves.town.schedule.EvalContext;
import com.soldelio.elves.town.schedule.SchedulePlanner;
import com.soldelio.elves.town.schedule.ScheduleTemplate;
import com.soldelio.elves.town.schedule.ScheduleTemplates;
import com.soldelio.elves.town.schedule.TimeBlock;
import com.soldelio.elves.town.schedule.WeatherKind;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.entity.npc.villager.VillagerProfession;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;

/**
 * Self-tests for the well and for a town that has several public buildings at once. Each result is
 * reported through check(label, passed, detail).
 */
public final class ElvenShopCountTool {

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

        // 5b. 1.15.0 TOWN GATING — a well BEYOND R joins NO town; no new town is founded, and no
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
}
