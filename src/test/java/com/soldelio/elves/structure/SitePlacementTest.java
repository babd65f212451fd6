/*
 * Checks that SitePlacement maps an 11-wide local layout onto the world for each of the four
 * fronts. For every front, the door cell stands on the clicked block, the corners fall on one
 * fixed square, the entrance bounds grow by the lip row, and block facings turn with the rotation.
 */
package com.soldelio.elves.structure;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.level.block.BedBlock;
import net.minecraft.world.level.block.Blocks;

import org.junit.jupiter.api.Test;

class SitePlacementTest {

    /**
     * Inclusive on every axis.
     */
    private static boolean inside(BlockPos p, BlockPos min, BlockPos max) {
        return p.getX() >= min.getX() && p.getX() <= max.getX() && p.getY() >= min.getY() && p.getY() <= max.getY()
                && p.getZ() >= min.getZ() && p.getZ() <= max.getZ();
    }

    @Test
    void everyFrontKeepsTheSquareAndOpensTheDoorOnTheClick() {
        BlockPos click = new BlockPos(100, 63, -40);
        for (Direction front : List.of(Direction.NORTH, Direction.EAST, Direction.SOUTH, Direction.WEST)) {
            // The same click and size with only the front changing; each local corner must land on
            // a corner of that site's origin-to-far square.
            SitePlacement site = SitePlacement.at(click, Direction.NORTH, front, 11);
            BlockPos origin = site.origin();
            BlockPos far = origin.offset(10, 0, 10);
            assertEquals(front, site.rotation().rotate(Direction.NORTH));
            // The door cell's pad stands on the clicked block.
            assertEquals(click.above(), site.world(new BlockPos(5, 0, 0)));
            // Every local corner lands on a corner of the same world square.
            for (BlockPos corner : List.of(new BlockPos(0, 0, 0), new BlockPos(10, 0, 0),
                    new BlockPos(0, 0, 10), new BlockPos(10, 0, 10))) {
                BlockPos w = site.world(corner);
                assertTrue((w.getX() == origin.getX() || w.getX() == far.getX())
                        && (w.getZ() == origin.getZ() || w.getZ() == far.getZ()), front + " " + w);
            }
            // The bounds are the box grown by exactly the lip row in front of the door.
            BlockPos[] fp = site.entranceBounds(10);
            int volume = (fp[1].getX() - fp[0].getX() + 1) * (fp[1].getY() - fp[0].getY() + 1)
                    * (fp[1].getZ() - fp[0].getZ() + 1);
            // 12 by 11 by 11: one horizontal side gains the lip row, the other stays 11, and the
            // height spans 11 layers from the base to 10 above.
            assertEquals(12 * 11 * 11, volume, front.toString());
            assertTrue(inside(origin, fp[0], fp[1]) && inside(far.above(10), fp[0], fp[1]));
            BlockPos lip = site.world(new BlockPos(5, 0, 0)).relative(front);
            assertTrue(inside(lip, fp[0], fp[1]) && lip.getY() == fp[0].getY(), front.toString());
            // apply() moves blocks where world() puts them and turns their facing with the site.
            BlockPlacement bed = new BlockPlacement(new BlockPos(2, 1, 7),
                    Blocks.RED_BED.defaultBlockState().setValue(BedBlock.FACING, Direction.NORTH));
            BlockPlacement turned = site.apply(List.of(bed)).get(0);
            // apply returns positions relative to the origin, so adding the origin must reproduce
            // world(); the bed that faces north locally must end up facing the front.
            assertEquals(site.world(bed.pos()), origin.offset(turned.pos()));
            assertEquals(front, turned.state().getValue(BedBlock.FACING));
        }
    }
}
