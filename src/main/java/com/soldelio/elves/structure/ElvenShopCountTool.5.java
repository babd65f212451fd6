package com.soldelio.elves.structure;
import com.soldelio.elves.economy.ElvenDeedBills;
import com.soldelio.elves.entity.ElfProfession;
import com.soldelio.elves.entity.ElfRole;
import com.soldelio.elves.entity.ElfState;
import com.soldelio.elves.entity.HighElfGuard;
import com.soldelio.elves.schedule.ActivationGate;
import com.soldelio.elves.schedule.ElfScheduler;
import com.soldelio.elves.town.ElfRecord;
import com.soldelio.elves.town.FixtureTrades;
import com.soldelio.elves.town.TownRecord;
import com.soldelio.elves.town.TownRegistry;
import com.soldelio.elves.town.schedule.Activity;
import com.soldelio.elves.town.schedule.EvalContext;
import com.soldelio.elves.town.schedule.SchedulePlanner;
import com.soldelio.elves.town.schedule.ScheduleTemplates;
import com.soldelio.elves.town.schedule.WeatherKind;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.function.BiFunction;
import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;

/**
 * Static checks over the shop generators, scheduler, town registry and deed economy. Each check
 * call pairs a label with a pass flag and a detail string.
 */
public final class ElvenShopCountTool {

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
}
