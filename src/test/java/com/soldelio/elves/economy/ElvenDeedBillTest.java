/*
 * Checks how ElvenDeedBill prices a building in deed currencies from its block placements and, in
 * a second overload, its item frames and paintings too. The expected lines record how fractional
 * amounts are summed per currency and then rounded up. describe turns lines into the text a player
 * reads, while the audit methods list items and blocks that no currency covers. An authored bill
 * is accepted as given, except that lines with a zero count are removed.
 */
package com.soldelio.elves.economy;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.soldelio.elves.structure.BlockPlacement;
import com.soldelio.elves.structure.ElvenBlacksmithGenerator.FrameSpec;
import com.soldelio.elves.structure.ElvenBlacksmithGenerator.PaintingSpec;

import java.util.ArrayList;
import java.util.EnumMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;

import org.junit.jupiter.api.Test;

class ElvenDeedBillTest {

    /**
     * Lays the blocks out one per x step along a row, each in its default state, since the bill
     * depends only on which blocks appear.
     */
    private static List<BlockPlacement> manifest(Block... blocks) {
        List<BlockPlacement> list = new ArrayList<>();
        for (int i = 0; i < blocks.length; i++) {
            list.add(new BlockPlacement(new BlockPos(i, 0, 0), blocks[i].defaultBlockState()));
        }
        return list;
    }

    @Test
    void billFromASmallManifest() {
        List<BlockPlacement> blocks = manifest(Blocks.QUARTZ_STAIRS, Blocks.QUARTZ_STAIRS, Blocks.QUARTZ_STAIRS,
                Blocks.RED_BED, Blocks.RED_BED, Blocks.CHEST, Blocks.BLAST_FURNACE, Blocks.GRINDSTONE,
                Blocks.TORCH, Blocks.WATER, Blocks.AIR);
        // The air and water entries are expected to add nothing, because none of the lines below
        // comes from them.
        ElvenDeedBill bill = ElvenDeedBill.compute(blocks, 1, 1, 2);
        Map<ElvenDeedCurrency, Integer> want = new EnumMap<>(ElvenDeedCurrency.class);
        want.put(ElvenDeedCurrency.QUARTZ_BLOCKS, 5);        // 3 stairs at 1.5, rounded up
        want.put(ElvenDeedCurrency.COBBLESTONE, 12);         // furnace 11 + half a stone slab
        want.put(ElvenDeedCurrency.TIMBER, 4);               // 3 + 8 + 3 + 1/8 planks, 4 to a log
        want.put(ElvenDeedCurrency.IRON_BLOCKS, 2);          // 5 ingots + the guard's kit of 5
        want.put(ElvenDeedCurrency.WOOL, 3);                 // the two bed halves
        want.put(ElvenDeedCurrency.COAL_BLOCKS, 1);          // a quarter coal never bills free
        want.put(ElvenDeedCurrency.EMERALD_BLOCKS, 6);       // 32 emeralds of wages + licence 2
        // Map equality compares contents, so the EnumMap can be compared with whatever map type
        // lines returns.
        assertEquals(want, bill.lines());
        // Each line is written as its count followed by the currency's display name, and the lines
        // are joined with commas.
        assertEquals("5 Quartz Blocks, 12 Cobblestone, 4 Timber, 2 Iron Blocks, 3 Wool, 1 Coal Blocks, 6 Emerald Blocks",
                ElvenDeedBill.describe(bill.lines()));
        // A bill with no lines reads as nothing rather than an empty string.
        assertEquals("nothing", ElvenDeedBill.describe(ElvenDeedBill.compute(List.of(), 0, 0, 0).lines()));
        // toBlocks rounds up to whole blocks of nine: 0 stays 0, 1 and 9 become 1, and 10 becomes
        // 2.
        assertEquals(List.of(0, 1, 1, 2), List.of(ElvenDeedBill.toBlocks(0), ElvenDeedBill.toBlocks(1),
                ElvenDeedBill.toBlocks(9), ElvenDeedBill.toBlocks(10)));
    }

    @Test
    void decorationsBillAndTheAuditNamesWhatNothingPrices() {
        List<FrameSpec> frames = List.of(new FrameSpec(BlockPos.ZERO, Direction.NORTH, Items.QUARTZ_BLOCK),
                new FrameSpec(BlockPos.ZERO, Direction.NORTH, Items.IRON_SWORD));
        List<PaintingSpec> paintings = List.of(new PaintingSpec(BlockPos.ZERO, Direction.NORTH));
        // No block placements and all three counts at zero leave only the decorations on the bill.
        ElvenDeedBill bill = ElvenDeedBill.compute(List.of(), frames, paintings, 0, 0, 0);
        // Two frames and a painting: 12 planks, 2 leather, 1 wool, and the framed quartz block.
        assertEquals(Map.of(ElvenDeedCurrency.QUARTZ_BLOCKS, 1, ElvenDeedCurrency.TIMBER, 3,
                ElvenDeedCurrency.WOOL, 1, ElvenDeedCurrency.LEATHER, 2), bill.lines());
        // The iron sword has no currency, so the audit names it by registry id, while the priced
        // quartz block is left out.
        assertEquals(Set.of("minecraft:iron_sword"), ElvenDeedBill.uncoveredProps(frames));
        // Set.copyOf makes the check ignore order and duplicates in what freeloaderDecorations
        // returns.
        assertEquals(Set.of("minecraft:iron_sword"), Set.copyOf(ElvenDeedBill.freeloaderDecorations(frames, paintings)));
        // Glowstone has no currency; water and air are kept free.
        List<BlockPlacement> blocks = manifest(Blocks.GLOWSTONE, Blocks.SMOOTH_QUARTZ, Blocks.WATER, Blocks.AIR);
        // Smooth quartz is priced and water and air are free, so glowstone is the only uncovered
        // block.
        assertEquals(Set.of("minecraft:glowstone"), ElvenDeedBill.uncoveredBlocks(blocks));
        assertEquals(Set.of("minecraft:glowstone"), Set.copyOf(ElvenDeedBill.freeloaders(blocks)));
        // An authored bill keeps its lines but drops the zero ones.
        Map<ElvenDeedCurrency, Integer> authored = new EnumMap<>(ElvenDeedCurrency.class);
        authored.put(ElvenDeedCurrency.WOOL, 6);
        authored.put(ElvenDeedCurrency.GLASS, 0);
        assertEquals(Map.of(ElvenDeedCurrency.WOOL, 6), ElvenDeedBill.authored(authored).lines());
    }
}
