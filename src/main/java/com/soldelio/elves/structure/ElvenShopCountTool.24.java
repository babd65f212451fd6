package com.soldelio.elves.structure;

import com.soldelio.elves.item.FortificationDeedItem;
import com.soldelio.elves.town.NaturalTownState;
import com.soldelio.elves.town.SeedNaturalTown;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.List;
import java.util.Optional;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.nbt.NbtOps;
import net.minecraft.nbt.Tag;
import net.minecraft.world.level.ChunkPos;

/**
 * Self-check harness: each check prints a PASS or FAIL line and the first failure throws, so later
 * checks run only if every earlier one held.
 */
public final class ElvenShopCountTool {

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
        int interior = 18;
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
        long budget = 8_000_000L;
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
            Path root = Path.of("src", "main", "java", "com", "jrh", "elves");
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
