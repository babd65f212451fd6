package com.soldelio.elves.structure;

import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;

/**
 * A profession shop (11 x 11, top at y 10): the spec's job block and the resident's bed.
 */
public final class ProfessionShopGenerator {

    /** The job block; the elf stands one cell along local +X from it. */
    public static final BlockPos JOB = new BlockPos(3, 1, 5);
    /** The resident's bed head. */
    public static final BlockPos BED_HEAD = new BlockPos(8, 1, 9);

    private static final int SIZE = 11;

    private ProfessionShopGenerator() {}

    /** The shop's manifest in its local frame. */
    public static List<BlockPlacement> generate(ProfessionShops.Spec spec) {
        List<BlockPlacement> list = Shell.building(SIZE);
        list.add(new BlockPlacement(JOB, spec.jobBlock().get()));
        Shell.bed(list, BED_HEAD, Direction.SOUTH);
        return list;
    }

    /** Shops hang no item frames. */
    public static List<ElvenBlacksmithGenerator.FrameSpec> itemFrames(ProfessionShops.Spec spec) {
        return List.of();
    }
}
