package com.soldelio.elves.town;

import java.util.Collection;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.player.Player;

/**
 * Minimum gap between elven structures, measured on each building's
 * placement footprint.
 */
public final class PlacementClearance {

    /** Blocks of clear space required between two building footprints. */
    public static final int CLEARANCE = 5;

    /**
     * Built from CLEARANCE when the class loads, so the message always quotes the current gap.
     */
    public static final String TOO_CLOSE_MESSAGE =
            "Too close to another elven structure -- clear at least "
                    + CLEARANCE + " blocks.";

    private PlacementClearance() {}

    /**
     * Whether a prospective footprint spanning `min`-`max` (inclusive)
     * sits within {@link #CLEARANCE} of any existing footprint. Overlap
     * counts as too close.
     */
    public static boolean tooClose(Collection<TownRegistry.BuildingFootprint> existing,
                                   BlockPos min, BlockPos max) {
        for (TownRegistry.BuildingFootprint footprint : existing) {
            // Apart on an axis means separated by more than CLEARANCE. Example: existing max X of
            // 10 and candidate min X of 16 leaves clear blocks 11-15, which is apart. A min X of
            // 15 is not. Y is never compared.
            boolean apartX = min.getX() > footprint.max().getX() + CLEARANCE
                    || max.getX() < footprint.min().getX() - CLEARANCE;
            boolean apartZ = min.getZ() > footprint.max().getZ() + CLEARANCE
                    || max.getZ() < footprint.min().getZ() - CLEARANCE;
            // Too close only when the footprints are near on both X and Z. An empty collection is
            // never too close.
            if (!(apartX || apartZ)) return true;
        }
        return false;
    }

    /**
     * Refuse a placement that crowds another structure: returns true and
     * tells the player (red notice) when the candidate footprint sits
     * within {@link #CLEARANCE} of any registered one.
     */
    public static boolean refuse(TownRegistry registry, BlockPos min, BlockPos max, Player player) {
        if (!tooClose(registry.footprints(), min, max)) return false;
        // A null player still gets the refusal, just without a notice.
        if (player != null) {
            player.sendSystemMessage(Component.literal(TOO_CLOSE_MESSAGE)
                    .withStyle(ChatFormatting.RED));
        }
        return true;
    }
}
