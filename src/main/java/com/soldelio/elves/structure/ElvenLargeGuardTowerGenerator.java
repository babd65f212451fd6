package com.soldelio.elves.structure;

import java.util.List;

import net.minecraft.core.BlockPos;

/**
 * The Elven Large Guard Tower (13 x 13, top at y 25): the post of three guards.
 */
public final class ElvenLargeGuardTowerGenerator {

    /** The guards' rally point, their home anchor. */
    public static final BlockPos RALLY = new BlockPos(6, 1, 6);
    /** One watch spot per guard. */
    public static final BlockPos[] GUARD_SPOTS = {new BlockPos(3, 1, 9), new BlockPos(9, 1, 9), new BlockPos(9, 1, 3)};

    private static final int SIZE = 13;

    private ElvenLargeGuardTowerGenerator() {}

    /** The building's manifest in its local frame: the plain shell. */
    public static List<BlockPlacement> generate() {
        return Shell.building(SIZE);
    }
}
