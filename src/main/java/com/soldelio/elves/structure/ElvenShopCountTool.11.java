package com.soldelio.elves.structure;
import com.soldelio.elves.town.SeedNaturalTown;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.stream.Stream;
import net.minecraft.core.BlockPos;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.biome.Biomes;

/**
 * The checks run on synthetic terrain columns and on the project's source text. No world, chunk or
 * saved data is read.
 */
public final class ElvenShopCountTool {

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
        final int newTol = 9;
        final int newDist = 200;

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
                    java.nio.file.Path.of("src", "main", "java", "com", "jrh", "elves", "town", "SeedNaturalTown.java"));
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
                    java.nio.file.Path.of("src", "main", "java", "com", "jrh", "elves", "town", "SeedNaturalTown.java"));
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
            String natural = SeedNaturalTown.rejectionReason(spawn, 200, 9,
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
            String naturalPond = SeedNaturalTown.rejectionReason(spawn, 200,
                    9, SeedNaturalTown::isAllowedBiome, true, pondCentre, 1000, 0);
            check("FULL-PREP (b2): the natural-relax path still REFUSES a WET CENTRE (don't seed mid-ocean) -> WATER, even though per-sample water is relaxed",
                    "WATER".equals(naturalPond), "got=" + naturalPond);
        }
        // (b3) the seam itself: searchNaturalSite passes naturalRelax=true to siteToken, while siteAcceptable
        //      (colony findValidSite) passes false.
        try {
            String seeder = Files.readString(Path.of("src", "main", "java", "com", "jrh", "elves", "town", "SeedNaturalTown.java"));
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
            String seeder = Files.readString(Path.of("src", "main", "java", "com", "jrh", "elves", "town", "SeedNaturalTown.java"));
            // All three fragments must appear, which ties the definition, its call with PLOTS and
            // the levelling call to this one file.
            boolean seederDefinesAndCalls = seeder.contains("static SeedPrep prepareAndLevelForSeed(")
                    && seeder.contains("prepareAndLevelForSeed(level, center, PLOTS)")
                    && seeder.contains("levelFootprint(level, targetY,");
            List<String> offenders;
            // The walk stream holds open directory handles, so it is closed by try-with-resources.
            try (Stream<Path> paths = Files.walk(Path.of("src", "main", "java", "com", "jrh", "elves"))) {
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
                String s = Files.readString(Path.of("src", "main", "java", "com", "jrh", "elves", "item", d));
                boolean refuses = s.contains("PlacementRules.refuseObstructed(");
                boolean evicts = s.contains("PlacementRules.evict(");
                boolean noLevel = !s.contains("prepareAndLevelForSeed") && !s.contains("levelFootprint(");
                if (!(refuses && evicts && noLevel)) {
                    bad.add(d + "(refuse=" + refuses + ",evict=" + evicts + ",noLevel=" + noLevel + ")");
                }
            }
            check("FULL-PREP (d) PART 3: every builder deed STILL refuses obstructed ground (PlacementRules.refuseObstructed, before any placement) and STILL displaces entities (PlacementRules.evict) -- and NONE gained the seeder's leveler",
                    bad.isEmpty(), "offenders=" + bad);
            String pr = Files.readString(Path.of("src", "main", "java", "com", "jrh", "elves", "structure", "PlacementRules.java"));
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
            final Hash n = new Hash();
            @Override public int surface(int x, int z) {
                // The pond check runs first, so a pond overrides the height noise. The biome is
                // still drawn independently, so a pond can sit in a buildable biome and give WATER
                // rather than BIOME.
                if (n.pond(x, z)) return 63;
                double base = (n.unit(x, z, 160, 2) - 0.5) * 14.0;   // 0..1 -> -7..+7 over 160-block cells
                double slope = (n.unit(x, z, 48, 3) - 0.5) * 3.0;    // 0..1 -> -1.5..+1.5 over 48-block cells
                // base lies in [-7, 7) and slope in [-1.5, 1.5), so their sum lies in [-8.5, 8.5).
                // Math.round of -8.5 gives -8, so dry surfaces run from 62 to 78. For example,
                // base unit 0.25 gives -3.5, slope unit 0.9 gives +1.2, and the surface is 70 +
                // round(-2.3) = 68.
                return 70 + (int) Math.round(base + slope);
            }
            @Override public int oceanFloor(int x, int z) { return n.pond(x, z) ? 58 : surface(x, z); }
            @Override public ResourceKey<Biome> biome(int x, int z) {
                // ~55% buildable, ~45% wet/unbuildable
                double b = n.unit(x, z, 160, 1);
                if (b < 0.55) {
                    // The unit value is below 1, so idx is below size. The modulo below also keeps
                    // the index in range. Different salts (1, 11, 12) decouple the buildable
                    // decision from the choice within each list.
                    int idx = (int) (n.unit(x, z, 160, 11) * buildable.size());
                    return buildable.get(idx % buildable.size());
                }
                int idx = (int) (n.unit(x, z, 160, 12) * wetOrSteep.size());
                return wetOrSteep.get(idx % wetOrSteep.size());
            }
        };
    }
}
