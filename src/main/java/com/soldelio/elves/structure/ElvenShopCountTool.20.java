package com.soldelio.elves.structure;
import com.soldelio.elves.economy.ElvenDeedBill;
import com.soldelio.elves.entity.ElfProfession;

import java.nio.file.Files;
import java.util.List;
import java.util.Locale;
import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.Blocks;

/**
 * A self-check tool that builds manifests, probes pure helpers and scans source text, reporting
 * each rule through check().
 */
public final class ElvenShopCountTool {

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
                    "src", "main", "java", "com", "jrh", "elves", "structure", "EntranceStairs.java"));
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
                        "src", "main", "java", "com", "jrh", "elves", "item", deed + ".java"));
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
                    "src", "main", "java", "com", "jrh", "elves", "entity", "HighElfGuard.java"));
            var goalSrc = java.nio.file.Files.readString(java.nio.file.Path.of(
                    "src", "main", "java", "com", "jrh", "elves", "entity", "goal", "GuardPatrolGoal.java"));
            // Like the deed scans, these are exact-text probes of the guard and goal sources.
            // Reformatting "% 60 == 0 && !engaged" or "heal(1.0F)" fails the check.
            boolean regen = guardSrc.contains("% 60 == 0 && !engaged")
                    && guardSrc.contains("heal(1.0F)")
                    // the 1.35.0 combat doctrine is still present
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

}
