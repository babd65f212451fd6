package com.soldelio.elves.structure;

import java.util.List;

import net.minecraft.core.BlockPos;

/**
 * The public Elven Shrine (7 x 7, top at y 5): a worship hall with no residents.
 */
public final class ElvenShrineGenerator {

    /** The worship tile, the town's shrine anchor. */
    public static final BlockPos WORSHIP = new BlockPos(3, 1, 3);

    private static final int SIZE = 7;

    private ElvenShrineGenerator() {}

    /** The building's manifest in its local frame: the plain shell. */
    public static List<BlockPlacement> generate() {
        return Shell.building(SIZE);
    }

    /** The building hangs no item frames. */
    public static List<ElvenBlacksmithGenerator.FrameSpec> itemFrames() {
        return List.of();
    }
}
