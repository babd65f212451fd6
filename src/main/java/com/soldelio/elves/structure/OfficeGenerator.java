package com.soldelio.elves.structure;

import java.util.List;

import net.minecraft.core.BlockPos;

/**
 * The town offices. The Recruitment Office (11 x 11, top at y 10) is the plain shell with the
 * recruiter's stand; the Deed Office is built by {@link DeedOfficeGenerator}.
 */
public final class OfficeGenerator {

    /** The two offices a town can found. */
    public enum Office { DEED_OFFICE, RECRUITMENT_OFFICE }

    /** The recruiter's stand tile. */
    public static final BlockPos STAND = new BlockPos(5, 1, 6);

    private static final int SIZE = 11;

    private OfficeGenerator() {}

    /** The office's manifest in its local frame. */
    public static List<BlockPlacement> generate(Office office) {
        return office == Office.DEED_OFFICE ? DeedOfficeGenerator.generate() : Shell.building(SIZE);
    }

    /** The office's item frames: none. */
    public static List<ElvenBlacksmithGenerator.FrameSpec> itemFrames(Office office) {
        return office == Office.DEED_OFFICE ? DeedOfficeGenerator.itemFrames() : List.of();
    }
}
