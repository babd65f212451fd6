package com.soldelio.elves.structure;

import java.util.List;

import net.minecraft.core.BlockPos;

/**
 * The Elven Tavern (13 x 13, top at y 10): the hall where the town gathers in the evening.
 */
public final class ElvenTavernGenerator {

    /** The bar tile, the town's evening anchor. */
    public static final BlockPos BAR = new BlockPos(6, 1, 6);

    private static final int SIZE = 13;

    private ElvenTavernGenerator() {}

    /** The building's manifest in its local frame: the plain shell. */
    public static List<BlockPlacement> generate() {
        return Shell.building(SIZE);
    }

    /** The building hangs no item frames. */
    public static List<ElvenBlacksmithGenerator.FrameSpec> itemFrames() {
        return List.of();
    }
}
