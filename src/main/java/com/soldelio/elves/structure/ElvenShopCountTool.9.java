package com.soldelio.elves.structure;
import com.soldelio.elves.economy.ArchitectConfirm;
import com.soldelio.elves.economy.DeedVault;
import com.soldelio.elves.economy.ElvenDeedBill;
import com.soldelio.elves.economy.ElvenDeedBills;
import com.soldelio.elves.economy.ElvenDeedCatalogBook;
import com.soldelio.elves.economy.ElvenDeedCurrency;
import com.soldelio.elves.entity.HighElfBlacksmith;
import com.soldelio.elves.town.TownCompletion;
import com.soldelio.elves.town.TownRecord;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.stream.IntStream;
import net.minecraft.core.BlockPos;
import net.minecraft.core.component.DataComponents;
import net.minecraft.world.Container;
import net.minecraft.world.SimpleContainer;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.component.ItemContainerContents;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;

/**
 * Static self-checks for the deed vault, the Deed Office manifest and the Architect's sale flow;
 * each check takes a label, the condition that must hold and a detail string.
 */
public final class ElvenShopCountTool {

    /* ===================== Deed-vault tests ===================== */

    private static void vaultTests() {
        bindItemComponents();

        // A bill for 12 smooth quartz blocks and nothing else.
        ElvenDeedBill fort = ElvenDeedBill.compute(IntStream.range(0, 12)
                .mapToObj(i -> new BlockPlacement(new BlockPos(i, 0, 0),
                        Blocks.SMOOTH_QUARTZ.defaultBlockState())).toList(), 0, 0, 0);

        // Two chests: direct quartz, a quartz BLOCK inside a shulker, other stuff.
        SimpleContainer chestA = new SimpleContainer(27);
        chestA.setItem(0, new ItemStack(Items.QUARTZ_BLOCK, 10));
        ItemStack shulker = new ItemStack(Items.SHULKER_BOX);
        // The quartz goes into the shulker's CONTAINER component, the one level of nesting the
        // vault counts: 10 loose plus 5 inside gives the 15 checked below.
        shulker.set(DataComponents.CONTAINER, ItemContainerContents.fromItems(
                List.of(new ItemStack(Items.QUARTZ_BLOCK, 5))));
        chestA.setItem(1, shulker);
        chestA.setItem(2, new ItemStack(Items.IRON_BLOCK, 7));
        SimpleContainer chestB = new SimpleContainer(27);
        chestB.setItem(0, new ItemStack(Items.EMERALD_BLOCK, 40));
        List<Container> vault = List.of(chestA, chestB);

        // 1. Count = 15 QUARTZ (direct + shulker) + 7 IRON BLOCKS + 40 EMERALD BLOCKS.
        Map<ElvenDeedCurrency, Integer> totals = DeedVault.totals(vault);
        check("VAULT 2.2.0: totals count direct stacks + shulker cargo one level deep "
                        + "(15 quartz, 7 IRON BLOCKS, 40 EMERALD BLOCKS -- the block currencies "
                        + "are matched by the block items, not the loose ones)",
                totals.getOrDefault(ElvenDeedCurrency.QUARTZ_BLOCKS, 0) == 15
                        && totals.getOrDefault(ElvenDeedCurrency.IRON_BLOCKS, 0) == 7
                        && totals.getOrDefault(ElvenDeedCurrency.EMERALD_BLOCKS, 0) == 40,
                ElvenDeedBill.describe(totals));

        // 2. Exact-cost debit: draw 12 quartz — the 5-in-shulker contributes 2 and the
        // shulker itself stays in place.
        check("VAULT: canAfford true for 12 quartz against 15", DeedVault.canAfford(fort, totals), "");
        // The bill needs 12, so the debit takes the 10 loose blocks, then 2 from the shulker
        // cargo, and leaves the box itself in slot 1 with 3 inside.
        boolean paid = DeedVault.debit(fort, vault);
        Map<ElvenDeedCurrency, Integer> after = DeedVault.totals(vault);
        boolean shulkerPreserved = !chestA.getItem(1).isEmpty()
                && chestA.getItem(1).getItem() == Items.SHULKER_BOX; // still WHOLE
        check("VAULT: debit exact -- 12 drawn (10 direct + 2 from the shulker), "
                        + "3 remain IN the preserved shulker, iron/emeralds untouched",
                paid && shulkerPreserved
                        && after.getOrDefault(ElvenDeedCurrency.QUARTZ_BLOCKS, 0) == 3
                        && DeedVault.countInsideShulker(chestA.getItem(1),
                        ElvenDeedCurrency.QUARTZ_BLOCKS) == 3
                        && after.getOrDefault(ElvenDeedCurrency.IRON_BLOCKS, 0) == 7
                        && after.getOrDefault(ElvenDeedCurrency.EMERALD_BLOCKS, 0) == 40,
                ElvenDeedBill.describe(after));

        // 3. ITEMIZED SHORTFALL: the bill needs 12 (3 remain) -> short exactly 9
        // WITH the currency name, and ALL-OR-NOTHING: the debit deducts NOTHING.
        Map<ElvenDeedCurrency, Integer> short9 = DeedVault.shortfall(fort, after);
        // The vault now holds 3 against a bill of 12, so the shortfall is 12 - 3 = 9 and this
        // debit must return false with all 3 still counted.
        boolean refused = !DeedVault.debit(fort, vault);
        Map<ElvenDeedCurrency, Integer> untouched = DeedVault.totals(vault);
        check("VAULT: short vault -> itemized shortfall (9 Quartz Blocks), debit refused, "
                        + "NOTHING consumed (all-or-nothing)",
                short9.getOrDefault(ElvenDeedCurrency.QUARTZ_BLOCKS, 0) == 9
                        && refused
                        && untouched.getOrDefault(ElvenDeedCurrency.QUARTZ_BLOCKS, 0) == 3,
                ElvenDeedBill.describe(short9));

        // 4. ALL-OR-NOTHING across MULTIPLE currencies: the quartz part is covered but
        // another line is not -> the WHOLE sale is refused; the quartz is NOT deducted either.
        ElvenDeedBill mixedBill = ElvenDeedBill.compute(List.of(
                new BlockPlacement(new BlockPos(0, 0, 0),
                        Blocks.SMOOTH_QUARTZ.defaultBlockState()),
                new BlockPlacement(new BlockPos(1, 0, 0),
                        Blocks.SMITHING_TABLE.defaultBlockState())), 0, 0, 0);
        SimpleContainer chestC = new SimpleContainer(27);
        chestC.setItem(0, new ItemStack(Items.QUARTZ_BLOCK, 64));
        // A loose ingot is not an iron block, so it must not count toward a block currency line;
        // with it, this bill is still short.
        chestC.setItem(1, new ItemStack(Items.IRON_INGOT, 1));     // a loose ingot, not a block
        chestC.setItem(2, new ItemStack(Items.OAK_LOG, 8));        // unrelated junk
        List<Container> vaultC = List.of(chestC);
        // The quartz line alone is covered, yet a refused debit must leave every stack at its
        // starting count.
        boolean refusedMixed = !DeedVault.debit(mixedBill, vaultC);
        check("VAULT: multi-currency 1-item-short bill consumes NOTHING "
                        + "(64 quartz + 8 logs intact)",
                refusedMixed && chestC.getItem(0).getCount() == 64
                        && chestC.getItem(1).getCount() == 1
                        && chestC.getItem(2).getCount() == 8, "");

        // 5. The vault-bounds ledger primitive (the container SCAN itself needs a live
        // level): bounds are remembered on the town record, normalized corners, and
        // absent without a Deed Office.
        TownRecord town = new TownRecord(UUID.randomUUID(), new BlockPos(0, 64, 0));
        // The corners are swapped on x and z, so bounds must come back as min (1,64,3) and max
        // (9,68,11); y is already ordered.
        DeedVault.rememberBounds(town, new BlockPos(9, 68, 3), new BlockPos(1, 64, 11));
        BlockPos[] box = DeedVault.bounds(town);
        check("VAULT: office bounds ride the town ledger, normalized min/max from swapped corners",
                box != null && new BlockPos(1, 64, 3).equals(box[0])
                        && new BlockPos(9, 68, 11).equals(box[1]), "");
        check("VAULT: a town without a Deed Office has no vault bounds",
                DeedVault.bounds(new TownRecord(UUID.randomUUID(), new BlockPos(0, 64, 0)))
                        == null, "");
    }

