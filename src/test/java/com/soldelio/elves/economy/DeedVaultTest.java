/*
 * Tests DeedVault, which counts deed currencies across containers, works out what a bill lacks and
 * debits it, and also stores vault bounds on a town and finds the containers inside them. A shared
 * chest fixture holds currency both loose and inside a shulker box, so totals and debits are shown
 * to reach into shulker cargo. The debit tests check totals again afterwards, which shows that a
 * refused debit leaves every stack as it was.
 */
package com.soldelio.elves.economy;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.soldelio.elves.town.TownRecord;

import java.nio.file.Path;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.component.DataComponents;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.Container;
import net.minecraft.world.SimpleContainer;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.component.ItemContainerContents;
import net.minecraft.world.level.block.Blocks;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class DeedVaultTest {

    /**
     * Short aliases for the two currencies that appear in the fixture.
     */
    private static final ElvenDeedCurrency EMERALDS = ElvenDeedCurrency.EMERALD_BLOCKS;
    private static final ElvenDeedCurrency TIMBER = ElvenDeedCurrency.TIMBER;

    /** A chest of 10 emerald blocks, 5 oak logs, 3 sticks and a shulker box of 20 emerald blocks and 4 ingots. */
    private static SimpleContainer stockedChest() {
        // 27 slots, the size of a single chest.
        SimpleContainer chest = new SimpleContainer(27);
        chest.setItem(0, new ItemStack(Items.EMERALD_BLOCK, 10));
        chest.setItem(1, new ItemStack(Items.OAK_LOG, 5));
        chest.setItem(2, new ItemStack(Items.STICK, 3));
        // The shulker's contents go on its CONTAINER component, and totals count them: 10 loose
        // plus 20 in the box make the 30 emerald blocks expected below.
        ItemStack shulker = new ItemStack(Items.SHULKER_BOX);
        shulker.set(DataComponents.CONTAINER, ItemContainerContents.fromItems(List.of(
                new ItemStack(Items.EMERALD_BLOCK, 20), new ItemStack(Items.IRON_INGOT, 4))));
        chest.setItem(3, shulker);
        return chest;
    }

    @Test
    void totalsMatchCurrenciesAndCountShulkerCargo() {
        // Sticks are no timber and loose ingots no iron blocks.
        assertEquals(Map.of(EMERALDS, 30, TIMBER, 5), DeedVault.totals(List.of(stockedChest())));
    }

    @Test
    void debitTakesTheWholeBillOrNothing() {
        SimpleContainer chest = stockedChest();
        List<Container> vault = List.of(chest);
        Map<ElvenDeedCurrency, Integer> tooMuch = Map.of(EMERALDS, 25, TIMBER, 6, ElvenDeedCurrency.GLASS, 2);
        // Only unmet currencies are listed: 25 of 30 emerald blocks is covered, so it is absent,
        // timber lacks 6 - 5 = 1 and glass lacks 2 - 0 = 2.
        assertEquals(Map.of(TIMBER, 1, ElvenDeedCurrency.GLASS, 2), DeedVault.shortfall(tooMuch, DeedVault.totals(vault)));
        assertFalse(DeedVault.canAfford(tooMuch, DeedVault.totals(vault)));
        // Since the bill cannot be met, debit returns false before taking anything, as the
        // unchanged totals on the next line confirm.
        assertFalse(DeedVault.debit(tooMuch, vault));
        assertEquals(Map.of(EMERALDS, 30, TIMBER, 5), DeedVault.totals(vault));

        // This bill can be met exactly: 10 emerald blocks from slot 0, the other 15 from the
        // shulker's 20, and all 5 logs, leaving 5 emerald blocks.
        assertTrue(DeedVault.debit(Map.of(EMERALDS, 25, TIMBER, 5), vault));
        // The loose stacks went first, then 15 from the shulker box, which stays in its slot.
        assertTrue(chest.getItem(0).isEmpty() && chest.getItem(1).isEmpty());
        assertEquals(Map.of(EMERALDS, 5), DeedVault.totals(vault));
        assertTrue(chest.getItem(3).is(Items.SHULKER_BOX));
    }

    @Test
    void boundsAreKeptOnTheTownAndCollectFindsTheChestsInside(@TempDir Path dir) {
        TownRecord town = new TownRecord(UUID.randomUUID(), BlockPos.ZERO);
        // A new town has no remembered bounds, so bounds gives null.
        assertNull(DeedVault.bounds(town, DeedVault.DEED_OFFICE_VAULT_MIN, DeedVault.DEED_OFFICE_VAULT_MAX));
        // The corners are given in mixed order, and bounds returns them as the low corner (0, 64,
        // 0) followed by the high corner (5, 68, 5).
        DeedVault.rememberBounds(town, new BlockPos(5, 68, 0), new BlockPos(0, 64, 5));
        BlockPos[] box = DeedVault.bounds(town, DeedVault.DEED_OFFICE_VAULT_MIN, DeedVault.DEED_OFFICE_VAULT_MAX);
        assertArrayEquals(new BlockPos[] {new BlockPos(0, 64, 0), new BlockPos(5, 68, 5)}, box);

        ServerLevel level = new MinecraftServer(dir).overworld();
        // Flag 3 both updates neighbours and sends the change to clients.
        level.setBlock(new BlockPos(1, 64, 1), Blocks.CHEST.defaultBlockState(), 3);
        level.setBlock(new BlockPos(2, 64, 1), Blocks.LECTERN.defaultBlockState(), 3);
        level.setBlock(new BlockPos(9, 64, 1), Blocks.CHEST.defaultBlockState(), 3);
        // Only the chest at x 1 counts: the lectern inside the box is no container, and the chest
        // at x 9 lies outside the box.
        assertEquals(1, DeedVault.collect(level, box[0], box[1]).size());
    }
}
