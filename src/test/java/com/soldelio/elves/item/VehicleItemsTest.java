/*
 * Checks that the ship and wagon items place their vehicles only where the ground allows, calling
 * useOn directly with a built hit result. A ship must be launched on water at least two blocks
 * deep, and it then appears on the surface while the item is used up and a manual is handed over.
 * A wagon needs solid land with nothing at head height, and WagonItem.standPos shows where it
 * would stand. In creative the item is kept and the manual is not given a second time.
 */
package com.soldelio.elves.item;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.soldelio.elves.registry.ModBlocks;
import com.soldelio.elves.registry.ModEntities;
import com.soldelio.elves.registry.ModItems;
import com.soldelio.elves.vehicle.ShipEntity;
import com.soldelio.elves.vehicle.VehicleBooks;
import com.soldelio.elves.vehicle.WagonEntity;

import java.nio.file.Path;
import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.component.DataComponents;
import net.minecraft.server.Bootstrap;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.context.UseOnContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class VehicleItemsTest {
    /**
     * JUnit gives the test a fresh world directory.
     */
    @TempDir
    Path world;

    /**
     * Puts a single fresh item in the main hand and aims at the top face of the clicked block, one
     * block above its centre, just as a click on the block would.
     */
    private static InteractionResult use(ServerPlayer player, Item item, BlockPos clicked) {
        player.setItemInHand(InteractionHand.MAIN_HAND, new ItemStack(item));
        BlockHitResult hit = new BlockHitResult(
                new Vec3(clicked.getX() + 0.5, clicked.getY() + 1.0, clicked.getZ() + 0.5), Direction.UP, clicked, false);
        return item.useOn(new UseOnContext(player, InteractionHand.MAIN_HAND, hit));
    }

    /**
     * Finds vehicles within four blocks of the position in every direction.
     */
    private static <T extends Entity> List<T> near(ServerLevel level, Class<T> type, BlockPos pos) {
        return level.getEntitiesOfClass(type, new AABB(pos).inflate(4.0));
    }

    /**
     * Counts inventory slots holding a written book with this exact title, so it counts stacks
     * rather than single items.
     */
    private static int manuals(Inventory inv, String title) {
        int n = 0;
        for (int i = 0; i < inv.getContainerSize(); i++) {
            var book = inv.getItem(i).get(DataComponents.WRITTEN_BOOK_CONTENT);
            if (book != null && book.title().raw().equals(title)) n++;
        }
        return n;
    }

    @Test
    void shipsLaunchOnlyOnDeepWaterAndWagonsStandOnlyOnSolidLand() {
        Bootstrap.bootStrap();
        // The mod's blocks, entities and items are registered only if the wagon item is still
        // unset, so a second test in the same JVM does not register them twice.
        if (ModItems.WAGON == null) {
            ModBlocks.register();
            ModEntities.register();
            ModItems.register();
        }
        ServerLevel level = new ServerLevel(null, Level.OVERWORLD, world);
        ServerPlayer player = new ServerPlayer(level, "Captain");
        level.addFreshEntity(player);
        // The vehicles are held in the last hotbar slot, so the manuals land elsewhere and stay.
        player.getInventory().setSelectedSlot(8);
        // Land stands at y 63, the deep spot sits above a bed at y 57, and the puddle is a single
        // water block placed by hand.
        BlockPos land = new BlockPos(0, 63, 0);
        BlockPos deep = new BlockPos(80, 63, 0);
        BlockPos seabed = new BlockPos(80, 57, 0);
        BlockPos puddle = new BlockPos(10, 63, 10);
        level.setBlock(puddle, Blocks.WATER.defaultBlockState(), 3);

        // The ship: dry land and one-deep water are refused with a word and keep the item.
        assertEquals(InteractionResult.FAIL, use(player, ModItems.SHIP, land));
        assertEquals(InteractionResult.FAIL, use(player, ModItems.SHIP, puddle));
        // After both refusals the hand still holds its one item.
        assertEquals(1, player.getMainHandItem().getCount());
        // The refusal tells the player that the water must be 2 blocks deep.
        assertTrue(player.messages().get(player.messages().size() - 1).getString().contains("2 blocks deep"));
        assertTrue(near(level, ShipEntity.class, land).isEmpty() && near(level, ShipEntity.class, puddle).isEmpty());
        // Deep water, clicked on its bed, launches her on the surface, takes the item and gives the manual.
        assertEquals(InteractionResult.SUCCESS_SERVER, use(player, ModItems.SHIP, seabed));
        // Clicking the bed at y 57 launches the ship at y 64, one above the water at (80, 63, 0).
        assertEquals(new BlockPos(80, 64, 0), near(level, ShipEntity.class, deep).get(0).blockPosition());
        assertTrue(player.getMainHandItem().isEmpty());
        assertEquals(1, manuals(player.getInventory(), VehicleBooks.OCEAN_SHIP_TITLE));

        // The wagon: water (surface or bed) is refused, and so is a spot roofed over at head height.
        assertNull(WagonItem.standPos(level, deep));
        assertNull(WagonItem.standPos(level, seabed));
        // A stone at y 65 roofs the spot at (20, 63, 20) at head height.
        level.setBlock(new BlockPos(20, 65, 20), Blocks.STONE.defaultBlockState(), 3);
        assertNull(WagonItem.standPos(level, new BlockPos(20, 63, 20)));
        assertEquals(InteractionResult.FAIL, use(player, ModItems.WAGON, puddle));
        // Solid land takes it; in creative the item stays and the manual is not given twice.
        assertEquals(InteractionResult.SUCCESS_SERVER, use(player, ModItems.WAGON, land));
        // Instabuild is the creative flag that keeps the item in hand on use.
        player.getAbilities().instabuild = true;
        assertEquals(InteractionResult.SUCCESS_SERVER, use(player, ModItems.WAGON, land.offset(5, 0, 0)));
        assertEquals(1, player.getMainHandItem().getCount());
        // The box around x 2 reaches from x -2 to 6, so it takes in both wagons, at x 0 and x 5.
        assertEquals(2, near(level, WagonEntity.class, land.offset(2, 0, 0)).size());
        // Only one wagon manual is in the inventory, although a wagon was placed twice.
        assertEquals(1, manuals(player.getInventory(), VehicleBooks.COVERED_WAGON_TITLE));
    }
}