    /* ===================== Deed-office tests ===================== */

    private static void deedOfficeTests() {
        List<BlockPlacement> manifest = DeedOfficeGenerator.generate();
        java.util.Map<BlockPos, BlockState> at = new java.util.HashMap<>();
        for (BlockPlacement p : manifest) {
            at.put(p.pos(), p.state());
        }
        // 1. Footprint realized: 17x17 at ground level, nothing placed below y=0.
        int maxX = manifest.stream().filter(p -> p.pos().getY() == 0)
                .mapToInt(p -> p.pos().getX()).max().orElse(0);
        int maxZ = manifest.stream().filter(p -> p.pos().getY() == 0)
                .mapToInt(p -> p.pos().getZ()).max().orElse(0);
        // Any placement below y = 0 would dig into the ground; only placements at or above it
        // count as additive.
        int minY = manifest.stream().mapToInt(p -> p.pos().getY()).min().orElse(0);
        check("DEED OFFICE: 17x17 footprint realized, additive-only",
                maxX == 16 && maxZ == 16 && minY >= 0, maxX + "x" + maxZ + ", min y " + minY);

        // 2. PUBLIC building: no job-POI block and no vanilla POI state anywhere.
        List<Block> allPois = List.of(Blocks.BARREL, Blocks.FLETCHING_TABLE, Blocks.CARTOGRAPHY_TABLE,
                Blocks.COMPOSTER, Blocks.BLAST_FURNACE, Blocks.SMOKER, Blocks.GRINDSTONE,
                Blocks.LECTERN, Blocks.LOOM, Blocks.STONECUTTER, Blocks.CAULDRON,
                Blocks.BREWING_STAND, Blocks.SMITHING_TABLE);
        check("DEED OFFICE 2.3.1: no job-POI block (NO vanilla LECTERN -- the catalog rides "
                        + "the non-POI jrhelves:catalog_lectern), no beds",
                publicBuildingClean(manifest, allPois), "");
        check("DEED OFFICE 2.3.1: ZERO vanilla POI states anywhere in the manifest "
                        + "(PoiTypes.forState empty for every placed state)",
                noVanillaPoi(manifest), "");

        // 3. Exactly one seed chest.
        long chests = at.values().stream().filter(s -> s.is(Blocks.CHEST)).count();
        // The default of AIR makes the check fail, instead of throwing, when nothing is placed at
        // SEED_CHEST.
        check("DEED OFFICE: seeds exactly ONE chest (the player brings the rest)",
                chests == 1 && at.getOrDefault(DeedOfficeGenerator.SEED_CHEST,
                                Blocks.AIR.defaultBlockState()).is(Blocks.CHEST), chests + " chests");

        // 4. The catalog lectern and its facing.
        officeLecternChecks("DEED OFFICE", at, DeedOfficeGenerator.CATALOG_LECTERN,
                DeedOfficeGenerator.CATALOG_LECTERN_FACING);

        // 5. The Architect's STAND is a clear, standable square on the floor.
        check("DEED OFFICE: the Architect's STAND is dead-center and standable",
                DeedOfficeGenerator.STAND.equals(new BlockPos(8, 1, 8))
                        && standable(manifest, DeedOfficeGenerator.STAND), "");

        // 6. VAULT geometry: the box spans the hall and leaves room for chests.
        BlockPos vMin = DeedOfficeGenerator.VAULT_MIN;
        BlockPos vMax = DeedOfficeGenerator.VAULT_MAX;
        // The spans are inclusive, so a difference of 14 means 15 blocks on x and z; y must span
        // 6.
        check("DEED OFFICE: vault box spans the whole 15x15x6 hall",
                vMax.getX() - vMin.getX() == 14 && vMax.getZ() - vMin.getZ() == 14
                        && vMax.getY() - vMin.getY() == 6,
                vMin + " .. " + vMax);
        int clearColumns = 0;
        for (int x = vMin.getX(); x <= vMax.getX(); x++) {
            for (int z = vMin.getZ(); z <= vMax.getZ(); z++) {
                boolean clear = true;
                // A column counts only if y = 1..4 are all empty, room for a four-high stack of
                // chests.
                for (int y = 1; y <= 4; y++) {
                    clear &= isAir(at, new BlockPos(x, y, z));
                }
                if (clear) {
                    clearColumns++;
                }
            }
        }
        // The 15 x 15 box has 225 columns, and at least 128 of them must be clear.
        check("DEED OFFICE: >= 128 four-high clear columns (32 double chests stacked 4 high "
                        + "fit with aisles to spare)",
                clearColumns >= 128, clearColumns + " clear columns");

        // 7. The deliberately humble palette: stone/cobble/log/plank blocks outnumber
        // quartz more than four to one.
        check("DEED OFFICE: humble palette -- stone bricks + cobble + oak planks dominate, "
                        + "quartz only as trim",
                at.values().stream().filter(s -> s.is(Blocks.STONE_BRICKS) || s.is(Blocks.CRACKED_STONE_BRICKS)
                                || s.is(Blocks.MOSSY_STONE_BRICKS) || s.is(Blocks.COBBLESTONE)
                                || s.is(Blocks.MOSSY_COBBLESTONE) || s.is(Blocks.OAK_PLANKS)
                                || s.is(Blocks.OAK_LOG)).count()
                        > at.values().stream().filter(s -> s.is(Blocks.SMOOTH_QUARTZ)
                                || s.is(Blocks.QUARTZ_PILLAR) || s.is(Blocks.SMOOTH_QUARTZ_SLAB))
                        .count() * 4, "");

        // 8. Exterior sign above the door, facing outward (front is -z).
        boolean sign = manifest.stream().anyMatch(p -> p.pos().getZ() < 0
                && p.state().is(Blocks.OAK_WALL_SIGN));
        // Front is -z, so any wall sign with z < 0 lies outside the footprint on the door side.
        check("DEED OFFICE: exterior sign above the door, facing outward", sign, "");

        // 9. Pricing covers every block (or a documented freebie).
        check("DEED OFFICE: every manifest block priced or a documented freebie",
                ElvenDeedBill.uncoveredBlocks(manifest).isEmpty(),
                ElvenDeedBill.uncoveredBlocks(manifest).toString());
    }

