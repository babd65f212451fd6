package com.soldelio.elves.structure;
import com.soldelio.elves.entity.ElfProfession;
import com.soldelio.elves.entity.ElfRole;
import com.soldelio.elves.entity.ElfState;
import com.soldelio.elves.schedule.ActivationGate;
import com.soldelio.elves.schedule.ReconcilePlanner;
import com.soldelio.elves.town.ElfRecord;
import com.soldelio.elves.town.TownRecord;
import com.soldelio.elves.town.TownRegistry;
import com.soldelio.elves.town.schedule.EvalContext;
import com.soldelio.elves.town.schedule.SchedulePlanner;
import com.soldelio.elves.town.schedule.ScheduleTemplate;
import com.soldelio.elves.town.schedule.ScheduleTemplates;
import com.soldelio.elves.town.schedule.WeatherKind;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import net.minecraft.core.BlockPos;
import net.minecraft.nbt.NbtOps;
import net.minecraft.nbt.Tag;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;

/**
 * Self-test harness that runs the scheduler, activation gate, theater and codec stacks and reports
 * each result through check(name, passed, detail).
 */
public final class ElvenShopCountTool {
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
        ActivationGate g2 = new ActivationGate();
        ArrayList<ActivationGate.Candidate> seed = new ArrayList<>();
        // Seeds exactly budget candidates at distances 100 to 111, so all 12 fit at t = 0.
        for (int i = 0; i < budget; i++) seed.add(new ActivationGate.Candidate(UUID.randomUUID(), 100.0 + i));
        // Each select call gets its own list copy, so the test does not depend on whether select
        // sorts or edits its argument.
        Set<UUID> set0 = g2.select(0, new ArrayList<>(seed));
        UUID newcomer = UUID.randomUUID();
        ArrayList<ActivationGate.Candidate> withNewcomer = new ArrayList<>(seed);
        withNewcomer.add(new ActivationGate.Candidate(newcomer, 1.0));   // far nearer than all 12
        // At t = 10 the newcomer at distance 1.0 must not displace anyone yet. At t = 110 it must
        // be in the set. The test therefore assumes a dwell longer than 10 ticks and no longer
        // than 110.
        Set<UUID> during = g2.select(10, new ArrayList<>(withNewcomer));
        Set<UUID> after = g2.select(110, new ArrayList<>(withNewcomer));
        check("STRESS: hysteresis -- dwell holds the set against a nearer newcomer, then distance wins",
                set0.size() == budget && during.equals(set0) && after.contains(newcomer) && !after.equals(set0), "");
        // Small town neutrality: under the cap, everyone is ACTIVE.
        ActivationGate g3 = new ActivationGate();
        ArrayList<ActivationGate.Candidate> few = new ArrayList<>();
        // Three candidates at distances 0, 10 and 20, well under the budget of 12.
        for (int i = 0; i < 3; i++) few.add(new ActivationGate.Candidate(UUID.randomUUID(), 10.0 * i));
        check("STRESS: behavior-neutral small town -- 3 eligible under a 12 budget -> all 3 ACTIVE",
                g3.select(0, few).size() == 3, "");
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
        TownRegistry reg2 = new TownRegistry();
        reg2.putTown(town);
        ArrayList<ElfRecord> three = new ArrayList<>();
        for (int i = 0; i < 3; i++) {
            ElfRecord r = new ElfRecord(UUID.randomUUID(), null, o, o.offset(i, 1, 1), o.offset(i, 7, 2),
                    ElfRole.SMITH, ElfProfession.WEAPONSMITH, ElfState.WORK, 1, 0, null, o);
            r.setTownId(town.townId());
            r.setScheduleTemplateId("high_elf_smith");
            reg2.put(r);
            three.add(r);
        }
        // All casting ticks happen at or near 10_600. The window-close check later ticks at
        // 12_010.
        long tRef = 10_600;
        // Two ticks at the same time are needed: the first moves IDLE to CASTING and the second
        // moves CASTING to PERFORMING.
        com.soldelio.elves.theater.TroupeCoordinator.tick(reg2, town, tRef); // idle -> casting
        com.soldelio.elves.theater.TroupeCoordinator.tick(reg2, town, tRef); // casting -> performing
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
            com.soldelio.elves.theater.TroupeCoordinator.tick(reg2, town, roll); // idle -> casting
            com.soldelio.elves.theater.TroupeCoordinator.tick(reg2, town, roll); // casting -> whoever
            reshuffled = ts.phase() == com.soldelio.elves.theater.TroupeState.Phase.PERFORMING
                    && !ts.slotAssignments().equals(firstCast);
        }
        check("THEATER CASTING 1.42.0: the cast RESHUFFLES between shows (seeded by cast tick -- two consecutive shows can differ; never a guaranteed same cast)",
                reshuffled, "");
        // Re-record this show's cast for the beat/override math below.
        ts.release();
        com.soldelio.elves.theater.TroupeCoordinator.tick(reg2, town, tRef);
        com.soldelio.elves.theater.TroupeCoordinator.tick(reg2, town, tRef);
        // Too few eligible actors: the founding holds in CASTING (no partial
        // play). Its own town (a shared registry would re-cast this one too).
        TownRecord lone = new TownRecord(UUID.randomUUID(), new BlockPos(900, 64, 900));
        lone.putAnchor("theater", new BlockPos(908, 65, 908));
        lone.putAnchor("theater_stage_1", new BlockPos(905, 66, 912));
        lone.putAnchor("theater_wing", new BlockPos(913, 66, 914));
        TownRegistry reg0 = new TownRegistry();
        reg0.putTown(lone);
        com.soldelio.elves.theater.TroupeCoordinator.tick(reg0, lone, tRef);
        com.soldelio.elves.theater.TroupeCoordinator.tick(reg0, lone, tRef);
        check("THEATER CASTING: too few actors -> holds in CASTING, NO partial play, no audience gate",
                lone.troupe().phase() == com.soldelio.elves.theater.TroupeState.Phase.CASTING && lone.troupe().slotAssignments().isEmpty(), "");

        // Beat/override math at authored local ticks.
        long pst = ts.playStartTick();
        // Slot indices 0 and 1 are the two slots the founding casts.
        ElfRecord slot0 = reg2.byId(ts.slotAssignments().get(0));
        ElfRecord slot1 = reg2.byId(ts.slotAssignments().get(1));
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
        // The librarian is not registered in reg2, so it can only be audience. Both plans are made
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
        com.soldelio.elves.theater.TroupeCoordinator.tick(reg2, town, tPanic);
        // Checked right after the panic tick, before any recast can happen.
        boolean aborted = ts.phase() == com.soldelio.elves.theater.TroupeState.Phase.IDLE && ts.slotAssignments().isEmpty();
        // As with the first cast, two ticks are needed to go from IDLE through CASTING to
        // PERFORMING.
        com.soldelio.elves.theater.TroupeCoordinator.tick(reg2, town, tPanic + 1);
        com.soldelio.elves.theater.TroupeCoordinator.tick(reg2, town, tPanic + 2);
        check("THEATER INTERRUPT: a panicking actor aborts the scene atomically, then the troupe RECASTS without the distressed elf",
                aborted && ts.phase() == com.soldelio.elves.theater.TroupeState.Phase.PERFORMING
                        && !ts.slotAssignments().containsValue(slot0.elfId()), "");
        // Window close: curtain down, clean strike.
        com.soldelio.elves.theater.TroupeCoordinator.tick(reg2, town, 12_010);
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
}
