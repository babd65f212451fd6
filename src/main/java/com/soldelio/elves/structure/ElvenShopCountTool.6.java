package com.soldelio.elves.structure;
import com.soldelio.elves.entity.HighElfGuard;
import com.soldelio.elves.item.FortDeedItem;
import com.soldelio.elves.town.DeedPlacementPolicy;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.level.block.state.properties.DoubleBlockHalf;

/**
 * Builds the fortress manifest and runs named checks over its blocks, squad ids, placement policy
 * and deed source; each check takes a label, a pass condition and a detail string.
 */
public final class ElvenShopCountTool {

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
        // A1 -- the pad.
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
        // A2 -- the three shops at their dwarven job coordinates.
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
        // A3 -- beds with the smiths, NO foreign POIs.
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
        // A4 -- grid-aligned connecting doors + the gate.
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
        // A5 -- two-storey towers: ladder + upper floor + solid deck,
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
        // A6 -- gate: threshold stairs and a corridor EXACTLY the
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
        // A7 -- the walk: deck, MERLONS on the rim (no walk-offs),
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
        // A8 -- rooms stay dressed.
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
        // A9 -- courtyard: SINGLE-LEVEL grass ground with a LIGHT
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
        // A10 -- the OFFSET fountain: chiseled-quartz jet with the spill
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
                            "com", "jrh", "elves", "item",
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

}
