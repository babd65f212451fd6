package com.soldelio.elves.structure;

import com.soldelio.elves.entity.ElfProfession;
import com.soldelio.elves.entity.HighElfBlacksmith;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Function;
import java.util.stream.Stream;
import net.minecraft.core.BlockPos;
import net.minecraft.core.HolderLookup;
import net.minecraft.core.Vec3i;
import net.minecraft.data.registries.VanillaRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.util.ProblemReporter;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.SlabBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.storage.TagValueInput;

/**
 * Self-test harness: each check pairs a label with a condition and an optional detail string,
 * covering tag migration, source-text contracts and the lighting of every generated structure.
 */
public final class ElvenShopCountTool {

    /** 1.32.0 bind regressions: legacy-tag detection and the bind contract checked in source. */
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
                    Path.of("src", "main", "java", "com", "jrh", "elves", "entity", "HighElfBlacksmith.java"));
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
                    Path.of("src", "main", "java", "com", "jrh", "elves", "entity", "HighElfGuard.java"));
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
                        Path.of("src", "main", "java", "com", "jrh", "elves", "item", pin[0]));
                check("BIND: " + pin[0] + " pre-assigns '" + pin[1] + "' on the spawned record", src.contains(pin[1]), "");
            }
        } catch (IOException e) {
            check("BIND: regression source scan readable", false, e.toString());
        }
        // 1.35.0: the tether + spear contract as source.
        try {
            // The first expected literal includes a newline and twelve spaces of indentation, so
            // re-indenting that block in HighElfBlacksmith breaks the match.
            String elfSrc2 = Files.readString(
                    Path.of("src", "main", "java", "com", "jrh", "elves", "entity", "HighElfBlacksmith.java"));
            // A fixture elf refuses scheduled plans and is snapped back to its post.
            check("TETHER 1.35.0: fixtures REFUSE scheduled plans at the seam (no visit fragments ever reach a fixture, whatever hands them out) AND carry the hard snap-back tether in customServerAiStep (post +-2 blocks, every 2s)",
                    elfSrc2.contains("if (this.getProfession().fixture()) {\n            this.scheduledActivity = null;")
                            && elfSrc2.contains("this.record.profession().fixture() && this.tickCount % 40 == 0"), "");
            String guardSrc2 = Files.readString(
                    Path.of("src", "main", "java", "com", "jrh", "elves", "entity", "HighElfGuard.java"));
            check("SPEAR 1.35.0: guards hold the REAL vanilla spear (minecraft:iron_spear -- the 26.2 spear family exists) -- the trident stand-in is fully retired",
                    guardSrc2.contains("Items.IRON_SPEAR") && !guardSrc2.contains("Items.TRIDENT"), "");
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
                if (best > 11) {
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

}