    private static void architectTests() {
        // 1. Double-click debounce.
        ArchitectConfirm confirm = new ArchitectConfirm();
        // One ArchitectConfirm is reused throughout; the first argument is the selection, the
        // second the click time.
        check("ARCHITECT: first sufficient click ARMS",
                confirm.click(0, 1000L) == ArchitectConfirm.Outcome.ARMED, "");
        // 5 after arming is too fast, so it can't complete a purchase.
        check("ARCHITECT: a too-fast second click is DEBOUNCED (single-motion double-click "
                        + "can't buy)",
                confirm.click(0, 1005L) == ArchitectConfirm.Outcome.DEBOUNCED, "");
        // 15 after the arming click is past the debounce and still inside the confirm window.
        check("ARCHITECT: the deliberate second click CONFIRMS (past debounce, inside the "
                        + "window)",
                confirm.click(0, 1015L) == ArchitectConfirm.Outcome.CONFIRMED, "");
        // 2. Re-ARM: a lapsed window re-arms instead of confirming…
        check("ARCHITECT: a lapsed window re-ARMS instead of confirming",
                confirm.click(1, 2000L) == ArchitectConfirm.Outcome.ARMED
                        && confirm.click(1, 2150L) == ArchitectConfirm.Outcome.ARMED, "");
        //    …and disarm() kills a pending deal.
        check("ARCHITECT: disarm() kills a pending deal (cycling/shortfall reset)",
                confirm.click(2, 3000L) == ArchitectConfirm.Outcome.ARMED
                        && sideEffect(confirm::disarm)
                        && confirm.click(2, 3020L) == ArchitectConfirm.Outcome.ARMED, "");
        // Selection 4 comes only 20 after selection 3 armed, yet it arms rather than confirming
        // the other deed.
        check("ARCHITECT: changing the selection re-ARMS (never confirms a different deed)",
                confirm.click(3, 4000L) == ArchitectConfirm.Outcome.ARMED
                        && confirm.click(4, 4020L) == ArchitectConfirm.Outcome.ARMED, "");

        // 3. Nameplate shingle from the deed id.
        String plate = HighElfBlacksmith.architectNameplate("jrhelves:fort_deed");
        // The prefix is 28 characters, so length > 28 proves some deed name follows it.
        check("ARCHITECT: nameplate follows the dwarven shingle -- 'Elven Architect -- "
                        + "selling: <deed>'",
                plate.startsWith("Elven Architect -- selling: ") && plate.length() > 28, plate);

        // 4. The quote IS the bill.
        ElvenDeedBill fortBill = ElvenDeedBills.byId("jrhelves:fort_deed");
        // The wage must show as emerald blocks, never as the loose "Emeralds" label.
        check("ARCHITECT: the chat quote IS the computed bill (describe(), itemized, "
                        + "human-readable)",
                fortBill.describe().contains("8 Emerald Blocks") && !fortBill.describe().contains("Emeralds,") && !fortBill.describe().endsWith("Emeralds")
                        && fortBill.describe().contains("Quartz Blocks"),
                fortBill.describe());

        // 5. Catalog book pages = intro + one page per sellable deed, every bill line
        // EXACTLY as the Architect states it. Without a town the Trade Office is hidden.
        List<String> pages = ElvenDeedCatalogBook.createPages();
        // With a null town the Trade Office is not sellable, so exactly one id drops out and the
        // book carries one intro page plus one page per remaining id.
        List<String> ids = TownCompletion.sellable(ElvenDeedBills.allIds(), null);
        check("BOOK: townless catalog = intro + one page per sellable deed "
                        + "(Trade Office hidden -- no complete town)",
                pages.size() == ids.size() + 1 && ids.size() == ElvenDeedBills.allIds().size() - 1
                        && pages.stream().noneMatch(p -> p.startsWith("Trade office deed"))
                        && pages.get(0).contains("ELVEN DEED OFFICE CATALOG"),
                pages.size() + " pages");
        boolean allLines = true;
        String firstBad = "";
        for (int i = 0; i < ids.size(); i++) {
            ElvenDeedBill bill = ElvenDeedBills.byId(ids.get(i));
            for (var line : bill.lines().entrySet()) {
                // Page 0 is the intro, so deed i sits on page i + 1; each line must appear as
                // "<count> <label>", the same text the Architect quotes.
                if (!pages.get(i + 1).contains(line.getValue() + " " + line.getKey().label())) {
                    allLines = false;
                    if (firstBad.isEmpty()) {
                        firstBad = ids.get(i) + " missing '" + line.getValue() + " " + line.getKey().label() + "'";
                    }
                }
            }
        }
        check("BOOK: every deed page carries its bill's EXACT lines (same data the "
                + "Architect charges)", allLines, firstBad);

        // 6. Exact-cost debit purchase end to end: a bill of 10 quartz + 1 resident
        // against a vault holding 10 quartz + 6 emerald blocks -> arm -> confirm -> debit exact.
        ElvenDeedBill bill = ElvenDeedBill.compute(IntStream.range(0, 10)
                .mapToObj(i -> new BlockPlacement(new BlockPos(i, 0, 0),
                        Blocks.SMOOTH_QUARTZ.defaultBlockState())).toList(), 1, 0, 0);
        SimpleContainer chest = new SimpleContainer(27);
        chest.setItem(0, new ItemStack(Items.QUARTZ_BLOCK, 10));
        chest.setItem(1, new ItemStack(Items.EMERALD_BLOCK, 6));
        List<Container> vault = List.of(chest);
        ArchitectConfirm flow = new ArchitectConfirm();
        // The && keeps the order: the click only happens when the vault can pay, so an
        // unaffordable deal never arms.
        boolean armed = DeedVault.canAfford(bill, DeedVault.totals(vault))
                && flow.click(0, 5000L) == ArchitectConfirm.Outcome.ARMED;
        // debit runs only after a CONFIRMED click; a short-circuited comparison leaves the vault
        // untouched.
        boolean confirmed = flow.click(0, 5030L) == ArchitectConfirm.Outcome.CONFIRMED
                && DeedVault.debit(bill, vault);
        Map<ElvenDeedCurrency, Integer> after = DeedVault.totals(vault);
        // The wage is drawn as 2 emerald blocks, so 6 - 2 = 4 blocks remain and all 10 quartz are
        // gone.
        check("ARCHITECT FLOW 2.2.0: arm -> confirm -> exact debit "
                        + "(10 quartz + the resident's 16-emerald wage as 2 EMERALD BLOCKS "
                        + "drawn, 4 emerald blocks change left)",
                armed && confirmed
                        && after.getOrDefault(ElvenDeedCurrency.QUARTZ_BLOCKS, 0) == 0
                        && after.getOrDefault(ElvenDeedCurrency.EMERALD_BLOCKS, 0) == 4,
                ElvenDeedBill.describe(after));
        // …and a 1-emerald-block-short vault faces the itemized gap wording and nothing moves.
        chest.setItem(0, new ItemStack(Items.QUARTZ_BLOCK, 10));
        chest.setItem(1, new ItemStack(Items.EMERALD_BLOCK, 1));
        Map<ElvenDeedCurrency, Integer> gap = DeedVault.shortfall(bill, DeedVault.totals(vault));
        boolean refused = !DeedVault.debit(bill, vault);
        check("ARCHITECT FLOW 2.2.0: a 1-block-short vault reports 'Short by: "
                        + "1 Emerald Blocks' and consumes NOTHING",
                gap.getOrDefault(ElvenDeedCurrency.EMERALD_BLOCKS, 0) == 1 && refused
                        && chest.getItem(0).getCount() == 10 && chest.getItem(1).getCount() == 1,
                ElvenDeedBill.describe(gap));
    }
}
