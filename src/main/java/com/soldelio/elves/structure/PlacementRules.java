package com.soldelio.elves.structure;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.phys.AABB;

/**
 * The rules every deed checks before it builds: the site must be free of blocks, and whoever
 * stands in it is moved out first.
 */
public final class PlacementRules {

    /** The refusal a player sees when the site holds blocks. */
    public static final String OBSTRUCTED_MESSAGE =
            "No room to build here -- the site must be clear of existing blocks.";

    /** How far beyond the nearer edge an evicted entity lands. */
    private static final double EVICT_MARGIN = 6.0;

    private PlacementRules() {}

    /** True when a block in this cell would stop a building: anything but air and replaceables. */
    public static boolean cellBlocksBuild(BlockState state) {
        return !state.isAir() && !state.canBeReplaced();
    }

    /**
     * Refuse a site whose box ({@code origin .. origin + (size - 1, topY, size - 1)}) holds any
     * blocking cell: returns true and tells the player (red notice) if there is one.
     */
    public static boolean refuseObstructed(ServerLevel level, BlockPos origin, int size, int topY, Player player) {
        for (BlockPos pos : BlockPos.betweenClosed(origin, origin.offset(size - 1, topY, size - 1))) {
            if (cellBlocksBuild(level.getBlockState(pos))) {
                if (player != null) {
                    player.sendSystemMessage(Component.literal(OBSTRUCTED_MESSAGE).withStyle(ChatFormatting.RED));
                }
                return true;
            }
        }
        return false;
    }

    /** Moves every entity out of a site's box; returns how many were moved. */
    public static int evict(ServerLevel level, BlockPos origin, int size, int topY) {
        return evictVolume(level, origin, origin.offset(size - 1, topY, size - 1));
    }

    /**
     * Moves every entity in the block box {@code min .. max} out along its dominant axis from the
     * box centre, to 6 blocks beyond the nearer edge, standing on the surface there. Nothing is
     * removed. Returns how many entities were moved.
     */
    public static int evictVolume(ServerLevel level, BlockPos min, BlockPos max) {
        double centerX = (min.getX() + max.getX() + 1) / 2.0;
        double centerZ = (min.getZ() + max.getZ() + 1) / 2.0;
        double halfX = (max.getX() - min.getX() + 1) / 2.0;
        double halfZ = (max.getZ() - min.getZ() + 1) / 2.0;
        AABB box = new AABB(min.getX(), min.getY(), min.getZ(), max.getX() + 1, max.getY() + 1, max.getZ() + 1);
        int moved = 0;
        for (Entity entity : level.getEntities((Entity) null, box, e -> true)) {
            double dx = entity.getX() - centerX;
            double dz = entity.getZ() - centerZ;
            double tx = entity.getX();
            double tz = entity.getZ();
            // The same rule as SeedNaturalTown's landing-chunk check: the centre line goes to +X.
            if (Math.abs(dx) >= Math.abs(dz)) {
                tx = centerX + Math.copySign(halfX + EVICT_MARGIN, dx == 0.0 ? 1.0 : dx);
            } else {
                tz = centerZ + Math.copySign(halfZ + EVICT_MARGIN, dz);
            }
            int ty = level.getHeight(Heightmap.Types.MOTION_BLOCKING, (int) Math.floor(tx), (int) Math.floor(tz));
            entity.teleportTo(tx, ty, tz);
            moved++;
        }
        return moved;
    }
}
