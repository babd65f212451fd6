package com.soldelio.elves.structure;

import java.util.List;

import net.minecraft.core.BlockPos;

/**
 * The Elven Guard Tower (9 x 9, top at y 13): the post of two guards.
 */
public final class ElvenGuardTowerGenerator {

    /** The guards' rally point, their home anchor. */
    public static final BlockPos RALLY = new BlockPos(4, 1, 4);
    /** One watch spot per guard. */
    public static final BlockPos[] GUARD_SPOTS = {new BlockPos(2, 1, 6), new BlockPos(6, 1, 6)};

    private static final int SIZE = 9;

    private ElvenGuardTowerGenerator() {}

    /** The building's manifest in its local frame: the plain shell. */
    public static List<BlockPlacement> generate() {
        return Shell.building(SIZE);
    }
}
