package com.soldelio.elves.structure;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.level.block.BedBlock;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.BedPart;

/**
 * The plain shell the generators share: a pad, walls with a doorway on the local north face, a
 * lit roof, and the few fixtures placed inside.
 */
final class Shell {

    /** Local y of the flat roof; the walls stand from y 1 to 4. */
    static final int ROOF_Y = 5;
    /** Roof cells at these coordinates (mod 6) are sea lanterns, so no floor cell is dark. */
    private static final int LIGHT_STEP = 6;
    private static final int LIGHT_OFFSET = 3;

    private Shell() {}

    /** A smooth quartz pad of {@code size x size} at y 0. */
    static List<BlockPlacement> floor(int size) {
        List<BlockPlacement> list = new ArrayList<>();
        for (int x = 0; x < size; x++) {
            for (int z = 0; z < size; z++) {
                put(list, new BlockPos(x, 0, z), Blocks.SMOOTH_QUARTZ);
            }
        }
        return list;
    }

    /**
     * The pad, quartz brick walls with a two-high doorway at x = size / 2 on the north face
     * (z = 0), and a smooth quartz roof at {@link #ROOF_Y} lit by sea lanterns (a deed currency).
     */
    static List<BlockPlacement> building(int size) {
        List<BlockPlacement> list = floor(size);
        int last = size - 1;
        for (int y = 1; y < ROOF_Y; y++) {
            for (int x = 0; x < size; x++) {
                for (int z = 0; z < size; z++) {
                    boolean wall = x == 0 || z == 0 || x == last || z == last;
                    boolean doorway = z == 0 && x == size / 2 && y <= 2;
                    if (wall && !doorway) put(list, new BlockPos(x, y, z), Blocks.QUARTZ_BRICKS);
                }
            }
        }
        for (int x = 0; x < size; x++) {
            for (int z = 0; z < size; z++) {
                boolean light = x % LIGHT_STEP == LIGHT_OFFSET && z % LIGHT_STEP == LIGHT_OFFSET;
                put(list, new BlockPos(x, ROOF_Y, z), light ? Blocks.SEA_LANTERN : Blocks.SMOOTH_QUARTZ);
            }
        }
        return list;
    }

    /** A red bed with its head at {@code head}, pointing {@code facing}; the foot lies behind it. */
    static void bed(List<BlockPlacement> list, BlockPos head, Direction facing) {
        BlockState bed = Blocks.RED_BED.defaultBlockState().setValue(BedBlock.FACING, facing);
        list.add(new BlockPlacement(head, bed.setValue(BedBlock.PART, BedPart.HEAD)));
        list.add(new BlockPlacement(head.relative(facing.getOpposite()), bed.setValue(BedBlock.PART, BedPart.FOOT)));
    }

    /** Adds a block in its default state. */
    static void put(List<BlockPlacement> list, BlockPos pos, Block block) {
        list.add(new BlockPlacement(pos, block.defaultBlockState()));
    }
}
