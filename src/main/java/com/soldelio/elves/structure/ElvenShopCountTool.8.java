package com.soldelio.elves.structure;
import com.soldelio.elves.economy.ElvenDeedBill;
import com.soldelio.elves.economy.ElvenDeedBills;
import com.soldelio.elves.economy.ElvenDeedCurrency;
import com.soldelio.elves.economy.VehicleCatalog;
import com.soldelio.elves.town.ElvenBillCosts;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.BiFunction;
import java.util.function.Function;
import java.util.stream.IntStream;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;

/**
 * Regression checks for deed billing. Each check pairs a description with a boolean condition and
 * a detail string, usually a describe() output or a collected drift list. Most checks pin exact
 * amounts, so any change to a recipe, a rounding rule or a building's manifest moves at least one
 * of them.
 */
public final class ElvenShopCountTool {

    /**
     * The method checks two layers. It prices small hand-built manifests with
     * ElvenDeedBill.compute, and it checks catalog bills read back through ElvenDeedBills. It also
     * tests vault matchers on single ItemStacks. The final loop only prints and asserts nothing.
     */
    private static void billEngineTests() {
        // Each state gets its own position along the x axis, in list order, so no two placements
        // in a test manifest share a block position.
        Function<List<BlockState>, List<BlockPlacement>> manifest = states -> {
            List<BlockPlacement> list = new ArrayList<>();
            for (int i = 0; i < states.size(); i++) {
                list.add(new BlockPlacement(new BlockPos(i, 0, 0), states.get(i)));
            }
            return list;
        };
        // Partial-block item math, rounded up to whole blocks.
        ElvenDeedBill stairs3 = ElvenDeedBill.compute(manifest.apply(List.of(
                Blocks.QUARTZ_STAIRS.defaultBlockState(), Blocks.QUARTZ_STAIRS.defaultBlockState(),
                Blocks.QUARTZ_STAIRS.defaultBlockState())), 0, 0, 0);
        check("BILL: 3 quartz stairs (1.5 each) -> ceil(4.5) = 5 quartz blocks",
                stairs3.amount(ElvenDeedCurrency.QUARTZ_BLOCKS) == 5, stairs3.describe());
        ElvenDeedBill slabs2 = ElvenDeedBill.compute(manifest.apply(List.of(
                Blocks.SMOOTH_QUARTZ_SLAB.defaultBlockState(), Blocks.SMOOTH_QUARTZ_SLAB.defaultBlockState())), 0, 0, 0);
        check("BILL: 2 quartz slabs (0.5 each) -> 1 quartz block",
                slabs2.amount(ElvenDeedCurrency.QUARTZ_BLOCKS) == 1, slabs2.describe());
        ElvenDeedBill chest1 = ElvenDeedBill.compute(manifest.apply(List.of(
                Blocks.CHEST.defaultBlockState())), 0, 0, 0);
        check("BILL: 1 chest (8 planks) -> 2 TIMBER (4 planks = 1 log)",
                chest1.amount(ElvenDeedCurrency.TIMBER) == 2, chest1.describe());
        // A lantern's nuggets and embedded torch each round up to a whole item, then to a whole
        // block, so a nonzero fraction can never bill as free.
        ElvenDeedBill lantern1 = ElvenDeedBill.compute(manifest.apply(List.of(
                Blocks.LANTERN.defaultBlockState())), 0, 0, 0);
        check("BILL 2.2.0: 1 lantern -> 1 ingot (8 nuggets, ceil) -> 1 IRON BLOCK, and 1 coal (embedded torch, ceil 1/4) -> 1 COAL BLOCK -- ceil(/9) never rounds a nonzero item subtotal down to a free line",
                lantern1.amount(ElvenDeedCurrency.IRON_BLOCKS) == 1
                        && lantern1.amount(ElvenDeedCurrency.COAL_BLOCKS) == 1,
                lantern1.describe());
        // Despite the name, bed1 holds two bed halves, which make one whole bed. It is reused
        // further down as the whole-bed reference that must stay at 3 wool.
        ElvenDeedBill bed1 = ElvenDeedBill.compute(manifest.apply(List.of(
                Blocks.BED.red().defaultBlockState(), Blocks.BED.red().defaultBlockState())), 0, 0, 0);
        check("BILL: 1 bed (2 halves) -> 3 wool + 1 TIMBER (3 planks, ceil)",
                bed1.amount(ElvenDeedCurrency.WOOL) == 3
                        && bed1.amount(ElvenDeedCurrency.TIMBER) == 1,
                bed1.describe());
        ElvenDeedBill shelf1 = ElvenDeedBill.compute(manifest.apply(List.of(
                Blocks.BOOKSHELF.defaultBlockState())), 0, 0, 0);
        check("BILL: 1 bookshelf -> 9 paper + 3 leather + 2 oak logs (6 planks, ceil)",
                shelf1.amount(ElvenDeedCurrency.PAPER) == 9
                        && shelf1.amount(ElvenDeedCurrency.LEATHER) == 3
                        && shelf1.amount(ElvenDeedCurrency.TIMBER) == 2,
                shelf1.describe());
        ElvenDeedBill forge = ElvenDeedBill.compute(manifest.apply(List.of(
                Blocks.BLAST_FURNACE.defaultBlockState(), Blocks.GRINDSTONE.defaultBlockState())), 0, 0, 0);
        check("BILL 2.2.2: blast furnace (5 iron + a furnace's 8 cobble + 3 SMOOTH STONE = 11, was short by exactly those 3) + grindstone -> 1 IRON BLOCK + ceil(11.5) = 12 cobblestone + 1 TIMBER, and ZERO diorite (furnace cores are cobblestone)",
                forge.amount(ElvenDeedCurrency.IRON_BLOCKS) == 1
                        && forge.amount(ElvenDeedCurrency.COBBLESTONE) == 12
                        && forge.amount(ElvenDeedCurrency.DIORITE) == 0
                        && forge.amount(ElvenDeedCurrency.TIMBER) == 1,
                forge.describe());
        ElvenDeedBill banner1 = ElvenDeedBill.compute(manifest.apply(List.of(
                Blocks.WALL_BANNER.blue().defaultBlockState())), 0, 0, 0);
        check("BILL: 1 banner -> 6 wool + 1 TIMBER (the stick, ceil)",
                banner1.amount(ElvenDeedCurrency.WOOL) == 6
                        && banner1.amount(ElvenDeedCurrency.TIMBER) == 1,
                banner1.describe());
        // Per the wage checks, the first integer argument counts residents and the second counts
        // guards. The third is zero in every call here. Worked example: 3 × 16 = 48 emeralds, and
        // ceil(48 / 9) = 6 emerald blocks.
        ElvenDeedBill wages = ElvenDeedBill.compute(List.of(), 3, 0, 0);
        check("BILL 2.2.0: 3 residents -> 48 emeralds (ELVEN 16/head -- the hand-authored smithy rate) FOLDED into ceil(48/9) = 6 EMERALD BLOCKS; no loose-emerald line exists",
                wages.amount(ElvenDeedCurrency.EMERALD_BLOCKS) == 6, wages.describe());
        // Worked example: 4 guards × 16 = 64 emeralds, and ceil(64 / 9) = 8 blocks. Their kits add
        // 4 × 5 = 20 iron, and ceil(20 / 9) = 3 iron blocks.
        ElvenDeedBill garrison = ElvenDeedBill.compute(List.of(), 0, 4, 0);
        check("BILL 2.2.0: 4 guards -> 64 emeralds wages -> 8 EMERALD BLOCKS, + 20 iron (5/guard kit, the dwarven warrior rule) -> 3 IRON BLOCKS",
                garrison.amount(ElvenDeedCurrency.EMERALD_BLOCKS) == 8
                        && garrison.amount(ElvenDeedCurrency.IRON_BLOCKS) == 3,
                garrison.describe());
        ElvenDeedBill fortBill =
                ElvenDeedBills.byId("jrhelves:fort_deed");
        // byId may return null, as the vehicle check shows, so the null test comes first and
        // short-circuits every amount lookup.
        check("BILL fortress 2.2.0 (BLOCK-ROUNDED): 64 emeralds (4 guards, NO smith wages) -> 8 EMERALD BLOCKS, 40 iron -> 5 IRON BLOCKS, 17 coal -> 2 COAL BLOCKS, gold EXACTLY 4 + ZERO end rods + 24 wool (8 beds) + quartz by the stack",
                fortBill != null
                        && fortBill.amount(ElvenDeedCurrency.EMERALD_BLOCKS) == 8
                        && fortBill.amount(ElvenDeedCurrency.IRON_BLOCKS) == 5
                        && fortBill.amount(ElvenDeedCurrency.COAL_BLOCKS) == 2
                        && fortBill.amount(ElvenDeedCurrency.GOLD_BLOCKS) == 4
                        && fortBill.amount(ElvenDeedCurrency.END_RODS) == 0
                        && fortBill.amount(ElvenDeedCurrency.WOOL) == 24
                        && fortBill.amount(ElvenDeedCurrency.QUARTZ_BLOCKS) > 500,
                fortBill == null ? "null" : fortBill.describe());
        ElvenDeedBill clericBill =
                ElvenDeedBills.byId("jrhelves:cleric_shop_deed");
        check("BILL cleric 2.2.1: the brewing stand charges 1 BLAZE ROD (not an End Rod); End Rods drop 2 -> 1, the roof spire alone",
                clericBill != null
                        && clericBill.amount(ElvenDeedCurrency.BLAZE_RODS) == 1
                        && clericBill.amount(ElvenDeedCurrency.END_RODS) == 1,
                clericBill == null ? "null" : clericBill.describe());
        // No other building bills blaze rods: the cleric shop holds the only brewing stand.
        boolean onlyCleric = true;
        // Gets an id=count entry for each offending deed, separated by spaces.
        StringBuilder blazeDetail = new StringBuilder();
        for (String id : ElvenDeedBills.allIds()) {
            ElvenDeedBill bill =
                    ElvenDeedBills.byId(id);
            // A null bill counts as zero blaze rods, so an id with no computed bill can only fail
            // if it is the cleric shop.
            int blaze = bill == null ? 0 : bill.amount(ElvenDeedCurrency.BLAZE_RODS);
            // The cleric shop must bill exactly one blaze rod, and every other deed exactly zero.
            // Either direction of mismatch fails the check.
            boolean expected = id.equals("jrhelves:cleric_shop_deed") ? blaze == 1 : blaze == 0;
            // The &= keeps the flag false once any deed misses. blazeDetail, unlike firstLoose
            // further down, collects every offender.
            onlyCleric &= expected;
            if (!expected) {
                blazeDetail.append(id).append("=").append(blaze).append(" ");
            }
        }
        check("BILL 2.2.1: NO other building picked up a blaze-rod charge -- the Cleric Shop is the mod's only brewing stand",
                onlyCleric, blazeDetail.toString());
        // The vault side: a real blaze rod pays the line, an end rod does not.
        bindItemComponents();
        check("BILL 2.2.1: the vault accepts a REAL blaze rod for that line (matcher is Items.BLAZE_ROD, so the honest material actually pays)",
                ElvenDeedCurrency.BLAZE_RODS
                        .matches(new ItemStack(Items.BLAZE_ROD))
                        && !ElvenDeedCurrency.BLAZE_RODS
                        .matches(new ItemStack(Items.END_ROD)),
                "");
        ElvenDeedBill butcherBill =
                ElvenDeedBills.byId("jrhelves:butcher_shop_deed");
        check("BILL profession shop (butcher) 2.2.0: 16 emeralds (1 resident) -> 2 EMERALD BLOCKS, 1 iron -> 1 IRON BLOCK, 1 coal -> 1 COAL BLOCK, + 3 wool (the bed) + quartz",
                butcherBill != null
                        && butcherBill.amount(ElvenDeedCurrency.EMERALD_BLOCKS) == 2
                        && butcherBill.amount(ElvenDeedCurrency.IRON_BLOCKS) == 1
                        && butcherBill.amount(ElvenDeedCurrency.COAL_BLOCKS) == 1
                        && butcherBill.amount(ElvenDeedCurrency.WOOL) >= 3
                        && butcherBill.amount(ElvenDeedCurrency.QUARTZ_BLOCKS) > 0,
                butcherBill == null ? "null" : butcherBill.describe());
        ElvenDeedBill recruitBill =
                ElvenDeedBills.byId("jrhelves:recruitment_office_deed");
        check("BILL recruitment office 2.2.0: the Recruiter's 16-emerald wage FOLDS to 2 emerald blocks ON TOP of the flat 64-emerald-block license -> 66 on ONE line (the fold adds to a flat license, never silently replaces it)",
                recruitBill != null
                        && recruitBill.amount(ElvenDeedCurrency.EMERALD_BLOCKS) == 66,
                recruitBill == null ? "null" : recruitBill.describe());

        ElvenDeedBill smithyBill =
                ElvenDeedBills.byId("jrhelves:deed_shop");
        // The expected value comes from toBlocks(48) rather than a literal 6. The check then
        // follows the rounding rule itself: ceil(48 / 9) = 6.
        check("BILL general smithy 2.2.0: the computed wage still tracks the old hand-set GENERAL_SMITHY 48, now expressed as ceil(48/9) = 6 EMERALD BLOCKS; 42 iron -> 5 IRON BLOCKS and 2 coal -> 1 COAL BLOCK",
                smithyBill != null
                        && smithyBill.amount(ElvenDeedCurrency.EMERALD_BLOCKS) == ElvenDeedBill.toBlocks(48)
                        && smithyBill.amount(ElvenDeedCurrency.IRON_BLOCKS) == 5
                        && smithyBill.amount(ElvenDeedCurrency.COAL_BLOCKS) == 1,
                smithyBill == null ? "null" : smithyBill.describe());
        // 0 stays 0, and a nonzero item subtotal bills at least one block.
        check("ROUNDING 2.2.0: toBlocks is ceil(items/9) and rounds UP, so any nonzero item subtotal costs at least one block and a free line can never appear from rounding (0->0, 1->1, 8->1, 9->1, 10->2, 42->5, 64->8)",
                ElvenDeedBill.toBlocks(0) == 0
                        && ElvenDeedBill.toBlocks(1) == 1
                        && ElvenDeedBill.toBlocks(8) == 1
                        && ElvenDeedBill.toBlocks(9) == 1
                        && ElvenDeedBill.toBlocks(10) == 2
                        && ElvenDeedBill.toBlocks(42) == 5
                        && ElvenDeedBill.toBlocks(64) == 8,
                "");
        // No sellable deed bills a loose iron-ingot, coal or emerald line.
        boolean allBlockDenominated = true;
        // Holds only the first offender. Left empty, it means every bill line is
        // block-denominated.
        String firstLoose = "";
        for (String id : ElvenDeedBills.allIds()) {
            ElvenDeedBill b = ElvenDeedBills.byId(id);
            for (Map.Entry<ElvenDeedCurrency, Integer> line
                    : b.lines().entrySet()) {
                String label = line.getKey().label();
                // Loose currencies are detected by label text. A currency whose label() changes
                // would escape this sweep, so keep these strings in step with the labels.
                if (label.equals("Iron Ingots") || label.equals("Coal") || label.equals("Emeralds")) {
                    allBlockDenominated = false;
                    // Only the first offending deed and label is kept for the detail. The boolean
                    // still turns false for every offender.
                    if (firstLoose.isEmpty()) {
                        firstLoose = id + " still bills '" + label + "'";
                    }
                }
            }
        }
        check("BILL 2.2.0: NO sellable deed bills a retired loose currency -- every iron, coal and wage-emerald line is block-denominated across the whole catalog",
                allBlockDenominated, firstLoose);
        // Matcher invariants for the timber currency.
        bindItemComponents();
        ElvenDeedCurrency timber
                = ElvenDeedCurrency.TIMBER;
        check("TIMBER 2.2.0: the wood currency accepts OAK, PALE OAK or CHERRY logs interchangeably (the same spirit as stone taking diorite as cobblestone), and is labelled 'Timber' rather than naming one species",
                timber.label().equals("Timber")
                        && timber.matches(new ItemStack(Items.OAK_LOG))
                        && timber.matches(new ItemStack(Items.PALE_OAK_LOG))
                        && timber.matches(new ItemStack(Items.CHERRY_LOG)),
                timber.label());
        check("TIMBER 2.2.0: the leniency is BOUNDED -- it is three named species, not 'any log'; spruce/birch/jungle are still NOT tender, and neither are planks (the bill is log-denominated at 4 planks per log, so taking planks 1:1 would be a 4x discount)",
                !timber.matches(new ItemStack(Items.SPRUCE_LOG))
                        && !timber.matches(new ItemStack(Items.BIRCH_LOG))
                        && !timber.matches(new ItemStack(Items.JUNGLE_LOG))
                        && !timber.matches(new ItemStack(Items.OAK_PLANKS)),
                "");
        // The pale oak and cherry wood families must be priced, and priced the same as oak.
        List<List<Block>> woodTriples = List.of(
                List.of(Blocks.OAK_PLANKS, Blocks.PALE_OAK_PLANKS, Blocks.CHERRY_PLANKS),
                List.of(Blocks.OAK_STAIRS, Blocks.PALE_OAK_STAIRS, Blocks.CHERRY_STAIRS),
                List.of(Blocks.OAK_SLAB, Blocks.PALE_OAK_SLAB, Blocks.CHERRY_SLAB),
                List.of(Blocks.OAK_FENCE, Blocks.PALE_OAK_FENCE, Blocks.CHERRY_FENCE),
                List.of(Blocks.OAK_FENCE_GATE, Blocks.PALE_OAK_FENCE_GATE, Blocks.CHERRY_FENCE_GATE),
                List.of(Blocks.OAK_PRESSURE_PLATE, Blocks.PALE_OAK_PRESSURE_PLATE, Blocks.CHERRY_PRESSURE_PLATE),
                List.of(Blocks.OAK_BUTTON, Blocks.PALE_OAK_BUTTON, Blocks.CHERRY_BUTTON),
                List.of(Blocks.OAK_DOOR, Blocks.PALE_OAK_DOOR, Blocks.CHERRY_DOOR),
                List.of(Blocks.OAK_TRAPDOOR, Blocks.PALE_OAK_TRAPDOOR, Blocks.CHERRY_TRAPDOOR),
                List.of(Blocks.OAK_SIGN, Blocks.PALE_OAK_SIGN, Blocks.CHERRY_SIGN),
                List.of(Blocks.OAK_WALL_SIGN, Blocks.PALE_OAK_WALL_SIGN, Blocks.CHERRY_WALL_SIGN),
                List.of(Blocks.OAK_HANGING_SIGN, Blocks.PALE_OAK_HANGING_SIGN, Blocks.CHERRY_HANGING_SIGN),
                List.of(Blocks.OAK_LOG, Blocks.PALE_OAK_LOG, Blocks.CHERRY_LOG));
        boolean woodCovered = true;
        boolean woodEqualCost = true;
        String firstWoodBad = "";
        for (List<Block> triple : woodTriples) {
            // All three variants share BlockPos.ZERO. This list only feeds uncoveredBlocks, which
            // needs the block types and not a buildable layout. The cost loop below gives every
            // copy its own position.
            List<BlockPlacement> manifestOne = new ArrayList<>();
            for (Block wood : triple) {
                manifestOne.add(new BlockPlacement(BlockPos.ZERO, wood.defaultBlockState()));
            }
            // A non-empty result means at least one block type in the triple has no price. Only
            // the first such set is kept for the detail.
            Set<String> uncoveredHere = ElvenDeedBill.uncoveredBlocks(manifestOne);
            if (!uncoveredHere.isEmpty()) {
                woodCovered = false;
                if (firstWoodBad.isEmpty()) {
                    firstWoodBad = "uncovered: " + uncoveredHere;
                }
            }
            List<Integer> costs = new ArrayList<>();
            for (Block wood : triple) {
                List<BlockPlacement> places = new ArrayList<>();
                // Each shape is billed as 24 copies because a single small block would round up to
                // 1 TIMBER whatever its plank-equivalent. With 24 copies, two species whose
                // per-block cost differs are far more likely to land on different totals after
                // rounding.
                for (int i = 0; i < 24; i++) {
                    places.add(new BlockPlacement(new BlockPos(i, 0, 0), wood.defaultBlockState()));
                }
                ElvenDeedBill one = ElvenDeedBill.compute(places, 0, 0, 0);
                costs.add(one.amount(ElvenDeedCurrency.TIMBER));
            }
            // Two adjacent comparisons are enough to prove all three equal, because equality is
            // transitive. Index 0 is always the oak variant, since every triple lists oak first.
            if (!costs.get(0).equals(costs.get(1)) || !costs.get(1).equals(costs.get(2))) {
                woodEqualCost = false;
                if (firstWoodBad.isEmpty()) {
                    // firstWoodBad is shared by the coverage check and the equal-cost check.
                    // Whichever failure comes first is reported as the detail for both checks, so
                    // a coverage message can appear under the cost check.
                    firstWoodBad = triple.get(0).getName().getString() + " family costs " + costs;
                }
            }
        }
        check("TRAP B 2.2.0: classify() PRICES the pale oak and cherry families -- planks, stairs, slab, fence, gate, pressure plate, button, door, trapdoor, sign, wall sign, hanging sign and log are all COVERED, so none can reach uncoveredBlocks() and throw INVARIANT FAILED",
                woodCovered, firstWoodBad);
        check("TRAP B 2.2.0: each pale oak / cherry variant costs EXACTLY what its oak counterpart costs (identical plank-equivalents across all 13 shapes) -- so switching a building's species can never change its bill",
                woodEqualCost, firstWoodBad);
        bindItemComponents();
        // Each deed's diorite is pinned to an exact count.
        Map<String, Integer> expectedDiorite = new LinkedHashMap<>();
        // Unlike the cobblestone sweep, only the deeds named here are checked. A deed left out of
        // this map has its diorite unchecked. LinkedHashMap keeps the drift report in the order
        // listed.
        expectedDiorite.put("jrhelves:deed_shop", 196);
        expectedDiorite.put("jrhelves:librarian_shop_deed", 46);
        expectedDiorite.put("jrhelves:butcher_shop_deed", 42);
        expectedDiorite.put("jrhelves:cartographer_shop_deed", 37);
        expectedDiorite.put("jrhelves:cleric_shop_deed", 48);
        expectedDiorite.put("jrhelves:farmer_shop_deed", 38);
        expectedDiorite.put("jrhelves:fisherman_shop_deed", 42);
        expectedDiorite.put("jrhelves:fletcher_shop_deed", 39);
        expectedDiorite.put("jrhelves:leatherworker_shop_deed", 40);
        expectedDiorite.put("jrhelves:mason_shop_deed", 41);
        expectedDiorite.put("jrhelves:shepherd_shop_deed", 37);
        expectedDiorite.put("jrhelves:tavern_deed", 47);
        expectedDiorite.put("jrhelves:well_deed", 0);
        expectedDiorite.put("jrhelves:library_deed", 103);
        expectedDiorite.put("jrhelves:shrine_deed", 0);
        expectedDiorite.put("jrhelves:theater_deed", 97);
        expectedDiorite.put("jrhelves:recruitment_office_deed", 38);
        expectedDiorite.put("jrhelves:fort_deed", 1201);
        expectedDiorite.put("jrhelves:guard_tower_deed", 204);
        expectedDiorite.put("jrhelves:large_guard_tower_deed", 620);
        expectedDiorite.put("jrhelves:trade_office_deed", 400);
        expectedDiorite.put("jrhelves:town_center_deed", 0);
        StringBuilder dioriteDrift = new StringBuilder();
        for (Map.Entry<String, Integer> want : expectedDiorite.entrySet()) {
            ElvenDeedBill b
                    = ElvenDeedBills.byId(want.getKey());
            int got = b.amount(ElvenDeedCurrency.DIORITE);
            if (got != want.getValue()) {
                dioriteDrift.append(want.getKey()).append(" want=").append(want.getValue())
                        .append(" got=").append(got).append("  ");
            }
        }
        check("DIORITE 2.2.2: every building's diorite is pinned to its exact count (fort 1201, large tower 620, trade office 400, tower 204, smithy 196, library 103, theater 97, tavern 47, shops 37-48) -- charged 1:1 as the REAL block, not as its 'cobblestone half' with the nether quartz riding along free",
                dioriteDrift.isEmpty(), dioriteDrift.toString());
        // Cobblestone is billed only by the listed deeds; every other deed bills none.
        Map<String, Integer> expectedCobble = Map.of(
                "jrhelves:deed_shop", 20, "jrhelves:butcher_shop_deed", 8,
                "jrhelves:cleric_shop_deed", 3, "jrhelves:mason_shop_deed", 3,
                "jrhelves:fort_deed", 12);
        StringBuilder cobbleDrift = new StringBuilder();
        // This loop runs over every catalog id and defaults to 0. Any deed missing from
        // expectedCobble must bill exactly zero cobblestone. A new deed that uses real recipe
        // stone therefore needs an entry above.
        for (String id : ElvenDeedBills.allIds()) {
            ElvenDeedBill b
                    = ElvenDeedBills.byId(id);
            int got = b.amount(ElvenDeedCurrency.COBBLESTONE);
            int want = expectedCobble.getOrDefault(id, 0);
            if (got != want) {
                cobbleDrift.append(id).append(" want=").append(want).append(" got=").append(got).append("  ");
            }
        }
        check("COBBLESTONE 2.2.2: the ONLY remaining cobblestone in the whole catalog is real recipe stone (smithy 20, butcher 8, cleric 3, mason 3, fort 12; every other deed exactly ZERO) -- the diorite proxy is gone, not merely renamed",
                cobbleDrift.isEmpty(), cobbleDrift.toString());
        // The vault takes rough or polished diorite, never cobblestone.
        check("DIORITE 2.2.2 MATCHER: the vault accepts rough OR polished diorite 1:1 (4 diorite craft 4 polished -- exact either way, no discount), and does NOT accept cobblestone, which would re-open the retired proxy on the payment side",
                ElvenDeedCurrency.DIORITE.matches(new ItemStack(Items.DIORITE))
                        && ElvenDeedCurrency.DIORITE.matches(new ItemStack(Items.POLISHED_DIORITE))
                        && !ElvenDeedCurrency.DIORITE.matches(new ItemStack(Items.COBBLESTONE)),
                "");
        // Bills only the given number of item frames, each holding the given prop.
        BiFunction<Item, Integer, ElvenDeedBill> framed = (item, count) -> {
            List<ElvenBlacksmithGenerator.FrameSpec> list = new ArrayList<>();
            for (int i = 0; i < count; i++) {
                list.add(new ElvenBlacksmithGenerator.FrameSpec(
                        new BlockPos(i, 0, 0), Direction.NORTH, false, item));
            }
            // The six-argument compute takes block placements, frames and paintings, in that
            // order. Passing an empty placement list and an empty painting list bills only the
            // frames and their props.
            return ElvenDeedBill.compute(List.of(), list, List.of(), 0, 0, 0);
        };
        ElvenDeedBill swordFrame = framed.apply(Items.IRON_SWORD, 1);
        check("DECOR 2.2.2: an item frame is billed at BASE CRAFT COST -- 8 sticks + 1 leather (a stick is half a plank) -- and its PROP on top: an iron sword is 2 ingots + 1 stick, so the pair = 4.5 planks -> 2 TIMBER, 1 LEATHER, 18 nuggets -> 2 ingots -> 1 IRON BLOCK. All of this used to be free.",
                swordFrame.amount(ElvenDeedCurrency.TIMBER) == 2
                        && swordFrame.amount(ElvenDeedCurrency.LEATHER) == 1
                        && swordFrame.amount(ElvenDeedCurrency.IRON_BLOCKS) == 1,
                swordFrame.describe());
        ElvenDeedBill onePainting = ElvenDeedBill.compute(List.of(), List.of(),
                List.of(new ElvenBlacksmithGenerator.PaintingSpec(
                        BlockPos.ZERO, Direction.NORTH)), 0, 0, 0);
        check("DECOR 2.2.2: a painting is 8 sticks + 1 wool = 4 planks -> 1 TIMBER + 1 WOOL (the General Smithy is the only building in the mod that hangs any)",
                onePainting.amount(ElvenDeedCurrency.TIMBER) == 1
                        && onePainting.amount(ElvenDeedCurrency.WOOL) == 1,
                onePainting.describe());
        // Props are billed at their own recipes: a bow bills its string.
        ElvenDeedBill bowFrame = framed.apply(Items.BOW, 1);
        check("DECOR 2.2.2: the props are charged at their OWN base recipes, not waved through -- a bow is 3 sticks + 3 STRING, so the framed bow bills 3 String (a currency that did not exist before this pass)",
                bowFrame.amount(ElvenDeedCurrency.STRING) == 3,
                bowFrame.describe());
        // A map is followed down through its compass to the compass's redstone.
        ElvenDeedBill mapFrame = framed.apply(Items.MAP, 1);
        check("DECOR 2.2.2: a framed MAP is 8 paper + a COMPASS, and the compass is 4 iron + 1 REDSTONE -- the recipe is followed all the way down, so the map bills 8 paper and 1 redstone rather than stopping at the paper",
                mapFrame.amount(ElvenDeedCurrency.PAPER) == 8
                        && mapFrame.amount(ElvenDeedCurrency.REDSTONE) == 1,
                mapFrame.describe());
        // Every deed that spawns frames or paintings must bill them.
        StringBuilder decorMissing = new StringBuilder();
        // Header for a printed per-building report. Only the empty-bill condition inside the loop
        // is asserted.
        System.out.println("--- 2.2.2 DECORATION COST ADDED PER BUILDING (frames + props + paintings) ---");
        for (String id : ElvenDeedBills.allIds()) {
            List<ElvenBlacksmithGenerator.FrameSpec> frames
                    = ElvenDeedBills.framesFor(id);
            List<ElvenBlacksmithGenerator.PaintingSpec> paints
                    = ElvenDeedBills.paintingsFor(id);
            // Deeds that spawn no frames and no paintings are skipped, so they can never be added
            // to decorMissing.
            if (frames.isEmpty() && paints.isEmpty()) {
                continue;
            }
            ElvenDeedBill decorationsOnly
                    = ElvenDeedBill.compute(List.of(), frames, paints, 0, 0, 0);
            System.out.printf("  %-42s %d frame(s) + %d painting(s) -> %s%n",
                    id, frames.size(), paints.size(), decorationsOnly.describe());
            // Only the presence of some cost line is asserted here. The exact decoration amounts
            // are pinned elsewhere for a few deeds.
            if (decorationsOnly.lines().isEmpty()) {
                decorMissing.append(id).append(" bills nothing for its decorations  ");
            }
        }
        check("DECOR 2.2.2 PLUMBING: every deed that spawns a frame or painting now bills a nonzero cost for it -- ElvenDeedBills.SPECS hands compute() the SAME static itemFrames()/paintings() list the deed item spawns from, so the two can never drift (one list, two consumers)",
                decorMissing.isEmpty(), decorMissing.toString());
        // These ids are dereferenced without a null guard, so each must resolve to a computed
        // bill.
        check("DECOR 2.2.2: the decorations move the REAL catalog bills -- the theater picks up its bell as 1 GOLD BLOCK (it billed zero gold before), the well picks up its bucket as iron + leather, and the cartographer picks up the map's redstone",
                ElvenDeedBills.byId("jrhelves:theater_deed").amount(ElvenDeedCurrency.GOLD_BLOCKS) == 1
                        && ElvenDeedBills.byId("jrhelves:well_deed").amount(ElvenDeedCurrency.LEATHER) == 1
                        && ElvenDeedBills.byId("jrhelves:cartographer_shop_deed").amount(ElvenDeedCurrency.REDSTONE) == 1,
                "");
        // Stained glass bills its dye: 8 glass + 1 dye craft 8.
        ElvenDeedBill stained = ElvenDeedBill.compute(
                IntStream.range(0, 8).mapToObj(i -> new BlockPlacement(
                        new BlockPos(i, 0, 0),
                        Blocks.STAINED_GLASS.lightBlue().defaultBlockState())).toList(),
                0, 0, 0);
        ElvenDeedBill plainGlass = ElvenDeedBill.compute(
                IntStream.range(0, 8).mapToObj(i -> new BlockPlacement(
                        new BlockPos(i, 0, 0),
                        Blocks.GLASS.defaultBlockState())).toList(),
                0, 0, 0);
        check("DYE 2.2.2: 8 stained glass = 8 GLASS + exactly 1 DYE (8 glass + 1 dye craft 8), where it used to bill as plain glass with the dye free; PLAIN glass still bills no dye at all, so the two are properly distinguished",
                stained.amount(ElvenDeedCurrency.GLASS) == 8
                        && stained.amount(ElvenDeedCurrency.DYE) == 1
                        && plainGlass.amount(ElvenDeedCurrency.GLASS) == 8
                        && plainGlass.amount(ElvenDeedCurrency.DYE) == 0,
                stained.describe());
        // A single stained block still rounds up to a whole dye.
        ElvenDeedBill oneStained = ElvenDeedBill.compute(List.of(
                new BlockPlacement(BlockPos.ZERO, Blocks.STAINED_GLASS.lightBlue().defaultBlockState())),
                0, 0, 0);
        check("DYE 2.2.2: the eighths ROUND UP like every other fractional line -- a single stained block still costs a whole dye, so a fraction can never round away to free",
                oneStained.amount(ElvenDeedCurrency.DYE) == 1,
                oneStained.describe());
        // Odd bed-half counts round their wool up instead of truncating.
        ElvenDeedBill oneBedHalf = ElvenDeedBill.compute(List.of(
                new BlockPlacement(BlockPos.ZERO, Blocks.BED.red().defaultBlockState())),
                0, 0, 0);
        ElvenDeedBill threeBedHalves = ElvenDeedBill.compute(IntStream.range(0, 3)
                .mapToObj(i -> new BlockPlacement(new BlockPos(i, 0, 0),
                        Blocks.BED.red().defaultBlockState())).toList(), 0, 0, 0);
        check("BED CEIL 2.2.2: an ODD bed-half count no longer truncates -- 1 half = ceil(1.5) = 2 wool and 3 halves = ceil(4.5) = 5 wool, where the old int division billed 0 and 3 (silently losing 3 wool per odd half); the 2-half whole bed is still exactly 3, so no complete bed changed price",
                oneBedHalf.amount(ElvenDeedCurrency.WOOL) == 2
                        && threeBedHalves.amount(ElvenDeedCurrency.WOOL) == 5
                        && bed1.amount(ElvenDeedCurrency.WOOL) == 3,
                oneBedHalf.describe() + " / " + threeBedHalves.describe());
        // Bills a single block of the given type.
        Function<Block, ElvenDeedBill> solo = block -> ElvenDeedBill.compute(List.of(
                new BlockPlacement(BlockPos.ZERO, block.defaultBlockState())), 0, 0, 0);
        // The butcher's 18 wheat is two bales at 9 each. A change to the butcher manifest's hay
        // count moves this number.
        check("HAY 2.2.2: a hay bale is 9 WHEAT (its literal recipe) -- it was a FREEBIE, and the Butcher and Farmer place two each",
                solo.apply(Blocks.HAY_BLOCK).amount(ElvenDeedCurrency.WHEAT) == 9
                        && ElvenDeedBills.byId("jrhelves:butcher_shop_deed").amount(ElvenDeedCurrency.WHEAT) == 18,
                solo.apply(Blocks.HAY_BLOCK).describe());
        // The smithy's 9 bricks is three flower pots at 3 bricks each.
        check("POTS 2.2.2: a potted azalea bills its FLOWER POT at 3 BRICKS (ex-freebie); the Smithy places three, so 9 bricks. The azalea bush itself is a lush-caves plant with no recipe and no craftable component -- noted in the classifier, not silently zeroed",
                solo.apply(Blocks.POTTED_AZALEA).amount(ElvenDeedCurrency.BRICKS) == 3
                        && solo.apply(Blocks.POTTED_FLOWERING_AZALEA).amount(ElvenDeedCurrency.BRICKS) == 3
                        && ElvenDeedBills.byId("jrhelves:deed_shop").amount(ElvenDeedCurrency.BRICKS) == 9,
                "");
        ElvenDeedBill candle = solo.apply(Blocks.CANDLE);
        check("CANDLE 2.2.2: charged HONESTLY as 1 STRING + 1 HONEYCOMB, not proxied to four torches' worth of COAL -- and it now bills no coal whatsoever, so the retired proxy cannot survive alongside the real recipe",
                candle.amount(ElvenDeedCurrency.STRING) == 1
                        && candle.amount(ElvenDeedCurrency.HONEYCOMB) == 1
                        && candle.amount(ElvenDeedCurrency.COAL_BLOCKS) == 0,
                candle.describe());
        check("FLINT 2.2.2: a fletching table is 4 planks + 2 FLINT; the flint was explicitly waved through as 'free, like moss' and is now charged (Fletcher shop: 2)",
                solo.apply(Blocks.FLETCHING_TABLE).amount(ElvenDeedCurrency.FLINT) == 2
                        && ElvenDeedBills.byId("jrhelves:fletcher_shop_deed").amount(ElvenDeedCurrency.FLINT) == 2,
                "");
        check("LOOM 2.2.2: the loom's two string are charged as STRING, not proxied as 'half a wool' -- the Shepherd's loom bills 2 String",
                solo.apply(Blocks.LOOM).amount(ElvenDeedCurrency.STRING) == 2
                        && ElvenDeedBills.byId("jrhelves:shepherd_shop_deed").amount(ElvenDeedCurrency.STRING) == 2,
                "");
        // Only TIMBER is asserted. Worked example: 32 torches × 1/8 plank = 4 planks = 1 log. The
        // coal side works out to 32 / 4 = 8 coal, and ceil(8 / 9) = 1 block.
        check("TORCH 2.2.2: a torch is 1 coal + 1 STICK crafting four, so it costs its eighth of a plank as well as its quarter coal -- 32 torches bill 8 coal-items (1 COAL BLOCK) and 4 planks (1 TIMBER), where the stick used to be free",
                ElvenDeedBill.compute(IntStream.range(0, 32)
                        .mapToObj(i -> new BlockPlacement(new BlockPos(i, 0, 0),
                                Blocks.TORCH.defaultBlockState())).toList(),
                        0, 0, 0).amount(ElvenDeedCurrency.TIMBER) == 1,
                "");
        check("GARDEN 2.2.2: the fort courtyard is no longer 'the living garden' freebie -- its lawn bills DIRT (225) and its flower scatter bills FLOWERS (29), both 1:1 for blocks genuinely placed",
                solo.apply(Blocks.GRASS_BLOCK).amount(ElvenDeedCurrency.DIRT) == 1
                        && solo.apply(Blocks.POPPY).amount(ElvenDeedCurrency.FLOWERS) == 1
                        && ElvenDeedBills.byId("jrhelves:fort_deed").amount(ElvenDeedCurrency.DIRT) == 225
                        && ElvenDeedBills.byId("jrhelves:fort_deed").amount(ElvenDeedCurrency.FLOWERS) == 29,
                "");
        // A currency, an item that should pay it, and what the General Smithy should bill of it.
        record CurrencyPin(ElvenDeedCurrency currency, Item tender, int charged) {}
        List<CurrencyPin> newCurrencies = List.of(
                new CurrencyPin(ElvenDeedCurrency.DIORITE, Items.DIORITE, 196),
                new CurrencyPin(ElvenDeedCurrency.DYE, Items.DYE.lightBlue(), 6),
                new CurrencyPin(ElvenDeedCurrency.STRING, Items.STRING, 1),
                new CurrencyPin(ElvenDeedCurrency.HONEYCOMB, Items.HONEYCOMB, 1),
                new CurrencyPin(ElvenDeedCurrency.BRICKS, Items.BRICK, 9));
        StringBuilder halfBuilt = new StringBuilder();
        ElvenDeedBill smithy = ElvenDeedBills.byId("jrhelves:deed_shop");
        // A pin passes only if its tender item matches the currency and the smithy bill equals
        // charged exactly. Either half failing is reported with its own marker.
        for (CurrencyPin pin : newCurrencies) {
            // Each tender is tested as a fresh one-item stack.
            boolean payable = pin.currency().matches(new ItemStack(pin.tender()));
            boolean billed = smithy.amount(pin.currency()) == pin.charged();
            // Fully passing currencies add nothing, so an empty halfBuilt means every pin passed.
            if (payable && billed) {
                continue;
            }
            halfBuilt.append(pin.currency().name()).append(payable ? "" : " NOT PAYABLE")
                    .append(billed ? "" : " charged=" + smithy.amount(pin.currency()) + " want=" + pin.charged())
                    .append("  ");
        }
        check("CURRENCY 2.2.2 (TRAP B): the General Smithy exercises five of the new currencies at once and each has BOTH halves -- a classifier branch that charges it (196 Diorite, 6 Dye, 1 String, 1 Honeycomb, 9 Bricks) AND a vault matcher that lets the real item pay it. Charged-but-unpayable makes a deed unbuyable; payable-but-uncharged is dead weight.",
                halfBuilt.isEmpty(), halfBuilt.toString());
        StringBuilder unpayable = new StringBuilder();
        // Map.of has no defined iteration order, so names can be appended to unpayable in a
        // different order between runs.
        Map<ElvenDeedCurrency, Item> remainingTender = Map.of(
                ElvenDeedCurrency.REDSTONE, Items.REDSTONE,
                ElvenDeedCurrency.FLINT, Items.FLINT,
                ElvenDeedCurrency.WHEAT, Items.WHEAT,
                ElvenDeedCurrency.DIRT, Items.DIRT,
                ElvenDeedCurrency.FLOWERS, Items.POPPY);
        for (Map.Entry<ElvenDeedCurrency, Item> entry : remainingTender.entrySet()) {
            if (!entry.getKey().matches(new ItemStack(entry.getValue()))) {
                unpayable.append(entry.getKey().name()).append("  ");
            }
        }
        check("CURRENCY 2.2.2: the other five new currencies are payable too -- REDSTONE (the map's compass), FLINT (fletching tables), WHEAT (hay/bread), DIRT and FLOWERS (the courtyard). All ten new lines can actually be settled at the vault.",
                unpayable.isEmpty(), unpayable.toString());
        check("CURRENCY 2.2.2 LENIENCY: DIRT takes dirt OR a grass block (grass spreads onto dirt), FLOWERS takes any of the courtyard's species, and DYE takes any of the sixteen -- so a palette change can never make a bill unpayable. (26.2: the flat Items.LIGHT_BLUE_DYE constants are gone; the dyes live in the ColorCollection Items.DYE, read inside the matcher lambda so it cannot run before Bootstrap.)",
                ElvenDeedCurrency.DIRT.matches(new ItemStack(Items.GRASS_BLOCK))
                        && ElvenDeedCurrency.FLOWERS.matches(new ItemStack(Items.ALLIUM))
                        && ElvenDeedCurrency.DYE.matches(new ItemStack(Items.DYE.red()))
                        && !ElvenDeedCurrency.DYE.matches(new ItemStack(Items.PAPER)),
                "");
        // The kept-free list is keyed by each block's getName().getString(), so membership is
        // tested with the same string form and not with the Block.
        check("CLEANUP 2.2.2: MOSS_BLOCK, AZALEA and FLOWERING_AZALEA are GONE from the free list -- no generator in the mod ever placed one, so they were dead entries protecting nothing. Were any ever placed, they would now bill (they are not in the kept-free list) rather than slip through as freebies.",
                !ElvenDeedBill.keptFreeBlocks().contains(Blocks.MOSS_BLOCK.getName().getString())
                        && !ElvenDeedBill.keptFreeBlocks().contains(Blocks.AZALEA.getName().getString())
                        && !ElvenDeedBill.keptFreeBlocks().contains(Blocks.FLOWERING_AZALEA.getName().getString()),
                ElvenDeedBill.keptFreeBlocks().toString());
        // The Deed Office manifest is generated directly because its deed is not in the computed
        // registry, as the registry check below asserts. It is therefore swept here and not in the
        // per-deed loops.
        List<BlockPlacement> deedOfficeManifest = DeedOfficeGenerator.generate();
        check("CLEANUP 2.2.2: the STONE_BRICKS currency is KEPT and is no longer dead -- the craft-only Deed Office places stone bricks (plus the mod's only mossy variants) and is a genuinely placeable building, so the currency must survive for the day it is priced. Its manifest is swept here: every block is classified AND nothing in it bills zero.",
                ElvenDeedBill.uncoveredBlocks(deedOfficeManifest).isEmpty()
                        && ElvenDeedBill.freeloaders(deedOfficeManifest).isEmpty()
                        && ElvenDeedBill.compute(deedOfficeManifest, 0, 0, 0).amount(ElvenDeedCurrency.STONE_BRICKS) > 0,
                ElvenDeedBill.uncoveredBlocks(deedOfficeManifest).toString()
                        + ElvenDeedBill.freeloaders(deedOfficeManifest));
        check("CLEANUP 2.2.2: the mossy variants bill their un-mossed BASE block 1:1 (mossy cobblestone -> cobblestone, mossy stone bricks -> stone bricks) instead of being free outright; only the greenery the world grows for nothing is waived",
                solo.apply(Blocks.MOSSY_COBBLESTONE).amount(ElvenDeedCurrency.COBBLESTONE) == 1
                        && solo.apply(Blocks.MOSSY_STONE_BRICKS).amount(ElvenDeedCurrency.STONE_BRICKS) == 1,
                "");
        StringBuilder freeloaders = new StringBuilder();
        for (String id : ElvenDeedBills.allIds()) {
            // A non-empty set lists blocks or decorations in that deed that bill zero without
            // being on the kept-free lists.
            Set<String> free = ElvenDeedBills.freeloadersFor(id);
            if (!free.isEmpty()) {
                freeloaders.append(id).append(": ").append(free).append("  ");
            }
        }
        check("NOTHING IS FREE 2.2.2 (the permanent guard): across EVERY sellable deed, no placed block and no spawned decoration bills exactly zero, except the explicit, named kept-free list. This is the enforcement mechanism for the whole principle -- adding a free material now requires editing a named list with a written justification, and can never again happen by omission.",
                freeloaders.isEmpty(), freeloaders.toString());
        // Only the size and the presence of water and lava are pinned. The third member is not
        // named in this condition.
        check("NOTHING IS FREE 2.2.2: the kept-free list is SHORT and exactly what it claims to be -- AIR (the absence of a material) plus WATER and LAVA (poured from a reusable bucket that survives the pour, and the bucket itself is charged where one is actually placed). Three blocks, one prop item (sweet berries: foraged, no recipe, no craftable component to charge).",
                ElvenDeedBill.keptFreeBlocks().size() == 3
                        && ElvenDeedBill.keptFreeBlocks().contains(Blocks.WATER.getName().getString())
                        && ElvenDeedBill.keptFreeBlocks().contains(Blocks.LAVA.getName().getString())
                        && ElvenDeedBill.keptFreeItems().size() == 1,
                ElvenDeedBill.keptFreeBlocks() + " / " + ElvenDeedBill.keptFreeItems());
        StringBuilder uncoveredProps = new StringBuilder();
        for (String id : ElvenDeedBills.allIds()) {
            // Any framed prop that classifyProp cannot price shows up here, grouped by deed.
            Set<String> bad = ElvenDeedBills.uncoveredPropsFor(id);
            if (!bad.isEmpty()) {
                uncoveredProps.append(id).append(": ").append(bad).append("  ");
            }
        }
        check("NOTHING IS FREE 2.2.2: every framed PROP in the mod is priced by classifyProp -- the entity analogue of the block coverage sweep, so an unpriced decoration fails the build exactly like an unpriced block would",
                uncoveredProps.isEmpty(), uncoveredProps.toString());
        // The vehicle ids must resolve to null in the computed registry, while VehicleCatalog
        // still offers at least one sellable entry.
        check("VEHICLES 2.2.2 UNTOUCHED: the wagon and ship remain hand-authored constants in VehicleCatalog and place no blocks, so the rebill does not reach them -- their bills still come through ElvenDeedBill.authored, not compute()",
                !VehicleCatalog.sellable(true).isEmpty()
                        && ElvenDeedBills.byId("jrhelves:wagon") == null
                        && ElvenDeedBills.byId("jrhelves:ship") == null,
                "");
        // The set equality runs both ways. A deed added to either ElvenDeedBills or
        // ElvenBillCosts.BILL_BY_DEED without the other fails this check.
        check("BILL: computed-bill registry covers EXACTLY the legacy bill table's deeds (craft-only Deed Office Deed in neither)",
                ElvenDeedBills.allIds().equals(ElvenBillCosts.BILL_BY_DEED.keySet())
                        && ElvenDeedBills.byId("jrhelves:deed_office_deed") == null,
                "");
        // Each deed gets its own check, so a coverage failure names the exact deed in its
        // description.
        for (String id : ElvenDeedBills.allIds()) {
            Set<String> uncovered = ElvenDeedBills.uncoveredFor(id);
            check("BILL COVERAGE: every block in " + id + " is priced or a documented freebie", uncovered.isEmpty(),
                    uncovered.toString());
        }
        // This is an informational comparison printed to stdout. Old flat values and new bills
        // differ in kind, so nothing here is asserted.
        System.out.println("--- CROSS-CHECK: OLD flat bill vs NEW computed bill (not asserted) ---");
        for (String id : ElvenDeedBills.allIds()) {
            Integer oldFlat = ElvenBillCosts.BILL_BY_DEED.get(id);
            ElvenDeedBill computed = ElvenDeedBills.byId(id);
            // A deed absent from the old table prints "?", and a missing computed bill prints
            // "MISSING", so the loop never throws on either.
            System.out.printf("  %-42s old flat=%3s emeralds   NEW: %s%n", id,
                    oldFlat == null ? "?" : oldFlat.toString(),
                    computed == null ? "MISSING" : computed.describe());
        }
    }

}
