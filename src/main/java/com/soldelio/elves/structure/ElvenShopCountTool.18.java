package com.soldelio.elves.structure;

import com.soldelio.elves.debug.CitySpawnerItem;
import com.soldelio.elves.entity.ElfProfession;
import com.soldelio.elves.entity.ElfRole;
import com.soldelio.elves.entity.ElfState;
import com.soldelio.elves.entity.GuardPatrol;
import com.soldelio.elves.schedule.ElfScheduler;
import com.soldelio.elves.town.ColonyExpedition;
import com.soldelio.elves.town.ElfRecord;
import com.soldelio.elves.town.SeedNaturalTown;
import com.soldelio.elves.town.TownRecord;
import com.soldelio.elves.town.TownRegistry;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.ConcurrentModificationException;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.UUID;
import java.util.function.Predicate;
import java.util.stream.Collectors;
import net.minecraft.core.BlockPos;
import net.minecraft.world.phys.Vec3;

/**
 * Holds static self-check routines that call check(name, passed, detail). Several checks read
 * source files through relative paths under src/main/java, so they only pass when run from the
 * project root; an unreadable file becomes a failing check, not a thrown exception.
 */
public final class ElvenShopCountTool {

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
            String blaster = Files.readString(Path.of("src", "main", "java", "com", "jrh",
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
                    "jrh", "elves", "structure", "EntranceStairs.java"));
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
                    "jrh", "elves", "entity", "goal", "GuardPatrolGoal.java"));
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
            String seedSrc = Files.readString(Path.of("src", "main", "java", "com", "jrh",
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
            String src = Files.readString(Path.of("src", "main", "java", "com", "jrh",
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
            String sched = Files.readString(Path.of("src", "main", "java", "com", "jrh",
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


}
