package com.soldelio.elves.structure;

import java.util.List;

import net.minecraft.core.BlockPos;

/**
 * The public Elven Library (15 x 15, top at y 13): a reading hall with no residents.
 */
public final class PublicLibraryGenerator {

    /** The reading tile, the town's library anchor. */
    public static final BlockPos READING = new BlockPos(7, 1, 7);

    private static final int SIZE = 15;

    private PublicLibraryGenerator() {}

    /** The building's manifest in its local frame: the plain shell. */
    public static List<BlockPlacement> generate() {
        return Shell.building(SIZE);
    }

    /** The building hangs no item frames. */
    public static List<ElvenBlacksmithGenerator.FrameSpec> itemFrames() {
        return List.of();
    }
}
