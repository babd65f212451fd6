package com.soldelio.elves.structure;

import java.util.List;
import java.util.Map;

import net.minecraft.core.BlockPos;

/**
 * The public Elven Theater (25 x 25, top at y 7): a hall with the audience at the front, four
 * stage marks at the back and a wing beside the stage.
 */
public final class ElvenTheaterGenerator {

    /** The audience tile, the town's theater anchor. */
    public static final BlockPos AUDIENCE = new BlockPos(12, 1, 8);
    /** The actors' marks by anchor name; {@code theater_stage_4} is downstage centre. */
    public static final Map<String, BlockPos> STAGE_MARKS = Map.of(
            "theater_stage_1", new BlockPos(8, 1, 18),
            "theater_stage_2", new BlockPos(16, 1, 18),
            "theater_stage_3", new BlockPos(12, 1, 20),
            "theater_stage_4", new BlockPos(12, 1, 15));
    /** The wing, where actors wait off stage. */
    public static final BlockPos WING = new BlockPos(3, 1, 20);

    private static final int SIZE = 25;

    private ElvenTheaterGenerator() {}

    /** The building's manifest in its local frame: the plain shell. */
    public static List<BlockPlacement> generate() {
        return Shell.building(SIZE);
    }

    /** The building hangs no item frames. */
    public static List<ElvenBlacksmithGenerator.FrameSpec> itemFrames() {
        return List.of();
    }
}
