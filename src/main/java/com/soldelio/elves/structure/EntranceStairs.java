package com.soldelio.elves.structure;

import com.soldelio.elves.town.TownRegistry;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.StairBlock;
import net.minecraft.world.level.block.state.BlockState;

/**
 * The step up to a building's door: the pad sits one block above the ground, so a row of quartz
 * stairs (the lip) is laid in front of the doorway, inside the entrance bounds.
 */
public final class EntranceStairs {

    /** How far around a footprint {@link #sweepLegacyStrays} looks. */
    private static final int APRON = 26;
    /** How deep below the pad a stray stair can sit: the foundation skirt's depth. */
    private static final int STRAY_DEPTH = 12;

    private EntranceStairs() {}

    /**
     * Lays the three-wide lip in front of the door, at pad height. The centre cell decides: where
     * the ground there is already at pad height (or the cell has nothing to stand on) no stair is
     * laid, and the side cells follow the centre.
     */
    public static void build(ServerLevel level, SitePlacement site) {
        Direction out = site.rotation().rotate(Direction.NORTH);
        BlockPos lip = site.world(new BlockPos(site.size() / 2, 0, 0)).relative(out);
        if (!placeStair(level, lip, out)) return;
        Direction side = out.getClockWise();
        placeStair(level, lip.relative(side), out);
        placeStair(level, lip.relative(side.getOpposite()), out);
    }

    /** A stair climbing toward the door, if the cell is free and stands on something solid. */
    private static boolean placeStair(ServerLevel level, BlockPos pos, Direction out) {
        if (PlacementRules.cellBlocksBuild(level.getBlockState(pos))
                || !PlacementRules.cellBlocksBuild(level.getBlockState(pos.below()))) {
            return false;
        }
        BlockState stair = Blocks.QUARTZ_STAIRS.defaultBlockState().setValue(StairBlock.FACING, out.getOpposite());
        level.setBlock(pos, stair, Block.UPDATE_ALL);
        return true;
    }

    /**
     * Removes quartz stairs left outside any recorded footprint within 26 blocks of the box
     * {@code min .. max}, from the skirt's depth below it up to its floor; the box itself is
     * skipped. Returns how many were removed.
     */
    public static int sweepLegacyStrays(ServerLevel level, TownRegistry registry, BlockPos min, BlockPos max) {
        int swept = 0;
        BlockPos from = new BlockPos(min.getX() - APRON, min.getY() - STRAY_DEPTH, min.getZ() - APRON);
        BlockPos to = new BlockPos(max.getX() + APRON, min.getY(), max.getZ() + APRON);
        for (BlockPos pos : BlockPos.betweenClosed(from, to)) {
            if (!level.getBlockState(pos).is(Blocks.QUARTZ_STAIRS) || inside(pos, min, max)) continue;
            boolean recorded = false;
            for (TownRegistry.BuildingFootprint fp : registry.footprints()) {
                if (inside(pos, fp.min(), fp.max())) recorded = true;
            }
            if (recorded) continue;
            level.setBlock(pos, Blocks.AIR.defaultBlockState(), Block.UPDATE_ALL);
            swept++;
        }
        return swept;
    }

    private static boolean inside(BlockPos pos, BlockPos min, BlockPos max) {
        return pos.getX() >= min.getX() && pos.getX() <= max.getX()
                && pos.getY() >= min.getY() && pos.getY() <= max.getY()
                && pos.getZ() >= min.getZ() && pos.getZ() <= max.getZ();
    }
}
