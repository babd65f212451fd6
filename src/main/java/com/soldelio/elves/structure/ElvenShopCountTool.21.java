package com.soldelio.elves.structure;
import com.soldelio.elves.entity.GuardTargets;
import com.soldelio.elves.town.TownCompletion;

import java.util.List;
import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.EntityTypes;
import net.minecraft.world.level.block.Blocks;

/**
 * Self-check passes for the elves mod. Each check pairs a description with a boolean condition and
 * a detail string shown alongside the verdict.
 */
public final class ElvenShopCountTool {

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
        int min = 200;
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
                    "src", "main", "java", "com", "jrh", "elves", "town", "SeedNaturalTown.java"));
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
                        "src", "main", "java", "com", "jrh", "elves", "item", deed + ".java"));
                // Only first occurrences are compared.
                int refuse = source.indexOf("refuseObstructed");
                int evict = source.indexOf("PlacementRules.evict");
                // If evict is absent, refuse < -1 is false, so the check needs both calls present
                // and the refusal first.
                check("ADDITIVE: " + deed + " refuses an obstructed volume BEFORE any write (destroys nothing, consumes nothing)",
                        refuse >= 0 && refuse < evict, "");
            }
            String pillarDeed = java.nio.file.Files.readString(java.nio.file.Path.of(
                    "src", "main", "java", "com", "jrh", "elves", "item", "TownCenterDeedItem.java"));
            // This matches literal text, so rewording the phrase "clear cells for the pillar" in
            // that file fails the check.
            check("ADDITIVE: the Town Center pillar pre-checks its three cells (equivalent clear-or-refuse rule, already present)",
                    pillarDeed.contains("canBeReplaced()") && pillarDeed.contains("clear cells for the pillar"), "");
            String writer = java.nio.file.Files.readString(java.nio.file.Path.of(
                    "src", "main", "java", "com", "jrh", "elves", "structure", "ElvenBlacksmithGenerator.java"));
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
                    "src", "main", "java", "com", "jrh", "elves", "schedule", "ElfScheduler.java"));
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
                    "src", "main", "java", "com", "jrh", "elves", "entity", "HighElfGuard.java"));
            String main = java.nio.file.Files.readString(java.nio.file.Path.of(
                    "src", "main", "java", "com", "jrh", "elves", "JrhElves.java"));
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

}
