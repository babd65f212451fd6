/*
 * Covers the rules applied before a structure is placed: refusing a site whose box holds a
 * blocking block, moving entities out of the box, and refusing the well only where its water would
 * evaporate. Each test opens a fresh overworld level in its own temporary directory after
 * bootstrap.
 */
package com.soldelio.elves.structure;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;

import net.minecraft.core.BlockPos;
import net.minecraft.server.Bootstrap;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Blocks;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class PlacementRulesTest {
    @TempDir
    Path world;
    private ServerLevel level;
    private final BlockPos origin = new BlockPos(0, 64, 0);

    @BeforeEach
    void openLevel() {
        Bootstrap.bootStrap();
        level = new ServerLevel(null, Level.OVERWORLD, world);
    }

    @Test
    void anyBlockingCellInTheBoxRefusesTheSite() {
        ServerPlayer player = new ServerPlayer(level, "Builder");
        // An empty site 11 wide and 10 high passes and, as checked below, sends the player no
        // message.
        assertFalse(PlacementRules.refuseObstructed(level, origin, 11, 10, player));
        // Above the top is outside the box; the far top corner is inside.
        level.setBlock(origin.offset(10, 11, 10), Blocks.STONE.defaultBlockState(), 3);
        assertFalse(PlacementRules.refuseObstructed(level, origin, 11, 10, player));
        assertTrue(player.messages().isEmpty());
        // Stone 10 above the origin is the far top corner, inside the box, so the site is refused
        // with OBSTRUCTED_MESSAGE; with a null player it is still refused.
        level.setBlock(origin.offset(10, 10, 10), Blocks.STONE.defaultBlockState(), 3);
        assertTrue(PlacementRules.refuseObstructed(level, origin, 11, 10, player));
        assertEquals(PlacementRules.OBSTRUCTED_MESSAGE, player.messages().get(0).getString());
        assertTrue(PlacementRules.refuseObstructed(level, origin, 11, 10, null));
    }

    @Test
    void evictedEntitiesLandSixBeyondTheNearerEdgeOnTheSurface() {
        // East sits 4 east of the centre 5.5 and level with it on z, so it leaves along x; south
        // sits 4 along z and half a block along x, so it leaves along z.
        ItemEntity east = new ItemEntity(level, 9.5, 64, 5.5, new ItemStack(Items.STICK));
        ItemEntity south = new ItemEntity(level, 5.0, 66, 9.5, new ItemStack(Items.STICK));
        ItemEntity outside = new ItemEntity(level, 20.5, 64, 5.5, new ItemStack(Items.STICK));
        level.addFreshEntity(east);
        level.addFreshEntity(south);
        level.addFreshEntity(outside);
        // A block on the east landing column lifts that landing by one.
        level.setBlock(new BlockPos(17, 64, 5), Blocks.STONE.defaultBlockState(), 3);

        // Two entities are moved; the item at x 20.5 already lies outside the box and is neither
        // counted nor moved.
        assertEquals(2, PlacementRules.evict(level, origin, 11, 10));
        // The box spans 0..10, centre 5.5, half 5.5: 6 beyond an edge is 5.5 +- 11.5.
        assertEquals(17.0, east.getX(), 1e-9);
        assertEquals(5.5, east.getZ(), 1e-9);
        // The stone at 17, 64, 5 raises the east landing from 64 to 65.
        assertEquals(65.0, east.getY(), 1e-9);
        assertEquals(5.0, south.getX(), 1e-9);
        assertEquals(17.0, south.getZ(), 1e-9);
        // South started at y 66 but lands at the surface height of 64, not at its old height.
        assertEquals(64.0, south.getY(), 1e-9);
        assertEquals(20.5, outside.getX(), 1e-9);
    }

    @Test
    void theWellIsRefusedOnlyWhereItsWaterWouldEvaporate() {
        // Of the two generated structures, only the well's blocks include water.
        boolean wellWater = WaterGuard.placesWater(ElvenWellGenerator.generate());
        assertTrue(wellWater);
        assertFalse(WaterGuard.placesWater(ElvenTavernGenerator.generate()));
        // Refusal needs both conditions: the structure places water and the spot makes water
        // evaporate.
        assertTrue(WaterGuard.shouldRefuse(wellWater, true));
        assertFalse(WaterGuard.shouldRefuse(false, true));
        // The overworld keeps its water.
        assertFalse(WaterGuard.shouldRefuse(wellWater, WaterGuard.waterEvaporatesAt(level, origin)));
    }
}
