package com.soldelio.elves.structure;

import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.attribute.EnvironmentAttributes;
import net.minecraft.world.level.block.Blocks;

/**
 * Buildings that hold water are refused where water evaporates, so a well never stands dry.
 */
public final class WaterGuard {

    private WaterGuard() {}

    /** True when the manifest places a water block. */
    public static boolean placesWater(List<BlockPlacement> manifest) {
        for (BlockPlacement p : manifest) {
            if (p.state().is(Blocks.WATER)) return true;
        }
        return false;
    }

    /** True when water placed at {@code pos} would evaporate, as in the Nether. */
    public static boolean waterEvaporatesAt(ServerLevel level, BlockPos pos) {
        return level.environmentAttributes().getValue(EnvironmentAttributes.WATER_EVAPORATES, pos);
    }

    /** Refuse only a building that places water where water evaporates. */
    public static boolean shouldRefuse(boolean placesWater, boolean evaporates) {
        return placesWater && evaporates;
    }
}
