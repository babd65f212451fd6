package com.soldelio.elves.structure;

import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.Blocks;

/**
 * The Elven Well (5 x 5, top at y 5): an open pad with a quartz rim round one water block, and
 * torches on the rim.
 */
public final class ElvenWellGenerator {

    /** Where an elf stands to draw water: in front of the rim, on the door side. */
    public static final BlockPos DRAW = new BlockPos(2, 1, 0);

    private static final int SIZE = 5;
    private static final BlockPos WATER = new BlockPos(2, 1, 2);

    private ElvenWellGenerator() {}

    /** The well's manifest in its local frame. */
    public static List<BlockPlacement> generate() {
        List<BlockPlacement> list = Shell.floor(SIZE);
        // The rim comes first, so the water is enclosed when it lands.
        for (int x = 1; x <= 3; x++) {
            for (int z = 1; z <= 3; z++) {
                if (x != WATER.getX() || z != WATER.getZ()) {
                    Shell.put(list, new BlockPos(x, 1, z), Blocks.QUARTZ_BRICKS);
                }
            }
        }
        Shell.put(list, WATER, Blocks.WATER);
        Shell.put(list, new BlockPos(1, 2, 1), Blocks.TORCH);
        Shell.put(list, new BlockPos(3, 2, 3), Blocks.TORCH);
        return list;
    }

    /** The well hangs no item frames. */
    public static List<ElvenBlacksmithGenerator.FrameSpec> itemFrames() {
        return List.of();
    }
}
