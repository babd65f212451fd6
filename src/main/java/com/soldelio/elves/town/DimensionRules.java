package com.soldelio.elves.town;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;

/**
 * Where elves may settle: towns, deeds and natural seeding are confined to the overworld.
 */
public final class DimensionRules {

    /** The refusal a player sees when a deed is used outside the overworld. */
    private static final String REFUSAL =
            "The elves will not settle here -- their towns take root only in the surface world.";

    private DimensionRules() {}

    /** True when elves may settle in this level: the overworld only. */
    public static boolean isAllowedDimension(Level level) {
        return Level.OVERWORLD.equals(level.dimension());
    }

    /**
     * Refuse a settlement action outside the overworld: returns true, and tells the player
     * (red notice) when there is one, when the level is not allowed.
     */
    public static boolean refuse(Level level, Player player) {
        if (isAllowedDimension(level)) return false;
        if (player != null) {
            player.sendSystemMessage(Component.literal(REFUSAL).withStyle(ChatFormatting.RED));
        }
        return true;
    }
}
