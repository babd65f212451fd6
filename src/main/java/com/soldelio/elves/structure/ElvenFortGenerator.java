package com.soldelio.elves.structure;

import java.util.List;

import net.minecraft.core.BlockPos;

/**
 * The Elven Fort (33 x 33, top at y 15): the hall of a four-guard garrison.
 */
public final class ElvenFortGenerator {

    /** The centre of the hall: the garrison's rally point, its home anchor. */
    public static final BlockPos RALLY = new BlockPos(16, 1, 16);
    /** One post per guard, one in each quarter of the hall. */
    public static final BlockPos[] WARRIOR_POSTS = {new BlockPos(8, 1, 8), new BlockPos(24, 1, 8),
            new BlockPos(8, 1, 24), new BlockPos(24, 1, 24)};

    private static final int SIZE = 33;

    private ElvenFortGenerator() {}

    /** The building's manifest in its local frame: the plain shell. */
    public static List<BlockPlacement> generate() {
        return Shell.building(SIZE);
    }

    /** The building hangs no item frames. */
    public static List<ElvenBlacksmithGenerator.FrameSpec> itemFrames() {
        return List.of();
    }
}
