package com.soldelio.elves.structure;

import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.level.block.Blocks;

/**
 * The Librarian's Study (11 x 11, top at y 10): a lectern and the librarian's bed.
 */
public final class LibrarianStudyGenerator {

    /** The librarian's lectern; the elf stands one cell along local +X from it. */
    public static final BlockPos LECTERN = new BlockPos(3, 1, 5);
    /** The librarian's bed head. */
    public static final BlockPos BED_HEAD = new BlockPos(8, 1, 9);

    private static final int SIZE = 11;

    private LibrarianStudyGenerator() {}

    /** The study's manifest in its local frame. */
    public static List<BlockPlacement> generate() {
        List<BlockPlacement> list = Shell.building(SIZE);
        Shell.put(list, LECTERN, Blocks.LECTERN);
        Shell.bed(list, BED_HEAD, Direction.SOUTH);
        return list;
    }

    /** The study hangs no item frames. */
    public static List<ElvenBlacksmithGenerator.FrameSpec> itemFrames() {
        return List.of();
    }
}
